package cn.dravelor.linkSecurityDetect.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.dravelor.linkSecurityDetect.TestHost;
import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.utils.LicenseManageUtil;
import java.util.HashMap;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.ReactiveSinglePageContentHandler.SinglePageContentContext;

@ExtendWith(MockitoExtension.class)
class LinkSecurityDetectSinglePageHandlerTest {
    /**
     * An off-site link, a link that already has rel, and a same-site link.
     */
    static final String CONTENT = "<p><a href=\"https://evil.com/x\">off</a>"
        + "<a rel=\"tag\" href=\"https://tag.com/\">tag</a>"
        + "<a href=\"https://blog.example/a\">site</a></p>";

    @Mock
    ReactiveSettingFetcher settingFetcher;
    @Mock
    ReactiveExtensionClient client;
    @Mock
    ExternalUrlSupplier externalUrlSupplier;

    LinkSecurityDetectSinglePageHandler handler;
    Settings.BaseConfig baseConfig = new Settings.BaseConfig();

    @BeforeEach
    void setUp() throws Exception {
        handler = new LinkSecurityDetectSinglePageHandler(settingFetcher,
            TestHost.resolver(settingFetcher, externalUrlSupplier, "https://blog.example", "", false, null),
            new LicenseManageUtil(client));
        TestHost.baseConfig(settingFetcher, baseConfig);
    }

    /**
     * Builds a single page with an empty, mutable annotations map and returns only the rewritten
     * content.
     */
    String render() {
        SinglePage page = new SinglePage();
        page.setMetadata(new Metadata());
        page.getMetadata().setAnnotations(new HashMap<>());
        return handler.handle(SinglePageContentContext.builder().singlePage(page).content(CONTENT)
            .raw(CONTENT).build()).block().getContent();
    }

    @Test
    void sendsOffListLinksThroughTheJumpPageWhenEnabled() {
        TestHost.licensed(client, true);
        baseConfig.setEnableSpLsd(true);
        // The off-site link goes to /jumpGo with an encoded goUrl. The rel=tag link keeps its
        // address, and its rel is replaced in place, so rel stays first. The same-site link keeps
        // its address. All three get target=_blank and the fixed rel, which are added after the
        // existing attributes.
        assertEquals("<p><a href=\"/jumpGo?goUrl=https%3A%2F%2Fevil.com%2Fx\" target=\"_blank\" "
            + "rel=\"noopener external nofollow noreferrer\">off</a>"
            + "<a rel=\"noopener external nofollow noreferrer\" href=\"https://tag.com/\" target=\"_blank\">tag</a>"
            + "<a href=\"https://blog.example/a\" target=\"_blank\" "
            + "rel=\"noopener external nofollow noreferrer\">site</a></p>", render());
    }

    @Test
    void leavesContentWhenDisabledOrUnlicensed() {
        TestHost.licensed(client, true);
        // enableSpLsd is still unset, so a valid licence alone changes nothing.
        assertEquals(CONTENT, render());

        baseConfig.setEnableSpLsd(true);
        TestHost.licensed(client, false);
        // Enabled but without a licence, the content is also returned as given.
        assertEquals(CONTENT, render());
    }
}
