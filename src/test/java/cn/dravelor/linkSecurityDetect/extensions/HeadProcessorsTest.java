/*
 * Renders an empty page's head through each of the plugin's three head processors with
 * HeadRenderer, using the base config and licence Secret that TestHost stubs on mocks. The comment
 * and hyperlink-card processors add their script only when their BaseConfig switch is on and the
 * licence Secret can be read. The theme processor needs only its switch and a template other than
 * post or page. When a condition is missing, the page equals the empty template exactly.
 */
package cn.dravelor.linkSecurityDetect.extensions;

import static cn.dravelor.linkSecurityDetect.HeadRenderer.renderHead;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dravelor.linkSecurityDetect.TestHost;
import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.utils.LicenseManageUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;

@ExtendWith(MockitoExtension.class)
class HeadProcessorsTest {
    /**
     * The page HeadRenderer returns when a processor adds nothing.
     */
    static final String EMPTY_PAGE = "<html><head></head><body></body></html>";

    @Mock
    ReactiveSettingFetcher settingFetcher;
    @Mock
    ReactiveExtensionClient client;

    PluginContext pluginContext = PluginContext.builder().name("link-security-detect").version("1.0.0").build();
    /**
     * One shared instance behind the fetcher stub, so setter calls in a test change what the
     * processors read on the next render.
     */
    Settings.BaseConfig baseConfig = new Settings.BaseConfig();

    @BeforeEach
    void setUp() {
        TestHost.baseConfig(settingFetcher, baseConfig);
        // The comment processor passes this selector to distinguishLink in its inline script.
        baseConfig.setCommentNodeName("#comments");
    }

    @Test
    void commentScriptNeedsTheSwitchAndTheLicence() {
        var processor = new CommentHeadProcessor(settingFetcher, pluginContext, new LicenseManageUtil(client));
        // The licence check reads a Secret through the extension client, which answers after a
        // delay like the host store; licensed(false) makes that lookup fail instead.
        TestHost.licensed(client, true);
        baseConfig.setCommentEnable(true);
        String page = renderHead(processor, "post");
        assertTrue(page.contains("/plugins/link-security-detect/assets/static/commentLink.js?v=1.0.0\""));
        assertTrue(page.contains("distinguishLink(\"#comments\");"));

        baseConfig.setCommentEnable(false);
        assertEquals(EMPTY_PAGE, renderHead(processor, "post"));

        baseConfig.setCommentEnable(true);
        // Re-stubbing replaces the earlier Secret answer, so the licence is the only thing that
        // differs from the first render.
        TestHost.licensed(client, false);
        assertEquals(EMPTY_PAGE, renderHead(processor, "post"));
    }

    @Test
    void hyperlinkCardScriptNeedsTheSwitchAndTheLicence() {
        var processor = new HyperLinkScanInject(settingFetcher, pluginContext, new LicenseManageUtil(client));
        TestHost.licensed(client, true);
        baseConfig.setEnableHyperLinkScan(true);
        String page = renderHead(processor, "index");
        assertTrue(page.contains("/plugins/link-security-detect/assets/static/HyperlinkCardCompatible.js?v=1.0.0\""));
        assertTrue(page.contains("new hyperLinkCardScan(\"hyperlink-inline-card, hyperlink-card\");"));

        baseConfig.setEnableHyperLinkScan(false);
        assertEquals(EMPTY_PAGE, renderHead(processor, "index"));

        baseConfig.setEnableHyperLinkScan(true);
        TestHost.licensed(client, false);
        assertEquals(EMPTY_PAGE, renderHead(processor, "index"));
    }

    @Test
    void themeScriptOnlyOnPagesOtherThanPostAndPage() {
        var processor = new ThemeTmplHeadProcessor(settingFetcher, pluginContext);
        // enableTmplPage is still unset here, so nothing is injected even on index.
        assertEquals(EMPTY_PAGE, renderHead(processor, "index"));

        baseConfig.setEnableTmplPage(true);
        String page = renderHead(processor, "index");
        assertTrue(page.contains("/plugins/link-security-detect/assets/static/globalTmplLink.js?v=1.0.0\""));
        assertTrue(page.contains("new globalTmplLinkScan();"));
        // With the switch on, the post and page templates are still skipped, based on the
        // _templateId that the renderer sets.
        assertEquals(EMPTY_PAGE, renderHead(processor, "post"));
        assertEquals(EMPTY_PAGE, renderHead(processor, "page"));
    }
}
