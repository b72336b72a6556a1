/*
 * Calls LinkSecurityDetectEndpoint's routes over HTTP with WebTestClient, with the setting fetcher
 * and extension client mocked. Each test builds a new endpoint from a plugin context with version
 * 1.0.0. One test checks that the version route returns that version. The other checks that the
 * activation listing filters by app, sorts by name, and wraps the items with a total.
 */
package cn.dravelor.linkSecurityDetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import cn.dravelor.linkSecurityDetect.model.LsdActivation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.data.domain.Sort;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunctions;
import reactor.core.publisher.Flux;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;

@ExtendWith(MockitoExtension.class)
class LinkSecurityDetectEndpointTest {
    @Mock
    ReactiveSettingFetcher settingFetcher;
    @Mock
    ReactiveExtensionClient client;

    WebTestClient webClient() {
        var endpoint = new LinkSecurityDetectEndpoint(
            PluginContext.builder().name("link-security-detect").version("1.0.0").build(), settingFetcher, client);
        // Mounted as the host mounts a CustomEndpoint: under /apis/{groupVersion}.
        return WebTestClient.bindToRouterFunction(RouterFunctions.nest(
            RequestPredicates.path("/apis/" + endpoint.groupVersion()), endpoint.endpoint())).build();
    }

    /**
     * Minimal activation with the given metadata name and spec appName "blog"; licenseName is left
     * null.
     */
    static LsdActivation activation(String name) {
        LsdActivation activation = new LsdActivation();
        activation.setMetadata(new Metadata());
        activation.getMetadata().setName(name);
        activation.setSpec(new LsdActivation.Spec());
        activation.getSpec().setAppName("blog");
        return activation;
    }

    @Test
    void answersThePluginVersion() {
        // The path prefix must equal endpoint.groupVersion(), because webClient() nests the routes
        // under /apis/ plus that value.
        webClient().get().uri("/apis/console.api.linkDetect.dravelor.cn/v1alpha1/plugin-version")
            .exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("1.0.0");
    }

    @Test
    void listsEveryActivationOfTheApp() {
        ArgumentCaptor<ListOptions> options = ArgumentCaptor.forClass(ListOptions.class);
        // The stub answers only when the sort is ascending on metadata.name, so any other sort
        // misses it and fails the test. The captor keeps the ListOptions for the selector check
        // after the request.
        when(client.listAll(eq(LsdActivation.class), options.capture(),
            eq(Sort.by(Sort.Order.asc("metadata.name")))))
            .thenReturn(Flux.just(activation("a"), activation("b")));

        webClient().get().uri("/apis/console.api.linkDetect.dravelor.cn/v1alpha1/lsdActivation?appName=blog")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items[0].metadata.name").isEqualTo("a")
            .jsonPath("$.items[1].metadata.name").isEqualTo("b");
        // Queries are compared by their toString form, so the field selector must be exactly an
        // equality on spec.appName with the request's appName.
        assertEquals(QueryFactory.equal("spec.appName", "blog").toString(),
            options.getValue().getFieldSelector().query().toString());
    }
}
