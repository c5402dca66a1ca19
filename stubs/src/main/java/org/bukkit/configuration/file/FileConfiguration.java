package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's FileConfiguration: the top-level values of one YAML file.
 */
public final class FileConfiguration {
    private final Map<?, ?> values;

    private FileConfiguration(final Map<?, ?> values) {
        this.values = values;
    }

    /**
     * Reads a YAML file; a missing or empty file gives an empty configuration.
     */
    public static FileConfiguration load(final File file) {
        if (!file.isFile()) {
            return new FileConfiguration(Map.of());
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            final Map<?, ?> values = new Yaml().load(reader);
            return new FileConfiguration(values == null ? Map.of() : values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the boolean at path, or def when it is missing or not a boolean.
     */
    public boolean getBoolean(final String path, final boolean def) {
        final Object value = values.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }
}
