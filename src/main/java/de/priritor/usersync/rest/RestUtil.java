package de.priritor.usersync.rest;

import de.priritor.reconfigure.api.RestfulTableResultEntity;

import java.util.List;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public class RestUtil {

    private RestUtil() {
    }

    /**
     * Gets a sublist of the given resultList
     * the list is trimmed to a maximum of limit elements aligned to the page index
     *
     * @param resultList the list to trim
     * @param page zero indexed page
     * @param limit the maximum number of elements
     * @param <T> the list element type
     * @return a page indexed subset of resultList with a maximum of {@code limit} elements
     */
    @Nonnull
    public static <T> Response cutToPage(@Nonnull final List<T> resultList, final int page, final int limit ) {
        // Negative page or limit values count as zero. A negative limit then gives an empty page
        // instead of an exception from subList.
        final int effectivePage = Math.max(page, 0);
        final int effectiveLimit = Math.max(limit, 0);
        // The product is taken in long so that a large page times limit cannot wrap. Example: page
        // 3 with limit 10 on 25 items gives bounds 30 to 40, both clamped to 25. That is an empty
        // page that still reports a total of 25.
        final long lowerLimitLong = (long) effectivePage * effectiveLimit;
        int lowerLimit = lowerLimitLong < Integer.MAX_VALUE ? (int)lowerLimitLong : Integer.MAX_VALUE;
        final long upperLimitLong = lowerLimitLong + effectiveLimit;
        int upperLimit = upperLimitLong < Integer.MAX_VALUE? (int)upperLimitLong : Integer.MAX_VALUE;
        if (lowerLimit > resultList.size()) {
            lowerLimit = resultList.size();
        }
        if (upperLimit >= resultList.size()) {
            upperLimit = resultList.size();
        }
        if (upperLimit < lowerLimit) {
            upperLimit = lowerLimit;
        }
        final List<T> listPage = resultList.subList(lowerLimit, upperLimit);
        return new RestfulTableResultEntity<>(listPage, resultList.size()).toResponse();
    }
}
