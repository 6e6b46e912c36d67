package de.priritor.usersync.util;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.config.Transformations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the attribute mapping of connector configurations before version 2 ({@code userAttributeMapping}) into
 * attribute transformation configurations. A legacy mapping reads
 * <pre>
 * {"connectorFieldExpression": "manager.mail", "userAttribute": "ATTR_EMAIL", "toLowerCase": true}
 * </pre>
 * ({@code atlasUserAttribute} is read as well as {@code userAttribute}). A field path becomes a single-field source,
 * any other expression a Groovy source evaluated on the connector's data ({@code con}). Targets named
 * {@code ATTR_...} or with a product prefix ({@code JIRA.ATTR_...}) are host attributes, the others custom attributes.
 * Group mappings are left out: the group settings are migrated on their own. Mappings without expression or target,
 * and repeated targets, are skipped.
 */
public class AttributeTransformationMigrator {
    private static final Logger logger = LoggerFactory.getLogger(AttributeTransformationMigrator.class);

    private static final Pattern FIELD_PATH = Pattern.compile("[A-Za-z0-9_$-]+(\\.[A-Za-z0-9_$-]+)*");
    private static final List<String> TARGET_KEYS = Arrays.asList("userAttribute", "atlasUserAttribute");
    private static final Set<String> REQUIRED_TARGETS = new HashSet<>(Arrays.asList("ATTR_NAME", "ATTR_EMAIL", "ATTR_FULLNAME"));
    private static final String GROUPS = "ATTR_GROUPS";

    private AttributeTransformationMigrator() {
    }

    /**
     * @param userAttributeMapping the legacy {@code userAttributeMapping} array; null or anything else gives no mappings
     * @return the transformation configurations, in the legacy order, as a mutable list
     */
    @Nonnull
    public static List<AttributeTransformationConfig> migrateAttributeTransformers(@Nullable JsonNode userAttributeMapping) {
        final List<AttributeTransformationConfig> ret = new ArrayList<>();
        if (userAttributeMapping == null || !userAttributeMapping.isArray()) {
            return ret;
        }

        final Set<String> seenTargets = new HashSet<>();
        for (JsonNode mapping : userAttributeMapping) {
            final String expression = text(mapping.get("connectorFieldExpression"));
            final String targetName = targetName(mapping);
            if (expression == null || targetName == null) {
                logger.warn("Skipping legacy attribute mapping without expression or target: {}", mapping);
                continue;
            }
            if (GROUPS.equals(targetName)) {
                logger.debug("Skipping legacy group mapping {}, groups are migrated separately", mapping);
                continue;
            }
            if (!seenTargets.add(targetName)) {
                logger.warn("Skipping legacy attribute mapping for {} again: {}", targetName, mapping);
                continue;
            }

            final Source source = FIELD_PATH.matcher(expression).matches() ? Source.createSingle(expression)
                    : Source.createGroovy("con.with { " + expression + " }");
            final Target target = new Target(isHostAttribute(targetName) ? Target.Type.SYSTEM : Target.Type.CROWD, targetName);
            final JsonNode toLowerCase = mapping.get("toLowerCase");
            final Transformations transformations = toLowerCase != null && toLowerCase.asBoolean() ? new Transformations(true, null, null, null) : null;
            ret.add(new AttributeTransformationConfig(source, target, transformations, false, REQUIRED_TARGETS.contains(targetName)));
            logger.debug("Migrated legacy attribute mapping {} to {} <- {}", mapping, target, source);
        }
        return ret;
    }

    @Nullable
    private static String targetName(@Nonnull JsonNode mapping) {
        for (String key : TARGET_KEYS) {
            final String name = text(mapping.get(key));
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    private static boolean isHostAttribute(@Nonnull String targetName) {
        return targetName.startsWith("ATTR_") || targetName.contains(".ATTR_");
    }

    @Nullable
    private static String text(@Nullable JsonNode node) {
        if (node == null || !node.isTextual()) {
            return null;
        }
        final String text = node.asText().trim();
        return text.isEmpty() ? null : text;
    }
}
