package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Where the values of a target come from. Field names are keys of the source data: {@code con.mail},
 * {@code saml.groups}, {@code existing.ATTR_GROUPS}, a nested path such as {@code con.manager.mail} or, when the
 * translator has a default top-level key (e.g. {@code con}), just {@code mail}. A key present literally (SAML
 * attribute names with dots) wins over a dotted path.
 * <p>
 * JSON, by type:
 * <pre>
 * {"type": "SINGLE", "key": "mail"}
 * {"type": "FIRST", "keys": ["mail", "userPrincipalName"]}          first field that has a value
 * {"type": "FIELD_COMBINER", "template": "${givenName} ${surname}"} fields in ${...}, first value of each
 * {"type": "GROOVY", "code": "con.groups.collect { it.value }"}     returns a value, a list, DROP or DROP_ALL
 * {"type": "UNMAPPED"}                                               no source yet
 * </pre>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Source {

    /** The kinds of source. */
    public enum Type {
        SINGLE, FIRST, FIELD_COMBINER, GROOVY, UNMAPPED
    }

    @JsonProperty
    private final Type type;
    @JsonProperty
    private final String key;
    @JsonProperty
    private final List<String> keys;
    @JsonProperty
    private final String template;
    @JsonProperty
    private final String code;

    @JsonCreator
    Source(@JsonProperty("type") @Nullable Type type, @JsonProperty("key") @Nullable String key,
           @JsonProperty("keys") @Nullable List<String> keys, @JsonProperty("template") @Nullable String template,
           @JsonProperty("code") @Nullable String code) {
        this.type = type != null ? type : key != null ? Type.SINGLE : Type.UNMAPPED;
        this.key = key;
        this.keys = keys == null ? null : Collections.unmodifiableList(new ArrayList<>(keys));
        this.template = template;
        this.code = code;
    }

    /** Reads the values of one field. */
    @Nonnull
    public static Source createSingle(@Nonnull String key) {
        return new Source(Type.SINGLE, key, null, null, null);
    }

    /** Runs Groovy code on the source data. */
    @Nonnull
    public static Source createGroovy(@Nonnull String code) {
        return new Source(Type.GROOVY, null, null, null, code);
    }

    @Nonnull
    static Source createUnmapped() {
        return new Source(Type.UNMAPPED, null, null, null, null);
    }

    @Nonnull
    public Type getType() {
        return type;
    }

    /**
     * @return the field of a SINGLE source, else {@code null}
     */
    @Nullable
    public String getKey() {
        return key;
    }

    @Nonnull
    List<String> keys() {
        return keys == null ? Collections.emptyList() : keys;
    }

    @Nullable
    String template() {
        return template;
    }

    @Nullable
    String code() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Source)) {
            return false;
        }
        Source other = (Source) o;
        return type == other.type && Objects.equals(key, other.key) && Objects.equals(keys, other.keys)
                && Objects.equals(template, other.template) && Objects.equals(code, other.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, key, keys, template, code);
    }

    @Override
    public String toString() {
        return type + (key != null ? " " + key : keys != null ? " " + keys : template != null ? " " + template : "");
    }
}
