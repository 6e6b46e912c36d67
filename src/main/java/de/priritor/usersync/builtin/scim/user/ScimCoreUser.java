/*
 * Builds SCIM core User resources from flat attribute maps whose keys use '#' to mark nesting. The
 * builder collects attributes, pre-filled with the User schema and a "User" resource type. build()
 * turns the flat keys into nested objects by going through JSON. The resulting ScimCoreUser wraps
 * that nested map and serializes it with its entries as top-level JSON properties.
 */
package de.priritor.usersync.builtin.scim.user;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ScimCoreUser {

    public static final String SCHEMA_USER = "urn:ietf:params:scim:schemas:core:2.0:User";

    /**
     * Held as given, with no copy, so whoever built the map and this object share it.
     */
    @Nonnull
    private final Map<String, Object> attributes;

    public ScimCoreUser(@Nonnull Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns a new read-only list on each call, so callers cannot alter the catalogue of
     * supported attribute keys.
     */
    public static List<String> getFlatAttributes() {
        List<String> attr = new ArrayList<>();
        attr.add("id");
        attr.add("active");
        attr.add("externalId");
        attr.add("userName");
        attr.add("name#formatted");
        attr.add("name#familyName");
        attr.add("name#givenName");
        attr.add("name.middleName");
        attr.add("name.honorificPrefix");
        attr.add("displayName");
        attr.add("nickName");
        attr.add("profileUrl");
        attr.add("emails[0].value");
        attr.add("emails[0].type");
        attr.add("userType");
        attr.add("title");
        attr.add("preferredLanguage");
        attr.add("locale");
        attr.add("timezone");
        return Collections.unmodifiableList(attr);
    }

    @Nonnull
    public static ScimCoreUserBuilder builder() {
        return new ScimCoreUserBuilder();
    }

    @Nullable
    @JsonIgnore
    public String getId() {
        Object id = attributes.get("id");
        if (id instanceof String) {
            return (String) id;
        }
        return null;
    }

    @Nonnull
    @JsonAnyGetter
    public Map<String, Object> getAttributes() {
        return attributes;
    }


    /**
     * Collects flat attributes in a private map; build() may be called more than once and each
     * call produces a new nested map.
     */
    public static class ScimCoreUserBuilder {
        @Nonnull
        private final Map<String, Object> attributes = new HashMap<>();

        public ScimCoreUserBuilder() {
            // A singleton set serializes as a one-element JSON array, which is the shape the
            // "schemas" attribute takes.
            attributes.put("schemas", Collections.singleton(SCHEMA_USER));
            // The '#' is unflattened by build(), so this becomes {"meta":{"resourceType":"User"}}.
            attributes.put("meta#resourceType", "User");
        }

        @Nonnull
        public ScimCoreUserBuilder active(boolean active) {
            attributes.put("active", active);
            return this;
        }

        @Nonnull
        public ScimCoreUserBuilder with(@Nonnull String key, @Nullable Object value) {
            // A null value removes the key only if it is already present; for an absent key the
            // null is stored as given.
            if (value == null && attributes.containsKey(key)) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
            return this;
        }

        @Nonnull
        public ScimCoreUserBuilder without(@Nonnull String key) {
            attributes.remove(key);
            return this;
        }

        @Nonnull
        public ScimCoreUser build() throws ScimException {
            // Goes through JSON text because the unflattener works on JSON strings, not on maps.
            String flattenedJson = JSONUtil.asJson(attributes);
            // With '#' as the separator, a key such as "name#givenName" becomes
            // {"name":{"givenName":...}}.
            String unflattenedJson = new JsonUnflattener(flattenedJson)
                    .withFlattenMode(FlattenMode.NORMAL)
                    .withSeparator('#')
                    .unflatten();
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> unflattenedMap;
            try {
                unflattenedMap = mapper.readValue(unflattenedJson,
                        new TypeReference<Map<String, Object>>() {
                        });
            } catch (IOException e) {
                // Parse failures are wrapped in a SCIM server error, so callers only deal with
                // ScimException.
                throw new ServerErrorException("Building SCIM user failed: " + e.getMessage(), null, e);
            }
            return new ScimCoreUser(unflattenedMap);
        }
    }
}
