/*
 * Tests the two mail-removal threads against a GreenMail server and the test database. setUp
 * delivers two mails, 'Stary' and 'Nowy', from client 7's address and fetches them, so each test
 * starts with both in the database and on the server.
 */
package com.zenreno.mailchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

class DeletingTest {

    @TempDir
    Path dir;
    GreenMail mail;
    WorkerEmail account;

    @BeforeEach
    void setUp() throws Exception {
        mail = TestSupport.mailbox(0);
        // These rows are written before TestSupport.start, so the account and the client exist
        // when the checker loads its data.
        TestSupport.update("UPDATE worker_email SET delete_pop3_delay = 1");
        TestSupport.update("INSERT INTO department (id, company_id, status) VALUES (5, 1, 0)");
        TestSupport.update("INSERT INTO client (id, department_id, status, email) VALUES (7, 5, 0, 'klient@firma.pl')");
        TestSupport.start(dir, "");
        account = TestSupport.accounts().getAccount(0);
        GreenMailUtil.sendTextEmail("jan@localhost", "klient@firma.pl", "Stary", "Tresc", TestSupport.SMTP);
        GreenMailUtil.sendTextEmail("jan@localhost", "klient@firma.pl", "Nowy", "Tresc", TestSupport.SMTP);
        TestSupport.receive(account);
    }

    @AfterEach
    void tearDown() {
        mail.stop();
    }

    /**
     * Reads jan's inbox straight from GreenMail's managers, so the count does not depend on any
     * protocol session.
     */
    private int serverCount() throws Exception {
        return mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser("jan")).getMessageCount();
    }

    @Test
    void queuedMailLeavesDatabaseWithDependentRows() throws Exception {
        // Marks only 'Stary' for removal. The thread must then delete its row and its detail,
        // client and action rows, leave the two workflow_action rows in place, record a tombstone
        // with UID 1 and a receive date, and keep both copies on the server.
        TestSupport.update("UPDATE email SET deleted = -1 WHERE subject = 'Stary'");
        String id = TestSupport.value("SELECT id FROM email WHERE subject = 'Stary'");
        TestSupport.runAndJoin(new Pop3DeleterThread(account));

        assertEquals("1", TestSupport.value("SELECT count(*) FROM email"));
        assertEquals("0", TestSupport.value("SELECT count(*) FROM email_detail WHERE email_id = " + id));
        assertEquals("0", TestSupport.value("SELECT count(*) FROM email_client WHERE email_id = " + id));
        assertEquals("0", TestSupport.value("SELECT count(*) FROM action WHERE email_id = " + id));
        assertEquals("2", TestSupport.value("SELECT count(*) FROM workflow_action"));
        assertEquals("1", TestSupport.value("SELECT count(*) FROM email_deleted WHERE message_uid = '1' AND date_received IS NOT NULL"));
        assertEquals(2, serverCount());
    }

    @Test
    void oldMailLeavesServerAndStaleTombstonesAreDropped() throws Exception {
        // Ages 'Stary' by two days. Tombstone 98 names a message_id that no email row has, while
        // tombstone 99 belongs to 'Nowy', which is still stored.
        TestSupport.update("UPDATE email SET date_create = now() - interval '2 days' WHERE subject = 'Stary'");
        TestSupport.update("INSERT INTO email_deleted (message_id, worker_email_id, message_uid) VALUES ('<brak@serwer>', 1, '98'),"
                + " ((SELECT message_id FROM email WHERE subject = 'Nowy'), 1, '99')");
        TestSupport.runAndJoin(new DeleterOldEmailsThread(account, 20000L));

        // Only 'Stary' leaves the server, and of the tombstones only 99 survives, because 98 no
        // longer matches any stored mail.
        assertEquals(1, serverCount());
        assertEquals("Nowy", mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser("jan")).getMessages().get(0).getMimeMessage().getSubject());
        assertEquals("99", TestSupport.value("SELECT string_agg(message_uid, ',') FROM email_deleted"));
    }
}
