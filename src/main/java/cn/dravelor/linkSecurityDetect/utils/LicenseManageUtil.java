/*
 * Reports whether an activation token is stored, by reading the Secret named
 * link-security-detect-active-code through the reactive extension client.
 */
package cn.dravelor.linkSecurityDetect.utils;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;

@Component
@Slf4j
@AllArgsConstructor
public class LicenseManageUtil {
    private final ReactiveExtensionClient client;

    public Mono<Boolean> hasLicensed() {
        // A missing Secret leaves the result Mono empty rather than false.
        return client.get(Secret.class, "link-security-detect-active-code")
            .switchIfEmpty(Mono.empty())
            .onErrorReturn(new Secret())
            .map(
                (Secret secret) -> {
                    // A lookup error is replaced by a new Secret before this check; the result is
                    // true only when string data exists with a non-blank token.
                    if (secret.getStringData()!= null && 
                        StringUtils.isNotBlank(secret.getStringData().get("token"))
                    ) {
                        return true;
                    }

                    return false;
                }
            );
    }
}
