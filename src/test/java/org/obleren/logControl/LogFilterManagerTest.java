/*
 * Checks that wrapping the root appenders happens once and that only the manager that wrapped them
 * can undo it. A repeated register, and a second manager's register and unregister, all leave the
 * wrapped map unchanged. The first manager's unregister brings back the original appenders.
 */
package org.obleren.logControl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.obleren.logControl.LogControlTest.rootAppenders;

import java.util.Map;
import java.util.logging.Logger;

import org.apache.logging.log4j.core.Appender;
import org.junit.jupiter.api.Test;

class LogFilterManagerTest {
    private final Logger pluginLogger = Logger.getLogger("LogFilterManagerTest");

    @Test
    void registerAgainWrapsNothingAndUnregisterRestoresTheOriginals() {
        final Map<String, Appender> originals = rootAppenders();
        final LogFilterManager manager = new LogFilterManager(pluginLogger);
        final LogFilterManager second = new LogFilterManager(pluginLogger);

        manager.register();
        final Map<String, Appender> wrapped = rootAppenders();
        manager.register();
        // A second manager finds only interceptors, and skips them.
        second.register();
        assertEquals(wrapped, rootAppenders());
        second.unregister();
        assertEquals(wrapped, rootAppenders());

        manager.unregister();
        assertEquals(originals, rootAppenders());
    }
}
