/*
 * Produces the values of one target attribute from structured source data. transform asks the
 * SourceReader, if there is one, for raw values and returns a drop or drop-all from it unchanged.
 * Otherwise applySteps runs the configured steps in a fixed order, and then the translator's
 * filters apply: drop-all unless some value matches, then the whitelist and blacklist for each
 * value, then static values appended without duplicates. Matching is either literal equality or a
 * regex run through BoundedRegex with the commons timeout. A timeout, a bad pattern or a failed
 * replacement becomes a TransformationFailedException prefixed with the target name.
 */
package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonValue;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The transformer of one target: reads the source, applies the {@link Transformations} and then the translator's
 * filters (drop all unless a value matches, whitelist, blacklist) and static values.
 */
final class ConfiguredAttributeTransformer implements AttributeTransformer {

    /**
     * Used as the prefix of every failure message and in toString.
     */
    private final String targetName;
    @Nullable
    private final SourceReader sourceReader;
    private final Transformations transformations;
    /**
     * Empty means no drop-all check is made.
     */
    private final List<String> dropAllUnlessMatching;
    /**
     * Empty means every value passes the whitelist.
     */
    private final List<String> whitelist;
    private final List<String> blacklist;
    private final List<String> staticValues;
    private final boolean valuesAsExpressions;

    /**
     * @param sourceReader        {@code null} for a target that has only static values or filters
     * @param valuesAsExpressions whether the filter lists hold regexes (matching whole values) or literal values
     */
    ConfiguredAttributeTransformer(@Nonnull String targetName, @Nullable SourceReader sourceReader,
                                   @Nonnull Transformations transformations, @Nonnull List<String> dropAllUnlessMatching,
                                   @Nonnull List<String> whitelist, @Nonnull List<String> blacklist,
                                   @Nonnull List<String> staticValues, boolean valuesAsExpressions) {
        this.targetName = targetName;
        this.sourceReader = sourceReader;
        this.transformations = transformations;
        this.dropAllUnlessMatching = dropAllUnlessMatching;
        this.whitelist = whitelist;
        this.blacklist = blacklist;
        this.staticValues = staticValues;
        this.valuesAsExpressions = valuesAsExpressions;
    }

    @Nonnull
    @Override
    public AttributeTransformationResult transform(@Nonnull StructuredData data) throws TransformationFailedException {
        // Without a source reader the target starts with no values. If such a target also has a
        // drop-all list, it is always dropped, because no value can match.
        List<String> values = Collections.emptyList();
        if (sourceReader != null) {
            AttributeTransformationResult read = sourceReader.read(data);
            // A drop from the reader skips everything below, including the static values.
            if (read.isDrop() || read.isDropAll()) {
                return read;
            }
            values = applySteps(read.getValues());
        }
        // Runs on the values after the steps and before the whitelist and blacklist. For example,
        // with the list [admins], values [users, admins] keep the user, while [users] gives
        // drop-all.
        if (!dropAllUnlessMatching.isEmpty() && !anyMatches(values, dropAllUnlessMatching)) {
            return AttributeTransformationResult.dropAll();
        }
        List<String> result = new ArrayList<>();
        for (String value : values) {
            // A value is kept when the whitelist is empty or one of its entries matches, and no
            // blacklist entry matches. If both lists match a value, the blacklist wins.
            if ((whitelist.isEmpty() || matchesAny(value, whitelist)) && !matchesAny(value, blacklist)) {
                result.add(value);
            }
        }
        // Static values are added after filtering, so the whitelist and blacklist never remove
        // them, and one already present is not added twice.
        addAbsent(result, staticValues);
        return AttributeTransformationResult.of(result);
    }

