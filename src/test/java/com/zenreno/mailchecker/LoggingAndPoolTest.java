/*
 * Tests the Logger's level filter and log rotation, and the connection pool's limit, hand-over and
 * idle cleanup. Each test writes its logs to its own temporary directory.
 */
package com.zenreno.mailchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingAndPoolTest {

    @TempDir
    Path dir;

    @Test
    void levelFilterHoldsVerboseLinesUntilAnError() throws Exception {
        // With level 3, INFO is written at once while DEBUG, NOTIFY and WARNING lines are held
        // back.
        TestSupport.start(dir, "").setLogLevel("3");
        Logger.log(Logger.LogLevel.DEBUG, "linia debug");
        Logger.log(Logger.LogLevel.NOTIFY, "linia notify");
        Logger.log(Logger.LogLevel.WARNING, "linia warning");
        Logger.log(Logger.LogLevel.INFO, "linia info");
        String log = TestSupport.log(dir, 0);
        assertTrue(log.contains("linia info"));
        assertFalse(log.contains("linia debug") || log.contains("linia notify") || log.contains("linia warning"), log);

        // An ERROR must flush a 'Szczegóły dla ERROR' block that contains the held lines, placed
        // before the last error line.
        Logger.log(Logger.LogLevel.ERROR, "linia error");
        log = TestSupport.log(dir, 0);
        int block = log.indexOf("Szczegóły dla ERROR");
        assertTrue(block > 0, log);
        assertTrue(block < log.indexOf("linia debug") && log.indexOf("linia warning") < log.lastIndexOf("linia error"), log);

        // At level 6 a DEBUG line is written straight away, with no error needed to trigger it.
        mailchecker.config.setLogLevel("6");
        Logger.log(Logger.LogLevel.DEBUG, "druga debug");
        assertTrue(TestSupport.log(dir, 0).contains("druga debug"));
    }

    @Test
    void bigLogIsRotatedKeepingFiveArchives() throws Exception {
        // A limit of 1 makes the file rotate once the test writes 600 lines of 4000 characters.
        // The old archives then shift one place, so _1 holds archive 0 and _4 holds archive 3.
        TestSupport.start(dir, "").setMaxLogfileSize(1);
        Charset cp1250 = Charset.forName("windows-1250");
        for (int i = 0; i < 5; i++) {
            Files.writeString(dir.resolve("mailcheckerid0_" + i + ".log"), "archiwum " + i, cp1250);
        }
        // Setting program_log lets the test check that the new file starts again with this text.
        Logger.loggerWorkerMap.get(0).program_log = "Uruchomiono program";
        String line = "x".repeat(4000);
        for (int i = 0; i < 600; i++) {
            Logger.log(Logger.LogLevel.DEBUG, line);
        }
        assertTrue(Files.size(dir.resolve("mailcheckerid0_0.log")) > 1024 * 1024);
        assertEquals("archiwum 0", Files.readString(dir.resolve("mailcheckerid0_1.log"), cp1250));
        assertEquals("archiwum 3", Files.readString(dir.resolve("mailcheckerid0_4.log"), cp1250));
        assertTrue(TestSupport.log(dir, 0).contains(":Uruchomiono program"));
        // After rotation the current file is below one MiB while the rotated one is above it,
        // which shows the limit was reached exactly once.
        assertTrue(Files.size(dir.resolve("mailcheckerid0_.log")) < 1024 * 1024);
    }

    @SuppressWarnings("unchecked")
    @Test
    void poolIsBoundedAndClosesIdleConnections() throws Exception {
        TestSupport.freshDatabase();
        TestSupport.start(dir, "<max_count_connections>2</max_count_connections>\n");
        Connection first = ConnectionManager.getConnection();
        Connection second = ConnectionManager.getConnectionForTransaction();
        assertNotSame(first, second);
        assertFalse(second.getAutoCommit());
        // This insert runs inside an uncommitted transaction on the transactional connection.
        second.createStatement().execute("INSERT INTO town (id, name) VALUES (1, 'Opole')");

        // Trzecie pobranie czeka, az ktores polaczenie wroci do puli.
        CompletableFuture<Connection> third = CompletableFuture.supplyAsync(ConnectionManager::getConnection);
        Thread.sleep(500L);
        // After 500 ms the third borrow is still blocked, because both items are in use and the
        // maximum is 2.
        assertFalse(third.isDone());
        ConnectionManager.returnConnection(second);
        // The duplicate return is ignored, so the waiting caller receives this same object exactly
        // once.
        ConnectionManager.returnConnection(second);
        assertSame(second, third.get(5, TimeUnit.SECONDS));
        // borrow(true) switched the reused object back to autocommit, and the row read through
        // another connection shows that returning it committed the insert.
        assertTrue(second.getAutoCommit());
        assertEquals("Opole", TestSupport.value("SELECT name FROM town"));
        ConnectionManager.returnConnection(first);
        // This is the return for the third borrow, which got the same object.
        ConnectionManager.returnConnection(second);

        // The pool is private, so it is reached by reflection in order to backdate one item.
        java.lang.reflect.Field field = ConnectionManager.class.getDeclaredField("pool");
        field.setAccessible(true);
        List<ConnectionItem> pool = (List<ConnectionItem>) field.get(null);
        assertEquals(2, pool.size());
        // Backdating by one second past MAX_IDLE_TIME makes exactly one item old enough. Which
        // Connection sits at index 0 is not fixed, so the final assertion only checks that exactly
        // one of the two is closed.
        pool.get(0).returnTime = new Date(System.currentTimeMillis() - ConnectionManager.MAX_IDLE_TIME - 1000L);
        DeleteNotUseConnectionThread cleaner = new DeleteNotUseConnectionThread();
        cleaner.start();
        cleaner.join();
        assertEquals(1, pool.size());
        assertTrue(first.isClosed() != second.isClosed());
    }
}
