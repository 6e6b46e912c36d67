package de.priritor.retransform.api;

import de.priritor.commons.data.StructuredData;

import javax.annotation.Nonnull;

/**
 * Computes the values of one target attribute from structured source data, e.g.
 * {@code {"con": {...connector user...}, "saml": {...}, "existing": {...}}}.
 */
public interface AttributeTransformer {

    /**
     * @param data the source data, a map of top-level keys
     * @return the values of the target, or whether the value or the whole user is dropped
     * @throws TransformationFailedException if a step fails, e.g. Groovy code throws or a regex times out
     */
    @Nonnull
    AttributeTransformationResult transform(@Nonnull StructuredData data) throws TransformationFailedException;
}
