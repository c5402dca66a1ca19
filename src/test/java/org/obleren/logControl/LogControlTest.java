/*
 * Runs the plug-in end to end on a StandInServer. Before each test the config is deleted and the
 * plug-in is loaded from its class folder. The test then types console lines through dispatch and
 * checks three things: the replies collected by an in-memory sender, the names of the root
 * logger's appenders, and the text newly added to the log file. The log is read in steps. enable
 * records the file's size as a mark, and each newLog or newLines call returns only what lies past
 * that mark and then moves the mark to the end.
 */
package org.obleren.logControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obleren.server.StandInServer;

/**
 * Runs the plug-in on the stand-in server, loaded from target/classes through its plugin.yml, and
 * reads what reaches the root appenders in logs/latest.log (surefire runs in target/test-server).
 */
class LogControlTest {
    /**
     * Relative to the working folder; this is where the test expects the plug-in to keep its
     * config, under its data folder in plugins.
     */
    private static final Path CONFIG = Path.of("plugins", "LogControl", "config.yml");
    private static final Path LOG = Path.of("logs", "latest.log");
    /**
     * Stands between the time and level and a game line's text in the stand-in server's log.
     */
    private static final String SERVER_PREFIX = " Server: ";
    /**
     * The tests compare these with the root appenders' key sets, so only the names matter, not
     * their order.
     */
    private static final Set<String> ORIGINALS = Set.of("Console", "File");
    private static final Set<String> WRAPPED = Set.of("LogControl_Interceptor_Console", "LogControl_Interceptor_File");

    private final List<String> messages = new ArrayList<>();
    /**
     * A lambda over CommandSender's single method, so every reply a command sends is collected
     * here in order.
     */
    private final CommandSender sender = messages::add;
    private StandInServer server;
    /**
     * Byte offset in the log file up to which output has already been read; enable sets it and
     * newLog moves it.
     */
    private long logMark;

    @BeforeEach
    void loadPlugin() throws Exception {
        // Deleting the config makes each test start without one, so enable has to create it
        // afresh, which the first test asserts.
        Files.deleteIfExists(CONFIG);
        server = new StandInServer();
        // Seen from the target/test-server working folder, ../classes is target/classes; plugins
        // is the parent of the plug-in's data folder.
        server.load(new File("../classes"), new File("plugins"));
    }

    @AfterEach
    void disablePlugin() {
        // Runs after every test, including those that already disabled the server themselves, so
        // onDisable can be called a second time.
        server.disable();
    }

    @Test
    void enableRedactsEachLineAndDisableRestoresTheAppenders() throws IOException {
        enable();
        assertTrue(Files.isRegularFile(CONFIG));
        assertEquals(WRAPPED, rootAppenders().keySet());
        assertTrue(newLog().contains("LogControl enabled - RedactCoords: true, RedactMSG: true, SuppressSpam: true"));

        // Six lines are typed and five come back: the moved-too-quickly line is dropped entirely,
        // and /warp is kept because it is not a private-message command.
        type("Steve moved to 100 64 -20", "Player at x: 10, y: 64, z: -5", "Hello world",
            "Steve issued server command: /msg Alex hi there", "Steve issued server command: /warp home",
            "Steve moved too quickly!");
        assertEquals(List.of("Steve [REDACTED]", "Player at [REDACTED]", "Hello world",
            "Steve issued server command: [REDACTED]", "Steve issued server command: /warp home"), newLines());

        // Disabled inside the test so the restored appenders and the shutdown lines can be checked
        // before the test ends.
        server.disable();
        assertEquals(ORIGINALS, rootAppenders().keySet());
        final String log = newLog();
        assertTrue(log.contains("Restored appender: Console") && log.contains("Restored appender: File"));
        assertTrue(log.contains("LogControl disabled"));
    }

    @Test
    void editedConfigIsKeptAndSwitchesFeaturesAtStart() throws Exception {
        // Written before enable, so the plug-in must keep this file rather than replace it with
        // its default; the readString check compares it byte for byte.
        writeConfig(false, true, true);
        enable();
        assertEquals("RedactCoords: false\nRedactMSG: true\nSuppressSpam: true\n", Files.readString(CONFIG));
        type("Steve moved to 100 64 -20", "Steve issued server command: /msg Alex hi there");
        assertEquals(List.of("Steve moved to 100 64 -20", "Steve issued server command: [REDACTED]"), newLines());
        server.disable();

        // Calling loadPlugin directly deletes the config again and starts a second server with a
        // fresh plug-in instance, so the next writeConfig is what that instance reads when it
        // first enables.
        loadPlugin();
        writeConfig(false, false, false);
        enable();
        assertTrue(newLog().contains("LogControl enabled - all features disabled in config"));
        assertEquals(ORIGINALS, rootAppenders().keySet());
    }

