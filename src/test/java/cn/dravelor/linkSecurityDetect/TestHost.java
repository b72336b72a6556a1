package cn.dravelor.linkSecurityDetect;

import static org.mockito.Mockito.lenient;

import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.service.impl.LinkDetectResolveImpl;
import cn.dravelor.linkSecurityDetect.utils.DatasCacheUtil;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * The host's answers that the tests share: the licence Secret, the whitelist settings and the
 * site's external URL, on mocks of the host's interfaces. The store answers later, as the host's
 * asynchronous store does.
 */
public class TestHost {
    public static final Duration STORE_DELAY = Duration.ofMillis(20);

    public static void licensed(ReactiveExtensionClient client, boolean licensed) {
        Secret secret = new Secret();
        secret.setStringData(Map.of("token", "test-token"));
        lenient().when(client.get(Secret.class, "link-security-detect-active-code"))
            .thenReturn(licensed ? Mono.just(secret).delayElement(STORE_DELAY)
                : Mono.error(new IllegalStateException("not found")));
    }

    /**
     * The real resolver over a site at siteUrl with the given custom whitelist and link plugin
     * settings; the static whitelist cache is emptied first.
     */
    public static LinkDetectResolveImpl resolver(ReactiveSettingFetcher settingFetcher,
        ExternalUrlSupplier externalUrlSupplier, String siteUrl, String whiteList,
        boolean linkPluginEnable, String excludeGroup) throws Exception {
        DatasCacheUtil.setWhiteListCache("WHITELIST_CACHE", List.of(), -1, TimeUnit.MILLISECONDS);
        Settings.LinkPluginConfig linkPluginConfig = new Settings.LinkPluginConfig();
        linkPluginConfig.setEnable(linkPluginEnable);
        linkPluginConfig.setExcludeGroup(excludeGroup);
        Settings.WhiteListConfig whiteListConfig = new Settings.WhiteListConfig();
        whiteListConfig.setWhiteList(whiteList);
        whiteListConfig.setLinkPluginConfig(linkPluginConfig);
        lenient().when(settingFetcher.fetch("whiteListConfig", Settings.WhiteListConfig.class))
            .thenReturn(Mono.just(whiteListConfig).delayElement(STORE_DELAY));
        lenient().when(externalUrlSupplier.getRaw()).thenReturn(new URL(siteUrl));
        return new LinkDetectResolveImpl(settingFetcher, externalUrlSupplier);
    }

    public static void baseConfig(ReactiveSettingFetcher settingFetcher, Settings.BaseConfig baseConfig) {
        lenient().when(settingFetcher.fetch("baseConfig", Settings.BaseConfig.class))
            .thenReturn(Mono.just(baseConfig));
    }
}
