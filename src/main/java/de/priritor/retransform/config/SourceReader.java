/*
 * Reads the values of one Source from structured data, or the drop and drop-all outcomes. The
 * constructor compiles Groovy code once and keeps either the script class or the compile error,
 * which is reported on each read. read dispatches on the source type. Field sources go through
 * find, then path, which walks maps and lists to the field, and values, which flattens what is
 * found into strings. Groovy sources run a new script instance for each read, bound to the data's
 * top-level keys and the two marker objects.
 */
package de.priritor.retransform.config;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.TransformationFailedException;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.runtime.InvokerHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the values of a {@link Source} from source data: a field, the first field with a value, a template of
 * fields, or Groovy code.
 */
final class SourceReader {

    /** Groovy code returns this to leave the target as it is. */
    static final Object DROP = new Marker("DROP");
    /** Groovy code returns this to skip the whole user. */
    static final Object DROP_ALL = new Marker("DROP_ALL");

    /**
     * Captures the text between ${ and the next }, so "${givenName} ${surname}" yields the groups
     * givenName and surname.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final Source source;
    private final String defaultTopLevelKey;
    private final AtlasUserAdapter atlasUserAdapter;
    private final boolean dropIfAbsent;
    /**
     * Holds the compiled class of a GROOVY source; when it is null, runGroovy throws with
     * compileError as the message.
     */
    private final Class<? extends Script> groovyScript;
    private final String compileError;

    /**
     * @param dropIfAbsent whether the data may be partial (a SCIM PATCH): a field source none of whose fields is in the
     *                     data gives drop (the target keeps what it has), while a field present without a value gives
     *                     no values
     */
    SourceReader(@Nonnull Source source, @Nullable String defaultTopLevelKey, @Nullable AtlasUserAdapter atlasUserAdapter,
                 boolean dropIfAbsent) {
        this.source = source;
        this.defaultTopLevelKey = defaultTopLevelKey;
        this.atlasUserAdapter = atlasUserAdapter;
        this.dropIfAbsent = dropIfAbsent;
        Class<? extends Script> script = null;
        String error = null;
        // A compile failure does not stop construction; it surfaces as a
        // TransformationFailedException on every read instead.
        if (source.getType() == Source.Type.GROOVY) {
            try {
                script = compile(source.code());
            } catch (CompilationFailedException | IllegalArgumentException e) {
                error = e.getMessage();
            }
        }
        this.groovyScript = script;
        this.compileError = error;
    }

    /**
     * @throws CompilationFailedException if the code does not compile
     * @throws IllegalArgumentException   if there is no code
     */
    @Nonnull
    static Class<? extends Script> compile(@Nullable String code) {
        // Blank code such as "   " is rejected before parsing.
        if (code == null || code.trim().isEmpty()) {
            throw new IllegalArgumentException("The Groovy code is empty");
        }
        // Only the class of the parsed script is kept, so each run creates a fresh instance with
        // its own binding.
        return new GroovyShell(SourceReader.class.getClassLoader()).parse(code).getClass();
    }

    /**
     * @return the non-empty values, or drop / drop all from Groovy code, or drop for absent fields (see the constructor)
     */
    @Nonnull
    AttributeTransformationResult read(@Nonnull StructuredData data) throws TransformationFailedException {
        switch (source.getType()) {
            case SINGLE:
                StructuredData found = find(data, source.getKey());
                // With dropIfAbsent, a missing field gives drop; otherwise a missing field gives
                // an empty value list, since values(null) is empty.
                return found == null && dropIfAbsent ? AttributeTransformationResult.drop() : AttributeTransformationResult.of(values(found));
            case FIRST:
                boolean absent = true;
                for (String key : source.keys()) {
                    StructuredData field = find(data, key);
                    // absent stays true only while every key tried so far is missing. For keys
                    // [mail, upn] with mail present but empty and upn missing, absent ends false,
                    // so the result is empty values rather than drop.
                    absent &= field == null;
                    List<String> values = values(field);
                    if (!values.isEmpty()) {
                        return AttributeTransformationResult.of(values);
                    }
                }
                return absent && dropIfAbsent ? AttributeTransformationResult.drop() : AttributeTransformationResult.of(Collections.emptyList());
            case FIELD_COMBINER:
                return AttributeTransformationResult.of(combine(data));
            case GROOVY:
                return runGroovy(data);
            default:
                // UNMAPPED lands here and yields no values.
                return AttributeTransformationResult.of(Collections.emptyList());
        }
    }

    @Nonnull
    private List<String> combine(@Nonnull StructuredData data) {
        String template = source.template() == null ? "" : source.template();
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder combined = new StringBuilder();
        boolean anyValue = false;
        while (matcher.find()) {
            // Only the first value of each field is used: givenName ["Ann", "Anna"] and a missing
            // surname give "Ann " before the trim.
            List<String> values = values(find(data, matcher.group(1).trim()));
            anyValue |= !values.isEmpty();
            // quoteReplacement keeps any $ and \ in the value literal instead of treating them as
            // group references.
            matcher.appendReplacement(combined, Matcher.quoteReplacement(values.isEmpty() ? "" : values.get(0)));
        }
        matcher.appendTail(combined);
        String result = combined.toString().trim();
        // A template whose fields all lack values gives no values, even if it has literal text, so
        // "Dr. ${surname}" with no surname yields nothing.
        return anyValue && !result.isEmpty() ? Collections.singletonList(result) : Collections.emptyList();
    }

