/*
 * Carries the body of a request to sync a single user. Jackson binds it through the annotated
 * constructor, and it is read back through getters; it does not change once built.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.data.MapStructuredData;

import javax.annotation.Nullable;

public class SyncSingleUserEntity {
    private final MapStructuredData additionalData;
    private final String identifier;
    private final String overridingPrimaryAttribute;
    private final boolean overridePrimaryAttributeWithUsername;
    private final boolean simulate;

    /**
     * Jackson maps each JSON field to the parameter of the same name. Absent object fields arrive
     * as null and absent boolean fields as false, so omitting simulate or
     * overridePrimaryAttributeWithUsername is the same as sending false.
     */
    @JsonCreator
    public SyncSingleUserEntity(
            @JsonProperty("identifier") @Nullable String identifier,
            @JsonProperty("additionalData") @Nullable MapStructuredData additionalData,
            @JsonProperty("overridingPrimaryAttribute") @Nullable String overridingPrimaryAttribute,
            @JsonProperty("overridePrimaryAttributeWithUsername") boolean overridePrimaryAttributeWithUsername,
            @JsonProperty("simulate") boolean simulate) {
        this.identifier = identifier;
        this.additionalData = additionalData;
        this.overridingPrimaryAttribute = overridingPrimaryAttribute;
        this.overridePrimaryAttributeWithUsername = overridePrimaryAttributeWithUsername;
        this.simulate = simulate;
    }

    public @Nullable MapStructuredData getAdditionalData() {
        return this.additionalData;
    }

    /**
     * Null when the request has no identifier field.
     */
    public @Nullable String getIdentifier() {
        return this.identifier;
    }

    public @Nullable String getOverridingPrimaryAttribute() {
        return this.overridingPrimaryAttribute;
    }

    public boolean isOverridePrimaryAttributeWithUsername() {
        return this.overridePrimaryAttributeWithUsername;
    }

    public boolean isSimulate() {
        return this.simulate;
    }
}
