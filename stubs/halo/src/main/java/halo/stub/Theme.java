// A stand-in for Halo, the host program that loads the plugin: no registry serves Halo itself.
package halo.stub;

import static halo.stub.HaloStub.JSON;
import static org.springframework.web.reactive.function.server.RequestPredicates.path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.dialect.IDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.ReactivePostContentHandler;
import run.halo.app.theme.ReactivePostContentHandler.PostContentContext;
import run.halo.app.theme.ReactiveSinglePageContentHandler;
import run.halo.app.theme.ReactiveSinglePageContentHandler.SinglePageContentContext;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

/**
 * A stand-in for Halo's web side: the plugin's endpoints and static files, the link-management
 * plugin's API, a minimal theme whose posts and pages go through the content handlers, and the
 * head of every rendered page through the TemplateHeadProcessor beans.
 */
@Configuration(proxyBeanMethods = false)
public class Theme {
    static final String CONTENT = "content.halo.run/v1alpha1";

    private final ApplicationContext context;
    private final ExtensionStore store;

    public Theme(ApplicationContext context, ExtensionStore store) {
        this.context = context;
        this.store = store;
    }

    @Bean
    RouterFunction<ServerResponse> haloRoutes(PluginContext plugin) {
        var routes = RouterFunctions.route()
            .GET("/", request -> ServerResponse.ok().render("index", Map.of("_templateId", "index",
                "posts", list(CONTENT, "Post"), "pages", list(CONTENT, "SinglePage"),
                "links", list("core.halo.run/v1alpha1", "Link"))))
            .GET("/archives/{name}", request -> render(request, "Post", "post", this::postContent))
            .GET("/pages/{name}", request -> render(request, "SinglePage", "page", this::pageContent))
            .GET("/apis/api.plugin.halo.run/v1alpha1/plugins/PluginLinks/links", request ->
                ServerResponse.ok().bodyValue(Map.of("items", list("core.halo.run/v1alpha1", "Link"))));
        context.getBeansOfType(CustomEndpoint.class).values().forEach(endpoint ->
            routes.nest(path("/apis/" + endpoint.groupVersion()), endpoint::endpoint));
        store.all("plugin.halo.run/v1alpha1", "ReverseProxy").forEach(proxy -> proxy.path("rules").forEach(rule ->
            routes.add(RouterFunctions.resources("/plugins/" + plugin.getName() + "/assets" + rule.path("path").asText(),
                new ClassPathResource(rule.at("/file/directory").asText() + "/")))));
        return routes.build();
    }

    private List<?> list(String apiVersion, String kind) {
        return store.all(apiVersion, kind).map(object -> JSON.convertValue(object, Map.class)).toList();
    }

    /** A post or page with its release snapshot's content, passed through the content handlers. */
    private Mono<ServerResponse> render(ServerRequest request, String kind, String templateId,
        BiFunction<ObjectNode, JsonNode, Mono<String>> content) {
        String name = request.pathVariable("name");
        return Mono.justOrEmpty(store.find(CONTENT, kind, name))
            .flatMap(object -> Mono.justOrEmpty(store.find(CONTENT, "Snapshot", object.at("/spec/releaseSnapshot").asText()))
                .flatMap(snapshot -> content.apply(object, snapshot.path("spec")))
                // Posts and single pages share the theme's one content template.
                .flatMap(html -> ServerResponse.ok().render("post", Map.of("_templateId", templateId,
                    "title", object.at("/spec/title").asText(), "content", html,
                    "comments", store.all(CONTENT, "Comment")
                        .filter(comment -> name.equals(comment.at("/spec/subjectRef/name").asText()))
                        .map(comment -> comment.at("/spec/content").asText()).toList()))))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<String> postContent(ObjectNode post, JsonNode snapshot) {
        // contentPatch and rawPatch are taken here as the whole content and raw text. Halo instead
        // applies a release snapshot's patches to the base snapshot, so the two agree only when
        // the release snapshot is the base one.
        Mono<PostContentContext> result = Mono.just(PostContentContext.builder()
            .post(JSON.convertValue(post, Post.class)).content(snapshot.path("contentPatch").asText())
            .raw(snapshot.path("rawPatch").asText()).rawType(snapshot.path("rawType").asText()).build());
        for (var handler : handlers(ReactivePostContentHandler.class, "reactive-post-content-handler")) {
            result = result.flatMap(handler::handle);
        }
        return result.map(PostContentContext::getContent);
    }

    private Mono<String> pageContent(ObjectNode page, JsonNode snapshot) {
        // As for posts, the patches stand for the full content here, unlike Halo, which patches
        // them onto the base snapshot.
        Mono<SinglePageContentContext> result = Mono.just(SinglePageContentContext.builder()
            .singlePage(JSON.convertValue(page, SinglePage.class)).content(snapshot.path("contentPatch").asText())
            .raw(snapshot.path("rawPatch").asText()).rawType(snapshot.path("rawType").asText()).build());
        for (var handler : handlers(ReactiveSinglePageContentHandler.class, "reactive-singlepage-content-handler")) {
            result = result.flatMap(handler::handle);
        }
        return result.map(SinglePageContentContext::getContent);
    }

    /** The handler beans that an ExtensionDefinition of the extension point names. */
    private <T> List<T> handlers(Class<T> type, String extensionPointName) {
        var beans = context.getBeansOfType(type).values();
        return store.all("plugin.halo.run/v1alpha1", "ExtensionDefinition")
            .filter(definition -> extensionPointName.equals(definition.at("/spec/extensionPointName").asText()))
            .flatMap(definition -> beans.stream()
                .filter(bean -> bean.getClass().getName().equals(definition.at("/spec/className").asText())))
            .toList();
    }

    /** Adds what each TemplateHeadProcessor gives to the head of every rendered page. */
    @Bean
    IDialect headDialect() {
        return new AbstractProcessorDialect("halo-head", "halo-head", 1000) {
            @Override
            public Set<IProcessor> getProcessors(String prefix) {
                return Set.of(new AbstractElementModelProcessor(TemplateMode.HTML, prefix, "head", false, null, false, 1000) {
                    @Override
                    protected void doProcess(ITemplateContext templateContext, IModel model,
                        IElementModelStructureHandler structureHandler) {
                        // The head is processed again once this returns: add to it once.
                        if (templateContext.containsVariable("headProcessed")) {
                            return;
                        }
                        structureHandler.setLocalVariable("headProcessed", true);
                        IModel head = templateContext.getModelFactory().createModel();
                        context.getBeansOfType(TemplateHeadProcessor.class).values().forEach(processor ->
                            processor.process(templateContext, head, structureHandler).toFuture().join());
                        model.insertModel(model.size() - 1, head);
                    }
                });
            }
        };
    }
}
