/*
 * Logging contract: debug messages, and errors with or without a throwable.
 */
package com.lanmelix.core.log;

public interface ILogger {
    void d(String message);

    void e(Throwable throwable, String message);

    void error(String message);
}
