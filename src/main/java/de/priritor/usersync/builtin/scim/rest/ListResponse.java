/*
 * Serializes a SCIM list response as a fixed-order JSON object with the ListResponse schema, and
 * is built only through ListResponseBuilder. The class-level annotation hides getters from
 * Jackson, so only the @JsonProperty fields are written and getResources adds no second resources
 * key. The two factories take the request's 0-based start index and add one, because the builder
 * and the JSON use the 1-based index.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A SCIM 2.0 list response (RFC 7644, 3.4.2): {@code {"schemas":[...ListResponse], "totalResults", "itemsPerPage",
 * "startIndex", "Resources":[...]}}.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonPropertyOrder({"schemas", "totalResults", "itemsPerPage", "startIndex", "Resources"})
public final class ListResponse {

	public static final String SCHEMA = "urn:ietf:params:scim:api:messages:2.0:ListResponse";

	@JsonProperty("schemas")
	private final List<String> schemas = Collections.singletonList(SCHEMA);
	@JsonProperty("totalResults")
	private final long totalResults;
	@JsonProperty("itemsPerPage")
	private final int itemsPerPage;
	@JsonProperty("startIndex")
	private final int startIndex;
	@JsonProperty("Resources")
	private final List<Object> resources;

	private ListResponse(long totalResults, int itemsPerPage, int startIndex, @Nonnull List<Object> resources) {
		this.totalResults = totalResults;
		this.itemsPerPage = itemsPerPage;
		this.startIndex = startIndex;
		// Wraps the builder's list without copying it, so the list is read-only for callers of
		// getResources.
		this.resources = Collections.unmodifiableList(resources);
	}

	@Nonnull
	public static ListResponseBuilder builder() {
		return new ListResponseBuilder();
	}

	/**
	 * No resources found.
	 *
	 * @param startIndex the 0-based start index of the request
	 */
	@Nonnull
	public static ListResponse createEmptyListResponse(int startIndex) {
		// The counts stay at zero and Resources is an empty array; e.g. startIndex 0 gives
		// startIndex 1 in the JSON.
		return builder().startIndex(startIndex + 1).build();
	}

	/**
	 * The one resource a filter found.
	 *
	 * @param startIndex the 0-based start index of the request
	 */
	@Nonnull
	public static ListResponse createSingleResourceListResponse(int startIndex, @Nonnull Object resource) {
		// Sets totalResults and itemsPerPage to 1 by hand, since the builder does not count the
		// resources it is given.
		return builder().totalResults(1).itemsPerPage(1).startIndex(startIndex + 1).resource(resource).build();
	}

	@Nonnull
	public List<?> getResources() {
		return resources;
	}

	/**
	 * Builds a {@link ListResponse}; the start index given here is the 1-based one of the answer.
	 */
	public static final class ListResponseBuilder {
		private long totalResults;
		private int itemsPerPage;
		/**
		 * Starts at 1, the first SCIM index, so a builder that never sets it still produces a
		 * 1-based start.
		 */
		private int startIndex = 1;
		private final List<Object> resources = new ArrayList<>();

		private ListResponseBuilder() {
		}

		@Nonnull
		public ListResponseBuilder totalResults(long totalResults) {
			this.totalResults = totalResults;
			return this;
		}

		@Nonnull
		public ListResponseBuilder itemsPerPage(int itemsPerPage) {
			this.itemsPerPage = itemsPerPage;
			return this;
		}

		@Nonnull
		public ListResponseBuilder startIndex(int startIndex) {
			this.startIndex = startIndex;
			return this;
		}

		@Nonnull
		public ListResponseBuilder resource(@Nonnull Object resource) {
			resources.add(resource);
			return this;
		}

		@Nonnull
		public ListResponse build() {
			return new ListResponse(totalResults, itemsPerPage, startIndex, resources);
		}
	}
}
