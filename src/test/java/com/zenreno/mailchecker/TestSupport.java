/*
 * Shared fixtures for the integration tests: a PostgreSQL test database rebuilt from
 * db/schema.sql, a GreenMail server with one user, and a config file written into the test's
 * temporary directory. mailbox must come first, since it drops and recreates the database and
 * seeds the worker, folders and account that the other helpers and tests query. start then loads
 * that config into mailchecker.config and builds the Logger and connection pool. update and value
 * give tests plain JDBC access on separate connections, and runAndJoin and waitFor drive the
 * application's threads and poll for their effects with time limits.
 */
package com.zenreno.mailchecker;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.xerces.parsers.DOMParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.xml.sax.InputSource;

/**
 * Testowa baza danych ze schematu db/schema.sql i konfiguracja programu jak w mailchecker.main.
 */
final class TestSupport {

    /**
     * Dropped and recreated for every test, so nothing in it survives between tests.
     */
    static final String DB = "mailchecker_test";
    /**
     * A local PostgreSQL server on the default port; the same user is used by both db() and the
     * generated config.
     */
    static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

    /** Porty GreenMail w testach, inne niz testowe porty GreenMail standalone z README. */
    static final ServerSetup SMTP = new ServerSetup(13025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
    static final ServerSetup POP3 = new ServerSetup(13110, "127.0.0.1", ServerSetup.PROTOCOL_POP3);
    /**
     * Fixed ports allow only one GreenMail per JVM at a time, so each test must stop its server.
     */
    static final ServerSetup IMAP = new ServerSetup(13143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP);

    /**
     * Holds only static helpers.
     */
    private TestSupport() {
    }

    /**
     * Nowa baza testowa z pracownikiem 2 i jego skrzynka id 1 (protocol 0 POP3, 1 IMAP) oraz GreenMail
     * z SMTP, POP3 i IMAP i uzytkownikiem jan@localhost (login jan, haslo haslo).
     */
    static GreenMail mailbox(int protocol) throws Exception {
        // The database reset must come before the inserts below, so they land in the new schema.
        freshDatabase();
        GreenMail mail = new GreenMail(new ServerSetup[] {SMTP, POP3, IMAP});
        mail.start();
        // The account row below stores the same login and password in plain text.
        mail.setUser("jan@localhost", "jan", "haslo");
        update("INSERT INTO worker (id, name, last_name, email, active) VALUES (2, 'Jan', 'Nowak', 'jan@localhost', -1)");
        // Four folders with statuses 1 to 4; tests find them by status because their ids are
        // generated.
        update("INSERT INTO email_folder (worker_id, name, old_name, status) VALUES (2, 'Odebrane', 'Odebrane', 1),"
                + " (2, 'Wyslane', 'Wyslane', 2), (2, 'Kosz', 'Kosz', 3), (2, 'Do wyslania', 'Do wyslania', 4)");
        // Account id 1. Protocol 0 selects the POP3 port 13110 and any other value the IMAP port
        // 13143, while SMTP is always 13025.
        update("INSERT INTO worker_email (id, worker_id, login, server, server_port, password, email, protocol,"
                + " smtp_server, smtp_server_port, smtp_mail) VALUES (1, 2, 'jan', '127.0.0.1', ?, 'haslo', 'jan@localhost', ?, '127.0.0.1', ?, 'jan@localhost')",
                protocol == 0 ? POP3.getPort() : IMAP.getPort(), protocol, SMTP.getPort());
        return mail;
    }

    /** Zaklada od nowa baze testowa ze schematu programu. */
    static void freshDatabase() throws Exception {
        // Polaczenia z puli poprzedniego testu wskazuja na usuwana baze.
        java.lang.reflect.Field field = ConnectionManager.class.getDeclaredField("pool");
        // pool is a private static list in ConnectionManager, so reflection is the only way to
        // reach it.
        field.setAccessible(true);
        // Closes every pooled connection before clearing the list. Otherwise they would stay open,
        // and the cleared pool would no longer point at sessions of the dropped database.
        for (Object item : (java.util.List<?>) field.get(null)) {
            ((ConnectionItem) item).con.close();
        }
        ((java.util.List<?>) field.get(null)).clear();
        // Connects to the postgres maintenance database, because a database cannot be dropped from
        // a session connected to it.
        try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", "");
             Statement st = c.createStatement()) {
            // FORCE ends any other sessions still attached, so a leftover connection cannot block
            // the drop.
            st.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            st.execute("CREATE DATABASE " + DB);
        }
        try (Connection c = db(); Statement st = c.createStatement()) {
            // The whole schema file runs as one statement string; the relative path requires tests
            // to run from the project root.
            st.execute(Files.readString(Path.of("db/schema.sql")));
        }
    }

    static Connection db() throws SQLException {
        // Returns a new connection on each call; callers close it.
        return DriverManager.getConnection(SERVER + DB, "postgres", "");
    }

