/*
 * Reads the plugin's three setting groups through a reactive fetcher and binds each to a Lombok
 * data class. Each getter falls back to a newly constructed config when the group has no stored
 * value, so subscribers get an object with default field values instead of an empty Mono.
 */
package cn.dravelor.linkSecurityDetect.model;

import lombok.Data;
import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

public class Settings {
    public static Mono<TipMsgConfig> getTipMsgConfig(ReactiveSettingFetcher settingFetcher){
        return settingFetcher.fetch(TipMsgConfig.GROUP,TipMsgConfig.class)
                .defaultIfEmpty(new TipMsgConfig());
    }
    public static Mono<BaseConfig> getBaseConfig(ReactiveSettingFetcher settingFetcher){
        return settingFetcher.fetch(BaseConfig.GROUP,BaseConfig.class)
                .defaultIfEmpty(new BaseConfig());
    }
    public static Mono<WhiteListConfig> getWhiteListConfig(ReactiveSettingFetcher settingFetcher){
        return settingFetcher.fetch(WhiteListConfig.GROUP,WhiteListConfig.class)
                .defaultIfEmpty(new WhiteListConfig());
    }
    @Data
    public static class BaseConfig{
        /**
         * Group key passed to fetch in getBaseConfig to select this block of settings.
         */
        public static final String GROUP="baseConfig";
        private String dravelorAccountToken;
        private String broswerTitle;
        private boolean commentEnable;
        private String themeStyle;
        private String commentNodeName;
        /**
         * No initializer, so in the fallback BaseConfig this and waveTmplConfig are null and need
         * a null check before reading their fields.
         */
        private DefaultTmplConfig defaultTmplConfig;
        private WaveTmplConfig waveTmplConfig;
        private boolean enableSpLsd;
        private boolean enableHyperLinkScan;
        private boolean enableTmplPage;
    }
    @Data
    public static class DefaultTmplConfig{
        private String staticBgImg;
        private int awaitTime;
    }
    @Data
    public static class WaveTmplConfig{
        private String colorValOne;
        private String colorValTwo;
    }
    @Data
    public static class TipMsgConfig{
        public static final String GROUP="tipMsgConfig";
        private String textDanger;
        private String tipsTextDownload;
        private String mpImgSrc;
        private String wpValidate;
    }
    @Data
    public static class WhiteListConfig{
        public static final String GROUP="whiteListConfig";
        private String whiteList;
        /**
         * Initialized so that even the fallback WhiteListConfig yields a LinkPluginConfig with
         * enable false and excludeGroup null, rather than a null reference.
         */
        private LinkPluginConfig linkPluginConfig = new LinkPluginConfig();
    }
    @Data
    public static class LinkPluginConfig{
        private boolean enable;
        private String excludeGroup;
    }
}