    @Nonnull
    private List<String> applySteps(@Nonnull List<String> values) throws TransformationFailedException {
        // A mutable copy, because replaceAll and addAbsent change the list in place.
        List<String> current = new ArrayList<>(values);
        if (transformations.isToLowerCase()) {
            current.replaceAll(value -> value.toLowerCase(Locale.ROOT));
        }
        Transformations.SplitAttribute split = transformations.getSplitAttribute();
        // An enabled split with a null or empty separator is skipped rather than applied.
        if (split.isEnabled() && split.separator() != null && !split.separator().isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (String value : current) {
                // Pattern.quote makes the separator literal. For example, separator "." turns
                // "a.b" into a and b, and separator "," turns "a, ,b" into a and b, because the
                // blank part is dropped and the others are trimmed.
                for (String part : value.split(Pattern.quote(split.separator()))) {
                    if (!part.trim().isEmpty()) {
                        parts.add(part.trim());
                    }
                }
            }
            current = parts;
        }
        // Constants are added after the split, so they are never split. They are added before the
        // regexes, so the regexes apply to them too.
        if (transformations.getAddConstant().isEnabled()) {
            addAbsent(current, transformations.getAddConstant().values());
        }
        Transformations.RegexAndReplacementWrapper regexes = transformations.getRegexAndReplacement();
        if (regexes.isEnabled()) {
            List<String> replaced = new ArrayList<>();
            for (String value : current) {
                String result = replace(value, regexes);
                // Null means the drop option removed the value; an empty replacement result is
                // left out as well.
                if (result != null && !result.isEmpty()) {
                    replaced.add(result);
                }
            }
            current = replaced;
        }
        return current;
    }

    /**
     * @return the value after each regex and replacement in turn, or {@code null} if it is dropped because no regex
     * found a match
     */
    @Nullable
    private String replace(@Nonnull String value, @Nonnull Transformations.RegexAndReplacementWrapper regexes)
            throws TransformationFailedException {
        String current = value;
        boolean applied = false;
        for (RegexAndReplacement regexAndReplacement : regexes.regexAndReplacements()) {
            // The regex is wrapped as (?s).*(?:regex).*, which turns a whole-value match into a
            // search anywhere in the value, across line breaks too. So applied becomes true if any
            // regex occurs in the value as it stands before that regex runs. A null regex never
            // counts.
            applied |= regexAndReplacement.regex != null && matches("(?s).*(?:" + regexAndReplacement.regex + ").*", current);
            // Each pair is applied alone, and the result's message becomes the input of the next
            // pair, so later regexes see earlier replacements.
            RegexAndReplacementResult result = RegexAndReplacement.apply(current, Collections.singletonList(regexAndReplacement));
            // A failed application aborts the whole transform.
            if (!result.isOk()) {
                throw new TransformationFailedException(targetName + ": " + result.message);
            }
            current = result.message;
        }
        // Under DROP_VALUE_IF_NOT_APPLIED, a value that no regex matched becomes null and
        // applySteps leaves it out. Under NONE it is kept as the replacements left it.
        return !applied && regexes.dropOption() == Transformations.DropOption.DROP_VALUE_IF_NOT_APPLIED ? null : current;
    }

    private boolean anyMatches(@Nonnull List<String> values, @Nonnull List<String> patterns) throws TransformationFailedException {
        for (String value : values) {
            if (matchesAny(value, patterns)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesAny(@Nonnull String value, @Nonnull List<String> patterns) throws TransformationFailedException {
        for (String pattern : patterns) {
            // In literal mode the comparison is exact and case-sensitive; in expression mode each
            // entry is a regex tested against the value.
            if (valuesAsExpressions ? matches(pattern, value) : pattern.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(@Nonnull String regex, @Nonnull String value) throws TransformationFailedException {
        try {
            // The timeout bounds slow patterns, so a runaway match fails this target's transform.
            return BoundedRegex.matches(regex, value, RegexAndReplacement.TIMEOUT_MS);
        } catch (TimeoutExceededException | PatternSyntaxException e) {
            throw new TransformationFailedException(targetName + ": " + e.getMessage(), e);
        }
    }

    private static void addAbsent(@Nonnull List<String> values, @Nonnull List<String> additions) {
        for (String addition : additions) {
            // Nulls are skipped. Duplicates are checked against the list as it grows, so a value
            // repeated within additions is added once.
            if (addition != null && !values.contains(addition)) {
                values.add(addition);
            }
        }
    }

    @JsonValue
    @Override
    public String toString() {
        // Also the JSON form of the transformer, through @JsonValue.
        return "AttributeTransformer " + targetName;
    }
}
