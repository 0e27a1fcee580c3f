/*
 * Loads the messages waiting to be sent through MailSender in one transaction on a pooled
 * connection, committing on success and rolling back on failure. The connection is always returned
 * to the pool. Each loaded message is then added to mailchecker.actualSendMessage and given its
 * own SendMessageThread, with withoutError passed through to the fetch.
 */
package com.zenreno.mailchecker;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class GetMessageForSendThread extends Thread {
    boolean withoutError;

    public GetMessageForSendThread(boolean withoutError) {
        this.withoutError = withoutError;
    }

    public void run() {
        MailSender mailSender = new MailSender();
        // Always false here; it is passed unchanged to getMessagesForSend.
        boolean allMailboxes=false;
        Vector<SendMessage> smv = null;
        Logger.log(Logger.LogLevel.INFO, "Wysyłanie wszystkich wiadomości...");
        Connection conn = ConnectionManager.getConnectionForTransaction();
        try {
            conn.setAutoCommit(false);
            smv = mailSender.getMessagesForSend(allMailboxes, withoutError, conn);
            conn.commit();

        } catch (Exception e) {
            try {
                conn.rollback();
                Logger.log(Logger.LogLevel.ERROR, "Błąd podczas podczas pobierania wiaomości do wysłania."+Logger.stack2string(e));
            } catch (SQLException ee) {
               Logger.log(Logger.LogLevel.ERROR, "Błąd podczas podczas pobierania wiaomości do wysłania."+Logger.stack2string(ee));
            }
        } finally {
            ConnectionManager.returnConnection(conn);
        }
        // When the fetch itself fails, smv stays null and no sender thread starts; each thread
        // starts without waiting for the previous one to finish.
        if (smv != null && smv.size() > 0) {
            for (int n = 0; n < smv.size(); n++) {
                mailchecker.actualSendMessage.add(smv.get(n));
                Logger.log(Logger.LogLevel.INFO, "actualSendMessage size = " + mailchecker.actualSendMessage.size() );
                (new SendMessageThread(smv.get(n))).start();
            }
        }
        Logger.log(Logger.LogLevel.INFO, "Wysłano 0 z " + (smv != null ? smv.size() : 0) + " wiadomości.");
    }

}
