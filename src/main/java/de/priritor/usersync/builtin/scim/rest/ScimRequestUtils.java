package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.Filter;

import de.priritor.commons.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the query parameters of SCIM list and read requests.
 */
public final class ScimRequestUtils {

	private ScimRequestUtils() {
	}

	/**
	 * The 1-based SCIM "startIndex" as a 0-based index; absent or below 1 is the first.
	 */
	public static int parseStartIndex(int startIndex) {
		return Math.max(startIndex, 1) - 1;
	}

	/**
	 * The SCIM "count"; absent or negative is 0, which the connector answers with all resources.
	 */
	public static int parseCount(int count) {
		return Math.max(count, 0);
	}

	/**
	 * The SCIM "filter", parsed; null if there is none.
	 *
	 * @throws BadRequestException (invalidFilter) if it cannot be parsed
	 */
	@Nullable
	public static Filter parseFilter(@Nullable String filter) throws BadRequestException {
		if (StringUtil.isNullOrEmpty(filter) || filter.trim().isEmpty()) {
			return null;
		}
		try {
			return Filter.fromString(filter);
		} catch (BadRequestException e) {
			throw BadRequestException.invalidFilter("Invalid filter " + filter + ": " + e.getMessage());
		}
	}

	/**
	 * A comma separated attribute list ("attributes", "excludedAttributes") as a set of names.
	 */
	@Nonnull
	public static Set<String> parseMultiValuedAttributes(@Nullable String attributes) {
		if (StringUtil.isNullOrEmpty(attributes)) {
			return Collections.emptySet();
		}
		return Arrays.stream(attributes.split(","))
				.map(String::trim)
				.filter(attribute -> !attribute.isEmpty())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
}
