/*
 * Tests IMAP synchronisation between a GreenMail server and the database. It drives the account's
 * threads directly and checks the server side through a separate javax.mail Store logged in as
 * jan. Each test seeds server folders with serverFolder, runs synchronize one or more times, then
 * compares the email and email_folder tables with what the server holds. The last test instead
 * runs the live listener thread against incoming and expunged mail.
 */
package com.zenreno.mailchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

class ImapTest {

    @TempDir
    Path dir;
    GreenMail mail;
    WorkerEmail account;
    Store store;

    @BeforeEach
    void setUp() throws Exception {
        mail = TestSupport.mailbox(1);
        TestSupport.start(dir, "");
        account = TestSupport.accounts().getAccount(0);
        store = Session.getInstance(new Properties()).getStore("imap");
        // This Store is independent of the checker's own connections, so the assertions observe
        // the server state rather than the checker's view of it.
        store.connect(TestSupport.IMAP.getBindAddress(), TestSupport.IMAP.getPort(), "jan", "haslo");
    }

    @AfterEach
    void tearDown() throws Exception {
        store.close();
        mail.stop();
    }

    /** Folder na serwerze (tworzony, gdy go nie ma) z dopisana wiadomoscia o podanym temacie. */
    private Folder serverFolder(String name, String subject) throws Exception {
        Folder folder = store.getFolder(name);
        if (!folder.exists()) {
            // Folders are created able to hold subfolders, because names such as 'Projekty.2026'
            // are expected to nest 2026 under Projekty.
            folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS);
        }
        // A null subject only makes sure the folder exists and leaves it empty.
        if (subject != null) {
            MimeMessage msg = new MimeMessage(TestSupport.smtpSession());
            msg.setFrom("klient@firma.pl");
            msg.setRecipients(Message.RecipientType.TO, "jan@localhost");
            msg.setSubject(subject);
            msg.setText("Tresc " + subject);
            folder.appendMessages(new Message[] {msg});
        }
        return folder;
    }

    private int count(String folder) throws Exception {
        Folder f = store.getFolder(folder);
        // Returns -1 for a missing folder, so tests can tell a deleted folder from an empty one.
        return f.exists() ? f.getMessageCount() : -1;
    }

    /** Jak petla glowna: nowy watek synchronizacji w miejsce poprzedniego. */
    private void synchronize() throws Exception {
        // The list is cleared first so that get(0) is the fresh thread; a Java Thread cannot be
        // started twice, so the previous one cannot be reused.
        account.downloaderNewMsgThread.clear();
        account.downloaderNewMsgThread.add(new DownloaderNewMsgThread(account));
        TestSupport.runAndJoin(account.downloaderNewMsgThread.get(0));
    }

    @Test
    void fetchesEveryFolderOnce() throws Exception {
        serverFolder("INBOX", "W skrzynce");
        serverFolder("Projekty", "W projektach");
        serverFolder("Projekty.2026", "W roku");
        // The '+' in this name must make the checker log NIEPRAWIDŁOWY ZNAK and skip the folder,
        // which is why only three mails end up stored.
        serverFolder("Zle+Nazwa", "Pominiety");
        synchronize();

        assertEquals("W skrzynce", TestSupport.value("SELECT subject FROM email WHERE email_folder_id = 1 AND imap_path = 'INBOX'"));
        // worker_id 2 is the account's worker, and a null parent_id means a top-level folder.
        String projekty = TestSupport.value("SELECT id FROM email_folder WHERE name = 'Projekty' AND parent_id IS NULL AND worker_id = 2");
        assertNotNull(projekty);
        String rok = TestSupport.value("SELECT id FROM email_folder WHERE name = '2026' AND parent_id = " + projekty);
        assertEquals("W projektach", TestSupport.value("SELECT subject FROM email WHERE email_folder_id = " + projekty));
        assertEquals("W roku", TestSupport.value("SELECT subject FROM email WHERE email_folder_id = " + rok + " AND imap_path = 'Projekty.2026'"));
        assertEquals("0", TestSupport.value("SELECT count(*) FROM email WHERE message_uid IS NULL OR imap_host IS NULL"));
        assertEquals("3", TestSupport.value("SELECT count(*) FROM email"));
        assertTrue(TestSupport.log(dir, 1).contains("NIEPRAWIDŁOWY ZNAK"));

        // A second pass must not store the same mails again, so the count stays at 3.
        synchronize();
        assertEquals("3", TestSupport.value("SELECT count(*) FROM email"));
        assertNotNull(TestSupport.value("SELECT last_sync_date FROM worker_email"));
    }

    @Test
    void pushesDatabaseChangesToServer() throws Exception {
        serverFolder("INBOX", "Do usuniecia");
        serverFolder("Projekty", "Do przeniesienia");
        serverFolder("Projekty.2026", null);
        serverFolder("Stary", null);
        synchronize();

        // Five database-side changes are pushed in one pass: a deletion, a move that also marks
        // the mail seen, a new folder, a deleted folder, and an outbox mail placed in the status 2
        // folder.
        TestSupport.update("UPDATE email SET deleted = -1 WHERE subject = 'Do usuniecia'");
        TestSupport.update("UPDATE email SET email_folder_id = (SELECT id FROM email_folder WHERE name = '2026'), seen = -1"
                + " WHERE subject = 'Do przeniesienia'");
        TestSupport.update("INSERT INTO email_folder (worker_id, name, old_name, status) VALUES (2, 'Nowy', 'Nowy', 0)");
        TestSupport.update("UPDATE email_folder SET deleted = -1 WHERE name = 'Stary'");
        // Wyslany mail bez UID trafia do folderu Sent, ktorego na serwerze jeszcze nie ma.
        SendTest.outbox(100, "Wyslany", "a@localhost", null, "now()");
        TestSupport.update("UPDATE email SET email_folder_id = (SELECT id FROM email_folder WHERE status = 2) WHERE id = 100");
        synchronize();

        // The deleted mail leaves INBOX and leaves one tombstone, and the total of 2 shows that
        // its row is gone too.
        assertEquals(0, count("INBOX"));
        assertEquals("1", TestSupport.value("SELECT count(*) FROM email_deleted"));
        assertEquals(0, count("Projekty"));
        Folder rok = store.getFolder("Projekty.2026");
        rok.open(Folder.READ_ONLY);
        assertEquals(1, rok.getMessageCount());
        assertTrue(rok.getMessage(1).isSet(Flags.Flag.SEEN));
        // A moved message gets a new UID in its target folder, and the database must hold that new
        // value rather than the old one.
        assertEquals(String.valueOf(((com.sun.mail.imap.IMAPFolder) rok).getUID(rok.getMessage(1))),
                TestSupport.value("SELECT message_uid FROM email WHERE imap_path = 'Projekty.2026'"));
        rok.close(false);
        assertEquals(0, count("Nowy"));
        assertEquals(-1, count("Stary"));
        // The Sent folder did not exist before and must be created by this pass; the outbox mail
        // then gets a UID and the imap_path Sent.
        assertEquals(1, count("Sent"));
        assertEquals("Sent", TestSupport.value("SELECT imap_path FROM email WHERE id = 100 AND message_uid IS NOT NULL"));
        assertEquals("2", TestSupport.value("SELECT count(*) FROM email"));
    }

    @Test
    void renameAndVanishedFolderKeepStoredPathsRight() throws Exception {
        // Mail zapisany z folderu, ktorego nie ma juz na serwerze; jego sciezka jest zerowana.
        TestSupport.update("INSERT INTO email (id, message_id, subject, email_folder_id, worker_email_id, imap_path, imap_host, message_uid)"
                + " VALUES (900, '<stary@firma.pl>', 'Z archiwum', 1, 1, 'Archiwum', '1', '5')");
        // Foldery zalozone w tej samej sekundzie maja w GreenMail to samo UIDVALIDITY.
        Thread.sleep(1000L - System.currentTimeMillis() % 1000L);
        serverFolder("Projekty", "W projektach");
        serverFolder("Projekty.2026", "W roku");
        serverFolder("ProjektyX", "Obok");
        synchronize();
        // Mail 900 points to Archiwum, which the server lacks, so its path is emptied while the
        // row itself is kept.
        assertEquals("", TestSupport.value("SELECT imap_path FROM email WHERE id = 900"));

        // Renaming happens only in the database. The server folder and its child must follow, and
        // stored paths must change for Projekty and Projekty.2026 but not for ProjektyX, which
        // shares the prefix without the separator.
        TestSupport.update("UPDATE email_folder SET name = 'Prace' WHERE name = 'Projekty'");
        synchronize();
        assertTrue(store.getFolder("Prace.2026").exists());
        assertEquals("Prace", TestSupport.value("SELECT imap_path FROM email WHERE subject = 'W projektach'"));
        assertEquals("Prace.2026", TestSupport.value("SELECT imap_path FROM email WHERE subject = 'W roku'"));
        assertEquals("ProjektyX", TestSupport.value("SELECT imap_path FROM email WHERE subject = 'Obok'"));
        // All three mails keep a UID after the rename, so none of them was dropped and re-fetched
        // without one.
        assertEquals("3", TestSupport.value("SELECT count(*) FROM email WHERE message_uid IS NOT NULL"));
    }

    @Test
    void listenerStoresArrivingMailAndDropsRemovedMail() throws Exception {
        // Element 0 is replaced with a new listener for INBOX, which the test starts itself.
        account.messageCountListenerThread.setElementAt(new MessageCountListenerThread(account, "INBOX"), 0);
        MessageCountListenerThread listener = account.messageCountListenerThread.get(0);
        listener.start();
        TestSupport.waitFor("nasluch", () -> TestSupport.log(dir, 1).contains("starting for folder: INBOX"));
        Thread.sleep(1000L);

        GreenMailUtil.sendTextEmail("jan@localhost", "klient@firma.pl", "Na zywo", "Tresc", TestSupport.SMTP);
        TestSupport.waitFor("zapis maila", () -> "1".equals(TestSupport.value("SELECT count(*) FROM email WHERE subject = 'Na zywo'")));

        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        // Closing with expunge removes the message from the server. The listener must then delete
        // the row, stay alive and log no ERROR line.
        inbox.getMessage(1).setFlag(Flags.Flag.DELETED, true);
        inbox.close(true);
        TestSupport.waitFor("usuniecie maila", () -> "0".equals(TestSupport.value("SELECT count(*) FROM email")));
        assertTrue(listener.isAlive());
        assertFalse(TestSupport.log(dir, 1).contains(":ERROR:"), TestSupport.log(dir, 1));
    }
}
