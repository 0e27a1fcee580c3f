/*
 * Writes one worker's log lines to a per-worker file and keeps a short queue of recent lines, so
 * verbose entries reach the file only as context for a later, more severe entry. log builds a
 * dated, labelled line and either queues it or writes it through savelog. SaveLogsFromQueue dumps
 * the queue under a header and first calls checkLogfile, which on every 250th call rotates the
 * file into numbered archives once it passes the configured size. logFile, checks_count and the
 * queue are shared by these methods; log, the queue methods and savelog synchronize on the worker.
 */
package com.zenreno.mailchecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

public class LoggerWorker {

    /**
     * The current target file; checkLogfile and the fallback in savelog both reassign it.
     */
    File logFile;
    /**
     * Counts calls to checkLogfile so that the size test runs only on every 250th call.
     */
    int checks_count = 0;
    final int logStringBuffer = 100000;

    final int MaxLogBufferSize = 100;
    /**
     * Appended after the date in the first line written to a freshly rotated file.
     */
    public String program_log;
    int id;
    /**
     * Encoding that savelog uses for every write.
     */
    Charset charset = Charset.forName("windows-1250");

    public LoggerWorker(int id) {
        this.id = id;
    }
    private Deque<String> logs_str = new ArrayDeque<String>();

    /**
     * Rotates the per-worker file once it exceeds MaxLogfileSize megabytes. Archive n becomes n+1,
     * the current file becomes archive 0, and at most five archives, numbered 0 to 4, are kept.
     */
    public void checkLogfile() {
        //test czy nie przekroczony rozmiar pliku
        if (++checks_count < 250) {
            return;
        }
        checks_count = 0;
        // The base name is derived from the configured path, so 'mail.log' with id 2 gives
        // 'mailid2_.log'; the configured path must contain '.log'.
        logFile = new File(mailchecker.config.getLogfile().substring(
                0,
                mailchecker.config.getLogfile().lastIndexOf(".log"))
                + "id" + this.id + "_.log");
        // Exceptions inside this block are swallowed, so a failed rotation does not reach the
        // caller.
        try {
            // The limit is configured in megabytes, and the long multipliers keep the product out
            // of int range; for example, 50 gives 52428800 bytes.
            if (logFile.length() > mailchecker.config.getMaxLogfileSize() * 1024L * 1024L) {

                if (logFile.getParentFile().isDirectory()) {
                    File[] archLogs = null;
                    String alog = "";
                    // Collects sibling names made of the base name, one digit and the '.log'
                    // ending, such as 'mailid2_3.log'.
                    String[] listFiles = logFile.getParentFile().list(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            if (name.matches(logFile.getName().substring(
                                    0,
                                    logFile.getName().lastIndexOf(".log"))
                                    + "[0-9].log")) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

                    // Slot i holds archive i if it exists. Only numbers 0 to 4 are picked up, so a
                    // file such as 'mailid2_7.log' is left alone.
                    archLogs = new File[5];
                    for (int i = 0; i < archLogs.length; i++) {
                        for (String s : listFiles) {
                            if (s.equals(logFile.getName().substring(
                                    0,
                                    logFile.getName().lastIndexOf(".log"))
                                    + i + ".log")) {
                                alog = logFile.getPath().substring(
                                        0,
                                        logFile.getPath().lastIndexOf(".log"))
                                        + i + ".log";
                                archLogs[i] = new File(alog);
                                break;
                            }
                        }
                    }

                    File n = null;
                    int i = 0;
                    int last_log = 0;

                    //ustawiamy i na ostatni plik:
                    for (i = 0; (i < 4) && (archLogs[i] != null); i++);

                    // last_log is the first missing archive number among 0 to 3, or 4 if archives
                    // 0 to 3 all exist. For example, archives 0 and 1 present with 2 missing give
                    // 2.
                    last_log = i;

                    //co by bylo jak masz 7 plikow
                    //i bys usuwal ostatni (nie dog)
                    for (i = last_log; i < 5; i++) {
                        // Deletes archives from last_log upward so the shift below has free target
                        // names; with last_log at 4, this removes archive 4 to make room for 3.
                        if (archLogs[i] != null) {
                            if (!archLogs[i].delete()) {
                                savelog(new Date().toLocaleString()
                                        + ": ERROR: Nie powiodło się skasowanie pliku "
                                        + archLogs[i]);
                            } else {
                                archLogs[i] = null;
                            }
                        }
                    }

                    // Shifts from the highest number down, for example 1 to 2 and then 0 to 1. The
                    // path is cut one character before '.log' to drop the old digit before the new
                    // one is appended.
                    for (i = last_log - 1; i >= 0; i--) {
                        n = new File(
                                archLogs[i].getPath().substring(
                                0,
                                archLogs[i].getPath().lastIndexOf(".log") - 1)
                                + (i + 1) + ".log");
                        if (!archLogs[i].renameTo(n)) {
                            savelog(new Date().toLocaleString()
                                    + ": ERROR: Nie można zmienić nazwy pliku logow "
                                    + archLogs[i]);
                        }
                    }

                }
                // The live file becomes archive 0, so 'mailid2_.log' becomes 'mailid2_0.log'.
                // logFile is then pointed at the configured path itself, and savelog switches it
                // back to the per-worker name whenever that path does not exist.
                if (!logFile.renameTo(new File(logFile.getPath().substring(0, logFile.getPath().lastIndexOf(".log")) + "0.log"))) {
                    savelog(new Date().toLocaleString() + ": ERROR: Nie można zmienić nazwy pliku logow " + logFile);
                }
                //ladujemy
                logFile = new File(mailchecker.config.getLogfile());

                //zapisuje data stary log;
                savelog(new Date().toLocaleString() + ":" + program_log + "\n\n\n");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps a level to the label that follows the date in each line.
     */
    private String GetLogPrefix(Logger.LogLevel ll) {
        switch (ll) {
            case DEBUG:
                return "DEBUG";
            case NOTIFY:
                return "NOTIFY";
            case WARNING:
                return "WARNING";
            case ERROR:
                return "ERROR";
            case PANIC:
                return "PANIC";
            case INFO:
                return "INFO";
        }
        return "";
    }

    /**
     * Lines more verbose than the configured level are held in the queue. INFO and ERROR lines are
     * written at once and also queued, so a later flush repeats them as context; an ERROR, like any
     * line within the level, first flushes the queue.
     */
    public synchronized void log(Logger.LogLevel lt, String s) {
        // Worked case with WARNING configured (rank 4): DEBUG (6) and NOTIFY (5) are queued, while
        // WARNING (4) and PANIC (2) flush the queue and are written. INFO and ERROR take the last
        // branch whatever the setting.
        int il = Logger.LogLevel2Int(lt);
        int cl = Logger.LogLevel2Int(mailchecker.config.getLogLevel());
        if ((lt != Logger.LogLevel.INFO) && (lt != Logger.LogLevel.ERROR)) {
            if (il > cl) {
                //z levelem blad sa buforowane, aby wpisac potem ew szczegoly bledo.
                StringBuilder sb = new StringBuilder(200);
                sb.append(new Date().toLocaleString());
                sb.append(":");
                sb.append(GetLogPrefix(lt));
                sb.append(":");
                sb.append(s);
                sb.append("\n");
                // Each line is date, colon, label, colon, message and newline, for example
                // '<date>:DEBUG:connecting'.
                AddLogToQueue(lt, sb.toString());
            } else {
                //zapisywanie bufora "queue"
                SaveLogsFromQueue(lt, s);
                //to samo co w if (il > cl ){ ...
                StringBuilder sb = new StringBuilder(200);
                // The queue has just been flushed, so the queued context appears in the file above
                // the entry that triggered it.
                sb.append(new Date().toLocaleString());
                sb.append(":");
                sb.append(GetLogPrefix(lt));
                sb.append(":");
                sb.append(s);
                sb.append("\n");
                savelog(sb.toString());
            }
        } else {
            // An error first writes the queued lines as its context block.
            if (lt == Logger.LogLevel.ERROR) {
                SaveLogsFromQueue(lt, s);
            }
            StringBuilder sb = new StringBuilder(200);
            sb.append(new Date().toLocaleString());
            sb.append(":");
            sb.append(GetLogPrefix(lt));
            sb.append(":");
            sb.append(s);
            sb.append("\n");
            savelog(sb.toString());
            // Queued after writing, so an ERROR becomes the first line of the queue it has just
            // flushed.
            AddLogToQueue(lt, sb.toString());
        }

    }

    /**
     * Advances the rotation counter on each flush before anything is written.
     */
    private synchronized void SaveLogsFromQueue(Logger.LogLevel lt, String s) {
        checkLogfile();

        StringBuilder sb = new StringBuilder(logs_str.size());
        int strInfoSize = 0;
        for (String l_inf : logs_str) {
            sb.append("\t");
            sb.append(l_inf);

            // Counts lines that contain the text 'INFO' anywhere, so a message quoting that word
            // counts as well.
            if (l_inf.indexOf("INFO") != -1) {
                strInfoSize++;
            }
        }
        String mega_log_panic = "";
        // The block is written only if at least one queued line lacks 'INFO'; an empty queue gives
        // 0 against 0 and writes nothing. For example, two INFO lines and one DEBUG line give 2
        // against 3, so all three lines are written, each indented by a tab.
        if (strInfoSize != logs_str.size()) {
            mega_log_panic = sb.toString();
        }
        if (!mega_log_panic.isEmpty()) {
            sb = new StringBuilder(200);
            sb.append("***************");

            sb.append("Szczegóły dla ");
            sb.append(GetLogPrefix(lt));
            sb.append(":");
            sb.append(new Date().toLocaleString());
            sb.append("\n");
            savelog(sb.toString());
            savelog(mega_log_panic);
        }
        // Cleared whether or not anything was written, so a queue of INFO lines only is discarded.
        logs_str.clear();

    }

    private synchronized void AddLogToQueue(Logger.LogLevel lt, String s) {
        // Keeps at most 50 lines: adding the 51st drops the oldest line from the head of the
        // deque.
        logs_str.add(s);
        if (logs_str.size() > 50) {
            logs_str.remove();
        }
    }

    /**
     * Opens in append mode for each line and closes afterwards. I/O errors drop the line silently.
     * If logFile is unset or its file is gone, it falls back to the per-worker name.
     */
    synchronized void savelog(String s) {
        try {
            if (logFile == null || !logFile.exists()) {
                logFile = new File(mailchecker.config.getLogfile().substring(
                        0,
                        mailchecker.config.getLogfile().lastIndexOf(".log"))
                        + "id" + this.id + "_.log");
            }
            // Opening a FileOutputStream creates the file if it is missing, which is how the
            // per-worker file first appears.
            OutputStreamWriter f = new OutputStreamWriter(new FileOutputStream(logFile, true), this.charset);
            f.write(s, 0, s.length());
            f.close();
        } catch (IOException e) {
        }

    }

}
