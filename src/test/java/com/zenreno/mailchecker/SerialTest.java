/*
 * Integration tests for serial (mail-merge) sending, where a mail with serial_message set becomes
 * one personalised copy per linked client, tracked as email_serial rows. setUp builds a client
 * base of two clients in one department and an authorization row with email_serial set. It then
 * starts the application with count_sent_serial_message set to 1. Each sendCycle runs
 * GetMimeMessageForSendThread once and waits for it. Each test runs one cycle before the mail
 * exists and further cycles afterwards, checking copy statuses, the merged body text and the
 * report sent back to the account owner.
 */
package com.zenreno.mailchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

class SerialTest {

    @TempDir
    Path dir;
    GreenMail mail;

    @BeforeEach
    void setUp() throws Exception {
        mail = TestSupport.mailbox(0);
        TestSupport.update("INSERT INTO company (id, status, company, company_name) VALUES (10, 0, 0, 'Klienci')");
        // The street contains a dollar sign followed by a digit. That would be read as a group
        // reference if used as a Java regex replacement string, and the assertions expect it to
        // arrive literally.
        TestSupport.update("INSERT INTO department (id, company_id, status, base_street) VALUES (10, 10, 0, 'Polna $2')");
        // Inserted with id 12 before 11, so neither insertion order nor id order matches the order
        // of addresses in address_to.
        TestSupport.update("INSERT INTO client (id, department_id, status, email, name) VALUES (12, 10, 0, 'ba@localhost', 'Beata'), (11, 10, 0, 'a@localhost', 'Adam')");
        TestSupport.update("INSERT INTO pi_server_authorization (id, active, email_serial) VALUES (1, -1, -1)");
        // Adds count_sent_serial_message with value 1 to the config used by the send thread.
        TestSupport.start(dir, "<count_sent_serial_message>1</count_sent_serial_message>\n");
    }

    @AfterEach
    void tearDown() {
        mail.stop();
    }

    /** Mail seryjny w folderze do wyslania z trescia HTML z tagiem i linkiem. */
    private void serialMail(String to) throws Exception {
        TestSupport.update("INSERT INTO email (id, message_id, subject, address_to, address_from, date_send, email_folder_id, worker_email_id, serial_message)"
                + " VALUES (300, '', 'Zaproszenie', ?, 'jan@localhost', now(), (SELECT id FROM email_folder WHERE status = 4), 1, -1)", to);
        // The body has %Imie% and %Ulica% placeholders for each client's first name and street,
        // plus a link. The tests later expect pi_wb_es=<copy uuid> somewhere in the body.
        TestSupport.update("INSERT INTO email_detail (id, email_id, content_type, attachment, header, content) VALUES (3000, 300, 'text/html; charset=UTF-8', 0, '',"
                + " lo_from_bytea(0, convert_to('<p>Witaj %Imie%, ul. %Ulica%</p><a href=\"http://example.com/oferta\">oferta</a>', 'UTF8')))");
        // The copy-to-client mapping comes from these rows, not from address_to alone.
        TestSupport.update("INSERT INTO email_client (email_id, client_id) VALUES (300, 12), (300, 11)");
    }

    private void sendCycle() throws Exception {
        TestSupport.runAndJoin(new GetMimeMessageForSendThread());
    }

    @Test
    void sendsOneFilledCopyPerRecipient() throws Exception {
        sendCycle();
        // Adres a@localhost jest czescia adresu ba@localhost innej klientki tego maila.
        serialMail("a@localhost, ba@localhost");
        // A single cycle both expands the mail and sends both copies.
        sendCycle();

        // One email_serial row per address, both at status -1 after a successful send.
        assertEquals("-1,-1", TestSupport.value("SELECT string_agg(status::text, ',') FROM email_serial"));
        assertEquals("3", TestSupport.value("SELECT send_status FROM email WHERE id = 300"));
        assertEquals(TestSupport.value("SELECT id FROM email_folder WHERE status = 2"), TestSupport.value("SELECT email_folder_id FROM email WHERE id = 300"));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(2, received.length);
        for (MimeMessage msg : received) {
            String to = msg.getAllRecipients()[0].toString();
            // Each copy goes to exactly one recipient, so copies never reveal the other addresses.
            assertEquals(1, msg.getAllRecipients().length);
            String body = GreenMailUtil.getBody(msg);
            // startsWith("a") tells the two copies apart; the body must hold the matching client's
            // name and the literal street.
            assertTrue(body.contains(to.startsWith("a") ? "Witaj Adam, ul. Polna $2" : "Witaj Beata, ul. Polna $2"), body);
            // Each copy has its own uuid, looked up by its address, so this checks that the link
            // parameter belongs to this copy.
            String uuid = TestSupport.value("SELECT email_serial_uuid FROM email_serial WHERE address_to = ?", to);
            assertTrue(body.contains("pi_wb_es=" + uuid), body);
        }
    }

    @Test
    void copyFailingTooOftenIsGivenUpAndReported() throws Exception {
        sendCycle();
        // x@localhost nie jest klientem, wiec jego kopii nie da sie wypelnic i kazda proba sie nie udaje.
        serialMail("a@localhost, x@localhost");
        sendCycle();
        // After one cycle the copy for the non-client address has status 1, while the other copy
        // was sent normally.
        assertEquals("1", TestSupport.value("SELECT status FROM email_serial WHERE address_to = 'x@localhost'"));
        assertEquals("-1", TestSupport.value("SELECT status FROM email_serial WHERE address_to = 'a@localhost'"));

        // Raises the failing copy's status to 10, so the two following cycles reach the give-up
        // outcome checked below.
        TestSupport.update("UPDATE email_serial SET status = 10 WHERE address_to = 'x@localhost'");
        sendCycle();
        sendCycle();
        assertEquals("-2", TestSupport.value("SELECT status FROM email_serial WHERE address_to = 'x@localhost'"));
        // The report is sent to the mail's own sender address.
        MimeMessage[] report = mail.getReceivedMessagesForDomain("jan@localhost");
        assertEquals(1, report.length);
        assertEquals("Raport korespondencji seryjnej.", report[0].getSubject());
        // The report names the address whose copy was given up.
        assertTrue(GreenMailUtil.getBody(report[0]).contains("x@localhost"));
    }
}
