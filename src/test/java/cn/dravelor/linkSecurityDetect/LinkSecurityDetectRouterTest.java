/*
 * Renders the jump page through LinkSecurityDetectRouter's router function, using the plugin's
 * real Thymeleaf templates from the classpath, with the setting fetcher and template name resolver
 * mocked. setUp adds a WebFlux Thymeleaf view resolver to the client's handler strategies, so the
 * router's rendering responses become HTML bodies. The test requests /jumpGo for one off-site URL
 * under each theme style. It then looks for the configured title, tip texts, background image,
 * script URL and wave colours in the page.
 */
package cn.dravelor.linkSecurityDetect;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import cn.dravelor.linkSecurityDetect.model.Settings;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.thymeleaf.spring6.SpringWebFluxTemplateEngine;
import org.thymeleaf.spring6.view.reactive.ThymeleafReactiveViewResolver;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;
import reactor.core.publisher.Mono;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.TemplateNameResolver;

@ExtendWith(MockitoExtension.class)
class LinkSecurityDetectRouterTest {
    @Mock
    ReactiveSettingFetcher settingFetcher;
    @Mock
    TemplateNameResolver templateNameResolver;

    /**
     * Handed to the fetcher stub as one instance, so changes made after stubbing, in setUp or in a
     * test, reach the next request.
     */
    Settings.BaseConfig baseConfig = new Settings.BaseConfig();
    WebTestClient webClient;

    @BeforeEach
    void setUp() {
        Settings.TipMsgConfig tips = new Settings.TipMsgConfig();
        tips.setTextDanger("您即将离开本站");
        tips.setTipsTextDownload("请注意下载安全");
        TestHost.baseConfig(settingFetcher, baseConfig);
        // Tip texts arrive only after STORE_DELAY; the later checks for them show that the page
        // waits for the delayed settings.
        when(settingFetcher.fetch("tipMsgConfig", Settings.TipMsgConfig.class)).thenReturn(Mono.just(tips).delayElement(TestHost.STORE_DELAY));
        baseConfig.setBroswerTitle("即将跳转");
        baseConfig.setDefaultTmplConfig(new Settings.DefaultTmplConfig());
        baseConfig.getDefaultTmplConfig().setStaticBgImg("/upload/bg.png");
        baseConfig.setWaveTmplConfig(new Settings.WaveTmplConfig());
        baseConfig.getWaveTmplConfig().setColorValOne("#111111");
        baseConfig.getWaveTmplConfig().setColorValTwo("#222222");
        // Echoes the default name passed as argument 1, so each style renders the plugin's own
        // template rather than a theme override.
        when(templateNameResolver.resolveTemplateNameOrDefault(any(), anyString()))
            .thenAnswer(invocation -> Mono.just(invocation.getArgument(1)));

        // The plugin's templates rendered through Thymeleaf, as the host renders them.
        ClassLoaderTemplateResolver templates = new ClassLoaderTemplateResolver();
        // A template name such as jumpGo resolves to templates/jumpGo.html on the classpath.
        templates.setPrefix("templates/");
        templates.setSuffix(".html");
        SpringWebFluxTemplateEngine engine = new SpringWebFluxTemplateEngine();
        engine.setTemplateResolver(templates);
        ThymeleafReactiveViewResolver viewResolver = new ThymeleafReactiveViewResolver();
        viewResolver.setTemplateEngine(engine);
        StaticApplicationContext context = new StaticApplicationContext();
        // The view resolver is given an empty, refreshed context to work with.
        context.refresh();
        viewResolver.setApplicationContext(context);
        var router = new LinkSecurityDetectRouter(templateNameResolver, settingFetcher,
            PluginContext.builder().name("link-security-detect").version("1.0.0").build());
        // Only the router function is bound; the view resolver in the handler strategies turns its
        // rendering results into HTML.
        webClient = WebTestClient.bindToRouterFunction(router.jumpGoRouterFunction())
            .handlerStrategies(HandlerStrategies.builder().viewResolver(viewResolver).build()).build();
    }

    String jumpPage() {
        return webClient.get().uri("/jumpGo?goUrl={url}", "https://evil.com/x").exchange()
            .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    @Test
    void rendersTheStyleThatThemeStyleNames() {
        // Selects the default style, whose page should show the static background image and the
        // versioned jumpPage.js script.
        baseConfig.setThemeStyle("jumpGo");
        String page = jumpPage();
        assertTrue(page.contains("<title>即将跳转</title>"));
        assertTrue(page.contains("您即将离开本站"));
        assertTrue(page.contains("请注意下载安全"));
        // The expected text is url(\/upload\/bg\.png): the template's escaping puts a backslash
        // before each / and . in the configured path, and the backslashes are doubled again in the
        // Java literal.
        assertTrue(page.contains("background-image: url(\\/upload\\/bg\\.png)"));
        // The script URL is built from the plugin name and version 1.0.0 given to the router.
        assertTrue(page.contains("/plugins/link-security-detect/assets/static/jumpPage.js?v=1.0.0"));

        // Same client and stubs; only the shared base config changes, so the second request
        // renders the wave template with its two fill colours.
        baseConfig.setThemeStyle("wave");
        page = jumpPage();
        assertTrue(page.contains("<title>即将跳转</title>"));
        assertTrue(page.contains("您即将离开本站"));
        assertTrue(page.contains("fill=\"#111111\"") && page.contains("fill=\"#222222\""));
    }
}
