/*
 * Runs the program as a separate JVM with the test classpath to check command-line handling and
 * exit codes. It also checks config parsing of an encoded database password, and a full startup
 * against the test database and GreenMail. The startup test waits on the log files and the
 * database to confirm that the account password was encrypted, that POP3 login succeeded, and that
 * the daily pass cleaned db_changes and expired old serial copies.
 */
package com.zenreno.mailchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;

class StartTest {

    @TempDir
    Path dir;

    private Process run(String... args) throws Exception {
        // Uses the same java binary and classpath as the running tests, with mailchecker as the
        // main class; callers' arguments are appended.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "com.zenreno.mailchecker.mailchecker"));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so output sees usage and error text on either stream.
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private String output(Process p) throws Exception {
        // Fails the test if the process has not exited within 30 seconds; the output is read only
        // after exit.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void versionUsageAndMissingConfig() throws Exception {
        Process p = run("-v");
        // -v prints the version and exits with 0.
        assertTrue(output(p).contains("MailChecker wersja: 12.3.0.3"));
        assertEquals(0, p.exitValue());

        // Missing arguments print the usage line and exit with 1.
        p = run();
        assertTrue(output(p).contains("mailchecker <plik_konfiguracyjny>"));
        assertEquals(1, p.exitValue());

        p = run("a", "b", "c");
        output(p);
        assertEquals(1, p.exitValue());

        // A config path that does not exist gives the "nie istnieje" (does not exist) message and
        // exit code 1.
        p = run(dir.resolve("brak.xml").toString());
        assertTrue(output(p).contains("nie istnieje"));
        assertEquals(1, p.exitValue());
    }

    @Test
    void encodedDatabasePasswordIsDecoded() throws Exception {
        // The password is encoded with CRC5Encryptor, and parseConfig must return the plain text.
        String encoded = new CRC5Encryptor("ENCRYPTION_KEY_PLACEHOLDER").encodeString("tajne1");
        org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
        parser.parse(TestSupport.writeConfig(dir, encoded, "").toString());
        // The conf element is found the same way TestSupport.start finds it.
        Config config = new DomConfigParser().parseConfig(parser.getDocument().getElementsByTagName("conf").item(0));
        assertEquals("tajne1", config.getPassword());
    }

    @Test
    void startsLoadsAccountsAndEncryptsPasswords() throws Exception {
        GreenMail mail = TestSupport.mailbox(0);
        // Dane dla dziennego przebiegu: kopia seryjna starego maila i wpis db_changes nieistniejacego procesu.
        TestSupport.update("INSERT INTO email (id, subject, date_send, email_folder_id, worker_email_id, send_status) VALUES (500, 'Seryjny', now() - interval '30 days', 4, 1, 2)");
        TestSupport.update("INSERT INTO email_serial (email_id, address_to, status) VALUES (500, 'a@localhost', 3)");
        // A pid that no running process has; the daily pass is expected to delete the row, leaving
        // the table empty.
        TestSupport.update("INSERT INTO db_changes (pid) VALUES (999999)");
        Path config = TestSupport.writeConfig(dir, "postgres", "");
        Process p = run(config.toString());
        try {
            // The delay summary line in log 0 is the signal that startup has finished loading.
            TestSupport.waitFor("start w logu", () -> TestSupport.log(dir, 0).contains("Opoznienia: RecvI=1.0m"));
            String log = TestSupport.log(dir, 0);
            assertTrue(log.contains("Uruchomiono MailChecker wersja: 12.3.0.3"));
            // Startup replaced the plain account password from mailbox with an encrypted one and
            // set the flag to 1.
            assertEquals("1", TestSupport.value("SELECT password_encryption FROM worker_email WHERE id = 1"));
            assertEquals("haslo", Encrypter.decryptStr(TestSupport.value("SELECT password FROM worker_email WHERE id = 1")));
            // Konto jest odczytywane odszyfrowanym haslem: logowanie do POP3 sie udaje.
            TestSupport.waitFor("polaczenie POP3", () -> TestSupport.log(dir, 1).contains("Połączono z serwerem"));
            // The process keeps running after startup and the first POP3 connection.
            assertTrue(p.isAlive());
            TestSupport.waitFor("dzienny przebieg", () -> "0".equals(TestSupport.value("SELECT count(*) FROM db_changes")));
            // The old serial copy goes from status 3 to -2.
            assertEquals("-2", TestSupport.value("SELECT status FROM email_serial"));
            assertEquals("4", TestSupport.value("SELECT send_status FROM email WHERE id = 500"));
            // The log is passed as the failure message, so any error line is visible in the test
            // report.
            assertTrue(!TestSupport.log(dir, 0).contains(":ERROR:"), TestSupport.log(dir, 0));
        } finally {
            // Runs in finally so the process and the fixed GreenMail ports are released even when
            // an assertion fails.
            p.destroy();
            mail.stop();
        }
    }
}
