/*
 * Builds head script text from the base settings and the license status. process() reads the
 * settings, then the license status, and appends whatever linkDetectJsScript returns as a text
 * node. When the settings group is absent, neither step runs and nothing is added. The generated
 * script loads commentLink.js and calls distinguishLink on the configured comment node.
 */
package cn.dravelor.linkSecurityDetect.extensions;

import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.utils.LicenseManageUtil;

import java.util.Properties;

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

/**
 * Appends the comment-link detection script to the page head. The script is added only when
 * comment detection is enabled and the plugin is licensed.
 */
@Component
public class CommentHeadProcessor implements TemplateHeadProcessor {
    private final ReactiveSettingFetcher settingFetcher;
    private final PluginContext pluginContext;

    /**
     * Swaps ${name} markers in the script for values from a Properties object; one static instance
     * serves every call.
     */
    static final PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER =
        new PropertyPlaceholderHelper("${", "}");

    private final LicenseManageUtil licenseManageUtil;

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model, IElementModelStructureHandler structureHandler) {
        return settingFetcher.fetch("baseConfig", Settings.BaseConfig.class)
            .flatMap(baseConfig -> licenseManageUtil.hasLicensed().doOnNext(authStatus -> {
                IModelFactory modelFactory = context.getModelFactory();
                model.add(modelFactory.createText(linkDetectJsScript(baseConfig, authStatus)));
            }))
            .then();
    }

    private String linkDetectJsScript(Settings.BaseConfig baseConfig, boolean authStatus) {
        if (baseConfig.isCommentEnable() && authStatus) {
            Properties properties = new Properties();
            // The version becomes the v= query value of the script URL, so each new plugin version
            // yields a different script address.
            properties.setProperty("version", pluginContext.getVersion());
            // For example, a comment node name of comments produces distinguishLink("comments") in
            // both listeners.
            properties.setProperty("detectNode", baseConfig.getCommentNodeName());

            // The call is registered for DOMContentLoaded and for pjax:complete, so it runs after
            // a full page load and again after each pjax page swap.
            String script =
                " <script data-pjax type=\"text/javascript\" src=\"/plugins/link-security-detect/assets/static/commentLink.js?v=${version}\"></script>\n" +
                    " <script data-pjax type=\"text/javascript\">\n" +
                    "    document.addEventListener(\"DOMContentLoaded\", function(){\n" +
                    "        distinguishLink(\"${detectNode}\");\n" +
                    "    });\n" +
                    "    document.addEventListener(\"pjax:complete\", function(){\n" +
                    "        distinguishLink(\"${detectNode}\");\n" +
                    "    });\n" +
                    " </script>\n";
            return PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders(script, properties);
        } else {
            return "";
        }
    }

    public CommentHeadProcessor(ReactiveSettingFetcher settingFetcher, PluginContext pluginContext, LicenseManageUtil licenseManageUtil) {
        this.settingFetcher = settingFetcher;
        this.pluginContext = pluginContext;
        this.licenseManageUtil = licenseManageUtil;
    }

}
