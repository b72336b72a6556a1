/*
 * Builds the link whitelist from three sources and caches it. resolveWhiteList reads the whitelist
 * settings and starts the list with the site's external host. It then asks WhiteListUtil for
 * link-plugin domains, using the external URL as the request base, and appends the custom entries.
 * refreshWhiteListCache runs that pipeline and stores the result in DatasCacheUtil under
 * ConstantDatas.WHITE_LIST for six hours, so cache readers see a new list only after a refresh
 * completes.
 */
package cn.dravelor.linkSecurityDetect.service.impl;

import cn.dravelor.linkSecurityDetect.model.ConstantDatas;
import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.service.LinkDetectResolve;
import cn.dravelor.linkSecurityDetect.utils.DatasCacheUtil;
import cn.dravelor.linkSecurityDetect.utils.WhiteListUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.ReactiveSettingFetcher;

@Slf4j
@Service
public class LinkDetectResolveImpl implements LinkDetectResolve {
    private final ReactiveSettingFetcher settingFetcher;
    private ExternalUrlSupplier externalUrlSupplier;

    public LinkDetectResolveImpl(ReactiveSettingFetcher settingFetcher,
                                 ExternalUrlSupplier externalUrlSupplier) 
    {
        this.settingFetcher = settingFetcher;
        this.externalUrlSupplier = externalUrlSupplier;
    }

    
    @Override
    public Mono<List<String>> resolveWhiteList() {
        return Settings.getWhiteListConfig(settingFetcher)
            .flatMap((Settings.WhiteListConfig whiteListConf) -> {
                String customWhiteList = whiteListConf.getWhiteList();
                // The custom setting holds one entry per line; a null or empty value keeps this
                // array empty, so no custom entries are added.
                String[] split = {};
                if (customWhiteList!= null && !customWhiteList.isEmpty()) {
                    split = customWhiteList.split("\n");
                }

                List<String> customWhiteListDatas = Arrays.asList(split);
                // Order of the result is external host first, then plugin domains, then custom
                // entries; duplicates across sources are kept.
                List<String>  finalWhiteList = new ArrayList<>();
                String externalUrl = externalUrlSupplier.getRaw().toString();
                finalWhiteList.add(externalUrlSupplier.getRaw().getHost());


                Mono<List<String>> pluginLinkMono = WhiteListUtil.pluginLinkWhiteList(whiteListConf, externalUrl);

                return pluginLinkMono.flatMap((pluginLink) -> {
                    finalWhiteList.addAll(pluginLink);
                    finalWhiteList.addAll(customWhiteListDatas);
                    return Mono.just(finalWhiteList);
                });
            });
        
    }

    @Override
    public Mono<Boolean> refreshWhiteListCache() {
        // If the settings Mono completes empty, no list is produced, the cache keeps its previous
        // entry and the returned Mono is empty.
        return resolveWhiteList()
                .flatMap(
                    (List<String> globalWhiteList) -> {
                        DatasCacheUtil.setWhiteListCache(ConstantDatas.WHITE_LIST, globalWhiteList, 6, TimeUnit.HOURS);
                        log.info("link-security-detect：白名单缓存刷新成功！");
                        return Mono.just(true);
                    }
                );
    }
}
