/*
 * Writes any exception that escapes a thread using this handler to the log at ERROR level, with
 * its stack trace.
 */
package com.zenreno.mailchecker;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler
{

    public void uncaughtException(Thread thread, Throwable ex)
    {
        Logger.log(Logger.LogLevel.ERROR,"GlobalExceptionHandler : "+Logger.stack2string(ex));
    }
}
