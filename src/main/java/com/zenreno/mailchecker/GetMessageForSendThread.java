package com.zenreno.mailchecker;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public class GetMessageForSendThread extends Thread {
    boolean withoutError;

    public GetMessageForSendThread(boolean error) {
        withoutError = error;
    }

    public void run() {
        MailSender mailSender = new MailSender();
        boolean rozmiarMailWiekszyNizLimit=false;
        Vector smv = null;
        int i;
        Logger.log(Logger.LogLevel.INFO, "Wysyłanie wszystkich wiadomości...");
        Connection conn = ConnectionManager.getConnectionForTransaction();
        try {
            conn.setAutoCommit(false);
            smv = mailSender.getMessagesForSend(rozmiarMailWiekszyNizLimit, withoutError, conn);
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
        if (smv != null && smv.size() > 0) {
            for (int n = 0; n < smv.size(); n++) {
                mailchecker.actualSendMessage.add((SendMessage) smv.get(n));
                Logger.log(Logger.LogLevel.INFO, "actualSendMessage size = " + mailchecker.actualSendMessage.size() );
                (new SendMessageThread((SendMessage) smv.get(n))).start();
            }
        }
        i = 0;

        Logger.log(Logger.LogLevel.INFO, "Wysłano " + i + " z " + (smv != null ? smv.size() : 0) + " wiadomości.");
    }

}
