/*
 * Defines the sync result for one user: transformation results, an Atlas user result, a message,
 * an id and an operation, plus static factories for it. Every create overload ends in the
 * ImmutableSyncUserResult constructor and fills the parts it does not take with null. When only an
 * Atlas user result is given, it fills the transformation results with an empty non-drop instance
 * instead. Jackson builds instances from JSON through createFromJson, and fromJsonAndId parses
 * JSON and then attaches an id supplied by the caller.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.impl.ImmutableSyncUserResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jackson writes "success" from isSuccess when serializing but ignores it when reading, since
 * createFromJson takes no success input.
 */
@JsonIgnoreProperties(value = { "success" }, allowGetters = true)
public interface SyncUserResult extends GenericUserSyncResult {
	int UNKNOWN_ID = -1;

	@Override
	AtlasUserResult getAtlasUserResult();

	@Override
	TransformationResults getTransformationResults();

	boolean isSuccess();

	AtlasUserResult.Operation getOperation();

	String getMessage();

	int getId();

	@JsonCreator
	static SyncUserResult createFromJson(@Nullable @JsonProperty("transformationResults") TransformationResults transformationResults,
			@Nullable @JsonProperty("atlasUserResult") ImmutableAtlasUserResult atlasUserResult,
			@Nullable @JsonProperty("message") String message, @Nullable @JsonProperty("id") Integer id,
			@Nullable @JsonProperty("operation") String operation,
			@Nullable @JsonProperty("other") AtlasUserResult.Operation other
	) {
		// A missing operation becomes NONE; any other string must match an Operation constant name
		// exactly, or valueOf throws IllegalArgumentException.
		return create(transformationResults, atlasUserResult, message, id,
				operation == null ? AtlasUserResult.Operation.NONE : AtlasUserResult.Operation.valueOf(operation));
	}

	static SyncUserResult create(@Nullable TransformationResults transformationResults, @Nullable ImmutableAtlasUserResult atlasUserResult,
										   @Nullable String message, @Nullable Integer id, @Nullable AtlasUserResult.Operation operation) {
		return new ImmutableSyncUserResult(transformationResults, atlasUserResult, message, id, operation);
	}

	static SyncUserResult create(@Nullable @JsonProperty("transformationResults") TransformationResults transformationResults,
			@Nullable @JsonProperty("atlasUserResult") ImmutableAtlasUserResult atlasUserResult,
			@Nullable @JsonProperty("message") String message
	) {
		return create(transformationResults, atlasUserResult, message, null, null);
	}

	static SyncUserResult create(@Nullable TransformationResults transformationResults, @Nullable ImmutableAtlasUserResult atlasUserResult,
			@Nullable String message, @Nullable AtlasUserResult.Operation operation) {
		return create(transformationResults, atlasUserResult, message, null, operation);
	}

	static SyncUserResult create(@Nonnull TransformationResults transformationResults) {
		return create(transformationResults, null, null, null, null);
	}

	static SyncUserResult create(@Nonnull TransformationResults transformationResults, String message) {
		return create(transformationResults, null, message, null, null);
	}

	static SyncUserResult create(@Nonnull AtlasUserResult atlasUserResult){
		// Goes through the two-argument overload below, so message, id and operation are passed on
		// as null.
		return create(TransformationResults.createEmptyNonDrop(), atlasUserResult);
	}

	static SyncUserResult create(@Nullable TransformationResults transformationResults, @Nullable AtlasUserResult atlasUserResult) {
		return new ImmutableSyncUserResult(transformationResults, atlasUserResult, null, null, null);
	}

	// Parses the JSON with JSONUtil as a SyncUserResult, then hands that result and the id to the
	// ImmutableSyncUserResult constructor, so the id comes from the caller.
	static SyncUserResult fromJsonAndId(@Nonnull String resultJson, int id) {
		final SyncUserResult fromJson = JSONUtil.fromJson(resultJson, SyncUserResult.class);
		return new ImmutableSyncUserResult(fromJson, id);
	}
}
