/*
 * Checks that the form defaults in the plugin's settings.yaml bind to the Settings classes.
 * Jackson reads the YAML, turns each form's schema into a JSON object of default values, and keys
 * that object by the form's group. Each group's JSON is then bound to its settings class, and a
 * few plain and nested fields are checked for presence.
 */
package cn.dravelor.linkSecurityDetect.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SettingsFormTest {
    private final ObjectMapper json = new ObjectMapper();

    /** A form's defaults as the host stores them: each field's value under its name. */
    private ObjectNode defaults(JsonNode formSchema) {
        ObjectNode values = json.createObjectNode();
        // A field with children recurses, so a nested form group becomes a nested object, which
        // the getDefaultTmplConfig and getWaveTmplConfig checks rely on; a field without a value
        // is stored as JSON null.
        formSchema.forEach(field -> values.set(field.get("name").asText(),
            field.has("children") ? defaults(field.get("children")) : field.get("value")));
        return values;
    }

    @Test
    void formDefaultsBindToTheSettingsClasses() throws Exception {
        JsonNode setting = new ObjectMapper(new YAMLFactory())
            .readTree(getClass().getResource("/extensions/settings.yaml"));
        Map<String, String> data = new HashMap<>();
        // at("/spec/forms") is a JSON Pointer into the Setting resource; each form's group name
        // must match the GROUP constant used to look up its JSON.
        setting.at("/spec/forms").forEach(form ->
            data.put(form.get("group").asText(), defaults(form.get("formSchema")).toString()));

        // An unknown field name fails the binding.
        Settings.BaseConfig base = json.readValue(data.get(Settings.BaseConfig.GROUP), Settings.BaseConfig.class);
        // jumpGo must be the themeStyle default declared in the YAML.
        assertEquals("jumpGo", base.getThemeStyle());
        assertNotNull(base.getDefaultTmplConfig());
        assertNotNull(base.getWaveTmplConfig().getColorValOne());
        assertNotNull(base.getCommentNodeName());
        Settings.TipMsgConfig tips = json.readValue(data.get(Settings.TipMsgConfig.GROUP), Settings.TipMsgConfig.class);
        assertNotNull(tips.getTextDanger());
        Settings.WhiteListConfig whiteList =
            json.readValue(data.get(Settings.WhiteListConfig.GROUP), Settings.WhiteListConfig.class);
        assertNotNull(whiteList.getLinkPluginConfig());
    }
}
