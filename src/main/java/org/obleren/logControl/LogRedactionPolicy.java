package org.obleren.logControl;

import java.util.regex.Pattern;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rewrite.RewritePolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.apache.logging.log4j.util.SortedArrayStringMap;

/**
 * Log4j2 RewritePolicy implementation for redacting sensitive information.
 * <p>
 * This policy operates at the Appender level, intercepting log events before they are
 * written to any output.
 */
@Plugin(name = "LogRedactionPolicy", category = "Core", elementType = "rewritePolicy", printObject = true)
public final class LogRedactionPolicy implements RewritePolicy {
    private static final String REDACTED = "[REDACTED]";

    /**
     * The patterns run in array order, each on the output of the one before, so an earlier
     * replacement can consume text a later pattern would match. For example, "at x: 10, y: 64, z:
     * -5" becomes "at [REDACTED]" at the first pattern. "[12.5, 64, -3]" becomes "[REDACTED]" with
     * its brackets included, and "world:100:64:-20" becomes "[REDACTED]".
     */
    private static final Pattern[] COORDINATE_PATTERNS = {
        Pattern.compile("x:\\s*-?\\d+(?:\\.\\d+)?\\s*,\\s*y:\\s*-?\\d+(?:\\.\\d+)?\\s*,\\s*z:\\s*-?\\d+(?:\\.\\d+)?", Pattern.CASE_INSENSITIVE),
        Pattern.compile("[\\[\\(]\\s*-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?\\s*[\\]\\)]"),
        Pattern.compile("at\\s+\\(\\[\\w+]\\s*-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?\\s*\\)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(?:at|@)\\s+-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\bto\\s+-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?\\s*,\\s*-?\\d+(?:\\.\\d+)?", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(?:position|pos)\\s+-?\\d+(?:\\.\\d+)?\\s+-?\\d+(?:\\.\\d+)?\\s+-?\\d+(?:\\.\\d+)?", Pattern.CASE_INSENSITIVE),
        Pattern.compile("x=-?\\d+(?:\\.\\d+)?\\s*,\\s*y=-?\\d+(?:\\.\\d+)?\\s*,\\s*z=-?\\d+(?:\\.\\d+)?", Pattern.CASE_INSENSITIVE),
        Pattern.compile("BlockPos\\{[^}]*}", Pattern.CASE_INSENSITIVE),
        Pattern.compile("Vec3[di]?\\s*\\([^)]*\\)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("\\w+:-?\\d+(?:\\.\\d+)?:-?\\d+(?:\\.\\d+)?:-?\\d+(?:\\.\\d+)?"),
        Pattern.compile("/tp\\s+(?:\\S+\\s+)?-?\\d+(?:\\.\\d+)?\\s+-?\\d+(?:\\.\\d+)?\\s+-?\\d+(?:\\.\\d+)?", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(?:moved to|teleported to|spawned at|died at|located at)\\s+-?\\d+(?:\\.\\d+)?\\s+-?\\d+(?:\\.\\d+)?\\s+-?\\d+(?:\\.\\d+)?", Pattern.CASE_INSENSITIVE)
    };

    /**
     * ".+" runs to the end of the line, so the recipient and the text are both replaced. For
     * example, "issued server command: /msg Steve hi" becomes "issued server command: [REDACTED]".
     * The reply command "/r" names no recipient, so "/r hi" is replaced too.
     * The whitespace after the command name keeps "/warp home" from matching "/w".
     */
    private static final Pattern[] MESSAGE_PATTERNS = {
        Pattern.compile("/(?:(tell|msg|w|whisper)\\s+\\S+|r)\\s+.+", Pattern.CASE_INSENSITIVE),
        Pattern.compile("/(m|pm)\\s+\\S+\\s+.+", Pattern.CASE_INSENSITIVE)
    };

    /**
     * Matched with find(), case-insensitively, anywhere in the formatted message. A single match
     * drops the whole event.
     */
    private static final Pattern[] SPAM_PATTERNS = {
        Pattern.compile("moved too quickly", Pattern.CASE_INSENSITIVE),
        Pattern.compile("moved wrongly", Pattern.CASE_INSENSITIVE),
        Pattern.compile("vehicle of .+ moved too quickly", Pattern.CASE_INSENSITIVE),
        Pattern.compile("Connection throttled", Pattern.CASE_INSENSITIVE),
        Pattern.compile("disconnect\\.spam", Pattern.CASE_INSENSITIVE),
        Pattern.compile("Ignoring packet .+ due to disconnection", Pattern.CASE_INSENSITIVE),
        Pattern.compile("Fetching packet for removed entity", Pattern.CASE_INSENSITIVE),
        Pattern.compile("Tried to add entity .+ but it was marked as removed already", Pattern.CASE_INSENSITIVE),
        Pattern.compile("Wrong location for", Pattern.CASE_INSENSITIVE),
        Pattern.compile("Cannot tick .+ entity.*being ticked", Pattern.CASE_INSENSITIVE),
        Pattern.compile("Player .+ has been kicked due to keepalive timeout", Pattern.CASE_INSENSITIVE),
        Pattern.compile("This server is running an older version", Pattern.CASE_INSENSITIVE),
        Pattern.compile("UUID of player .+ is", Pattern.CASE_INSENSITIVE),
        Pattern.compile("Chunk .+ unloaded while being accessed", Pattern.CASE_INSENSITIVE)
    };

    /**
     * Every feature is enabled until a setter changes it.
     */
    private volatile boolean redactCoords = true;
    private volatile boolean redactMessages = true;
    private volatile boolean suppressSpam = true;

    /**
     * Instances are only created through createPolicy().
     */
    private LogRedactionPolicy() {
        // Private constructor for factory method
    }

    /**
     * Factory method for Log4j2 plugin system.
     */
    @PluginFactory
    public static LogRedactionPolicy createPolicy() {
        return new LogRedactionPolicy();
    }

    /**
     * Enables or disables coordinate redaction.
     */
    public void setRedactCoords(final boolean redactCoords) {
        this.redactCoords = redactCoords;
    }

    /**
     * Enables or disables private message redaction.
     */
    public void setRedactMessages(final boolean redactMessages) {
        this.redactMessages = redactMessages;
    }

    /**
     * Enables or disables spam suppression.
     */
    public void setSuppressSpam(final boolean suppressSpam) {
        this.suppressSpam = suppressSpam;
    }

    /**
     * Checks if a log message should be suppressed entirely.
     *
     * @param message The log message to check
     * @return true if the message should be suppressed
     */
    public boolean shouldSuppress(final String message) {
        // Null or empty messages are never suppressed, and nothing is suppressed while suppression
        // is disabled.
        if (!suppressSpam || message == null || message.isEmpty()) {
            return false;
        }

        for (final Pattern pattern : SPAM_PATTERNS) {
            if (pattern.matcher(message).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Processes and potentially rewrites log events to redact sensitive information.
     *
     * @param event The log event to process
     * @return A new log event with redacted content, or the original if no changes needed
     */
    @Override
    public LogEvent rewrite(final LogEvent event) {
        final String originalMessage = event.getMessage().getFormattedMessage();
        final String redactedMessage = redact(originalMessage);

        // An unchanged text returns the original event, which keeps its own message object and
        // parameters.
        if (originalMessage.equals(redactedMessage)) {
            return event;
        }

        // Only the fields set here are carried over. The message becomes a SimpleMessage of the
        // redacted text, so the original message parameters are not kept.
        return Log4jLogEvent.newBuilder()
            .setLoggerName(event.getLoggerName())
            .setMarker(event.getMarker())
            .setLoggerFqcn(event.getLoggerFqcn())
            .setLevel(event.getLevel())
            .setMessage(new SimpleMessage(redactedMessage))
            .setThrown(event.getThrown())
            .setContextData(new SortedArrayStringMap(event.getContextData()))
            .setContextStack(event.getContextStack())
            .setThreadName(event.getThreadName())
            .setSource(event.getSource())
            .setTimeMillis(event.getTimeMillis())
            .build();
    }

    /**
     * Redacts sensitive information from a log message.
     *
     * @param message The original message to redact
     * @return The redacted message
     */
    public String redact(final String message) {
        if (message == null || message.isEmpty()) {
            return message;
        }

        String result = message;

        // Coordinates are redacted before private messages.
        if (redactCoords) {
            result = redactCoordinates(result);
        }

        if (redactMessages) {
            result = redactPrivateMessages(result);
        }

        return result;
    }

    /**
     * Redacts coordinate patterns from a message.
     */
    public static String redactCoordinates(final String message) {
        if (message == null || message.isEmpty()) {
            return message;
        }

        String result = message;
        for (final Pattern pattern : COORDINATE_PATTERNS) {
            result = pattern.matcher(result).replaceAll(REDACTED);
        }
        return result;
    }

    /**
     * Redacts private message patterns from a message.
     */
    public static String redactPrivateMessages(final String message) {
        if (message == null || message.isEmpty()) {
            return message;
        }

        String result = message;
        for (final Pattern pattern : MESSAGE_PATTERNS) {
            result = pattern.matcher(result).replaceAll(REDACTED);
        }
        return result;
    }
}
