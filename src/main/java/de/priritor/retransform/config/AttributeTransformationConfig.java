package de.priritor.retransform.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One attribute mapping: a {@link Source}, the {@link Transformations} on its values and the {@link Target} they are
 * written to. {@code readOnly} mappings (e.g. the id attribute a connector finds users by) are not edited in the
 * frontend, {@code required} ones cannot be removed there. JSON:
 * <pre>
 * {"source": {"type": "SINGLE", "key": "mail"},
 *  "target": {"type": "SYSTEM", "name": "ATTR_EMAIL"},
 *  "transformations": {"toLowerCase": true, ...},
 *  "readOnly": false, "required": true}
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class AttributeTransformationConfig {

    private final Source source;
    private final Target target;
    private final Transformations transformations;
    @JsonProperty
    private final boolean readOnly;
    @JsonProperty
    private final boolean required;

    @JsonCreator
    public AttributeTransformationConfig(@JsonProperty("source") @Nullable Source source,
                                         @JsonProperty("target") @Nullable Target target,
                                         @JsonProperty("transformations") @Nullable Transformations transformations,
                                         @JsonProperty("readOnly") boolean readOnly,
                                         @JsonProperty("required") boolean required) {
        this.source = source == null ? Source.createUnmapped() : source;
        this.target = target;
        this.transformations = transformations == null ? Transformations.NONE : transformations;
        this.readOnly = readOnly;
        this.required = required;
    }

    public AttributeTransformationConfig(@Nonnull Source source, @Nonnull Target target, boolean readOnly, boolean required) {
        this(source, target, null, readOnly, required);
    }

    /** A required mapping without transformations. */
    @Nonnull
    public static AttributeTransformationConfig createRequired(@Nonnull Source source, @Nonnull Target target) {
        return new AttributeTransformationConfig(source, target, null, false, true);
    }

    /** A required target that has no source yet ({@link Source.Type#UNMAPPED}). */
    @Nonnull
    public static AttributeTransformationConfig createRequired(@Nonnull Target target) {
        return createRequired(Source.createUnmapped(), target);
    }

    /**
     * A stand-alone transformation that reads one field, e.g. the identifier of a user that was not found; its
     * target has the field's name.
     */
    @Nonnull
    public static AttributeTransformationConfig create(@Nonnull String sourceKey) {
        return new AttributeTransformationConfig(Source.createSingle(sourceKey), Target.createSystem(sourceKey), null, false, false);
    }

    @Nonnull
    public Source getSource() {
        return source;
    }

    /**
     * @return the target; {@code null} only in JSON that lacks it
     */
    @Nullable
    public Target getTarget() {
        return target;
    }

    @Nonnull
    public Transformations getTransformations() {
        return transformations;
    }
}
