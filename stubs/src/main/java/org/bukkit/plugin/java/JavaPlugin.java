package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.logging.log4j.jul.Log4jBridgeHandler;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Stand-in for Bukkit's JavaPlugin: only the members LogControl and the stand-in server call.
 */
public abstract class JavaPlugin {
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    /**
     * Gives the plug-in its name, data folder and declared commands; the stand-in server calls it
     * once, before onEnable.
     */
    public final void init(final String name, final File dataFolder, final Map<String, PluginCommand> commands) {
        this.dataFolder = dataFolder;
        this.commands = commands;
        // A logger of its own, not shared through java.util.logging's registry, that hands every
        // record on to the Log4j logger of the same name.
        this.logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Log4jBridgeHandler(false, "", false));
    }

    /**
     * Called when the plug-in is enabled.
     */
    public void onEnable() {
    }

    /**
     * Called when the plug-in is disabled.
     */
    public void onDisable() {
    }

    /**
     * Returns the plug-in's logger.
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns a command that plugin.yml declares, or null.
     */
    public PluginCommand getCommand(final String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Copies the bundled config.yml into the data folder unless a config file is already there.
     */
    public void saveDefaultConfig() {
        final File file = configFile();
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the configuration read from the data folder's config.yml.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Reads the data folder's config.yml again.
     */
    public void reloadConfig() {
        config = FileConfiguration.load(configFile());
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }
}
