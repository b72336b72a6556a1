/*
 * Reads the _templateId variable from a Thymeleaf context to tell which template is rendering.
 */
package cn.dravelor.linkSecurityDetect.utils;

import org.thymeleaf.context.ITemplateContext;

public class TemplateHandlerUtil {
    private static final String TEMPLATE_ID_VARIABLE = "_templateId";

    /**
     * 如果没有获取到值，返回空字符串，不会影响后续正常处理逻辑
     * @param context
     * @return
     */
    public static String getTemplateId(ITemplateContext context) {
        try {
            // A missing variable makes toString throw, which the catch turns into an empty string.
            String templateName = context.getVariable(TEMPLATE_ID_VARIABLE).toString();
            if (templateName != null && templateName.length() > 0) {
                return templateName;
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean notContentTemplate(ITemplateContext context) {
        // True for every template id other than post and page, including when the variable is
        // absent.
        return !"post".equals(context.getVariable(TEMPLATE_ID_VARIABLE)) && !"page".equals(context.getVariable(TEMPLATE_ID_VARIABLE));
    }

}
