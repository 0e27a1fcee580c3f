/*
 * Tests the rule engine: incoming rules with AND and OR conditions that move, label, copy, copy to
 * another worker, or send to trash, an autoresponder with a minimum interval and an inline
 * attachment, and an outgoing rule that adds Cc. Rules are inserted with rule(), then mail is
 * received or sent through GreenMail and the stored rows and delivered messages are checked.
 */
package com.zenreno.mailchecker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

class RulesTest {

    @TempDir
    Path dir;
    GreenMail mail;
    WorkerEmail account;

    @BeforeEach
    void setUp() throws Exception {
        mail = TestSupport.mailbox(0);
        // Folders 50 and 51 belong to worker 2 and are the targets of the move and copy actions.
        TestSupport.update("INSERT INTO email_folder (id, worker_id, name, old_name, status) VALUES (50, 2, 'Faktury', 'Faktury', 0), (51, 2, 'Kopie', 'Kopie', 0)");
        TestSupport.start(dir, "");
        account = TestSupport.accounts().getAccount(0);
    }

    @AfterEach
    void tearDown() {
        mail.stop();
    }

    /** Regula pracownika 2 z warunkami (typ pola, operator, wartosc) i akcjami (typ, wartosc). */
    private void rule(int id, int direction, int logic, Object[][] conditions, Object[][] actions) throws Exception {
        // The priority takes the rule id.
        TestSupport.update("INSERT INTO email_rule (id, worker_id, active, direction_type, priority, logic_condition) VALUES (?, 2, true, ?, ?, ?)", id, direction, id, logic);
        int n = 0;
        for (Object[] c : conditions) {
            // Condition and action ids share the counter n, so action ids follow the condition
            // ids. For example, rule 1 with two conditions and two actions uses ids 10 to 13, and
            // a rule may have at most ten rows before its ids run into the next rule's.
            TestSupport.update("INSERT INTO email_rule_condition (id, rule_id, type_status, logic_condition, value) VALUES (?, ?, ?, ?, ?)", id * 10 + n++, id, c[0], c[1], c[2]);
        }
        for (Object[] a : actions) {
            TestSupport.update("INSERT INTO email_rule_action (id, rule_id, type_status, value_txt) VALUES (?, ?, ?, ?)", id * 10 + n++, id, a[0], a[1]);
        }
    }

    private String folderOf(String subject) throws Exception {
        // Sorting inside string_agg gives a stable list such as 50,51,60 when one mail is stored
        // in several folders.
        return TestSupport.value("SELECT string_agg(email_folder_id::text, ',' ORDER BY email_folder_id) FROM email WHERE subject = ?", subject);
    }

    @Test
    void incomingRulesMoveLabelAndCopyOnlyWhenConditionsHold() throws Exception {
        // AND: nadawca z firma.pl i temat z "Faktura" -> do folderu Faktury, etykieta 100101 (3).
        rule(1, 0, 100000, new Object[][] {{100, 1000, "firma.pl"}, {103, 1002, "Faktura"}},
                new Object[][] {{10000, "50"}, {10003, "100101"}});
        // AND z jednym niespelnionym warunkiem -> kosz nie moze zadzialac.
        rule(2, 0, 100000, new Object[][] {{100, 1000, "firma.pl"}, {103, 1001, "Inny temat"}}, new Object[][] {{10002, ""}});
        // OR z jednym spelnionym warunkiem -> kopia do folderu Kopie.
        rule(3, 0, 100001, new Object[][] {{103, 1000, "zzz"}, {104, 1000, "kwota"}}, new Object[][] {{10001, "51"}});
        // Kopia dla innego pracownika (3, z wlasna skrzynka i folderem odebranych 60).
        TestSupport.update("INSERT INTO worker (id, name, active) VALUES (3, 'Ewa', -1)");
        TestSupport.update("INSERT INTO worker_email (id, worker_id, mailchecker_id, email) VALUES (3, 3, 2, 'ewa@localhost')");
        TestSupport.update("INSERT INTO email_folder (id, worker_id, name, status) VALUES (60, 3, 'Odebrane', 1)");
        rule(4, 0, 100000, new Object[][] {{105, 1005, ""}}, new Object[][] {{10005, "3"}});
        // Regula bez warunkow po regule spelnionej -> kosz nie moze zadzialac.
        rule(5, 0, 100000, new Object[][] {}, new Object[][] {{10002, ""}});
        GreenMailUtil.sendTextEmail("jan@localhost", "klient@firma.pl", "Faktura 12/2026", "Tresc: kwota 100 zl", TestSupport.SMTP);
        TestSupport.receive(account);

        // The mail must be stored three times, moved to 50, copied to 51 and copied into worker
        // 3's folder 60, and never in the trash, so rules 2 and 5 did not act.
        assertEquals("50,51,60", folderOf("Faktura 12/2026"));
        assertEquals("3", TestSupport.value("SELECT email_label FROM email WHERE email_folder_id = 50"));
        assertEquals("3", TestSupport.value("SELECT worker_email_id FROM email WHERE email_folder_id = 60"));
        // Three action rows are expected for this single incoming mail.
        assertEquals("3", TestSupport.value("SELECT count(*) FROM action"));
    }

