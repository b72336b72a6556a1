/*
 * Serves the /jumpGo page by rendering a theme template whose model is filled from plugin
 * settings. The tip message settings are read first into a per-request map. The base settings then
 * choose the theme style, the extra values that style needs and the template to render.
 */
package cn.dravelor.linkSecurityDetect;

import cn.dravelor.linkSecurityDetect.model.Settings;

import java.util.HashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.TemplateNameResolver;

@Configuration(proxyBeanMethods = false)
public class LinkSecurityDetectRouter {

    private final TemplateNameResolver templateNameResolver;

    private final ReactiveSettingFetcher settingFetcher;

    private final PluginContext pluginContext;

    @Bean
    RouterFunction<ServerResponse> jumpGoRouterFunction() {
        return RouterFunctions.route()
            .GET("/jumpGo", this::renderTerminalPage)
            .build();
    }

    Mono<ServerResponse> renderTerminalPage(ServerRequest request) {
        HashMap<String, Object> model = new HashMap<>();

        // doOnNext stores the tip settings only when they are present; an empty result leaves
        // tipMessage out of the model without stopping the chain.
        Mono<Settings.TipMsgConfig> tipMsgConfigMono = Settings.getTipMsgConfig(settingFetcher).doOnNext(tipMsgConfig -> {
            model.put("tipMessage", tipMsgConfig);
        });

        // then() waits for the tip settings to finish and discards their value, so the map write
        // above happens before baseConfig is used. If baseConfig is empty, the lambda never runs
        // and the chain completes without a response.
        return tipMsgConfigMono.then(settingFetcher.fetch("baseConfig", Settings.BaseConfig.class))
            .flatMap(baseConfig -> {
                String themeStyle = baseConfig.getThemeStyle();

                model.put("version", pluginContext.getVersion());
                // Only the two known styles add extras: jumpGo adds backgroundImage, wave adds
                // colorOne and colorTwo, and any other style adds neither.
                if ("jumpGo".equals(themeStyle)) {
                    model.put("backgroundImage", baseConfig.getDefaultTmplConfig().getStaticBgImg());
                } else if ("wave".equals(themeStyle)) {
                    model.put("colorOne", baseConfig.getWaveTmplConfig().getColorValOne());
                    model.put("colorTwo", baseConfig.getWaveTmplConfig().getColorValTwo());
                }
                model.put("browserTitle", baseConfig.getBroswerTitle());

                // The theme style also serves as the default template name passed to the resolver,
                // and the shared map becomes the template model.
                return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), themeStyle)
                    .flatMap(templateName -> ServerResponse.ok().render(templateName, model));
            });

    }


    public LinkSecurityDetectRouter(TemplateNameResolver templateNameResolver, ReactiveSettingFetcher settingFetcher, PluginContext pluginContext) {
        this.templateNameResolver = templateNameResolver;
        this.settingFetcher = settingFetcher;
        this.pluginContext = pluginContext;
    }
}
