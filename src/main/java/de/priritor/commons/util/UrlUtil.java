package de.priritor.commons.util;

import javax.annotation.Nullable;
import java.net.URI;
import java.net.URISyntaxException;

public final class UrlUtil {

    private UrlUtil() {
    }

    /**
     * @return whether the value is an absolute http or https URL with a host
     */
    public static boolean isValid(@Nullable String url) {
        if (url == null) {
            return false;
        }
        try {
            // Surrounding blanks are ignored, but a relative URL or an opaque one such as
            // "http:foo" has no host and gives false.
            URI uri = new URI(url.trim());
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