    @Test
    void autoresponderAnswersOnceWithinInterval() throws Exception {
        byte[] logo = "obrazek".getBytes(StandardCharsets.US_ASCII);
        // A min_interval of 3600 means the second mail from the same sender, which arrives within
        // that interval, must not get another answer.
        TestSupport.update("INSERT INTO email_autoresponder (id, subject, body, min_interval) VALUES (1, 'Re:', '<p>Jestem na urlopie</p>', 3600)");
        // lo_from_bytea with oid 0 lets the server choose the large object's oid.
        TestSupport.update("INSERT INTO email_autoresponder_attach (id, autoresponder_id, name, attachment, attach_size) VALUES (7, 1, 'logo.png', lo_from_bytea(0, ?), 7)", logo);
        rule(1, 0, 100000, new Object[][] {{105, 1005, ""}}, new Object[][] {{10020, "1"}});
        GreenMailUtil.sendTextEmail("jan@localhost", "klient@firma.pl", "Pierwszy", "Tresc", TestSupport.SMTP);
        TestSupport.receive(account);
        GreenMailUtil.sendTextEmail("jan@localhost", "klient@firma.pl", "Drugi", "Tresc", TestSupport.SMTP);
        TestSupport.receive(account);
        // Exactly one answer waits in the folder with status 4, even though two mails were
        // received.
        assertEquals("1", TestSupport.value("SELECT count(*) FROM email WHERE email_folder_id = (SELECT id FROM email_folder WHERE status = 4)"));

        TestSupport.runAndJoin(new GetMessageForSendThread(true));
        TestSupport.waitFor("wyslanie odpowiedzi", () -> mail.getReceivedMessagesForDomain("firma.pl").length == 1);
        MimeMessage answer = mail.getReceivedMessagesForDomain("firma.pl")[0];
        // The answer's subject is the autoresponder's 'Re:' followed by a space and the first
        // mail's subject.
        assertEquals("Re: Pierwszy", answer.getSubject());
        assertTrue(GreenMailUtil.getBody(answer).contains("Jestem na urlopie"));
        Multipart related = (Multipart) answer.getContent();
        assertEquals("logo.png", related.getBodyPart(1).getFileName());
        // Part 1 of the related multipart must carry the stored logo under its name, with
        // identical bytes.
        assertArrayEquals(logo, related.getBodyPart(1).getInputStream().readAllBytes());
    }

    @Test
    void outgoingRuleAddsCc() throws Exception {
        // Direction 1 applies the rule to outgoing mail, with the same match-all condition that
        // rule 4 of the first test uses.
        rule(1, 1, 100000, new Object[][] {{105, 1005, ""}}, new Object[][] {{10007, "szef@localhost"}});
        SendTest.outbox(100, "Oferta", "a@localhost", null, "now()");
        TestSupport.runAndJoin(new GetMessageForSendThread(true));
        TestSupport.waitFor("wyslanie", () -> "3".equals(TestSupport.value("SELECT send_status FROM email WHERE id = 100")));

        // GreenMail records one message per recipient, so two messages mean the mail also went to
        // the added Cc address, and the stored row must show that address too.
        assertEquals(2, mail.getReceivedMessages().length);
        assertEquals("szef@localhost", mail.getReceivedMessages()[1].getHeader("Cc", null));
        assertEquals("szef@localhost", TestSupport.value("SELECT address_cc FROM email WHERE id = 100"));
    }
}
