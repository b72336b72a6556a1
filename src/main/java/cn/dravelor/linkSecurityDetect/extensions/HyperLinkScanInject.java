/*
 * Builds head script text that loads HyperlinkCardCompatible.js and creates a hyperLinkCardScan
 * for the card selector held in ConstantDatas. process() reads the base settings, then the license
 * status, and appends the result of hyperlinkCardScanJsScript as a text node. When the settings
 * group is absent, nothing is appended. It follows the same pattern as CommentHeadProcessor but
 * depends on enableHyperLinkScan and uses a fixed selector instead of a setting.
 */
package cn.dravelor.linkSecurityDetect.extensions;

import cn.dravelor.linkSecurityDetect.model.ConstantDatas;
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
 * Appends the hyperlink card scan script to the page head. The script is added only when
 * enableHyperLinkScan is set and the plugin is licensed.
 */
@Component
public class HyperLinkScanInject implements TemplateHeadProcessor {
    private final ReactiveSettingFetcher settingFetcher;

    private final PluginContext pluginContext;
    private final LicenseManageUtil licenseManageUtil;

    /**
     * One static helper replaces ${name} markers using the Properties built on each call.
     */
    static final PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER =
        new PropertyPlaceholderHelper("${", "}");

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model, IElementModelStructureHandler structureHandler) {

        return settingFetcher.fetch("baseConfig", Settings.BaseConfig.class)
            .flatMap(baseConfig -> licenseManageUtil.hasLicensed().doOnNext(authStatus -> {
                IModelFactory modelFactory = context.getModelFactory();
                model.add(modelFactory.createText(hyperlinkCardScanJsScript(baseConfig, authStatus)));
            }))
            .then();
    }

    private String hyperlinkCardScanJsScript(Settings.BaseConfig baseConfig, boolean authStatus) {
        if (baseConfig.isEnableHyperLinkScan() && authStatus) {
            Properties properties = new Properties();
            // The plugin version goes into the v= query of the script URL, so the address changes
            // with each plugin version.
            properties.setProperty("version", pluginContext.getVersion());
            // The selector comes from a constant rather than from settings, so changing it needs a
            // code change.
            properties.setProperty("hyperlinkCardSelector", ConstantDatas.HYPERLINK_CARD_SELECTOR);

            // A new hyperLinkCardScan is constructed on DOMContentLoaded and again on every
            // pjax:complete, so cards loaded through pjax navigation are scanned too.
            String tmpl = "<script data-pjax type=\"text/javascript\" src=\"/plugins/link-security-detect/assets/static/HyperlinkCardCompatible.js?v=${version}\"></script>\n" +
                "<script data-pjax type=\"text/javascript\">\n" +
                "   document.addEventListener(\"DOMContentLoaded\", function(){\n" +
                "       new hyperLinkCardScan(\"${hyperlinkCardSelector}\");\n" +
                "   });\n" +
                "   document.addEventListener(\"pjax:complete\", function(){\n" +
                "       new hyperLinkCardScan(\"${hyperlinkCardSelector}\");\n" +
                "   });\n" +
                "</script>\n";
            return PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders(tmpl, properties);
        } else {
            return "";
        }
    }

    public HyperLinkScanInject(ReactiveSettingFetcher settingFetcher, PluginContext pluginContext, LicenseManageUtil licenseManageUtil) {
        this.settingFetcher = settingFetcher;
        this.pluginContext = pluginContext;
        this.licenseManageUtil = licenseManageUtil;
    }
}
