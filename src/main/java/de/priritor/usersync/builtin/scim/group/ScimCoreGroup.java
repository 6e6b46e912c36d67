/*
 * Wraps a SCIM 2.0 Group resource as a plain attribute map. Jackson writes the map out as
 * top-level JSON properties through the any-getter and ignores the typed accessors. The builder
 * collects flat keys in which dots mark nesting, starting from the core Group schema and
 * meta.resourceType. build turns these into a nested map by serializing them to JSON, unflattening
 * in MongoDB mode and reading the result back. The typed getters return null when a key is missing
 * or holds a value of another type.
 */
package de.priritor.usersync.builtin.scim.group;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.wnameless.json.flattener.FlattenMode;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;

import de.priritor.commons.util.JSONUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("unused")
public class ScimCoreGroup {
    public static final String SCHEMA_CORE_GROUP = "urn:ietf:params:scim:schemas:core:2.0:Group";
    @Nonnull
    private final Map<String, Object> attributes;

    public ScimCoreGroup(@Nonnull Map<String, Object> attributes) {
        // The map is stored as given, so later changes to the caller's map show through the
        // getters and in serialization.
        this.attributes = attributes;
    }

    @Nonnull
    public static ScimCoreGroupBuilder builder() {
        return new ScimCoreGroupBuilder();
    }

    @Nullable
    @JsonIgnore
    public String getId() {
        Object id = attributes.get("id");
        // A value of another type returns null instead of being converted: a numeric id 42 gives
        // null, not "42".
        if (!(id instanceof String)) {
            return null;
        }
        return (String) id;
    }

    @Nullable
    @JsonIgnore
    public String getDisplayName() {
        Object displayName = attributes.get("displayName");
        if (!(displayName instanceof String)) {
            return null;
        }
        return (String) displayName;
    }

    @Nullable
    @JsonIgnore
    public List<String> getMembers() {
        Object members = attributes.get("members");
        // Only the container type is checked, and the elements come back as the list holds them.
        if (!(members instanceof List)) {
            return null;
        }
        //noinspection unchecked
        return (List<String>) members;
    }

    @Nonnull
    @JsonAnyGetter
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public static class ScimCoreGroupBuilder {

        @Nonnull
        private final Map<String, Object> attributes;

        public ScimCoreGroupBuilder() {
            attributes = new HashMap<>();
            // The singleton set is serialized as a JSON array with one entry.
            attributes.put("schemas", Collections.singleton(SCHEMA_CORE_GROUP));
            // The dotted key becomes the nested object {"meta":{"resourceType":"Group"}} when
            // build unflattens the map.
            attributes.put("meta.resourceType", "Group");
        }

        /**
         * Set a value; a null value removes an existing key
         *
         * @param key   key
         * @param value value
         * @return a builder which can be used for method chaining
         */
        @Nonnull
        public ScimCoreGroupBuilder with(@Nonnull String key, @Nullable Object value) {
            // When the key is absent, a null value is stored as an explicit null entry instead of
            // being skipped.
            if (value == null && attributes.containsKey(key)) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
            return this;
        }

        public ScimCoreGroupBuilder without(@Nonnull String key) {
            attributes.remove(key);
            return this;
        }

        @Nonnull
        public ScimCoreGroup build() throws ScimException {
            String flatJson = JSONUtil.asJson(attributes);
            // In MongoDB mode, dots separate object levels, so "name.formatted":"x" becomes
            // {"name":{"formatted":"x"}}.
            String json = new JsonUnflattener(flatJson).withFlattenMode(FlattenMode.MONGODB).unflatten();
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> map;
            try {
                // The anonymous TypeReference subclass keeps the generic type at runtime, so
                // Jackson builds a Map<String, Object> with nested maps and lists.
                map = mapper.readValue(json, new TypeReference<Map<String, Object>>() {

                });
            } catch (IOException e) {
                // A parse failure reaches callers as a SCIM server error that carries the cause.
                throw new ServerErrorException("Building SCIM user failed: " + e.getMessage(), null, e);
            }
            return new ScimCoreGroup(map);
        }
    }
}
