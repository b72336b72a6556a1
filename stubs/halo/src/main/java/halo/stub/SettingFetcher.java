// A stand-in for Halo, the host program that loads the plugin: no registry serves Halo itself.
package halo.stub;

import static halo.stub.HaloStub.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Map;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;

/**
 * A stand-in for Halo's setting fetcher: binds a group's JSON from the data of the plugin's
 * ConfigMap. Where the work dir holds no ConfigMap, it is made from the setting form's defaults,
 * as Halo does on install.
 */
@Component
public class SettingFetcher implements ReactiveSettingFetcher {
    private final ExtensionStore store;
    private final String configMapName;

    public SettingFetcher(ExtensionStore store, PluginContext pluginContext) {
        this.store = store;
        this.configMapName = pluginContext.getConfigMapName();
        if (store.find("v1alpha1", "ConfigMap", configMapName).isEmpty()) {
            ObjectNode configMap = JSON.createObjectNode().put("apiVersion", "v1alpha1").put("kind", "ConfigMap");
            configMap.putObject("metadata").put("name", configMapName);
            ObjectNode data = configMap.putObject("data");
            store.find("v1alpha1", "Setting", HaloStub.PLUGIN.at("/spec/settingName").asText())
                .ifPresent(setting -> setting.at("/spec/forms").forEach(form ->
                    data.put(form.get("group").asText(), defaults(form.get("formSchema")).toString())));
            store.put(configMap);
        }
    }

    /** A form's defaults: each field's value under its name, a group's children nested. */
    private static ObjectNode defaults(JsonNode formSchema) {
        ObjectNode values = JSON.createObjectNode();
        formSchema.forEach(field -> values.set(field.get("name").asText(),
            field.has("children") ? defaults(field.get("children")) : field.get("value")));
        return values;
    }

    @Override
    public <T> Mono<T> fetch(String group, Class<T> type) {
        return Mono.justOrEmpty(store.find("v1alpha1", "ConfigMap", configMapName))
            .mapNotNull(configMap -> configMap.path("data").path(group).textValue())
            .flatMap(json -> Mono.fromCallable(() -> JSON.readValue(json, type)));
    }

    @Override
    public Mono<JsonNode> get(String group) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Mono<Map<String, JsonNode>> getValues() {
        throw new UnsupportedOperationException();
    }
}