    @Test
    void reloadCommandAppliesTheEditedConfig() throws IOException {
        enable();
        // The file is edited while the plug-in runs; nothing changes until the reload command
        // reads it again.
        writeConfig(false, true, true);
        type("logcontrol reload");
        assertEquals(List.of("LogControl configuration reloaded."), messages);
        assertTrue(newLog().contains("Configuration reloaded - RedactCoords: false, RedactMSG: true, SuppressSpam: true"));
        type("Steve moved to 100 64 -20", "Steve issued server command: /msg Alex hi there");
        assertEquals(List.of("Steve moved to 100 64 -20", "Steve issued server command: [REDACTED]"), newLines());

        // Reloading with every feature off must unwrap the appenders, and reloading with them on
        // must wrap them again.
        writeConfig(false, false, false);
        type("logcontrol reload");
        assertEquals(ORIGINALS, rootAppenders().keySet());

        writeConfig(true, true, true);
        type("logcontrol reload");
        assertEquals(WRAPPED, rootAppenders().keySet());
        // Moves the mark past everything logged so far, so newLines below reports only what the
        // two typed lines produce.
        newLog();
        type("Steve moved to 100 64 -20", "Steve moved too quickly!");
        assertEquals(List.of("Steve [REDACTED]"), newLines());
    }

    @Test
    void commandWithoutReloadPrintsTheUsage() throws IOException {
        enable();
        // "logcontrol" alone has no arguments and "logcontrol foo" has the wrong one; both take
        // the usage branch and neither reloads.
        type("logcontrol", "logcontrol foo");
        assertEquals(List.of("Usage: /logcontrol reload", "Usage: /logcontrol reload"), messages);
        assertFalse(newLog().contains("Configuration reloaded"));
    }

    @Test
    void tabCompletionOffersReloadForTheFirstArgumentOnly() throws IOException {
        enable();
        // A trailing tab asks for completions. "re" and "RE" both prefix "reload" once
        // lower-cased, and "x" does not. "reload " splits into two arguments, the second empty, so
        // nothing is offered. An empty list joins to "".
        type("logcontrol re\t", "logcontrol RE\t", "logcontrol x\t", "logcontrol reload \t");
        assertEquals(List.of("reload", "reload", "", ""), messages);
    }

    private void enable() throws IOException {
        // A missing log file counts as empty; marking before enabling lets newLog return the
        // enable messages and nothing earlier.
        logMark = Files.exists(LOG) ? Files.size(LOG) : 0;
        server.enable();
    }

    private void type(final String... lines) {
        for (final String line : lines) {
            // A line that is not a declared command is logged by the server at INFO as game
            // output, and that output is what passes through the redaction.
            server.dispatch(sender, line);
        }
    }

    private void writeConfig(final boolean coords, final boolean msg, final boolean spam) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        // Replaces the whole file with exactly three top-level booleans, the same text the
        // kept-config test reads back.
        Files.writeString(CONFIG, "RedactCoords: " + coords + "\nRedactMSG: " + msg + "\nSuppressSpam: " + spam + "\n");
    }

    /**
     * Returns what the log file received since the last call.
     */
    private String newLog() throws IOException {
        final byte[] bytes = Files.readAllBytes(LOG);
        // Offset and length count bytes, which matches the mark, since the mark is taken from the
        // file's byte size.
        final String log = new String(bytes, (int) logMark, bytes.length - (int) logMark, StandardCharsets.UTF_8);
        logMark = bytes.length;
        return log;
    }

    /**
     * Returns the messages of the game's own lines that the log file received since the last call.
     */
    private List<String> newLines() throws IOException {
        final List<String> lines = new ArrayList<>();
        // Lines without the prefix, such as the plug-in's own messages, are skipped; for a game
        // line, only the text after " Server: " is kept.
        for (final String line : newLog().split("\n")) {
            final int start = line.indexOf(SERVER_PREFIX);
            if (start >= 0) {
                lines.add(line.substring(start + SERVER_PREFIX.length()));
            }
        }
        return lines;
    }

    /**
     * Returns the appenders the root logger routes to, by name.
     */
    static Map<String, Appender> rootAppenders() {
        // The cast needs Log4j core as the logging implementation; the returned map is keyed by
        // appender name.
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        return context.getConfiguration().getRootLogger().getAppenders();
    }
}
