/*
 * Tests LsdConfigController's settings accessors and whitelist building against a real local HTTP
 * server that plays the link-management plugin's API. setUp starts that server on a free port and
 * builds the controller. It then puts a real resolver into the controller's linkDetectResolve
 * field by reflection, with the site URL pointing at the server and the custom entries
 * "cdn.example" and "*.trusted.org". The whitelist tests show the order of the list, its caching,
 * and what remains when the link plugin answers 404 or no whitelist settings exist.
 */
package cn.dravelor.linkSecurityDetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.utils.DatasCacheUtil;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;
import reactor.core.publisher.Mono;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;

@ExtendWith(MockitoExtension.class)
class LsdConfigControllerTest {
    @Mock
    ReactiveSettingFetcher settingFetcher;
    @Mock
    ExternalUrlSupplier externalUrlSupplier;

    HttpServer linkPlugin;
    /**
     * The status the server answers with; the handler reads it on every request, so a test can
     * change it before calling the controller.
     */
    int linkPluginStatus = 200;
    LsdConfigController controller;

    @BeforeEach
    void setUp() throws Exception {
        // The link-management plugin's API at the site's external URL.
        linkPlugin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Three links: the "hidden" group is the one the resolver excludes, and "other.org/x" has
        // no scheme, so the results show both the group filter and host parsing without a scheme.
        linkPlugin.createContext("/apis/api.plugin.halo.run/v1alpha1/plugins/PluginLinks/links", exchange -> {
            byte[] body = ("{\"items\":["
                + "{\"spec\":{\"url\":\"https://friend.net/blog\",\"groupName\":\"friends\"}},"
                + "{\"spec\":{\"url\":\"https://spam.io\",\"groupName\":\"hidden\"}},"
                + "{\"spec\":{\"url\":\"other.org/x\",\"groupName\":\"friends\"}}]}")
                .getBytes(StandardCharsets.UTF_8);
            // Any status other than 200 sends a short error body instead of the links.
            if (linkPluginStatus != 200) {
                body = "{\"status\":404}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(linkPluginStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        linkPlugin.start();
        controller = new LsdConfigController(
            PluginContext.builder().name("link-security-detect").version("1.0.0").build(), settingFetcher);
        // The controller's constructor does not take the resolver, so it is set on the field.
        // TestHost.resolver also empties the static whitelist cache, so no test sees a list cached
        // by another.
        ReflectionTestUtils.setField(controller, "linkDetectResolve", TestHost.resolver(settingFetcher,
            externalUrlSupplier, "http://localhost:" + linkPlugin.getAddress().getPort(),
            "cdn.example\n*.trusted.org", true, "hidden"));
    }

    @AfterEach
    void tearDown() {
        linkPlugin.stop(0);
    }

    @Test
    void answersTheSettingsGroupsAndTheVersion() {
        Settings.BaseConfig baseConfig = new Settings.BaseConfig();
        when(settingFetcher.fetch("baseConfig", Settings.BaseConfig.class)).thenReturn(Mono.just(baseConfig));
        when(settingFetcher.fetch("tipMsgConfig", Settings.TipMsgConfig.class)).thenReturn(Mono.empty());

        assertSame(baseConfig, controller.baseConfig().block());
        // With no saved tip settings the controller returns a new default TipMsgConfig, equal by
        // value to an empty one.
        assertEquals(new Settings.TipMsgConfig(), controller.tipMsgConfig().block());
        assertEquals("cdn.example\n*.trusted.org", ((Settings.WhiteListConfig) controller.whiteListConfig().block()).getWhiteList());
        assertEquals("1.0.0", controller.queryCurVersion().block());
    }

    @Test
    void whiteListJoinsTheSiteTheLinkPluginAndCustomEntriesAndIsCachedTillRefreshed() {
        List<String> whiteList = controller.linkWhiteList().block();
        // Order: the site's host from its external URL, then the link plugin's hosts with the
        // hidden group dropped and other.org parsed from its scheme-less URL, then the custom
        // entries as written, with wildcards kept.
        assertEquals(List.of("localhost", "friend.net", "other.org", "cdn.example", "*.trusted.org"), whiteList);
        // A second call returns the very same list instance, so the first result was cached.
        assertSame(whiteList, controller.linkWhiteList().block());

        assertTrue(controller.refreshWhiteListCache().block());
        // Refresh rebuilds the list into the static cache under WHITELIST_CACHE: a new instance
        // with equal contents.
        List<String> refreshed = DatasCacheUtil.getWhiteListFromCache("WHITELIST_CACHE");
        assertNotSame(whiteList, refreshed);
        assertEquals(whiteList, refreshed);
    }

    @Test
    void whiteListFallsBackToTheSiteAndCustomEntries() {
        // The link plugin is missing: its links are left out, the rest stays.
        linkPluginStatus = 404;
        // The cache is empty at this point, so this call queries the server, gets the 404, and
        // keeps the site and custom entries.
        assertEquals(List.of("localhost", "cdn.example", "*.trusted.org"), controller.linkWhiteList().block());

        // No whitelist settings saved: the site alone.
        when(settingFetcher.fetch("whiteListConfig", Settings.WhiteListConfig.class)).thenReturn(Mono.empty());
        // The new stub replaces the lenient one from setUp, and the refresh reads the settings
        // again, so the custom entries drop out.
        assertTrue(controller.refreshWhiteListCache().block());
        assertEquals(List.of("localhost"), DatasCacheUtil.getWhiteListFromCache("WHITELIST_CACHE"));
    }
}
