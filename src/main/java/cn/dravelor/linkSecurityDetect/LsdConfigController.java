/*
 * Read-only REST endpoints that return the plugin's settings groups, its version and the link
 * whitelist. The whitelist is held in a local cache under ConstantDatas.WHITE_LIST.
 * LinkSecurityDetectPostHandler reads and fills the same key, so a list cached by either class
 * serves both.
 */
package cn.dravelor.linkSecurityDetect;

import cn.dravelor.linkSecurityDetect.model.ConstantDatas;
import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.service.LinkDetectResolve;
import cn.dravelor.linkSecurityDetect.utils.DatasCacheUtil;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ApiVersion;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;

@ApiVersion("core.wenjing.xin/v1alpha1")
@RequestMapping("/lsdConfig")
@RestController
public class LsdConfigController {
    private final PluginContext pluginContext;
    private final ReactiveSettingFetcher reactiveSettingFetcher;
    /**
     * Injected by field rather than through the constructor, so it is unset until the container
     * fills it after construction.
     */
    @Resource
    private LinkDetectResolve linkDetectResolve;

    @GetMapping("/base")
    @ResponseBody
    public Mono baseConfig() {
        // Unlike tipMsg and whiteList, this route gives no default, so a missing baseConfig group
        // yields an empty Mono.
        return reactiveSettingFetcher.fetch("baseConfig", Settings.BaseConfig.class);
    }

    @GetMapping("/tipMsg")
    @ResponseBody
    public Mono tipMsgConfig() {
        return reactiveSettingFetcher.fetch("tipMsgConfig", Settings.TipMsgConfig.class)
            .defaultIfEmpty(new Settings.TipMsgConfig());
    }

    @GetMapping("/whiteList")
    @ResponseBody
    public Mono whiteListConfig() {
        return reactiveSettingFetcher.fetch("whiteListConfig", Settings.WhiteListConfig.class)
            .defaultIfEmpty(new Settings.WhiteListConfig());
    }

    @GetMapping("/curVersion")
    public Mono<String> queryCurVersion() {
        return Mono.just(pluginContext.getVersion());
    }


    @GetMapping("/white-list")
    public Mono<List<String>> linkWhiteList() {

        /* DatasCacheUtil local cache */
        List<String> whitelist = DatasCacheUtil.getWhiteListFromCache(ConstantDatas.WHITE_LIST);
        // A non-null value means a cached list exists; it is returned without calling the
        // resolver.
        if (whitelist != null) {
            return Mono.just(whitelist);
        }

        // 否则重新获取白名单并写入缓存
        return linkDetectResolve.resolveWhiteList()
            .map(newWhiteList -> {
                // A freshly resolved list is cached for six hours. If the resolver emits nothing,
                // nothing is cached and the response is empty.
                DatasCacheUtil.setWhiteListCache(ConstantDatas.WHITE_LIST, newWhiteList, 6, TimeUnit.HOURS);
                return newWhiteList;
            });
    }

    @GetMapping("/refresh-whitelist-cache")
    public Mono<Boolean> refreshWhiteListCache() {
        // Hands the refresh entirely to LinkDetectResolve, which reports the outcome as a Boolean.
        return linkDetectResolve.refreshWhiteListCache();
    }

    public LsdConfigController(PluginContext pluginContext, ReactiveSettingFetcher reactiveSettingFetcher) {
        this.pluginContext = pluginContext;
        this.reactiveSettingFetcher = reactiveSettingFetcher;
    }

}
