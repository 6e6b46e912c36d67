package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.CacheControl;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helpers of the SSO part: JSON, REST caching and strings.
 */
public final class Utils {

    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    /**
     * Unknown properties are ignored when reading, and objects without properties are written as
     * {} instead of failing.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /** "Do not cache" for REST responses. */
    public static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");

    private Utils() {
    }

    @Nonnull
    public static String asJson(@Nullable Object object) throws JsonProcessingException {
        return objectMapper.writeValueAsString(object);
    }

    /** The JSON of the object, or an error text if it cannot be serialized (for logging). */
    @Nonnull
    public static String asJsonString(@Nullable Object object) {
        try {
            return asJson(object);
        } catch (JsonProcessingException e) {
            logger.debug("Serializing {} failed", object, e);
            // Never throws, so it can be used in log statements and for values that are stored.
            return "<not serializable: " + e.getMessage() + ">";
        }
    }

    /** {@code {"message": <message>}}. */
    @Nonnull
    public static String createMessageForJson(@Nullable String message) {
        return asJsonString(Collections.singletonMap("message", message));
    }

    /** The part after the last {@code @}, or the whole text if there is none. */
    @Nonnull
    public static String getDomainPartFromEmailAddress(@Nonnull String emailAddress) {
        // With no @, lastIndexOf is -1 and substring(0) keeps the whole text. Only the result is
        // trimmed, and case is kept: "a@b@ Example.org " gives "Example.org".
        return emailAddress.substring(emailAddress.lastIndexOf('@') + 1).trim();
    }

    /** The comma-separated, trimmed, non-empty parts of the text, as a mutable list. */
    @Nonnull
    public static List<String> splitString(@Nullable String commaSeparated) {
        if (commaSeparated == null) {
            // Mutable even when empty, so callers may add to the list.
            return new ArrayList<>();
        }
        // Example: " a, ,b," gives [a, b]. Blank parts in the middle are dropped by the filter.
        return Arrays.stream(commaSeparated.split(","))
                .map(String::trim)
                .filter(part -> !part.isEmpty())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /** The text cut to at most {@code maxLength} characters. */
    @Nonnull
    public static String truncate(@Nonnull String text, int maxLength) {
        // Counts UTF-16 chars, so a surrogate pair can be cut in half. A negative maxLength makes
        // substring throw when the text is not empty.
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /** The items' texts joined by the separator, each in the quote if one is given. */
    @Nonnull
    public static String join(@Nonnull Collection<?> items, @Nonnull String separator, @Nullable String quote) {
        String q = quote == null ? "" : quote;
        // A null item appears as "null". An empty collection gives "". Example: [a, b] with ", "
        // and "'" gives 'a', 'b'.
        return items.stream().map(item -> q + item + q).collect(Collectors.joining(separator));
    }

    /** The major version of a version text like {@code 9.6.0}; 0 if it does not start with a number. */
    public static int readMajorVersionNumber(@Nullable String version) {
        // " 10.2" gives 10, and "v9" gives 0. Leading digits beyond the int range make parseInt
        // throw NumberFormatException.
        Matcher matcher = Pattern.compile("^\\s*(\\d+)").matcher(version == null ? "" : version);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /** Turns HTML entities (e.g. {@code &amp;}) back into characters. */
    @Nullable
    public static String unescapeHTML(@Nullable String html) {
        // Null in gives null out.
        return StringEscapeUtils.unescapeHtml(html);
    }
}