    @Nonnull
    private AttributeTransformationResult runGroovy(@Nonnull StructuredData data) throws TransformationFailedException {
        if (groovyScript == null) {
            throw new TransformationFailedException("The Groovy code does not compile: " + compileError);
        }
        Binding binding = new Binding() {
            @Override
            public Object getVariable(String name) {
                // top-level keys that the data lacks (e.g. saml during a sync) are null, not an error
                return hasVariable(name) ? super.getVariable(name) : null;
            }
        };
        Object plain = StructuredData.toPlain(data);
        binding.setVariable("data", plain);
        // Each top-level key is also bound by name, so code can write con.mail. This comes after
        // "data", so a top-level key named data replaces it, while DROP, DROP_ALL and
        // atlasUserAdapter are set afterwards and win over keys with those names.
        if (plain instanceof Map) {
            ((Map<?, ?>) plain).forEach((key, value) -> binding.setVariable(String.valueOf(key), value));
        }
        binding.setVariable("DROP", DROP);
        binding.setVariable("DROP_ALL", DROP_ALL);
        binding.setVariable("atlasUserAdapter", atlasUserAdapter);
        Object result;
        try {
            // Only RuntimeExceptions are wrapped in TransformationFailedException here.
            result = InvokerHelper.createScript(groovyScript, binding).run();
        } catch (RuntimeException e) {
            throw new TransformationFailedException("The Groovy code failed: " + e, e);
        }
        // The markers are compared by identity, so a script that returns the string "DROP" gives
        // that text as a value.
        if (result == DROP) {
            return AttributeTransformationResult.drop();
        }
        if (result == DROP_ALL) {
            return AttributeTransformationResult.dropAll();
        }
        List<String> values = new ArrayList<>();
        addPlain(result, values);
        return AttributeTransformationResult.of(values);
    }

    /**
     * Flattens collections and arrays recursively, writes maps as JSON and skips nulls and empty
     * strings, so ["a", ["b", ""], null] gives a and b.
     */
    private static void addPlain(@Nullable Object value, @Nonnull List<String> values) {
        if (value instanceof Collection || value instanceof Object[]) {
            Iterable<?> elements = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            elements.forEach(element -> addPlain(element, values));
        } else if (value instanceof Map) {
            values.add(JSONUtil.asJson(value));
        } else if (value != null && !value.toString().isEmpty()) {
            values.add(value.toString());
        }
    }

    /**
     * Finds a field: the key as a path from the top (a literal key before a dotted path), else below the default
     * top-level key.
     */
    @Nullable
    private StructuredData find(@Nonnull StructuredData data, @Nullable String key) {
        // Data that is not a map has no fields, so null is returned.
        if (key == null || !data.isMap()) {
            return null;
        }
        StructuredData found = path(data, key);
        // The default top-level key is tried only when the key is not found from the top: with con
        // as the default, mail resolves to con.mail.
        if (found == null && defaultTopLevelKey != null) {
            StructuredData below = data.asMap().get(defaultTopLevelKey);
            found = below == null ? null : path(below, key);
        }
        return found;
    }

    @Nullable
    private static StructuredData path(@Nonnull StructuredData data, @Nonnull String key) {
        // The rest of the path is applied to each list element and the hits are collected, so for
        // key value over [{value: a}, {value: b}, {}] the result is the list [a, b].
        if (data.isList()) {
            List<StructuredData> collected = new ArrayList<>();
            for (StructuredData element : data.asList()) {
                StructuredData found = element == null ? null : path(element, key);
                if (found != null) {
                    collected.add(found);
                }
            }
            return collected.isEmpty() ? null : StructuredData.create(collected);
        }
        if (!data.isMap()) {
            return null;
        }
        Map<String, StructuredData> map = data.asMap();
        // The literal key is tried first, so a SAML attribute name with dots is found as a whole.
        if (map.containsKey(key)) {
            return map.get(key);
        }
        // Each dot is tried from left to right: for a.b.c, head a with rest b.c comes first, then
        // head a.b with rest c. A key that starts with a dot is not split.
        for (int dot = key.indexOf('.'); dot > 0; dot = key.indexOf('.', dot + 1)) {
            StructuredData head = map.get(key.substring(0, dot));
            StructuredData found = head == null ? null : path(head, key.substring(dot + 1));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the strings of a value: itself, the elements of a list (flattened), maps as JSON; no empty ones
     */
    @Nonnull
    static List<String> values(@Nullable StructuredData data) {
        List<String> values = new ArrayList<>();
        // Null or empty data gives an empty list, which the callers treat as no value.
        if (data == null || data.isEmpty()) {
            return values;
        }
        if (data.isList()) {
            data.asList().forEach(element -> values.addAll(values(element)));
        } else {
            values.add(data.asString());
        }
        return values;
    }

    /**
     * A marker carries no data beyond its name: identity tells the markers apart, and toString
     * shows the name in output.
     */
    private static final class Marker {
        private final String name;

        Marker(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
