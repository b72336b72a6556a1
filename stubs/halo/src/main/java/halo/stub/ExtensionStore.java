// A stand-in for Halo, the host program that loads the plugin: no registry serves Halo itself.
package halo.stub;

import static halo.stub.HaloStub.JSON;
import static halo.stub.HaloStub.YAML;

import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.extension.Extension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.extension.index.IndexedQueryEngine;
import run.halo.app.extension.index.query.EqualQuery;

/**
 * A stand-in for Halo's extension store and scheme registry: an in-memory store filled at start
 * from every YAML document of the plugin's extensions/*.yaml and of the work dir.
 */
@Component
public class ExtensionStore implements ReactiveExtensionClient, SchemeManager {
    private final Map<String, ObjectNode> objects = new ConcurrentHashMap<>();
    private final Map<Scheme, Map<String, IndexSpec>> schemes = new ConcurrentHashMap<>();

    public ExtensionStore(@Value("${halo.work-dir}") Path workDir) throws IOException {
        List<Resource> files = new ArrayList<>(List.of(
            new PathMatchingResourcePatternResolver().getResources("classpath*:extensions/*.yaml")));
        try (Stream<Path> paths = Files.list(workDir)) {
            paths.filter(path -> path.toString().endsWith(".yaml")).sorted()
                .forEach(path -> files.add(new FileSystemResource(path)));
        }
        for (Resource file : files) {
            try (InputStream in = file.getInputStream()) {
                YAML.readerFor(ObjectNode.class).<ObjectNode>readValues(in).readAll().forEach(this::put);
            }
        }
    }

    public void put(ObjectNode object) {
        objects.put(object.path("apiVersion").asText() + "/" + object.path("kind").asText() + "/"
            + object.at("/metadata/name").asText(), object);
    }

    /** The objects of one kind, ordered by metadata.name. */
    public Stream<ObjectNode> all(String apiVersion, String kind) {
        String prefix = apiVersion + "/" + kind + "/";
        return objects.entrySet().stream().filter(entry -> entry.getKey().startsWith(prefix))
            .sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue);
    }

    public Optional<ObjectNode> find(String apiVersion, String kind, String name) {
        return Optional.ofNullable(objects.get(apiVersion + "/" + kind + "/" + name));
    }

    private static String apiVersion(GVK gvk) {
        return gvk.group().isEmpty() ? gvk.version() : gvk.group() + "/" + gvk.version();
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        GVK gvk = Scheme.getGvkFromType(type);
        return Mono.justOrEmpty(find(apiVersion(gvk), gvk.kind(), name)).map(object -> JSON.convertValue(object, type));
    }

    @Override
    public <E extends Extension> Mono<E> get(Class<E> type, String name) {
        // Halo's client fails here with a not-found extension exception that maps to HTTP 404.
        // This stub raises IllegalArgumentException instead.
        return fetch(type, name).switchIfEmpty(Mono.error(() ->
            new IllegalArgumentException(type.getSimpleName() + " " + name + " was not found")));
    }

    /** Answers a field selector of an equal query through the index registered under its field. */
    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        // Only an equal-query field selector is handled. Halo also applies label selectors, other
        // query types and the sort. This stub ignores the label selector and the sort, so results
        // come in metadata.name order, and its cast fails on any other field query.
        EqualQuery query = (EqualQuery) options.getFieldSelector().query();
        IndexSpec index = schemes.entrySet().stream().filter(entry -> entry.getKey().type() == type)
            .map(entry -> entry.getValue().get(query.getFieldName())).filter(spec -> spec != null).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No index " + query.getFieldName() + " for " + type.getSimpleName()));
        GVK gvk = Scheme.getGvkFromType(type);
        return Flux.fromStream(all(apiVersion(gvk), gvk.kind())).map(object -> JSON.convertValue(object, type))
            .filter(extension -> index.getIndexFunc().getValues(extension).contains(query.getValue()));
    }

    @Override
    public void register(Scheme scheme) {
        register(scheme, specs -> { });
    }

    @Override
    public void register(Scheme scheme, Consumer<IndexSpecs> indexSpecs) {
        Map<String, IndexSpec> specs = new LinkedHashMap<>();
        indexSpecs.accept(new IndexSpecs() {
            public void add(IndexSpec spec) { specs.put(spec.getName(), spec); }
            // Of Halo's IndexSpecs methods, only add works in this stub; the others throw.
            public List<IndexSpec> getIndexSpecs() { throw new UnsupportedOperationException(); }
            public IndexSpec getIndexSpec(String name) { throw new UnsupportedOperationException(); }
            public boolean contains(String name) { throw new UnsupportedOperationException(); }
            public void remove(String name) { throw new UnsupportedOperationException(); }
        });
        schemes.put(scheme, specs);
    }

    @Override
    public void unregister(Scheme scheme) {
        schemes.remove(scheme);
    }

    @Override
    public List<Scheme> schemes() {
        return List.copyOf(schemes.keySet());
    }

    // Members the plugin does not call.
    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) { throw new UnsupportedOperationException(); }
    public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator, int page, int size) { throw new UnsupportedOperationException(); }
    public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options, PageRequest page) { throw new UnsupportedOperationException(); }
    public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) { throw new UnsupportedOperationException(); }
    public Mono<JsonExtension> getJsonExtension(GroupVersionKind gvk, String name) { throw new UnsupportedOperationException(); }
    public <E extends Extension> Mono<E> create(E extension) { throw new UnsupportedOperationException(); }
    public <E extends Extension> Mono<E> update(E extension) { throw new UnsupportedOperationException(); }
    public <E extends Extension> Mono<E> delete(E extension) { throw new UnsupportedOperationException(); }
    public IndexedQueryEngine indexedQueryEngine() { throw new UnsupportedOperationException(); }
    public void watch(Watcher watcher) { throw new UnsupportedOperationException(); }
}
