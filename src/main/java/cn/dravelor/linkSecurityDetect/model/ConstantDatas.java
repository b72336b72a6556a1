/*
 * Holds shared string constants: the white list cache key, a card selector, license file paths and
 * plugin keys.
 */
package cn.dravelor.linkSecurityDetect.model;

public class ConstantDatas {
    /**
     * Cache key under which the single page handler stores the white list.
     */
    public static final String WHITE_LIST = "WHITELIST_CACHE";

    public static final String HYPERLINK_CARD_SELECTOR = "hyperlink-inline-card, hyperlink-card";

    public static final String ROOT_PATH = "/.halo2/plugins/dravelorPlugins/";
    public static final String LICENSE_PATH = "/license.key";

    public static final String PLUGIN_KEY = "link-security-detect";
    public static final String PLUGIN_ACTIVE_SECRET = "link-security-detect-active-code";
    public static final String ACCOUNT_SECRET_KEY = "dravelorPatSecret";
}
