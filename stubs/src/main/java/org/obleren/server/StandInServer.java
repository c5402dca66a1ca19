package org.obleren.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a game server, not a game server: it loads the plug-ins in plugins/, enables them,
 * then takes console lines from standard input until its end, and disables them.
 */
public final class StandInServer {
    private static final Logger LOG = LogManager.getLogger("Server");

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /**
     * Starts the server in the current folder.
     */
    public static void main(final String[] args) throws Exception {
        final StandInServer server = new StandInServer();
        final File pluginsFolder = new File("plugins");
        final File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (final File jar : jars) {
                server.load(jar, pluginsFolder);
            }
        }
        server.enable();

        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        final CommandSender console = System.out::println;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.dispatch(console, line);
        }

        server.disable();
        LogManager.shutdown();
    }

    /**
     * Loads a plug-in from a jar or a class folder that holds its plugin.yml; its data folder is
     * pluginsFolder/name.
     */
    public void load(final File source, final File pluginsFolder) throws Exception {
        final URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()},
            StandInServer.class.getClassLoader());
        final Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }

        final Map<String, PluginCommand> declared = new HashMap<>();
        final Object commandSection = description.get("commands");
        if (commandSection instanceof Map) {
            for (final Object name : ((Map<?, ?>) commandSection).keySet()) {
                declared.put(name.toString().toLowerCase(Locale.ROOT), new PluginCommand());
            }
        }
        commands.putAll(declared);

        final String name = description.get("name").toString();
        final JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name), declared);
        plugins.add(plugin);
    }

    /**
     * Enables the loaded plug-ins in load order.
     */
    public void enable() {
        for (final JavaPlugin plugin : plugins) {
            plugin.onEnable();
        }
    }

    /**
     * Disables the loaded plug-ins in reverse load order.
     */
    public void disable() {
        final List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (final JavaPlugin plugin : reversed) {
            plugin.onDisable();
        }
    }

    /**
     * Handles one console line: a declared command runs, or with a trailing tab sends its
     * completions to the sender; any other line is logged at INFO, as the game's own output.
     */
    public void dispatch(final CommandSender sender, final String line) {
        final boolean complete = line.endsWith("\t");
        final String[] words = (complete ? line.substring(0, line.length() - 1) : line).split(" ", -1);
        final PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            LOG.info(line);
            return;
        }

        final String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (complete) {
            sender.sendMessage(String.join(" ", command.tabComplete(sender, words[0], args)));
        } else {
            command.execute(sender, words[0], args);
        }
    }
}
