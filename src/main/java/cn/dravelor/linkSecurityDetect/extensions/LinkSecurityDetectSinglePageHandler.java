/*
 * Rewrites the links inside a single page's rendered HTML so that outbound links go through the
 * /jumpGo redirect unless the white list allows them. handle loads the white list from
 * DatasCacheUtil or from LinkDetectResolve, then checks the license and the baseConfig settings.
 * Only when all of these allow it does it parse the content with Jsoup, rewrite each anchor, and
 * write the body back into both raw and content.
 */
package cn.dravelor.linkSecurityDetect.extensions;

import cn.dravelor.linkSecurityDetect.model.ConstantDatas;
import cn.dravelor.linkSecurityDetect.model.Settings;
import cn.dravelor.linkSecurityDetect.service.LinkDetectResolve;
import cn.dravelor.linkSecurityDetect.utils.DatasCacheUtil;
import cn.dravelor.linkSecurityDetect.utils.LicenseManageUtil;
import cn.dravelor.linkSecurityDetect.utils.WhiteListUtil;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.ReactiveSinglePageContentHandler;

@Component
@RequiredArgsConstructor
public class LinkSecurityDetectSinglePageHandler implements ReactiveSinglePageContentHandler {
    private final ReactiveSettingFetcher reactiveSettingFetcher;

    private final LinkDetectResolve linkDetectResolve;

    private final LicenseManageUtil licenseManageUtil;

    @Override
    public Mono<SinglePageContentContext> handle(SinglePageContentContext singlePageContent) {

        // Reads and writes use this one key, so a list stored here is found by the next call for
        // up to six hours.
        final String cacheKeyName = ConstantDatas.WHITE_LIST;

        // 优先从缓存取，没有则从数据中读取，再存入缓存
        List<String> whiteListFromCache = DatasCacheUtil.getWhiteListFromCache(cacheKeyName);
        Mono<List<String>> whiteListMono;
        if (whiteListFromCache != null) {
            whiteListMono = Mono.just(whiteListFromCache);
        } else {
            // On a cache miss the resolved list is cached for six hours. An empty resolve falls
            // back to an empty list and stores nothing, so the next call resolves again.
            whiteListMono = linkDetectResolve.resolveWhiteList().doOnNext(whiteList -> {
                DatasCacheUtil.setWhiteListCache(cacheKeyName, whiteList, 6L, TimeUnit.HOURS);
            }).defaultIfEmpty(List.of());
        }

        // The rewrite runs inside the license result, so an empty license Mono gives an empty
        // result. Missing settings fall back to a default BaseConfig, and the zip waits for both
        // the settings and the white list.
        return licenseManageUtil.hasLicensed().flatMap(authStatus -> reactiveSettingFetcher.fetch("baseConfig", Settings.BaseConfig.class)
            .defaultIfEmpty(new Settings.BaseConfig())
            .zipWith(whiteListMono, (baseConfig, globalWhiteList) -> {
                if(baseConfig.isEnableSpLsd()) {
                    String oldContent = singlePageContent.getContent();
                    Document document = Jsoup.parse(oldContent);
                    SinglePage singlePage = singlePageContent.getSinglePage();
                    // Boolean.valueOf gives true only for the text true in any letter case, so a
                    // missing annotation leaves the page included in detection.
                    boolean isExclude = Boolean.valueOf(singlePage.getMetadata().getAnnotations().get("isExcludeDetect"));

                    // If the feature is off, the page is excluded, or the license check fails, the
                    // context is returned with its content untouched.
                    if (!isExclude && authStatus) {
                        // 匹配非符合条件的A标签
                        Elements aElements = document.select("a:not(.social-share-icon):not(.fancybox)");

                        // Every matched anchor opens in a new tab, even one whose href is kept.
                        aElements.forEach((Element aItem) -> {
                            String hrefOrigin = aItem.attr("href");
                            String eleRel = aItem.attr("rel");
                            final String regx = "/^[#].*/";
                            final String[] functionAtag =
                                new String[]{"prev", "next", "category", "tag", "javascript:void(0);"};

                            aItem.attr("target", "_blank");

                            // Example: an href of a?b=1 that is not white-listed encodes to
                            // a%3Fb%3D1 and becomes /jumpGo?goUrl=a%3Fb%3D1.
                            try {
                                // 需要进行URL编码
                                String encodeHref = URLEncoder.encode(hrefOrigin, "UTF-8");
                                // 存在rel属性
                                if (!eleRel.isEmpty()) {

                                    // A rel naming a navigation role such as next or tag keeps its
                                    // href even when the white list would not allow it.
                                    boolean excludeLinkStatus =
                                        eleRel.matches(regx) ||
                                            Arrays.asList(functionAtag).contains(eleRel);

                                    boolean isWhiteListUrl =
                                        WhiteListUtil.whiteListCheck(hrefOrigin, globalWhiteList);

                                    // 当hrefOrigin  不合法的时候, 拼接跳链规则
                                    String resultHref = excludeLinkStatus || isWhiteListUrl ?
                                        hrefOrigin :
                                        "/jumpGo?goUrl=" + encodeHref;
                                    aItem.attr("href", resultHref);
                                } else {
                                    // Without a rel attribute, only the white list decides whether
                                    // the href is kept.
                                    boolean isWhiteListUrl =
                                        WhiteListUtil.whiteListCheck(hrefOrigin, globalWhiteList);
                                    String resultHref =
                                        isWhiteListUrl ? hrefOrigin : "/jumpGo?goUrl=" + encodeHref;
                                    aItem.attr("href", resultHref);
                                }

                                // The rel is replaced, not merged, so an earlier value such as
                                // next is gone after rewriting.
                                aItem.attr("rel", "noopener external nofollow noreferrer");
                            } catch (Exception e) {
                                // A failure leaves this anchor's href and rel as they were but
                                // keeps target _blank, and the loop goes on to the next anchor.
                                e.printStackTrace();
                            }
                        });

                        // Jsoup.parse wraps the fragment in html, head and body tags; raw and
                        // content both receive the body's inner HTML, the rewritten fragment.
                        singlePageContent.setRaw(document.body().html());
                        singlePageContent.setContent(document.body().html());
                    }
                }
                return singlePageContent;
            }));
    }
}
