/*
 * Exposes two read-only console routes under this plugin's API group: one returns the running
 * plugin version and one lists LsdActivation extensions whose spec.appName equals a query
 * parameter. endpoint() attaches springdoc metadata to each GET, and both handlers answer with a
 * single body built from a Mono. The appName lookup is a field-selector query, which relies on the
 * spec.appName index that LinkSecurityDetectPlugin registers when it starts.
 */
package cn.dravelor.linkSecurityDetect;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import cn.dravelor.linkSecurityDetect.model.LsdActivation;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
public class LinkSecurityDetectEndpoint implements CustomEndpoint {
    private final PluginContext pluginContext;
    private final ReactiveSettingFetcher reactiveSettingFetcher;
    private final ReactiveExtensionClient client;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Both routes use this group/version string as their documentation tag, so they appear
        // together in the generated API docs.
        final var tag = groupVersion().toString();
        return SpringdocRouteBuilder.route()
            .GET("plugin-version", this::fetchCurVersion,
                builder -> builder.operationId("getPluginVersion")
                    .description("get plugin current version")
                    .tag(tag)
                    .response(responseBuilder().implementation(String.class)))
            .GET("lsdActivation", this::getLsdActivation,
                builder -> builder.operationId("getlsdActivation")
                    .description("get lsdActivation by Appbane.")
                    .tag(tag)
                    .parameter(parameterBuilder().name("appName").in(ParameterIn.QUERY).required(true).implementation(String.class))
                    .response(responseBuilder().implementation(ListResult.generateGenericClass(LsdActivation.class)))
            )
            .build();
    }

    /**
     * Wraps the version reported by the plugin context in a 200 response, with that string as the
     * body.
     */
    Mono<ServerResponse> fetchCurVersion(ServerRequest request) {
        return Mono.just(pluginContext.getVersion())
            .flatMap(version -> ServerResponse.ok().bodyValue(version));
    }
    Mono<ServerResponse> getLsdActivation(ServerRequest request) {
        // A missing appName does not fail the request: it becomes an empty string, and the
        // equality filter below is still applied with that value.
        final var appName = request.queryParam("appName").orElse("");
        final var listOptions = new ListOptions();

        final var fieldSelector = FieldSelector.of(
            QueryFactory.equal("spec.appName", appName)
        );
        listOptions.setFieldSelector(fieldSelector);
        // listAll streams every matching extension, and collectList gathers them into one
        // ListResult ordered by metadata.name ascending, so names b, a come back as [a, b]. No
        // matches give an empty list rather than an empty response.
        return client.listAll(
                LsdActivation.class,
                listOptions,
                Sort.by(Sort.Order.asc("metadata.name")))
            .collectList()
            .flatMap(lsdActivations ->
                ServerResponse.ok().bodyValue(new ListResult<>(lsdActivations)));
    }

    @Override
    public GroupVersion groupVersion() {
        // Fixed group console.api.linkDetect.dravelor.cn with version v1alpha1; endpoint() reuses
        // this value for its documentation tag.
        return GroupVersion.parseAPIVersion("console.api.linkDetect.dravelor.cn/v1alpha1");
    }

    public LinkSecurityDetectEndpoint(PluginContext pluginContext, ReactiveSettingFetcher reactiveSettingFetcher, ReactiveExtensionClient client) {
        this.pluginContext = pluginContext;
        this.reactiveSettingFetcher = reactiveSettingFetcher;
        this.client = client;
    }

}
