/*
 * Contract for building the link whitelist and refreshing its cached copy.
 */
package cn.dravelor.linkSecurityDetect.service;

import java.util.List;

import reactor.core.publisher.Mono;

public interface LinkDetectResolve {
    public Mono<List<String>> resolveWhiteList();
    Mono<Boolean> refreshWhiteListCache();
}
