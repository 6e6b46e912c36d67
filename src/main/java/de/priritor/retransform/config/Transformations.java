/*
 * Holds the JSON-bound settings of the steps run on source values. The transformer reads them and
 * always applies lower case, split, add constant, then regex and replacement, whatever their order
 * in the JSON. Every step object is present: a missing step becomes a disabled default, and a
 * missing list becomes an empty list. So the step getters and the lists never return null; only
 * the split separator can. Lists are copied and wrapped as unmodifiable at construction, so later
 * changes to the caller's list do not reach these settings.
 */
package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The steps applied to the source values, in this order: to lower case, split, add constant values, regex and
 * replacement. JSON:
 * <pre>
 * {"toLowerCase": false,
 *  "splitAttribute": {"enabled": true, "separator": ","},
 *  "addConstant": {"enabled": true, "values": ["staff"]},
 *  "regexAndReplacement": {"enabled": true, "dropOption": "DROP_VALUE_IF_NOT_APPLIED",
 *                          "regexAndReplacements": [{"regex": "^sso-(.*)$", "replacement": "$1"}]}}
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class Transformations {

    /** What happens to a value that none of the regexes found a match in. */
    public enum DropOption {
        /**
         * A missing dropOption in the JSON means NONE, which keeps a value that no regex matched.
         */
        NONE, DROP_VALUE_IF_NOT_APPLIED
    }

    /**
     * The translator uses this for a target that has static values or filters but no
     * configuration: no lower-casing, and every step disabled.
     */
    static final Transformations NONE = new Transformations(false, null, null, null);

    /**
     * A primitive, so a missing toLowerCase in the JSON reads as false.
     */
    private final boolean toLowerCase;
    private final RegexAndReplacementWrapper regexAndReplacement;
    private final SplitAttribute splitAttribute;
    private final AddConstant addConstant;

    /**
     * A {@code null} step is disabled.
     */
    @JsonCreator
    public Transformations(@JsonProperty("toLowerCase") boolean toLowerCase,
                           @JsonProperty("regexAndReplacement") @Nullable RegexAndReplacementWrapper regexAndReplacement,
                           @JsonProperty("splitAttribute") @Nullable SplitAttribute splitAttribute,
                           @JsonProperty("addConstant") @Nullable AddConstant addConstant) {
        this.toLowerCase = toLowerCase;
        // Replacing a null step with a disabled one keeps the getters below non-null, so the
        // transformer and the validator check only isEnabled.
        this.regexAndReplacement = regexAndReplacement != null ? regexAndReplacement
                : new RegexAndReplacementWrapper(false, null, null);
        this.splitAttribute = splitAttribute != null ? splitAttribute : new SplitAttribute(false, null);
        this.addConstant = addConstant != null ? addConstant : new AddConstant(false, null);
    }

    public boolean isToLowerCase() {
        return toLowerCase;
    }

    @Nonnull
    public SplitAttribute getSplitAttribute() {
        return splitAttribute;
    }

    @Nonnull
    public AddConstant getAddConstant() {
        return addConstant;
    }

    @Nonnull
    public RegexAndReplacementWrapper getRegexAndReplacement() {
        return regexAndReplacement;
    }

    /** Splits every value at a literal separator; the parts are trimmed, empty ones left out. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class SplitAttribute {
        /**
         * Independent of the separator: a disabled step may keep a separator, and the validator
         * demands one only when enabled.
         */
        private final boolean enabled;
        /**
         * Annotated so that Jackson writes the field, because its accessor does not follow the
         * bean getter naming.
         */
        @JsonProperty
        private final String separator;

        @JsonCreator
        public SplitAttribute(@JsonProperty("enabled") boolean enabled, @JsonProperty("separator") @Nullable String separator) {
            this.enabled = enabled;
            this.separator = separator;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * May be null. The transformer skips an enabled split whose separator is null or empty.
         */
        @Nullable
        String separator() {
            return separator;
        }
    }

    /** Adds constant values to the values. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class AddConstant {
        private final boolean enabled;
        @JsonProperty
        private final List<String> values;

        @JsonCreator
        public AddConstant(@JsonProperty("enabled") boolean enabled, @JsonProperty("values") @Nullable List<String> values) {
            this.enabled = enabled;
            // A null list becomes empty, so an enabled step without values adds nothing; the
            // validator reports that case.
            this.values = values == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Nonnull
        List<String> values() {
            // Unmodifiable; the transformer only reads it and skips null entries when adding.
            return values;
        }
    }

    /** Applies regexes and their replacements to every value in turn (commons {@link RegexAndReplacement}). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class RegexAndReplacementWrapper {
        private final boolean enabled;
        @JsonProperty
        private final List<RegexAndReplacement> regexAndReplacements;
        @JsonProperty
        private final DropOption dropOption;

        @JsonCreator
        public RegexAndReplacementWrapper(@JsonProperty("enabled") boolean enabled,
                                          @JsonProperty("regexAndReplacements") @Nullable List<RegexAndReplacement> regexAndReplacements,
                                          @JsonProperty("dropOption") @Nullable DropOption dropOption) {
            this.enabled = enabled;
            // Order is kept, because the transformer applies the pairs one after another, each on
            // the previous result.
            this.regexAndReplacements = regexAndReplacements == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(regexAndReplacements));
            // Defaulting here lets the transformer compare the option directly, without a null
            // check.
            this.dropOption = dropOption == null ? DropOption.NONE : dropOption;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Nonnull
        List<RegexAndReplacement> regexAndReplacements() {
            return regexAndReplacements;
        }

        @Nonnull
        DropOption dropOption() {
            return dropOption;
        }
    }
}
