package cn.dravelor.linkSecurityDetect.utils;

import java.net.URI;
import java.util.regex.Pattern;

public class UrlHandlerUtil {
    /**
     * 获取链接的域名；没有协议的链接按 http 处理，无法解析时返回空字符串
     */
    public static String getDomainByLink(String link) {
        try {
            String host = URI.create(link.contains("://") ? link.trim() : "http://" + link.trim()).getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 通配符域名匹配，* 代表任意字符
     */
    public static boolean isMatchedWildcardDomain(String pattern, String host) {
        String regex = Pattern.quote(pattern.trim()).replace("*", "\\E.*\\Q");
        return host != null && host.matches(regex);
    }
}