    /** Plik konfiguracyjny z sekcja conf; extra to dodatkowe elementy. */
    static Path writeConfig(Path dir, String password, String extra) throws Exception {
        // Always the same file name, so a second call in the same directory overwrites the first.
        Path file = dir.resolve("mailchecker.xml");
        // Values are concatenated without escaping, so password and extra must already be valid
        // XML. log() looks in the same directory for per-id files rather than this logfile name.
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<conf>\n"
                + "<url>" + SERVER + DB + "</url>\n<login>postgres</login>\n<password>" + password + "</password>\n"
                + "<logfile>" + dir.resolve("mailchecker.log") + "</logfile>\n<loglevel>6</loglevel>\n"
                + "<maxlogfilesize>5</maxlogfilesize>\n<interval>1</interval>\n<send_interval>30</send_interval>\n"
                + "<err_send_interval>5</err_send_interval>\n<time_out>20</time_out>\n<send_period>7</send_period>\n"
                + "<synchronize_imap_interval>1</synchronize_imap_interval>\n<mailchecker_id>1</mailchecker_id>\n"
                + extra + "</conf>\n");
        return file;
    }

    /** Czyta konfiguracje i uruchamia Logger i pule polaczen tak, jak robi to mailchecker.main. */
    static Config start(Path dir, String extra) throws Exception {
        DOMParser domParser = new DOMParser();
        domParser.parse(new InputSource(new FileInputStream(writeConfig(dir, "postgres", extra).toFile())));
        // Sets the static config before Logger and ConnectionManager are constructed, matching the
        // order the class comment gives for mailchecker.main.
        mailchecker.config = new DomConfigParser().parseConfig(domParser.getDocument().getElementsByTagName("conf").item(0));
        // Constructed only for its effect on shared state; the instance is not kept.
        new Logger();
        new ConnectionManager(mailchecker.config);
        return mailchecker.config;
    }

    static String log(Path dir, int id) throws Exception {
        // Id 0 is the log the tests read for main-loop messages, and id 1 the one holding account
        // activity.
        Path file = dir.resolve("mailcheckerid" + id + "_.log");
        // Returns an empty string while the file does not yet exist, so waitFor can poll before
        // the logger has written anything.
        return Files.exists(file) ? Files.readString(file, java.nio.charset.Charset.forName("windows-1250")) : "";
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        // JDBC parameters are 1-based, so params[0] binds to the first placeholder.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    static int update(String sql, Object... params) throws SQLException {
        // Each call uses its own auto-commit connection, so the change is committed and visible to
        // the application's pool as soon as this returns.
        try (Connection c = db(); PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** Pierwsza kolumna pierwszego wiersza zapytania jako tekst albo null. */
    static String value(String sql, Object... params) throws SQLException {
        try (Connection c = db(); PreparedStatement ps = prepare(c, sql, params)) {
            ResultSet rs = ps.executeQuery();
            // Every value comes back as text, so tests compare numbers as strings such as "3" or
            // "-1".
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Wysyla przez SMTP GreenMail wiadomosc z trescia tekstowa, HTML i zalacznikiem PDF. */
    static void sendMultipart(String to, String subject, byte[] pdf) throws Exception {
        // Sends without authentication through the GreenMail SMTP settings from smtpSession.
        javax.mail.internet.MimeMessage msg = new javax.mail.internet.MimeMessage(smtpSession());
        msg.setFrom("klient@firma.pl");
        msg.setRecipients(javax.mail.Message.RecipientType.TO, to);
        msg.setSubject(subject, "UTF-8");
        // The structure is mixed[alternative[text, html], pdf], the nesting a typical client uses
        // for a body with an attachment.
        javax.mail.internet.MimeMultipart alternative = new javax.mail.internet.MimeMultipart("alternative");
        javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
        text.setText("Treść tekstowa", "UTF-8");
        javax.mail.internet.MimeBodyPart html = new javax.mail.internet.MimeBodyPart();
        html.setContent("<p>Treść HTML</p>", "text/html; charset=UTF-8");
        alternative.addBodyPart(text);
        alternative.addBodyPart(html);
        javax.mail.internet.MimeBodyPart body = new javax.mail.internet.MimeBodyPart();
        body.setContent(alternative);
        javax.mail.internet.MimeBodyPart attachment = new javax.mail.internet.MimeBodyPart();
        // The PDF bytes are wrapped unchanged; the MIME layer picks the transfer encoding.
        attachment.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(pdf, "application/pdf")));
        attachment.setFileName("faktura.pdf");
        javax.mail.internet.MimeMultipart mixed = new javax.mail.internet.MimeMultipart();
        mixed.addBodyPart(body);
        mixed.addBodyPart(attachment);
        msg.setContent(mixed);
        javax.mail.Transport.send(msg);
    }

    static javax.mail.Session smtpSession() {
        java.util.Properties props = new java.util.Properties();
        props.put("mail.smtp.host", SMTP.getBindAddress());
        props.put("mail.smtp.port", String.valueOf(SMTP.getPort()));
        return javax.mail.Session.getInstance(props);
    }

    /** Lista kont jak w petli glownej: wczytana i odswiezona. */
    static AccountList accounts() {
        AccountList alist = new AccountList();
        // Loads the accounts from the database, as the main loop does before using the list.
        alist.RefreschAccountList();
        return alist;
    }

    /** Jak petla glowna: nowy watek synchronizatora POP3 w miejsce poprzedniego; czeka na jego koniec. */
    static void receive(WorkerEmail account) throws InterruptedException {
        // A Java thread cannot be started twice, so slot 0 gets a new synchronizer for INBOX
        // before each run.
        account.messageCountListenerSynchronizerThread.setElementAt(new MessageCountListenerSynchronizerThread(account, "INBOX"), 0);
        runAndJoin(account.messageCountListenerSynchronizerThread.get(0));
    }

    /** Uruchamia watek tak jak petla glowna i czeka na jego koniec. */
    static void runAndJoin(Thread thread) throws InterruptedException {
        thread.start();
        // Waits at most 60 seconds and does not check whether the thread has actually ended.
        thread.join(60000L);
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Deadline of 30 seconds, checked every 200 ms. A condition that is true on the first call
        // returns at once, and an exception thrown by the condition ends the wait.
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Nie doczekano sie: " + what);
            }
            Thread.sleep(200L);
        }
    }
}
