/*
 * Injects a link-scanning script into the head of theme pages that are not content templates, when
 * the enableTmplPage setting is on. process fetches baseConfig and appends the text built by
 * linkDetectJsScript to the head model. If no settings are stored, nothing is added; when the
 * script is not wanted, an empty text node is added instead.
 */
package cn.dravelor.linkSecurityDetect.extensions;

import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.utils.TemplateHandlerUtil;

import java.util.Properties;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

@Component
@RequiredArgsConstructor
public class ThemeTmplHeadProcessor implements TemplateHeadProcessor {
    private final ReactiveSettingFetcher settingFetcher;
    private final PluginContext pluginContext;

    /**
     * Replaces ${name} placeholders; here it only fills the plugin version into the script tag.
     */
    static final PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER = new
        PropertyPlaceholderHelper("${", "}");

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler) {
        // The text node is added inside doOnNext, so it happens only once the settings arrive;
        // then() drops the value and signals completion.
        return settingFetcher.fetch("baseConfig", Settings.BaseConfig.class)
            .doOnNext(baseConfig -> {
                IModelFactory modelFactory = context.getModelFactory();
                model.add(modelFactory.createText(linkDetectJsScript(baseConfig, context)));
            }).then();
    }

    private String linkDetectJsScript(Settings.BaseConfig baseConfig, ITemplateContext context) {
        if(baseConfig.isEnableTmplPage()) {
            // Pages rendered from content templates get no script here.
            boolean isNotContentTemplate = TemplateHandlerUtil.notContentTemplate(context);
            if(isNotContentTemplate) {
                Properties properties = new Properties();
                // The version goes into the asset URL's query, so the URL changes whenever the
                // plugin version changes.
                properties.setProperty("version", pluginContext.getVersion());

                // The scan starts on DOMContentLoaded and again on pjax:complete, so content
                // swapped in by pjax is scanned too.
                String script = " <script data-pjax type=\"text/javascript\" " +
                    "src=\"/plugins/link-security-detect/assets/static/globalTmplLink.js?v=${version}\"></script>\n " +
                    "<script data-pjax type=\"text/javascript\">\n" +
                    "    document.addEventListener(\"DOMContentLoaded\", function(){\n" +
                    "        new globalTmplLinkScan();\n" +
                    "    });\n" +
                    "    document.addEventListener(\"pjax:complete\", function(){\n" +
                    "        new globalTmplLinkScan();\n" +
                    "    });\n" +
                    " </script>\n";

                return PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders(script, properties);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }
}
