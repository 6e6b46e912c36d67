/*
 * Checks one attribute transformation configuration and gathers error messages in a
 * ValidationResult, keyed by the part of the configuration they concern. validate checks the
 * source according to its type and requires a non-blank target name. It also checks each enabled
 * transformation step, and nests those errors under one key only when there are any. A Groovy
 * source is checked by compiling it with the same SourceReader.compile call the reader uses, so
 * code that compiles here also compiles there.
 */
package de.priritor.retransform.config;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.util.boundedregex.RegexAndReplacementResult;
import de.priritor.commons.validate.api.ValidationResult;
import org.codehaus.groovy.control.CompilationFailedException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Named;

/**
 * Checks an attribute transformation configuration. Errors are keyed as the configuration's JSON:
 * {@code source}, {@code target}, and below {@code transformations} {@code splitAttribute}, {@code addConstant},
 * {@code regexAndReplacement}.
 */
@Named
public class AttributeTransformationConfigValidator {

    /**
     * @param config the configuration; {@code null} is valid (nothing configured)
     */
    @Nonnull
    public ValidationResult validate(@Nullable AttributeTransformationConfig config) {
        ValidationResult result = ValidationResult.create();
        if (config == null) {
            return result;
        }
        String sourceError = checkSource(config.getSource());
        if (sourceError != null) {
            result.add("source", sourceError);
        }
        // A target object without a name, and a name of only whitespace, both count as missing.
        if (config.getTarget() == null || config.getTarget().getName() == null || config.getTarget().getName().trim().isEmpty()) {
            result.add("target", "Select the attribute to write");
        }
        // The step errors are collected in a result of their own and attached under
        // transformations only when that result is not valid, so a correct configuration gets no
        // empty nested entry.
        ValidationResult transformations = checkTransformations(config.getTransformations());
        if (!transformations.isValid()) {
            result.add("transformations", transformations);
        }
        return result;
    }

    @Nullable
    private static String checkSource(@Nonnull Source source) {
        // Each source type needs a different field. UNMAPPED falls to the default case and needs
        // nothing, so it always passes.
        switch (source.getType()) {
            case SINGLE:
                return isBlank(source.getKey()) ? "Select the attribute to read" : null;
            case FIRST:
                // FIRST fails on an empty key list and also on a list with one blank entry among
                // good ones, e.g. [mail, " "].
                return source.keys().isEmpty() || source.keys().stream().anyMatch(AttributeTransformationConfigValidator::isBlank)
                        ? "Add at least one attribute to read, and no empty one" : null;
            case FIELD_COMBINER:
                return isBlank(source.template()) ? "The template must not be empty" : null;
            case GROOVY:
                // Compiling is the whole check for Groovy. An IllegalArgumentException from
                // compile is reported with its own message; a compilation failure gets a prefix.
                try {
                    SourceReader.compile(source.code());
                    return null;
                } catch (IllegalArgumentException e) {
                    return e.getMessage();
                } catch (CompilationFailedException e) {
                    return "The Groovy code does not compile: " + e.getMessage();
                }
            default:
                return null;
        }
    }

    @Nonnull
    private static ValidationResult checkTransformations(@Nonnull Transformations transformations) {
        ValidationResult result = ValidationResult.create();
        Transformations.SplitAttribute split = transformations.getSplitAttribute();
        // Only null and empty are rejected, so a separator of spaces passes. A disabled split may
        // have any separator.
        if (split.isEnabled() && (split.separator() == null || split.separator().isEmpty())) {
            result.add("splitAttribute", "The separator must not be empty");
        }
        Transformations.AddConstant addConstant = transformations.getAddConstant();
        // allMatch is true on an empty list, so an enabled step with no values is rejected, and so
        // is one with only blank values.
        if (addConstant.isEnabled() && addConstant.values().stream().allMatch(AttributeTransformationConfigValidator::isBlank)) {
            result.add("addConstant", "Add at least one value");
        }
        Transformations.RegexAndReplacementWrapper regexes = transformations.getRegexAndReplacement();
        if (regexes.isEnabled()) {
            // An empty list gets its own message. The commons check's message is reported only for
            // a non-empty list.
            RegexAndReplacementResult check = RegexAndReplacement.checkValid(regexes.regexAndReplacements());
            if (regexes.regexAndReplacements().isEmpty()) {
                result.add("regexAndReplacement", "Add at least one regex");
            } else if (!check.isOk()) {
                result.add("regexAndReplacement", check.message);
            }
        }
        return result;
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }
}
