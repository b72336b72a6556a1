/*
 * Rewrites the anchors in rendered post content so that outbound links go through the /jumpGo page
 * unless they are whitelisted or functional. handle() first takes the whitelist from the local
 * cache shared with LsdConfigController, or resolves and caches it. It then checks the license;
 * only a licensed site fetches the base settings, pairs them with the whitelist and rewrites the
 * HTML with Jsoup. getDownOrNormalUrl marks links that the post lists as downloads with
 * type=goDown.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.ReactivePostContentHandler;

@Component
public class LinkSecurityDetectPostHandler implements ReactivePostContentHandler {
    private final ReactiveSettingFetcher reactiveSettingFetcher;
    private final LinkDetectResolve linkDetectResolve;
    private final LicenseManageUtil licenseManageUtil;

    @Override
    public Mono<PostContentContext> handle(PostContentContext postContent) {

        /* local cache */
        List<String> whitelistCache = DatasCacheUtil.getWhiteListFromCache(ConstantDatas.WHITE_LIST);
        Mono<List<String>> whiteListMono;
        // A non-null cached list is used directly. Otherwise the resolved list is cached for six
        // hours, and an empty resolve becomes an empty list so the zip below still emits.
        if (whitelistCache != null) {
            whiteListMono = Mono.just(whitelistCache);
        } else {
            // 否则重新获取白名单
            whiteListMono = linkDetectResolve.resolveWhiteList().doOnNext(whiteList -> {
                // 更新缓存
                DatasCacheUtil.setWhiteListCache(ConstantDatas.WHITE_LIST, whiteList, 6, TimeUnit.HOURS);
            }).defaultIfEmpty(List.of());
        }

        // If the license check completes empty, the handler result is empty as well.
        return licenseManageUtil.hasLicensed().flatMap(hasLicense -> {
            if (hasLicense) {
                return reactiveSettingFetcher.fetch("baseConfig", Settings.BaseConfig.class)
                    .defaultIfEmpty(new Settings.BaseConfig())
                    .zipWith(whiteListMono, (baseConfig, globalWhiteList) -> {
                        // The annotation is parsed with Boolean.valueOf, so only a
                        // case-insensitive "true" excludes the post; a missing annotation reads as
                        // null and the post is processed.
                        boolean isExcludePost = Boolean.valueOf(postContent.getPost().getMetadata().getAnnotations().get("isExcludeDetect"));
                        if (!isExcludePost) {
                            String oldContent = postContent.getContent();

                            final Document document = Jsoup.parse(oldContent);

                            // Selects every anchor except those with the social-share-icon or
                            // fancybox class, which are left untouched.
                            final Elements elementTag = document.select("a:not(.social-share-icon):not(.fancybox)");

                            elementTag.forEach(aItem -> {
                                String hrefOrigin = aItem.attr("href");
                                String eleRel = aItem.attr("rel");

                                String regx = "/^[#].*/";
                                String[] functionAtag = {"prev", "next", "category", "tag", "javascript:void(0);"};

                                // Every selected anchor opens in a new tab; this is set before the
                                // try, so it applies even if rewriting the href fails.
                                aItem.attr("target", "_blank");

                                try {
                                    // The encoded form is what goes after goUrl=; for example, an
                                    // href of a b?c=1 becomes a+b%3Fc%3D1.
                                    final String encodeHref = URLEncoder.encode(hrefOrigin, "UTF-8");
                                    if (!eleRel.isEmpty()) {
                                        /*
                                         * 功能性链接（rel 为 prev、next 等）和白名单中的链接保持原样，
                                         * 其余链接改为经 /jumpGo 跳转
                                         */
                                        boolean excludeLinkStatus = eleRel.matches(regx) || Arrays.asList(functionAtag).contains(eleRel);
                                        // downloadUrlList
                                        String downOrNormalUrl = getDownOrNormalUrl(postContent, encodeHref);
                                        // globalWhiteList
                                        boolean isWhiteListUrl = WhiteListUtil.whiteListCheck(hrefOrigin, globalWhiteList);
                                        // The whitelist check uses the raw href, while the
                                        // redirect carries the encoded or download-marked form.
                                        final String resultHref = !excludeLinkStatus && !isWhiteListUrl ? "/jumpGo?goUrl=" + downOrNormalUrl : hrefOrigin;

                                        aItem.attr("href", resultHref);
                                    } else {
                                        // With no rel attribute, the whitelist alone decides
                                        // whether the link is redirected.
                                        boolean isWhiteListUrl = WhiteListUtil.whiteListCheck(hrefOrigin, globalWhiteList);

                                        String downOrNormalUrl = getDownOrNormalUrl(postContent, encodeHref);
                                        String resultHref = isWhiteListUrl ? hrefOrigin : "/jumpGo?goUrl=" + downOrNormalUrl;

                                        aItem.attr("href", resultHref);
                                    }
                                    // rel is overwritten on every processed anchor, including
                                    // functional and whitelisted ones, so its original value is
                                    // lost.
                                    aItem.attr("rel", "noopener external nofollow noreferrer");
                                } catch (Exception e) {
                                    // A failure is printed and the loop moves on to the next
                                    // anchor, leaving this one with target set but its href
                                    // unchanged.
                                    e.printStackTrace();
                                }
                            });
                            // Jsoup.parse wraps the fragment in a full document; content and raw
                            // both get the body's inner HTML, the rewritten fragment.
                            postContent.setContent(document.body().html());
                            postContent.setRaw(document.body().html());
                        }
                        // The same context object is returned whether or not it was rewritten.
                        return postContent;
                    });
            }
            // Unlicensed sites get the content unchanged. The whitelist publisher is never
            // subscribed on this path, so no cache write happens here.
            return Mono.just(postContent);
        });
    }

    /**
     * Compares the encoded href with each encoded entry of the comma-separated downloadUrlList
     * annotation. On a match it appends an unencoded type=goDown marker; otherwise it returns the
     * encoded href as is.
     */
    public String getDownOrNormalUrl(PostContentContext postContent, String detectUrl) {
        String downloadUrl = postContent.getPost().getMetadata().getAnnotations().get("downloadUrlList");
        if (downloadUrl != null && !downloadUrl.isEmpty()) {
            // Entries are trimmed, so in "a, b" the second entry is "b".
            String[] downloadUrlList = downloadUrl.trim().split("\\s*,\\s*");// url可能存在','?
            String resolveUrl = "";

            try {
                // The loop does not stop at a match, so if several entries encode to the same
                // value, the last one decides.
                for (int i = 0; i < downloadUrlList.length; i++) {
                    final String encoderUrl = URLEncoder.encode(downloadUrlList[i], "UTF-8");
                    if (detectUrl.equals(encoderUrl)) {
                        int charIndex = downloadUrlList[i].indexOf("?");
                        // For example, entry file encodes to file and becomes file?type=goDown.
                        // Entry file?id=1 encodes to file%3Fid%3D1 and, because the raw entry
                        // already contains a ?, becomes file%3Fid%3D1&type=goDown.
                        resolveUrl = charIndex == -1 ? encoderUrl + "?type=goDown" : encoderUrl + "&type=goDown";
                    }
                }
            } catch (Exception e) {
                // An encoding error prints its message and falls through with whatever match was
                // found so far.
                System.out.println(e.getMessage());
            }
            return resolveUrl.isEmpty() ? detectUrl : resolveUrl;
        }
        return detectUrl;
    }

    public LinkSecurityDetectPostHandler(ReactiveSettingFetcher reactiveSettingFetcher, LinkDetectResolve linkDetectResolve, LicenseManageUtil licenseManageUtil) {
        this.reactiveSettingFetcher = reactiveSettingFetcher;
        this.linkDetectResolve = linkDetectResolve;
        this.licenseManageUtil = licenseManageUtil;
    }


}
