/*
 * Stateless static helpers used during user synchronization, covering result checks, group
 * filtering by name pattern, editing of configuration JSON, attribute-mapping lookup and
 * foreign-id lookup on a user. The only shared state is a static ObjectMapper, set up once at
 * class load, which the configuration-editing helper uses.
 */
package de.priritor.usersync.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UserSyncUtils {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Private so the class is never instantiated; all members are static.
     */
    private UserSyncUtils() {
    }

    public static boolean checkSuccess(@Nullable AtlasUserResult atlasUserResult) {
        // A null result counts as failure, and any operation other than FAILED counts as success.
        return atlasUserResult != null && atlasUserResult.getOperation() != AtlasUserResult.Operation.FAILED;
    }

    public static List<String> filterForRequiredGroups(Map<String, String> loadedGroups, List<Pattern> requiredGroupNamePatterns) {
        List<String> ret = new ArrayList<>();
        for (Map.Entry<String, String> currentGroupEntry : loadedGroups.entrySet()) {
            // Patterns are tested against the map values with full-match semantics, and the keys
            // are collected; for example {"g1":"admins"} with "adm.*" yields ["g1"], but "adm"
            // alone yields nothing.
            if (requiredGroupNamePatterns.stream().anyMatch(pattern -> pattern.matcher(currentGroupEntry.getValue()).matches())) {
                ret.add(currentGroupEntry.getKey());
            }
        }

        return ret;
    }

    public static String addUniqueId(String configurationJson, String uniqueId) {
        try {
            // The cast requires a JSON object at top level; any other top-level type throws
            // ClassCastException, which is not wrapped.
            ObjectNode configurationNode = (ObjectNode) objectMapper.readTree(configurationJson);
            // Overwrites any value already stored under this key.
            configurationNode.set(ConnectorConfiguration.UNIQUE_ID, objectMapper.valueToTree(uniqueId));

            return objectMapper.writeValueAsString(configurationNode);
        } catch (IOException e) {
            // Parse and write failures are rethrown unchecked.
            throw new JSONUtil.JsonSerializationFailedException(e);
        }
    }

    @Nonnull
    public static List<KeyValue> asKeyValueList(@Nonnull Map<String, String> dataMap) {
        List<KeyValue> ret = new ArrayList<>(dataMap.size());
        // List order follows the map's iteration order.
        dataMap.forEach((key, value) -> ret.add(new KeyValue(key, value)));
        return ret;
    }

    public static boolean mappingWithTargetNameExists(@Nonnull ConnectorConfiguration config, @Nonnull String targetName) {
        // Null configs, targets and names are dropped before equals, so they never match; the
        // result is true when at least one mapping matches.
        return config.getAttributeTransformationConfigs()
                .stream()
                .filter(Objects::nonNull)
                .filter(attributeTransformationConfig -> attributeTransformationConfig.getTarget() != null)
                .filter(attributeTransformationConfig -> attributeTransformationConfig.getTarget().getName() != null)
                .filter(attributeTransformationConfig -> attributeTransformationConfig.getTarget().getName().equals(targetName))
                .collect(Collectors.toSet())
                .size() >= 1;
    }

    @Nullable
    public static String readForeignId(@Nonnull AtlasUser atlasUser) {
        // First present ID wins, in this order of identity providers
        return atlasUser.get("azure_ID").orElse(atlasUser.get("okta_ID")
                .orElse(atlasUser.get("gsuite_ID").orElse(atlasUser.get("id").orElse(
                        atlasUser.get("onelogin_ID").orElse(atlasUser.get("Unique_ID").orElse(null))))));
    }
}
