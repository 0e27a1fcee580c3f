/*
 * Runs one cycle of serial mail. MailSender.SendSerialMessages runs first, then rows of
 * email_serial with status >= 0 are selected for this mailchecker's mailboxes in folders of status
 * 4. Each row goes to a fixed pool of SendMimeMessageThread workers whose size comes from
 * configuration. The dispatcher polls the pool every 300 ms until some worker is no longer alive
 * and starts a new worker for the row in that slot. After the last row it joins all workers, then
 * closes the statement and returns the connection; any exception ends the cycle and is logged.
 */
package com.zenreno.mailchecker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class GetMimeMessageForSendThread extends Thread {
    /**
     * Read from configuration on each run; it must be at least 1, because with an empty pool the
     * wait loop never finds a free slot, and a negative value makes the array allocation throw.
     */
    private int threadSenderMimeMessageCount ;
    private volatile SendMimeMessageThread sendMimeMessageThread[];

    public GetMimeMessageForSendThread() {
    }

    public void run() {

        threadSenderMimeMessageCount = mailchecker.config.getCountSendSerialMessage();
        MailSender mailSender = new MailSender();
        Logger.log(Logger.LogLevel.INFO,"GetMimeMessageForSendThread", "run", "Wysyłanie korespondencji seryjnej...");

        try {
            Logger.log(Logger.LogLevel.INFO,"GetMimeMessageForSendThread", "run", "Cykl generowania korespondencji seryjnej.");
            // Generuje kopie i przeglada stan wysylki (tworzy liste wyslanych raportow).
            mailSender.SendSerialMessages();

            Logger.log(Logger.LogLevel.NOTIFY,"GetMimeMessageForSendThread", "run", "Cykl wysyłania korespondencji seryjnej.");
            sendMimeMessageThread = new SendMimeMessageThread[threadSenderMimeMessageCount];
            Connection conn = ConnectionManager.getConnectionForTransaction();
            PreparedStatement psMime = null;
            try {

                // Rows are sorted by status, then email and id, so lower statuses go out first and
                // copies of one email are dispatched together. Scroll-insensitive so beforeFirst
                // is allowed.
                psMime = conn.prepareStatement(
                    " select " +
                    "  email_serial.id, " +
                    "  email_serial.email_id, " +
                    "  email_serial.address_to, " +
                    "  email_serial.status, " +
                    "  email_serial.email_serial_uuid, " +
                    "  email_serial.message_id " +
                    "  from email_serial " +
                    "  inner join email ON email.id=email_id inner join " +
                    "  email_folder ON email_folder.id=email.email_folder_id " +
                    "  inner join worker_email ON worker_email.id = email.worker_email_id " +
                    " where email_serial.status >=0 " +
                    "  and worker_email.mailchecker_id = ? and email_folder.status=4 " +
                    " order by email_serial.status, email_serial.email_id, email_serial.id "
                    ,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    psMime.setInt(1, mailchecker.config.getMailcheckerId());
                    ResultSet rs = psMime.executeQuery();
                    rs.beforeFirst();
                    for(int k = 0; k!=sendMimeMessageThread.length;k++)
                    {
                        // These placeholder workers are never started, so isAlive is false and
                        // every slot counts as free on the first pass; joining them at the end
                        // returns at once.
                        sendMimeMessageThread[k] = new SendMimeMessageThread(0, 0, "", 0,"","");
                    }
                    String log = "";
                    while (rs.next()) {
                        Logger.log(Logger.LogLevel.INFO,"Pobieram email z rs.getRow="+rs.getRow());
                        Logger.log(Logger.LogLevel.INFO,"Pobieram email z email_serial");
                        boolean szukajDalej=true;
                        // wait until one of the sender threads is free
                        while(szukajDalej)
                        {
                            log = "";
                            for(int k = 0; k!=sendMimeMessageThread.length;k++)
                            {
                                // Reusing a slot drops the reference to the finished worker; the
                                // new worker's values are read from the current row right now,
                                // before rs moves on.
                                if(!sendMimeMessageThread[k].isAlive())
                                {
                                    sendMimeMessageThread[k] = new SendMimeMessageThread(rs.getInt("id"), rs.getInt("email_id"), rs.getString("address_to"), rs.getInt("status"),rs.getString("email_serial_uuid"), rs.getString("message_id"));
                                    sendMimeMessageThread[k].start();
                                    szukajDalej=false;
                                    break;
                                }
                                log+=sendMimeMessageThread[k].id+",";
                            }
                            if(szukajDalej)
                            {
                                Logger.log(Logger.LogLevel.NOTIFY,"GetMimeMessageForSendThread", "run", "Wysyłanie Wiaomości seryjnej czekam na wysłąnie wiadomości o id = "+log);
                                // Rows are dispatched strictly in query order, so the current row
                                // waits here until any worker ends.
                                sleep(300);
                            }
                        }
                    }

                    for(int k = 0; k!=sendMimeMessageThread.length;k++)
                    {
                        // run ends, and the connection goes back to the pool, only after every
                        // started worker has finished.
                        sendMimeMessageThread[k].join();
                    }
            } finally {
                if (psMime != null) {
                    psMime.close();
                }
                ConnectionManager.returnConnection(conn);
            }

        } catch (Exception ex) {
            Logger.log(Logger.LogLevel.ERROR,"GetMimeMessageForSendThread", "run", "Błąd podczas wysyłania korespondencji seryjnej: " +Logger.stack2string(ex));
        }

    }
}
