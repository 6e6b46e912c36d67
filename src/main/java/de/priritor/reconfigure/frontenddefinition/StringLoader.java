package de.priritor.reconfigure.frontenddefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * Loads the text of a frontend definition file by its name.
 */
public interface StringLoader {

    /**
     * @return the text, or {@code null} if there is no such file
     */
    @Nullable
    String load(String filename);

    /**
     * @return a loader of the plug-in's resources, e.g. {@code frontend/editConnectorBase.json}
     */
    static StringLoader create() {
        return filename -> {
            try (InputStream in = StringLoader.class.getClassLoader().getResourceAsStream(filename.startsWith("/") ? filename.substring(1) : filename)) {
                return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
