package com.priritor.atlasplugins.samlsso;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Reads text resources of the plug-in's class path, e.g. {@code data/idpDefaults/SAML/defaults.json}.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    public static boolean exists(@Nonnull String path) {
        return ResourceLoader.class.getResource(absolute(path)) != null;
    }

    /**
     * @return the resource as UTF-8 text
     * @throws SAMLSSORuntimeException if it is missing or cannot be read
     */
    @Nonnull
    public static String load(@Nonnull String path) {
        try (InputStream in = ResourceLoader.class.getResourceAsStream(absolute(path))) {
            if (in == null) {
                throw new SAMLSSORuntimeException("Resource " + path + " not found");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SAMLSSORuntimeException("Reading resource " + path + " failed", e);
        }
    }

    private static String absolute(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }
}
