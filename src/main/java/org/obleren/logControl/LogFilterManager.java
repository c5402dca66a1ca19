/*
 * Hides sensitive log text by wrapping every appender on the Log4j root logger in an intercepting
 * appender. The intercepting appender drops spam lines and passes the rest, rewritten by a
 * redaction policy, to the appender it wraps. register swaps the originals out and records them in
 * two maps keyed by the original appender name; unregister uses those maps to put the originals
 * back and stop the wrappers. The setters reach only interceptors that already exist, so they must
 * follow register, because each new interceptor starts with a fresh policy whose flags are all
 * true.
 */
package org.obleren.logControl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Manages Log4j Appender hooking by wrapping existing appenders with custom ones.
 */
public final class LogFilterManager {
    /**
     * Any root appender whose name starts with this prefix is skipped by register, so an existing
     * wrapper is never wrapped a second time.
     */
    private static final String INTERCEPTOR_PREFIX = "LogControl_Interceptor_";

    private final Logger pluginLogger;
    /**
     * Both maps use the unprefixed original name as key; unregister derives the wrapper's
     * registered name by adding the prefix.
     */
    private final Map<String, Appender> originalAppenders = new ConcurrentHashMap<>();
    private final Map<String, InterceptingAppender> interceptors = new ConcurrentHashMap<>();
    /**
     * Volatile so isRegistered, which takes no lock, sees the latest value written by the
     * synchronized methods.
     */
    private volatile boolean registered = false;

    public LogFilterManager(final Logger pluginLogger) {
        this.pluginLogger = pluginLogger;
    }

    /**
     * Registers the redaction filter by wrapping existing appenders.
     * This method is thread-safe and can be called multiple times safely.
     */
    public synchronized void register() {
        if (registered) {
            pluginLogger.warning("LogFilterManager is already registered");
            return;
        }

        try {
            // The cast requires the log4j-core implementation; any other context type throws
            // ClassCastException, which the catch below handles.
            final LoggerContext context = (LoggerContext) LogManager.getContext(false);
            final Configuration config = context.getConfiguration();
            final LoggerConfig rootLoggerConfig = config.getRootLogger();

            Map<String, Appender> appenders = rootLoggerConfig.getAppenders();

            for (Map.Entry<String, Appender> entry : appenders.entrySet()) {
                final String appenderName = entry.getKey();
                final Appender originalAppender = entry.getValue();

                if (appenderName.startsWith(INTERCEPTOR_PREFIX)) {
                    continue;
                }

                // Recorded before the swap so that, if a later step throws, the rollback in the
                // catch can restore every appender already removed.
                originalAppenders.put(appenderName, originalAppender);

                final InterceptingAppender interceptor = new InterceptingAppender(
                    INTERCEPTOR_PREFIX + appenderName,
                    originalAppender
                );
                // Started before it is attached so it can accept events as soon as the root logger
                // routes to it.
                interceptor.start();

                interceptors.put(appenderName, interceptor);

                rootLoggerConfig.removeAppender(appenderName);
                rootLoggerConfig.addAppender(interceptor, rootLoggerConfig.getLevel(), null);

                pluginLogger.info("Wrapped appender: " + appenderName);
            }

            // Makes the existing loggers pick up the changed root configuration.
            context.updateLoggers();
            registered = true;
            pluginLogger.info("Coordinate redaction filter registered successfully");

        } catch (Exception e) {
            pluginLogger.log(Level.SEVERE, "Failed to register log filter", e);
            // Rolls back a partial wrap; registered is still false here, so unregister proceeds
            // only because originalAppenders is non-empty.
            unregister();
        }
    }

    /**
     * Unregisters the redaction filter, restoring original appenders.
     */
    public synchronized void unregister() {
        // Returns early when nothing was registered and nothing is left to restore.
        if (!registered && originalAppenders.isEmpty()) {
            return;
        }

        try {
            final LoggerContext context = (LoggerContext) LogManager.getContext(false);
            final Configuration config = context.getConfiguration();
            final LoggerConfig rootLoggerConfig = config.getRootLogger();

            for (Map.Entry<String, Appender> entry : originalAppenders.entrySet()) {
                final String appenderName = entry.getKey();
                final Appender originalAppender = entry.getValue();

                final InterceptingAppender interceptor = interceptors.get(appenderName);
                if (interceptor != null) {
                    // Removed under the prefixed name, because that is the name the wrapper was
                    // added with.
                    rootLoggerConfig.removeAppender(INTERCEPTOR_PREFIX + appenderName);
                    interceptor.stop();
                }

                // The original is re-added even when no interceptor was recorded, which covers a
                // failure between the two map puts in register.
                rootLoggerConfig.addAppender(originalAppender, rootLoggerConfig.getLevel(), null);
                pluginLogger.info("Restored appender: " + appenderName);
            }

            context.updateLoggers();
            // Cleared only after success; if an exception occurs, the maps and the flag keep their
            // values, so a later call can retry the restore.
            originalAppenders.clear();
            interceptors.clear();
            registered = false;
            pluginLogger.info("Coordinate redaction filter unregistered successfully");

        } catch (Exception e) {
            pluginLogger.log(Level.SEVERE, "Failed to unregister log filter", e);
        }
    }

    /**
     * Returns whether the filter is currently registered.
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * Updates the coordinate redaction setting on all intercepting appenders.
     */
    public void setRedactCoords(boolean redactCoords) {
        // Does nothing when no interceptors exist, whether before register or after unregister.
        for (InterceptingAppender interceptor : interceptors.values()) {
            interceptor.setRedactCoords(redactCoords);
        }
    }

    /**
     * Updates the message redaction setting on all intercepting appenders.
     */
    public void setRedactMessages(boolean redactMessages) {
        for (InterceptingAppender interceptor : interceptors.values()) {
            interceptor.setRedactMessages(redactMessages);
        }
    }

    /**
     * Updates the spam suppression setting on all intercepting appenders.
     */
    public void setSuppressSpam(boolean suppressSpam) {
        for (InterceptingAppender interceptor : interceptors.values()) {
            interceptor.setSuppressSpam(suppressSpam);
        }
    }

    /**
     * Each instance owns its own policy and reuses the wrapped appender's layout. The true
     * argument tells the appender to ignore exceptions.
     */
    private static final class InterceptingAppender extends AbstractAppender {
        private final Appender delegate;
        private final LogRedactionPolicy policy;

        protected InterceptingAppender(final String name, final Appender delegate) {
            super(name, null, delegate.getLayout(), true, null);
            this.delegate = delegate;
            this.policy = LogRedactionPolicy.createPolicy();
        }

        public void setRedactCoords(boolean redactCoords) {
            policy.setRedactCoords(redactCoords);
        }

        public void setRedactMessages(boolean redactMessages) {
            policy.setRedactMessages(redactMessages);
        }

        public void setSuppressSpam(boolean suppressSpam) {
            policy.setSuppressSpam(suppressSpam);
        }

        @Override
        public void append(final LogEvent event) {
            String message = event.getMessage().getFormattedMessage();

            // Suppressed events return here and never reach the wrapped appender.
            if (policy.shouldSuppress(message)) {
                return;
            }

            // The policy returns the same event when redaction changes nothing, so unchanged lines
            // pass through as they are.
            final LogEvent redactedEvent = policy.rewrite(event);
            delegate.append(redactedEvent);
        }
    }
}
