/*
 * Tests the redaction policy both directly and through a Log4j configuration. Fixed lines are
 * passed to redact and shouldSuppress and compared with the expected text. The three switches are
 * turned off one at a time on the policy instance. A Rewrite appender built from inline XML shows
 * the policy being found by its element name and applied before a file appender writes.
 */
package org.obleren.logControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.junit.jupiter.api.Test;

class LogRedactionPolicyTest {
    /**
     * JUnit creates a new test instance for each method, so switches changed in one test do not
     * carry over into another.
     */
    private final LogRedactionPolicy policy = LogRedactionPolicy.createPolicy();

    @Test
    void coordinateFormsAreRedactedInPatternOrder() {
        final String[][] cases = {
            {"Player at x: 10, y: 64, z: -5", "Player at [REDACTED]"},
            {"Entity [12.5, 64, -3] ticked", "Entity [REDACTED] ticked"},
            {"Spawn world:100:64:-20 set", "Spawn [REDACTED] set"},
            {"Steve moved to 100 64 -20", "Steve [REDACTED]"},
            {"Steve teleported to 1, 2, 3", "Steve teleported [REDACTED]"},
            {"Zombie pos 1 2 3", "Zombie [REDACTED]"},
            {"/tp Steve 1 2 3", "[REDACTED]"},
            // x=,y=,z= goes first, then BlockPos{...} takes what is left of the braces.
            {"BlockPos{x=1, y=2, z=3}", "[REDACTED]"},
            // The bracket form consumes "(1.0, 2.0, 3.0)" before the Vec3d pattern is tried.
            {"Vec3d(1.0, 2.0, 3.0)", "Vec3d[REDACTED]"},
            {"Done (3.2s)! For help, type help", "Done (3.2s)! For help, type help"},
        };
        for (final String[] c : cases) {
            // The input also serves as the assertion message, so a failure names the case that
            // broke.
            assertEquals(c[1], policy.redact(c[0]), c[0]);
        }
    }

    @Test
    void privateMessageCommandsAreRedactedButOtherCommandsAreNot() {
        // "/MSG" shows that the command match ignores case.
        for (final String command : List.of("/tell", "/msg", "/w", "/whisper", "/r", "/m", "/pm", "/MSG")) {
            assertEquals("Steve issued server command: [REDACTED]",
                policy.redact("Steve issued server command: " + command + " Alex hi there"), command);
        }
        assertEquals("Steve issued server command: [REDACTED]", policy.redact("Steve issued server command: /r hi"));
        // Tried without the issued-command prefix: /warp and /me are not private-message commands,
        // and /msg here has a target but no message, so each line comes back unchanged.
        for (final String line : List.of("/warp home", "/me waves", "/msg Alex")) {
            assertEquals(line, policy.redact(line));
        }
    }

    @Test
    void eachSwitchTurnsOnlyItsOwnRuleOff() {
        // The line matches both a coordinate rule and a private-message rule, so turning one
        // switch off shows that the other rule still applies.
        final String line = "Steve moved to 1 2 3 /msg Alex hi";
        policy.setRedactCoords(false);
        assertEquals("Steve moved to 1 2 3 [REDACTED]", policy.redact(line));
        policy.setRedactCoords(true);
        policy.setRedactMessages(false);
        assertEquals("Steve [REDACTED] /msg Alex hi", policy.redact(line));

        // Suppression still holds with text after the phrase and also covers UUID lines, while an
        // ordinary join line passes.
        assertTrue(policy.shouldSuppress("Steve moved too quickly! 1,2,3"));
        assertTrue(policy.shouldSuppress("UUID of player Steve is 1234"));
        assertFalse(policy.shouldSuppress("Steve joined the game"));
        policy.setSuppressSpam(false);
        assertFalse(policy.shouldSuppress("Steve moved too quickly!"));
    }

    @Test
    void nullAndEmptyMessagesPassUntouched() {
        // null comes back as null rather than throwing, and neither null nor the empty string is
        // suppressed.
        assertNull(policy.redact(null));
        assertEquals("", policy.redact(""));
        assertFalse(policy.shouldSuppress(null));
        assertFalse(policy.shouldSuppress(""));
    }

    @Test
    void rewriteAppenderNamingThePolicyRedacts() throws IOException {
        final Path file = Path.of("rewrite.log");
        // Deleted first so readAllLines sees only this run's output.
        Files.deleteIfExists(file);
        final String xml = "<Configuration><Appenders>"
            + "<File name='File' fileName='rewrite.log'><PatternLayout pattern='%msg%n'/></File>"
            + "<Rewrite name='Redacted'><AppenderRef ref='File'/><LogRedactionPolicy/></Rewrite>"
            + "</Appenders><Loggers><Root level='info'><AppenderRef ref='Redacted'/></Root></Loggers></Configuration>";
        // A separately named context, so this configuration does not replace the one the other
        // tests log through.
        final LoggerContext context = new LoggerContext("rewrite");
        context.start(new XmlConfiguration(context,
            new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
        final Logger logger = context.getLogger("Server");
        // The expected output shows the policy working on the formatted message, with the
        // placeholders already filled in.
        logger.info("Steve moved to {} {} {}", 100, 64, -20);
        logger.info("Steve issued server command: /msg Alex hi there");
        logger.info("Hello world");
        // Stopping the context closes the file appender, so its output is on disk before it is
        // read.
        context.stop();

        assertEquals(List.of("Steve [REDACTED]", "Steve issued server command: [REDACTED]", "Hello world"),
            Files.readAllLines(file));
    }
}
