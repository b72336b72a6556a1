package cn.dravelor.linkSecurityDetect.service;

import reactor.core.publisher.Mono;

public interface LinkDetectResolve {
    public Mono resolveWhiteList();
    Mono<Boolean> refreshWhiteListCache();
}
