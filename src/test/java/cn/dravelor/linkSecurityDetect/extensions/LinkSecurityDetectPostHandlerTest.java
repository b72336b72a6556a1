package cn.dravelor.linkSecurityDetect.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dravelor.linkSecurityDetect.TestHost;
import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.utils.LicenseManageUtil;
import java.util.HashMap;
import java.util.Map;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.ReactivePostContentHandler.PostContentContext;

@ExtendWith(MockitoExtension.class)
class LinkSecurityDetectPostHandlerTest {
    /**
     * Six cases in order: an off-site link, the site's own host, a wildcard whitelist match, a
     * link that already has rel, and two download links, one without a query and one with a query.
     */
    static final String CONTENT = "<p><a href=\"https://evil.com/x\">off</a>"
        + "<a href=\"https://blog.example/a\">site</a>"
        + "<a href=\"https://cdn.trusted.org/b\">wild</a>"
        + "<a rel=\"next\" href=\"https://next.com/\">next</a>"
        + "<a href=\"https://dl.com/f.zip\">down</a>"
        + "<a href=\"https://dl.com/g?id=1\">down2</a></p>";

    @Mock
    ReactiveSettingFetcher settingFetcher;
    @Mock
    ReactiveExtensionClient client;
    @Mock
    ExternalUrlSupplier externalUrlSupplier;

    LinkSecurityDetectPostHandler handler;

    @BeforeEach
    void setUp() throws Exception {
        handler = new LinkSecurityDetectPostHandler(settingFetcher,
            TestHost.resolver(settingFetcher, externalUrlSupplier, "https://blog.example",
                "*.trusted.org", false, null),
            new LicenseManageUtil(client));
        TestHost.baseConfig(settingFetcher, new Settings.BaseConfig());
    }

    /**
     * Copies the annotations into a mutable map, then runs the handler to completion with the same
     * text as content and raw.
     */
    PostContentContext render(Map<String, String> annotations) {
        Post post = new Post();
        post.setMetadata(new Metadata());
        post.getMetadata().setAnnotations(new HashMap<>(annotations));
        return handler.handle(PostContentContext.builder().post(post).content(CONTENT).raw(CONTENT)
            .build()).block();
    }

    @Test
    void sendsOffListLinksThroughTheJumpPage() {
        TestHost.licensed(client, true);
        PostContentContext result =
            render(Map.of("downloadUrlList", "https://a.com/x, https://dl.com/f.zip, https://dl.com/g?id=1"));

        // The result is a fragment without the body wrapper, and raw holds the same rewritten text
        // as content.
        assertFalse(result.getContent().contains("<body"));
        assertEquals(result.getContent(), result.getRaw());
        Document doc = Jsoup.parseBodyFragment(result.getContent());
        var links = doc.select("a");
        // The whole target URL is percent-encoded into the goUrl parameter.
        assertEquals("/jumpGo?goUrl=https%3A%2F%2Fevil.com%2Fx", links.get(0).attr("href"));
        assertEquals("https://blog.example/a", links.get(1).attr("href"));
        assertEquals("https://cdn.trusted.org/b", links.get(2).attr("href"));
        // The rel=next link keeps its address although next.com is not whitelisted; only its rel
        // is replaced, as the loop below checks.
        assertEquals("https://next.com/", links.get(3).attr("href"));
        // A download URL without a query gets ?type=goDown after the encoded goUrl, and one with a
        // query gets &type=goDown. Both jump URLs already hold a ?, so the choice follows the
        // original URL's query.
        assertEquals("/jumpGo?goUrl=https%3A%2F%2Fdl.com%2Ff.zip?type=goDown", links.get(4).attr("href"));
        assertEquals("/jumpGo?goUrl=https%3A%2F%2Fdl.com%2Fg%3Fid%3D1&type=goDown", links.get(5).attr("href"));
        // Every link, whether rewritten or kept, same-site or whitelisted, gets target=_blank and
        // the fixed rel set.
        links.forEach(a -> {
            assertEquals("_blank", a.attr("target"));
            assertEquals("noopener external nofollow noreferrer", a.attr("rel"));
        });
    }

    @Test
    void leavesExcludedPostsAndUnlicensedSitesAsTheyAre() {
        TestHost.licensed(client, true);
        // The exclusion annotation alone stops the rewriting, even with a licence.
        assertEquals(CONTENT, render(Map.of("isExcludeDetect", "true")).getContent());

        TestHost.licensed(client, false);
        // A failed licence lookup, with no annotations, also leaves the text as it was.
        assertEquals(CONTENT, render(Map.of()).getContent());
    }
}
