package org.obleren.logControl;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * LogControl - A server-side logging redaction plugin.
 * <p>
 * Implements redaction of entity coordinates and private messages at the Log4j Appender level.
 * <p>
 * Configuration options:
 * - RedactCoords: Enable/disable coordinate redaction (default: true)
 * - RedactMSG: Enable/disable private message redaction (default: true)
 * - SuppressSpam: Enable/disable suppression of spam log lines (default: true)
 */
public final class LogControl extends JavaPlugin {

    private LogFilterManager logFilterManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no config file exists yet, so an edited config
        // is left alone.
        saveDefaultConfig();

        logFilterManager = new LogFilterManager(getLogger());

        boolean redactCoords = getConfig().getBoolean("RedactCoords", true);
        boolean redactMSG = getConfig().getBoolean("RedactMSG", true);
        boolean suppressSpam = getConfig().getBoolean("SuppressSpam", true);

        if (redactCoords || redactMSG || suppressSpam) {
            logFilterManager.register();
            // The setters only reach interceptors that already exist, so they must run after
            // register(); before that they have nothing to update.
            logFilterManager.setRedactCoords(redactCoords);
            logFilterManager.setRedactMessages(redactMSG);
            logFilterManager.setSuppressSpam(suppressSpam);
            getLogger().info("LogControl enabled - RedactCoords: " + redactCoords
                + ", RedactMSG: " + redactMSG + ", SuppressSpam: " + suppressSpam);
        } else {
            getLogger().info("LogControl enabled - all features disabled in config");
        }

        LogControlCommand commandExecutor = new LogControlCommand(this);
        getCommand("logcontrol").setExecutor(commandExecutor);
        getCommand("logcontrol").setTabCompleter(commandExecutor);
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped before creating the manager.
        if (logFilterManager != null) {
            logFilterManager.unregister();
        }
        getLogger().info("LogControl disabled");
    }

    /**
     * Reloads the plugin configuration and updates the redaction settings.
     */
    public void reloadConfiguration() {
        reloadConfig();

        boolean redactCoords = getConfig().getBoolean("RedactCoords", true);
        boolean redactMSG = getConfig().getBoolean("RedactMSG", true);
        boolean suppressSpam = getConfig().getBoolean("SuppressSpam", true);

        // The filter is only attached while at least one feature is on. If every feature is off it
        // is detached, the interceptor map is empty, and the setters below do nothing.
        if ((redactCoords || redactMSG || suppressSpam) && !logFilterManager.isRegistered()) {
            logFilterManager.register();
        } else if (!redactCoords && !redactMSG && !suppressSpam && logFilterManager.isRegistered()) {
            logFilterManager.unregister();
        }

        logFilterManager.setRedactCoords(redactCoords);
        logFilterManager.setRedactMessages(redactMSG);
        logFilterManager.setSuppressSpam(suppressSpam);

        getLogger().info("Configuration reloaded - RedactCoords: " + redactCoords
            + ", RedactMSG: " + redactMSG + ", SuppressSpam: " + suppressSpam);
    }
}
