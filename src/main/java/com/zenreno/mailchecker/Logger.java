/*
 * Routes log lines to per-id LoggerWorker instances held in a static map, with id 0 as the default
 * target that the constructor registers. The static log overloads prefix each line with the
 * current thread id and, in the longer forms, a caller and function name. They then pass the line
 * to the chosen worker, which decides whether to write it or queue it. LogLevel2Int supplies the
 * ranks used for the workers' threshold test, and stack2string formats exceptions for inclusion in
 * a line.
 */
package com.zenreno.mailchecker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class Logger {

    /**
     * Shared by every Logger instance and every static call; an id must be added here before any
     * log call names it.
     */
    public static Map<Integer, LoggerWorker> loggerWorkerMap = new  HashMap<Integer, LoggerWorker>();
    
    public Logger(){       
        // Creating a Logger puts a fresh worker under id 0, replacing any existing one together
        // with its queued lines.
        loggerWorkerMap.put(0, new  LoggerWorker(0));
    }
    
    public static void addLoggerWorker(int i){
       loggerWorkerMap.put(i, new  LoggerWorker(i));
    }
  
enum LogLevel{
        DEBUG,
        NOTIFY,
        WARNING,
        ERROR, 
        PANIC,
        INFO
    };

      /**
       * A higher rank means more verbose: DEBUG is 6 and INFO is 1. LoggerWorker queues a line
       * whose rank exceeds the rank of the configured level.
       */
      static int LogLevel2Int(LogLevel ll){
        switch (ll){
            case DEBUG:
                return 6;
            case NOTIFY:
                return 5;
            case WARNING:
                return 4;
            case ERROR:
                return 3;
            case PANIC:
                return 2;
            case INFO:
                return 1;
        }
        return 0;
    }

    /**
     * Inverse of LogLevel2Int; any value outside 1 to 6, such as 0 or 7, falls back to DEBUG.
     */
    public static LogLevel Int2LogLevel(int i ){
        switch(i){
            case 6:
                return LogLevel.DEBUG;
            case 5:
                return LogLevel.NOTIFY;
            case 4:
                return LogLevel.WARNING;
            case 3:
                return LogLevel.ERROR;
            case 2:
                return LogLevel.PANIC;
            case 1:
                return LogLevel.INFO;
            default:
                return LogLevel.DEBUG;
        }
    }
    
    /**
     * Static and synchronized, so all overloads serialize on the Logger class; this form targets
     * worker 0.
     */
    public static synchronized void log(LogLevel t ,String s){  
           loggerWorkerMap.get(0).log(t,"Thread: " + Thread.currentThread().getId() + " | " + s );
    }
    
    //przewciazenie metody log
    public static synchronized void log(int worker_id,LogLevel t ,String s){  
           loggerWorkerMap.get(worker_id).log(t,"Thread: " + Thread.currentThread().getId() + " | " + s );
    }
    
    /**
     * Produces 'Thread: <id> | caller | function | message', for example 'Thread: 12 | MailEngine
     * | run | ok'.
     */
    public static synchronized void log(LogLevel t, String caller, String function, String s){  
         loggerWorkerMap.get(0).log(t, "Thread: " + Thread.currentThread().getId() + " | " + caller + " | " + function + " | " + s );
    }
    
    public static synchronized void log(int worker_id, LogLevel t, String caller, String function, String s){  
         loggerWorkerMap.get(worker_id).log(t, "Thread: " + Thread.currentThread().getId() + " | " + caller + " | " + function + " | " + s );
    }

    /**
     * Returns a block framed by dashed lines with CRLF endings, holding the message and then the
     * full stack trace. If building it throws, the bare message is returned, and failing that a
     * fixed marker string.
     */
    public static String stack2string(Exception e) {
    try {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return "------\r\n" + e.getMessage() +"\r\n"+ sw.toString() + "------\r\n";
    }
    catch(Exception e2) {
        try{
        	return e.getMessage();
        }catch(Exception e3){       	
        	return "bad Logger.stack2string";
        }
    }
    }
    
    /**
     * Applies the same formatting to any Throwable, including Errors, which the Exception overload
     * cannot accept.
     */
    public static String stack2string(Throwable e) {
    try {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return "------\r\n" + e.getMessage() +"\r\n"+ sw.toString() + "------\r\n";
    }
    catch(Exception e2) {
        try{
        	return e.getMessage();
        }catch(Exception e3){       	
        	return "bad Logger.stack2string";
        }
    }
    }
}
