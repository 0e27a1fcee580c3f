/*
 * Tests POP3 retrieval into the database: storing parts and attachments as large objects, linking
 * the client and creating actions, decoding raw headers in their declared charset, retrying failed
 * saves, and fetching through MailEngine. setUp adds department 5 and client 7 with the sender's
 * address before the checker starts.
 */
package com.zenreno.mailchecker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;

class Pop3ReceiveTest {

    @TempDir
    Path dir;
    GreenMail mail;
    WorkerEmail account;
    AccountList alist;

    @BeforeEach
    void setUp() throws Exception {
        mail = TestSupport.mailbox(0);
        TestSupport.update("INSERT INTO department (id, company_id, status) VALUES (5, 1, 0)");
        TestSupport.update("INSERT INTO client (id, department_id, status, email) VALUES (7, 5, 0, 'klient@firma.pl')");
        TestSupport.start(dir, "");
        alist = TestSupport.accounts();
        account = alist.getAccount(0);
    }

    @AfterEach
    void tearDown() {
        mail.stop();
    }

    @Test
    void storesNewMessageWithPartsClientAndAction() throws Exception {
        TestSupport.update("UPDATE worker_email SET delete_after_get = -1");
        // The account object was loaded before the UPDATE ran, so the flag is also set on it
        // directly.
        account.setDeleteMsg(true);
        byte[] pdf = "%PDF-1.4 faktura".getBytes(StandardCharsets.US_ASCII);
        TestSupport.sendMultipart("jan@localhost", "Zażółć gęślą jaźń", pdf);
        TestSupport.receive(account);

        assertEquals("1", TestSupport.value("SELECT count(*) FROM email WHERE email_folder_id = 1 AND worker_email_id = 1 AND imap_host = 'pop3' AND message_uid IS NOT NULL"));
        assertTrue(TestSupport.value("SELECT subject FROM email").contains("Zażółć gęślą jaźń"));
        assertEquals("5", TestSupport.value("SELECT count(*) FROM email_detail"));
        try (Connection c = TestSupport.db()) {
            // lo_get reads the large object by its oid, so the stored attachment bytes can be
            // compared exactly with what was sent.
            ResultSet rs = c.createStatement().executeQuery("SELECT name, lo_get(content) FROM email_detail WHERE attachment = -1");
            assertTrue(rs.next());
            assertEquals("faktura.pdf", rs.getString(1));
            assertArrayEquals(pdf, rs.getBytes(2));
        }
        assertEquals("7", TestSupport.value("SELECT client_id FROM email_client"));
        assertEquals("1", TestSupport.value("SELECT count(*) FROM action WHERE email_id = (SELECT id FROM email) AND client_id = 7"));
        assertEquals("2", TestSupport.value("SELECT count(*) FROM workflow_action"));
        assertTrue(TestSupport.log(dir, 1).contains("Zapisano 1 wiadomości z folderu INBOX"));
        // With deletion on, the fetched message is removed from the server inbox.
        assertEquals(0, mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser("jan")).getMessageCount());

        // A second fetch must not store the same message again.
        TestSupport.receive(account);
        assertEquals("1", TestSupport.value("SELECT count(*) FROM email"));
    }

    @Test
    void rawSubjectInDeclaredCharsetAndReplyHeaderAreStored() throws Exception {
        // The header bytes are raw ISO-8859-2 with 8bit encoding, so the subject only comes out
        // right if it is decoded with the declared charset.
        byte[] raw = ("From: klient@firma.pl\r\nTo: jan@localhost\r\nSubject: Zażółć gęślą\r\nIn-Reply-To: <poprzedni@firma.pl>\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=\"ISO-8859-2\"\r\nContent-Transfer-Encoding: 8bit\r\n\r\nTreść\r\n")
                .getBytes("ISO-8859-2");
        // Prosto do skrzynki: SMTP GreenMail zamienia surowe 8-bitowe bajty naglowka na U+FFFD.
        mail.getUserManager().getUser("jan").deliver(new javax.mail.internet.MimeMessage(TestSupport.smtpSession(), new java.io.ByteArrayInputStream(raw)));
        TestSupport.receive(account);
        assertEquals("Zażółć gęślą", TestSupport.value("SELECT subject FROM email"));
        assertEquals("<poprzedni@firma.pl>", TestSupport.value("SELECT in_reply_to FROM email"));
    }

    @Test
    void failedSaveIsQueuedAndStoredOnLaterRun() throws Exception {
        // Hiding the action table makes saving fail. No email row is left behind, and the message
        // waits in the account's error list.
        TestSupport.update("ALTER TABLE action RENAME TO action_off");
        com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail("jan@localhost", "klient@firma.pl", "Temat", "Tresc", TestSupport.SMTP);
        TestSupport.receive(account);
        assertEquals("0", TestSupport.value("SELECT count(*) FROM email"));
        assertEquals(1, account.getEmailsReceivedInError().size());

        TestSupport.update("ALTER TABLE action_off RENAME TO action");
        // Once the table is back, the next run must store the queued mail together with its action
        // and empty the list.
        TestSupport.receive(account);
        assertEquals("1", TestSupport.value("SELECT count(*) FROM email"));
        assertEquals("1", TestSupport.value("SELECT count(*) FROM action"));
        assertEquals(0, account.getEmailsReceivedInError().size());
    }

    @Test
    void mailEngineFetchesEveryAccount() throws Exception {
        com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail("jan@localhost", "klient@firma.pl", "Przez silnik", "Tresc", TestSupport.SMTP);
        // Drives one fetch for all accounts of alist through the engine instead of calling receive
        // on a single account.
        new MailEngine(null, alist, 20000L).fetchNewMessages();
        assertEquals("Przez silnik", TestSupport.value("SELECT subject FROM email"));
    }
}
