/*
 * Integration tests for sending mail from the outbox. Each test builds a fresh database and an
 * in-process mail server through TestSupport, then inserts an email row with its MIME part tree.
 * It runs the sending thread once and polls the database until send_status reaches the expected
 * value. The assertions then compare the stored state (status, folder, stored password, error
 * text) with what the embedded server actually received. setUp must call mailbox before start,
 * because mailbox recreates the database and start points the logger and connection pool at it.
 */
package com.zenreno.mailchecker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

class SendTest {

    /**
     * Used both as the attachment content inserted into the database and as the expected content
     * of the received attachment, so the byte-for-byte comparison catches any change in encoding.
     */
    static final byte[] PDF = "%PDF-1.4 oferta".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path dir;
    /**
     * Each test gets a new server from mailbox, and tearDown stops it so the fixed ports are free
     * for the next test.
     */
    GreenMail mail;

    @BeforeEach
    void setUp() throws Exception {
        // Protocol 0 stores the POP3 port for the account; only its SMTP settings matter to these
        // tests.
        mail = TestSupport.mailbox(0);
        // An empty extra adds no config elements, so the base configuration from
        // TestSupport.writeConfig is used.
        TestSupport.start(dir, "");
    }

    @AfterEach
    void tearDown() {
        mail.stop();
    }

    /** Mail w folderze do wyslania: HTML i zalacznik PDF jako duze obiekty. */
    static void outbox(int id, String subject, String to, String cc, String dateSend) throws Exception {
        // dateSend is spliced into the SQL as an expression rather than bound, so callers pass
        // now() or now() minus an interval. The folder is looked up by status 4, the one
        // TestSupport names as the folder to be sent. message_id starts empty, and the first test
        // expects the sender to fill it with the received Message-ID.
        TestSupport.update("INSERT INTO email (id, message_id, subject, address_to, address_cc, address_from, date_send, email_folder_id, worker_email_id)"
                + " VALUES (?, '', ?, ?, ?, 'jan@localhost', " + dateSend + ", (SELECT id FROM email_folder WHERE status = 4), 1)", id, subject, to, cc);
        // Part ids derive from the email id. For 100 the root is 1000, the HTML part 1001 and the
        // attachment 1002, and both children point at the root through email_detail_id.
        TestSupport.update("INSERT INTO email_detail (id, email_id, content_type, attachment, header) VALUES (? * 10, ?, 'multipart/mixed', 0, '')", id, id);
        TestSupport.update("INSERT INTO email_detail (id, email_id, email_detail_id, content_type, attachment, header, content)"
                + " VALUES (? * 10 + 1, ?, ? * 10, 'text/html; charset=UTF-8', 0, '', lo_from_bytea(0, convert_to('<p>Treść oferty</p>', 'UTF8')))", id, id, id);
        // The header column holds the attachment's own Content-Type and Content-Disposition lines,
        // joined by CR LF.
        TestSupport.update("INSERT INTO email_detail (id, email_id, email_detail_id, name, content_type, attachment, header, content)"
                + " VALUES (? * 10 + 2, ?, ? * 10, 'oferta.pdf', 'application/pdf', -1,"
                + " 'Content-Type: application/pdf; name=oferta.pdf' || chr(13) || chr(10) || 'Content-Disposition: attachment; filename=oferta.pdf',"
                + " lo_from_bytea(0, ?))", id, id, id, PDF);
    }

    private void send(boolean withoutError) throws Exception {
        // The join is bounded, so tests still poll the database with waitFor instead of taking the
        // row as final.
        TestSupport.runAndJoin(new GetMessageForSendThread(withoutError));
    }

