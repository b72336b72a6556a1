/*
 * Checks whiteListCheck against a list of one exact host and one wildcard. A link passes when its
 * host is listed or matches the wildcard, or when it has no host: relative paths, fragments,
 * javascript: links and links that URL cannot parse. Any other host fails.
 */
package cn.dravelor.linkSecurityDetect.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class WhiteListUtilTest {
    private final List<String> whiteList = List.of("blog.example", "*.trusted.org");

    @Test
    void passesListedHostsAndLinksWithoutHost() {
        assertTrue(WhiteListUtil.whiteListCheck("https://blog.example/a?b=1", whiteList));
        assertTrue(WhiteListUtil.whiteListCheck("//cdn.trusted.org/lib.js", whiteList));
        assertTrue(WhiteListUtil.whiteListCheck("/archives/hello", whiteList));
        assertTrue(WhiteListUtil.whiteListCheck("#top", whiteList));
        assertTrue(WhiteListUtil.whiteListCheck("javascript:void(0);", whiteList));
        // A link that URL cannot parse is let through.
        assertTrue(WhiteListUtil.whiteListCheck("http://[bad/x", whiteList));
    }

    @Test
    void stopsOtherHosts() {
        assertFalse(WhiteListUtil.whiteListCheck("https://evil.com/x", whiteList));
        // A listed name at the start of a longer host must not count as a match.
        assertFalse(WhiteListUtil.whiteListCheck("https://blog.example.evil.com/", whiteList));
        assertFalse(WhiteListUtil.whiteListCheck("https://trusted.org.evil.com/", whiteList));
        assertFalse(WhiteListUtil.whiteListCheck("HTTPS:\\\\evil.com", whiteList));
    }
}
