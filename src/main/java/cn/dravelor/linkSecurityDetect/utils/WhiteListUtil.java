/*
 * Collects whitelist domains and checks links against them. pluginLinkWhiteList fetches the
 * link-management plugin's links from the site's own API. It reduces each link to its domain
 * through UrlHandlerUtil and skips the excluded group. whiteListCheck normalizes a link, extracts
 * its domain and compares it with each whitelist entry. Entries containing an asterisk use
 * wildcard matching, and all others use exact equality.
 */
package cn.dravelor.linkSecurityDetect.utils;

import cn.dravelor.linkSecurityDetect.model.Settings;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
public class WhiteListUtil {
    /**
     * Captures the http or https scheme, case-insensitively, and the rest after any number of
     * slashes, so normalizeLink can rebuild it with exactly two.
     */
    private static final Pattern HTTP_SCHEME_PATTERN =
            Pattern.compile("^(https?):/*(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static Mono<List<String>> pluginLinkWhiteList(Settings.WhiteListConfig whiteListConf, String externalUrl) {
        if (whiteListConf.getLinkPluginConfig().isEnable()) {
            WebClient webClient = WebClient.builder().baseUrl(externalUrl).build();
            log.info("link-security-detect：开始请求链接管理插件数据！");
            // Client and server error statuses are logged and turned into IllegalStateException,
            // which the onErrorReturn below maps to an empty list; other failures still propagate.
            Mono<JsonNode> jsonNodeMono = webClient.get()
                    .uri("/apis/api.plugin.halo.run/v1alpha1/plugins/PluginLinks/links")
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .onStatus(HttpStatusCode::is4xxClientError, response ->
                            response.bodyToMono(JsonNode.class)
                                    .flatMap(error -> {
                                        log.error("数据请求失败，客户端发生了错误：" + error);
                                        return Mono.error(new IllegalStateException("链接管理插件数据请求失败：" + response.statusCode()));
                                    }))
                    .onStatus(HttpStatusCode::is5xxServerError, response ->
                            response.bodyToMono(JsonNode.class)
                                    .flatMap(error -> {
                                        log.error("数据请求失败，服务端内部错误：：" + error);
                                        return Mono.error(new IllegalStateException("链接管理插件数据请求失败：" + response.statusCode()));
                                    }))
                    .bodyToMono(JsonNode.class);

            log.info("link-security-detect：链接管理插件数据请求完毕！");

            return jsonNodeMono.flatMap(jsonDatas -> {
                List<String> whiteList = new ArrayList<>();
                String excludeGroup = whiteListConf.getLinkPluginConfig().getExcludeGroup();
                // Expects a JSON object whose items array holds entries with spec.groupName and
                // spec.url.
                JsonNode linkItems = jsonDatas.get("items");
                for (int i = 0; i < linkItems.size(); i++) {
                    String curGroupName= linkItems.get(i).get("spec").get("groupName").asText();
                    // An item is skipped only when its group name equals the configured excluded
                    // group exactly.
                    if (!curGroupName.equals(excludeGroup)) {
                        String url = linkItems.get(i).get("spec").get("url").asText();
                        whiteList.add(UrlHandlerUtil.getDomainByLink(url));
                    }
                }

                return Mono.just(whiteList);
            }).onErrorReturn(IllegalStateException.class, new ArrayList<>());
        }

        return Mono.just(new ArrayList<>());
    }

    public static boolean whiteListCheck(String checkLink, List<String> globalWhiteList) {
        try {
            String link = normalizeLink(checkLink);
            URL url = new URL(link);
            String host = url.getHost();
            // Links that parse but have no host count as whitelisted, as does any link that fails
            // to parse, through the catch below.
            if(host == null || host.isEmpty()) {
                return true;
            }
            String checkLinkHost = UrlHandlerUtil.getDomainByLink(link);
            boolean isWhiteList = false;
            // Stops at the first entry that matches; an empty whitelist leaves the result false.
            for (String globalLink : globalWhiteList) {
                if (globalLink.contains("*")) {
                    isWhiteList =  UrlHandlerUtil.isMatchedWildcardDomain(globalLink, checkLinkHost);
                } else {
                    isWhiteList =  checkLinkHost.equals(globalLink);
                }
                if (isWhiteList) {
                    break;
                }
            }

            return isWhiteList;
        } catch (Exception e) {
            return true;
        }

    }

    private static String normalizeLink(String link) {
        String normalized = link.replaceAll("[\\t\\n\\r]", "").trim().replace('\\', '/');
        if (normalized.startsWith("//")) {
            return "http:" + normalized;
        }
        Matcher matcher = HTTP_SCHEME_PATTERN.matcher(normalized);
        if (matcher.matches()) {
            return matcher.group(1) + "://" + matcher.group(2);
        }
        return normalized;
    }
}