    @Test
    void sendsOutboxMailWithAttachmentToAllRecipients() throws Exception {
        // The SMTP password is stored in plain text here; the checks after sending expect it
        // rewritten in encrypted form with the flag set to 1.
        TestSupport.update("UPDATE worker_email SET smtp_authorization = -1, smtp_login = 'jan', smtp_password = 'haslo'");
        // Przecinek w nazwie adresata w cudzyslowie nie dzieli adresu.
        outbox(100, "Oferta", "a@localhost, \"Nowak, Józef\" <b@localhost>", "c@localhost", "now()");
        send(true);
        TestSupport.waitFor("wyslanie", () -> "3".equals(TestSupport.value("SELECT send_status FROM email WHERE id = 100")));

        assertEquals("1", TestSupport.value("SELECT smtp_password_encryption FROM worker_email"));
        assertEquals("haslo", Encrypter.decryptStr(TestSupport.value("SELECT smtp_password FROM worker_email")));
        // On success the mail moves to the folder with status 2, which TestSupport names as the
        // sent folder.
        assertEquals(TestSupport.value("SELECT id FROM email_folder WHERE status = 2"), TestSupport.value("SELECT email_folder_id FROM email WHERE id = 100"));
        MimeMessage[] received = mail.getReceivedMessages();
        // GreenMail stores one copy per recipient, so two To addresses and one Cc give three
        // messages. received[0] is enough to check the shared headers.
        assertEquals(3, received.length);
        MimeMessage msg = received[0];
        assertEquals(TestSupport.value("SELECT message_id FROM email WHERE id = 100"), msg.getMessageID());
        assertEquals("Oferta", msg.getSubject());
        HashSet<String> recipients = new HashSet<>();
        for (Address a : msg.getAllRecipients()) {
            // Only bare addresses are compared, so the quoted display name with a comma must not
            // have split the address into two.
            recipients.add(((InternetAddress) a).getAddress());
        }
        assertEquals(new HashSet<>(Arrays.asList("a@localhost", "b@localhost", "c@localhost")), recipients);
        Multipart parts = (Multipart) msg.getContent();
        // Only the ASCII prefix of the Polish word is searched, so the check does not depend on
        // how the accented letters were transfer-encoded.
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("Tre"));
        // Part order follows the detail ids: HTML 1001 first, attachment 1002 second.
        assertEquals("oferta.pdf", parts.getBodyPart(1).getFileName());
        assertArrayEquals(PDF, parts.getBodyPart(1).getInputStream().readAllBytes());
    }

    @Test
    void mailboxWithStarttlsSendsNothingToServerWithoutIt() throws Exception {
        // Same login as the first test, but with the account's cryptographic protocol option set
        // to 4. The test expects a STARTTLS error, because this GreenMail server does not offer
        // it.
        TestSupport.update("UPDATE worker_email SET smtp_authorization = -1, smtp_login = 'jan', smtp_password = 'haslo', smtp_cryptographic_protocols = 4");
        outbox(100, "Oferta", "a@localhost", null, "now()");
        send(true);
        TestSupport.waitFor("blad wysylki", () -> "2".equals(TestSupport.value("SELECT send_status FROM email WHERE id = 100")));
        assertTrue(TestSupport.value("SELECT send_error FROM email WHERE id = 100").contains("STARTTLS"));
        // The failure happens before any message is handed over.
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void failedLoginIsResentByErrorJobAndOldMailExpires() throws Exception {
        // A wrong password makes the SMTP login fail on the first attempt.
        TestSupport.update("UPDATE worker_email SET smtp_authorization = -1, smtp_login = 'jan', smtp_password = 'zle'");
        outbox(100, "Blad logowania", "a@localhost", null, "now()");
        // This mail is backdated 30 days and is expected to end in status 4 and stay there through
        // the retry below.
        outbox(101, "Stary", "a@localhost", null, "now() - interval '30 days'");
        send(true);
        TestSupport.waitFor("blad wysylki", () -> "2".equals(TestSupport.value("SELECT send_status FROM email WHERE id = 100")));
        // The first failure records an error_count of 1 and a non-null send_error.
        assertEquals("1", TestSupport.value("SELECT error_count FROM email WHERE id = 100"));
        assertNotEquals(null, TestSupport.value("SELECT send_error FROM email WHERE id = 100"));
        assertEquals("4", TestSupport.value("SELECT send_status FROM email WHERE id = 101"));

        // Puts back the right password in plain text with the encryption flag cleared, so the
        // retry can log in.
        TestSupport.update("UPDATE worker_email SET smtp_password = 'haslo', smtp_password_encryption = 0");
        // false is passed as the constructor's withoutError argument, the mode that picks up mail
        // 100 again after its failure.
        send(false);
        TestSupport.waitFor("ponowna wysylka", () -> "3".equals(TestSupport.value("SELECT send_status FROM email WHERE id = 100")));
        // Only mail 100 arrives; the expired mail 101 is not sent by the retry.
        assertEquals(1, mail.getReceivedMessages().length);
        assertEquals("4", TestSupport.value("SELECT send_status FROM email WHERE id = 101"));
        // Log file 0 must not contain the text meaning an error during reporting.
        assertFalse(TestSupport.log(dir, 0).contains("Błąd podczas raportowania"));
    }
}
