/*
 * Test helper that runs one TemplateHeadProcessor inside a minimal Thymeleaf engine and returns
 * the rendered page as a string. A throwaway dialect registers a model processor on the head
 * element. That processor has the processor under test fill a fresh model, waits for its reactive
 * result, and splices the nodes into head. Templates resolve from plain strings, so the fixed
 * empty page passed to process is itself the template.
 */
package cn.dravelor.linkSecurityDetect;

import java.util.Set;
import org.thymeleaf.context.Context;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.StringTemplateResolver;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

/**
 * Renders a page whose head goes through a TemplateHeadProcessor, the way the host's dialect
 * hands it the head, with the theme template's name in _templateId.
 */
public class HeadRenderer {
    public static String renderHead(TemplateHeadProcessor processor, String templateId) {
        SpringTemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(new StringTemplateResolver());
        engine.addDialect(new AbstractProcessorDialect("head", "head", 1000) {
            @Override
            public Set<IProcessor> getProcessors(String prefix) {
                return Set.of(new AbstractElementModelProcessor(TemplateMode.HTML, prefix, "head",
                    false, null, false, 1000) {
                    @Override
                    protected void doProcess(ITemplateContext context, IModel model,
                        IElementModelStructureHandler structureHandler) {
                        // The head model is processed again once this returns: inject once.
                        if (context.containsVariable("headInjected")) {
                            return;
                        }
                        structureHandler.setLocalVariable("headInjected", true);
                        IModel head = context.getModelFactory().createModel();
                        // block() waits for the processor's reactive result, because Thymeleaf's
                        // doProcess is synchronous; a processor that adds nothing leaves head
                        // empty and the page unchanged.
                        processor.process(context, head, structureHandler).block();
                        // model.size() - 1 is the closing head tag: for an empty head of two
                        // events, insertion at index 1 puts the nodes inside head.
                        model.insertModel(model.size() - 1, head);
                    }
                });
            }
        });
        Context context = new Context();
        context.setVariable("_templateId", templateId);
        return engine.process("<html><head></head><body></body></html>", context);
    }
}
