package de.priritor.retransform.frontend;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads text resources of the plug-in's class path, e.g. {@code /data/usersyncAttributeMappingTemplates/AzureConnector.json}.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    /**
     * @param path the resource path; a missing leading slash is added
     * @return the resource as UTF-8 text
     * @throws LoadingFailedException if the resource is missing or cannot be read
     */
    @Nonnull
    public static String load(@Nonnull String path) {
        String absolute = path.startsWith("/") ? path : "/" + path;
        try (InputStream in = ResourceLoader.class.getResourceAsStream(absolute)) {
            if (in == null) {
                throw new LoadingFailedException("Resource " + absolute + " not found", null);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new LoadingFailedException("Reading resource " + absolute + " failed", e);
        }
    }

    /** A resource could not be loaded. */
    public static class LoadingFailedException extends RuntimeException {
        public LoadingFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
