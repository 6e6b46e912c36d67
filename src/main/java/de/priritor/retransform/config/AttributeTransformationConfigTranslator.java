package de.priritor.retransform.config;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.retransform.api.AttributeTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Turns attribute transformation configurations into {@link AttributeTransformer}s, one per target, keyed by the
 * target's name as configured ({@code ATTR_GROUPS}, {@code azure_ID}, {@code JIRA.ATTR_ORGANIZATIONS}). The option
 * maps are keyed the same way; a key without a configuration (e.g. {@code ATTR_GROUPS_TO_KEEP} with static values)
 * gets a transformer of its own. Mappings without a source ({@link Source.Type#UNMAPPED}) get none.
 * <p>
 * A target named {@code <PRODUCT>.<name>} (products JIRA, CONFLUENCE, BAMBOO, BITBUCKET) is kept only if the
 * profile prefix names that product; with no profile prefix all are kept.
 */
public class AttributeTransformationConfigTranslator {

    private static final Logger logger = LoggerFactory.getLogger(AttributeTransformationConfigTranslator.class);
    private static final Set<String> PRODUCT_PREFIXES = Set.of("JIRA", "CONFLUENCE", "BAMBOO", "BITBUCKET");

    private final List<AttributeTransformationConfig> configs;
    private String profilePrefix;
    private String defaultTopLevelKey;
    private Map<String, List<String>> dropAllIfValuesDontMatchAnyOfThese = Collections.emptyMap();
    private Map<String, List<String>> removeValuesNotMatchingAnyOfThese = Collections.emptyMap();
    private Map<String, List<String>> removeValuesMatchingAnyOfThese = Collections.emptyMap();
    private Map<String, List<String>> addTheseStaticValues = Collections.emptyMap();
    private boolean handleValuesAsExpressions;
    private AtlasUserAdapter atlasUserAdapter;
    private boolean dropIfSourceAbsent;

    public AttributeTransformationConfigTranslator(@Nullable List<AttributeTransformationConfig> configs) {
        this.configs = configs == null ? Collections.emptyList() : new ArrayList<>(configs);
    }

    /**
     * Translates one configuration without options.
     *
     * @param handleValuesAsExpressions see {@link #withHandleValuesAsExpressions(boolean)}
     * @param defaultTopLevelKey        see {@link #withDefaultTopLevelKey(String)}
     */
    @Nonnull
    public static AttributeTransformer translate(@Nonnull AttributeTransformationConfig config, boolean handleValuesAsExpressions,
                                                 @Nullable String defaultTopLevelKey) {
        return new ConfiguredAttributeTransformer(config.getTarget() == null ? "" : String.valueOf(config.getTarget().getName()),
                new SourceReader(config.getSource(), defaultTopLevelKey, null, false), config.getTransformations(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                handleValuesAsExpressions);
    }

    /** The host product's prefix, e.g. {@code JIRA} (a trailing dot is ignored). */
    public AttributeTransformationConfigTranslator withProfilePrefix(@Nullable String profilePrefix) {
        this.profilePrefix = profilePrefix;
        return this;
    }

    /** The top-level key of the source data that a field name without one is looked up under, e.g. {@code con}. */
    public AttributeTransformationConfigTranslator withDefaultTopLevelKey(@Nullable String defaultTopLevelKey) {
        this.defaultTopLevelKey = defaultTopLevelKey;
        return this;
    }

    /** Per target: the whole user is dropped unless one of its values matches one of these. */
    public AttributeTransformationConfigTranslator withDropAllIfValuesDontMatchAnyOfThese(@Nonnull Map<String, List<String>> lists) {
        this.dropAllIfValuesDontMatchAnyOfThese = lists;
        return this;
    }

    /** Per target: values that match none of these are removed (a whitelist). */
    public AttributeTransformationConfigTranslator withRemoveValuesNotMatchingAnyOfThese(@Nonnull Map<String, List<String>> lists) {
        this.removeValuesNotMatchingAnyOfThese = lists;
        return this;
    }

    /** Per target: values that match one of these are removed (a blacklist). */
    public AttributeTransformationConfigTranslator withRemoveValuesMatchingAnyOfThese(@Nonnull Map<String, List<String>> lists) {
        this.removeValuesMatchingAnyOfThese = lists;
        return this;
    }

    /** Per target: values added after filtering, unless the result is a drop. */
    public AttributeTransformationConfigTranslator withAddTheseStaticValues(@Nonnull Map<String, List<String>> lists) {
        this.addTheseStaticValues = lists;
        return this;
    }

    /** Whether the entries of the filter lists are regexes that must match a whole value (else: equal values). */
    public AttributeTransformationConfigTranslator withHandleValuesAsExpressions(boolean handleValuesAsExpressions) {
        this.handleValuesAsExpressions = handleValuesAsExpressions;
        return this;
    }

    /** Given to Groovy sources as the variable {@code atlasUserAdapter}. */
    public AttributeTransformationConfigTranslator withAtlasUserAdapter(@Nullable AtlasUserAdapter atlasUserAdapter) {
        this.atlasUserAdapter = atlasUserAdapter;
        return this;
    }

    /**
     * Whether the source data may be partial (a SCIM PATCH): a target whose source fields are all absent is dropped
     * (keeps what it has) instead of getting no values.
     */
    public AttributeTransformationConfigTranslator withDropIfSourceAbsent(boolean dropIfSourceAbsent) {
        this.dropIfSourceAbsent = dropIfSourceAbsent;
        return this;
    }

    /**
     * @return the transformers keyed by target name, in the order of the configurations
     */
    @Nonnull
    public Map<String, AttributeTransformer> translate() {
        Map<String, AttributeTransformationConfig> byTarget = new LinkedHashMap<>();
        for (AttributeTransformationConfig config : configs) {
            if (config == null || config.getTarget() == null || config.getTarget().getName() == null
                    || config.getSource().getType() == Source.Type.UNMAPPED) {
                continue;
            }
            if (byTarget.put(config.getTarget().getName(), config) != null) {
                logger.warn("More than one mapping for {}, the last one is used", config.getTarget().getName());
            }
        }
        Set<String> targets = new LinkedHashSet<>(byTarget.keySet());
        targets.addAll(addTheseStaticValues.keySet());
        targets.addAll(dropAllIfValuesDontMatchAnyOfThese.keySet());

        Map<String, AttributeTransformer> transformers = new LinkedHashMap<>();
        for (String target : targets) {
            if (!isForThisProduct(target)) {
                continue;
            }
            AttributeTransformationConfig config = byTarget.get(target);
            transformers.put(target, new ConfiguredAttributeTransformer(target,
                    config == null ? null : new SourceReader(config.getSource(), defaultTopLevelKey, atlasUserAdapter, dropIfSourceAbsent),
                    config == null ? Transformations.NONE : config.getTransformations(),
                    list(dropAllIfValuesDontMatchAnyOfThese, target), list(removeValuesNotMatchingAnyOfThese, target),
                    list(removeValuesMatchingAnyOfThese, target), list(addTheseStaticValues, target),
                    handleValuesAsExpressions));
        }
        return transformers;
    }

    private boolean isForThisProduct(@Nonnull String target) {
        int dot = target.indexOf('.');
        if (profilePrefix == null || dot < 0 || !PRODUCT_PREFIXES.contains(target.substring(0, dot))) {
            return true;
        }
        String prefix = profilePrefix.endsWith(".") ? profilePrefix.substring(0, profilePrefix.length() - 1) : profilePrefix;
        return target.substring(0, dot).equals(prefix.toUpperCase(Locale.ROOT));
    }

    @Nonnull
    private static List<String> list(@Nonnull Map<String, List<String>> lists, @Nonnull String target) {
        List<String> list = lists.get(target);
        return list == null ? Collections.emptyList() : list.stream().filter(Objects::nonNull).collect(Collectors.toUnmodifiableList());
    }
}
