/*
 * Checks the plugin's lifecycle against a mocked SchemeManager: start registers LsdActivation with
 * an index callback, and stop unregisters its scheme. The captured callback is run on a mocked
 * IndexSpecs to collect the specs it adds, in order. Their names and value functions are then
 * tried on one activation.
 */
package cn.dravelor.linkSecurityDetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import cn.dravelor.linkSecurityDetect.model.LsdActivation;
import java.util.Set;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.plugin.PluginContext;

class LinkSecurityDetectPluginTest {
    @Test
    @SuppressWarnings("unchecked")
    void startRegistersLsdActivationWithItsIndexesAndStopUnregistersIt() {
        SchemeManager schemeManager = mock(SchemeManager.class);
        var plugin = new LinkSecurityDetectPlugin(PluginContext.builder().name("link-security-detect").build(),
            schemeManager);

        plugin.start();
        ArgumentCaptor<Consumer<IndexSpecs>> indexes = ArgumentCaptor.forClass(Consumer.class);
        verify(schemeManager).register(eq(LsdActivation.class), indexes.capture());
        IndexSpecs specs = mock(IndexSpecs.class);
        // Running the captured consumer makes the plugin add its index specs to the mock, where
        // the next captor collects exactly two of them.
        indexes.getValue().accept(specs);
        ArgumentCaptor<IndexSpec> added = ArgumentCaptor.forClass(IndexSpec.class);
        verify(specs, times(2)).add(added.capture());

        LsdActivation activation = new LsdActivation();
        activation.setSpec(new LsdActivation.Spec());
        activation.getSpec().setAppName("blog");
        // A blank licence name checks the edge case: the licence index yields an empty set for it,
        // while appName "blog" yields {"blog"}.
        activation.getSpec().setLicenseName(" ");
        IndexSpec appName = added.getAllValues().get(0);
        IndexSpec licenseName = added.getAllValues().get(1);
        assertEquals("spec.appName", appName.getName());
        assertEquals(Set.of("blog"), appName.getIndexFunc().getValues(activation));
        assertEquals("spec.licenseName", licenseName.getName());
        assertEquals(Set.of(), licenseName.getIndexFunc().getValues(activation));

        plugin.stop();
        // verify compares by equality, so a scheme rebuilt from the class's GVK must equal the one
        // the plugin passed when it unregistered.
        verify(schemeManager).unregister(Scheme.buildFromType(LsdActivation.class));
    }
}
