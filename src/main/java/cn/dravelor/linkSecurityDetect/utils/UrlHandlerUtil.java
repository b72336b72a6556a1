/*
 * Static helpers that reduce a link to its host name and test a host against one wildcard
 * whitelist entry.
 */
package cn.dravelor.linkSecurityDetect.utils;

import java.net.URL;
import java.util.regex.Pattern;

public class UrlHandlerUtil {
    /**
     * 获取链接的域名；没有协议的链接按 http 处理，无法解析时返回空字符串
     */
    public static String getDomainByLink(String link) {
        try {
            return new URL(link.contains("://") ? link.trim() : "http://" + link.trim()).getHost();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 通配符域名匹配，* 代表任意字符
     */
    public static boolean isMatchedWildcardDomain(String pattern, String host) {
        // The whole pattern is quoted, and each * closes the quote, inserts .* and reopens it:
        // "*.trusted.org" matches "cdn.trusted.org" but not "trusted.org", because matches needs
        // the whole host to fit.
        return host.matches(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
    }
}
