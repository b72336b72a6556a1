// A stand-in for Halo, the host program that loads the plugin: no registry serves Halo itself.
package halo.stub;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpRequest;
import org.springframework.web.reactive.config.PathMatchConfigurer;
import org.springframework.web.reactive.config.WebFluxConfigurer;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.ApiVersion;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.TemplateNameResolver;

/**
 * A stand-in for Halo: loads the plugin's beans from cn.dravelor.linkSecurityDetect, hands them the
 * host beans they ask for, starts the plugin once it is up and stops it on shutdown.
 */
@SpringBootApplication(scanBasePackages = {"halo.stub", "cn.dravelor.linkSecurityDetect"})
public class HaloStub implements WebFluxConfigurer {
    static final ObjectMapper JSON = JsonMapper.builder().findAndAddModules()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
    static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
    /** The plugin's descriptor, plugin.yaml. */
    static final ObjectNode PLUGIN;

    static {
        try (var in = new ClassPathResource("plugin.yaml").getInputStream()) {
            PLUGIN = (ObjectNode) YAML.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final ApplicationContext context;

    public HaloStub(ApplicationContext context) {
        this.context = context;
    }

    public static void main(String[] args) {
        SpringApplication.run(HaloStub.class, args);
    }

    @Bean
    PluginContext pluginContext() {
        return PluginContext.builder().name(PLUGIN.at("/metadata/name").asText())
            .version(PLUGIN.at("/spec/version").asText())
            .configMapName(PLUGIN.at("/spec/configMapName").asText()).build();
    }

    @Bean
    ExternalUrlSupplier externalUrlSupplier(@Value("${halo.external-url}") URL externalUrl) {
        return new ExternalUrlSupplier() {
            public URL getRaw() { return externalUrl; }
            // Halo's supplier also returns the external URL from get and getURL. In this stub only
            // getRaw works and the other two throw.
            public URI get() { throw new UnsupportedOperationException(); }
            public URL getURL(HttpRequest request) { throw new UnsupportedOperationException(); }
        };
    }

    /** The stand-in's theme has no template of the plugin's names: the name asked for comes back. */
    @Bean
    TemplateNameResolver templateNameResolver() {
        return new TemplateNameResolver() {
            public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name) {
                return Mono.just(name);
            }
            public Mono<String> resolveTemplateNameOrDefault(ServerWebExchange exchange, String name, String defaultName) {
                // Halo returns defaultName when the theme lacks the named template; this stub
                // throws instead.
                throw new UnsupportedOperationException();
            }
            public Mono<Boolean> isTemplateAvailableInTheme(ServerWebExchange exchange, String name) {
                // Halo answers whether the theme holds the template; this stub throws instead.
                throw new UnsupportedOperationException();
            }
        };
    }

    @EventListener(ApplicationReadyEvent.class)
    void startPlugin() {
        context.getBean(BasePlugin.class).start();
    }

    @EventListener(ContextClosedEvent.class)
    void stopPlugin() {
        context.getBean(BasePlugin.class).stop();
    }

    /** Mounts each @ApiVersion("group/version") controller under /apis/group/version. */
    @Override
    public void configurePathMatching(PathMatchConfigurer configurer) {
        for (String name : context.getBeanNamesForAnnotation(ApiVersion.class)) {
            String version = context.findAnnotationOnBean(name, ApiVersion.class).value();
            configurer.addPathPrefix("/apis/" + version, type -> type.isAnnotationPresent(ApiVersion.class)
                && version.equals(type.getAnnotation(ApiVersion.class).value()));
        }
    }
}
