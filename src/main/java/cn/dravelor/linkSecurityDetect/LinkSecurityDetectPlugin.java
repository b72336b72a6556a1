/*
 * Registers the LsdActivation extension type with the scheme manager when the plugin starts and
 * removes it when the plugin stops. Registration adds two field indexes so that queries can filter
 * on spec.appName and spec.licenseName, as the console endpoint does for appName.
 */
package cn.dravelor.linkSecurityDetect;

import cn.dravelor.linkSecurityDetect.model.LsdActivation;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

@Component
public class LinkSecurityDetectPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public LinkSecurityDetectPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        schemeManager.register(LsdActivation.class, indexSpec -> {
            indexSpec.add(new IndexSpec()
                .setName("spec.appName")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(LsdActivation.class, activation -> {
                    // Blank or null names map to null, so the activation gets no value in this
                    // index instead of an empty-string entry.
                    String name = activation.getSpec().getAppName();
                    return StringUtils.isBlank(name) ? null : name;
                }))
            );
            indexSpec.add(new IndexSpec()
                .setName("spec.licenseName")
                .setIndexFunc(IndexAttributeFactory.simpleAttribute(LsdActivation.class, activation -> {
                    // Follows the same rule as the appName index: a blank license name is indexed
                    // as null.
                    String licenseName = activation.getSpec().getLicenseName();
                    return StringUtils.isBlank(licenseName) ? null : licenseName;
                }))
            );
        });
    }

    @Override
    public void stop() {
        // Unregisters using a scheme rebuilt from the class, which matches what start()
        // registered.
        schemeManager.unregister(Scheme.buildFromType(LsdActivation.class));
    }
}
