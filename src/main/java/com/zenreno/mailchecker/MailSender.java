package com.zenreno.mailchecker;

import com.zenreno.mailchecker.Logger.LogLevel;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.postgresql.core.BaseConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;
import org.postgresql.util.PGobject;

/**
 * Instances hold no per-message state of their own. Everything that changes between sends lives in
 * the two static fields, and the static methods read them as well.
 */
public class MailSender {

    /**
     * nazwa klasy.
     */
    private String tagClass = "MailSender";

    /**
     * wektor z nazwami plikow tymczasowych z zalacznikami.
     */
    private static Vector attachFiles;

    /**
     * uuid aktualnie wysylanego maila seryjnego, dopisywany do linkow w tresci;
     * pusty poza wysylka korespondencji seryjnej
     */
    private static String LastEmailSerialuuId;

    // <editor-fold defaultstate="collapsed" desc="wyjątki">

    class SerialMultiMessageException extends Exception {
        /**
         @param message zawiera komunikat bledu
         */
        public SerialMultiMessageException(String message) {
            super(message);
        }
    }

    class SerialMessageException extends Exception {
        /**
         @param message zawiera komunikat bledu
         */
        public SerialMessageException(String message) {
            super(message);
        }
    }
    // </editor-fold>

    public MailSender(){
        // Each new instance assigns a fresh list to the static field. The most recently
        // constructed MailSender therefore determines the list that every instance and the static
        // helpers append to and clear.
        attachFiles = new Vector();
    }

    /**
     * pobiera wiadomosci email do wysylki
     *
     @param allMailboxes gdy true, wiadomosci wszystkich skrzynek, bez filtrowania po mailchecker_id
     @param sendToSendStatusStatusOne gdy true, wiadomosci o statusie 0 i 1, w przeciwnym razie o statusie 2
     @param con polaczenie z baza
     *
     @return wektor z obiektami wiadomosci do wysylki
     */
    public Vector<SendMessage> getMessagesForSend(boolean allMailboxes, boolean sendToSendStatusStatusOne, Connection con){
        // The result starts empty and is returned even after a failure, because both catch blocks
        // at the end only log. An empty vector therefore means either nothing to send or an error
        // earlier in the method, and the log tells which. Rows already added before a failure are
        // still returned.
        Vector<SendMessage> sendMessages = new Vector();
        PreparedStatement ps0, psUpdateStatus1, psUpdateStatus4;
        String sql0;
        ResultSet rs;
        try {
            int mail_send_period;
            Timestamp GMTDateTime;

            // The period, in days, sets one cutoff of now minus the period. It is used both to
            // select recent messages and to expire older ones. For example, with a period of 3 and
            // a current time of noon on a given day, messages dated after noon three days earlier
            // are candidates, and older ones are set to status 4 by the updates below.
            mail_send_period = mailchecker.config.getSendPeriod(); //in days
            // The current instant is written into the SQL text as a timestamp literal through
            // Timestamp.toString, while the period is bound as a parameter. Every statement in
            // this call therefore uses the same cutoff.
            GMTDateTime = new Timestamp((new Date()).getTime());

            // Before selecting mail, each mailbox whose SMTP password is still stored plainly
            // (flag 0) is encrypted in place through an updatable, scrollable cursor. This is why
            // the read paths below only ever need to decrypt rows with flag 1.
            sql0 = "SELECT id, smtp_password, smtp_password_encryption FROM worker_email WHERE smtp_password_encryption = 0";
            rs = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery(sql0);
            while (rs.next()) {
                try {
                    // The flag and the encrypted value are written to the same row and stored
                    // together by updateRow. If encryption or the update fails, the exception is
                    // swallowed, the row stays at flag 0, and it is tried again on the next call.
                    rs.updateInt("smtp_password_encryption", 1);
                    rs.updateString("smtp_password", Encrypter.encryptStr(rs.getString("smtp_password")));
                    rs.updateRow();
                } catch (Exception ex) {
                }
            }
            // No commit happens here. When the connection is not in auto-commit mode, these
            // password updates are committed by the con.commit call in whichever branch runs next.
            rs.close();

            // True selects messages with status 0 or 1 and then marks the recent ones 1 and the
            // expired ones 4. False first expires old messages, including those at status 2, and
            // then selects status 2 for a retry. In both modes, messages listed by
            // getActualSendMessageSql and serial masters (serial_message other than 0) are left
            // out.
            if (sendToSendStatusStatusOne) {
                if (allMailboxes) {
                    // With allMailboxes set there is no mailchecker_id condition, so the selection
                    // takes mail from every active mailbox, and the worker table joins in through
                    // the folder. The single placeholder is the period in days.
                    sql0 = "SELECT email.id, email.worker_email_id, email.email_folder_id, email_folder.worker_id, worker_email.smtp_server, worker_email.smtp_password, worker_email.smtp_login, worker_email.smtp_authorization, worker_email.smtp_password_encryption,  worker_email.smtp_cryptographic_protocols,worker_email.smtp_server_port FROM email, email_folder, worker, worker_email "
                        + " WHERE email.email_folder_id = email_folder.id "
                        + " and email_folder.worker_id = worker.id and email_folder.status = 4"
                        + " and worker_email.active = -1"
                        + " and worker_email.id = email.worker_email_id "
                        + " and email.send_status in(0,1) "
                        + " and email.id not in (" + mailchecker.getActualSendMessageSql() + ") "
                        + " and email.date_send > CAST( '" + GMTDateTime.toString() + "' as timestamp with time zone ) - ? * INTERVAL '1' DAY "
                        + " and serial_message=0";
                    // A scrollable type is requested because the shared loop below calls
                    // rs.beforeFirst, which a forward-only result set would reject.
                    ps0 = con.prepareStatement(sql0, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps0.setInt(1, mail_send_period);
                    rs = ps0.executeQuery();
                } else {
                    // The WHERE conditions on worker_email columns (active = -1, mailchecker_id)
                    // drop rows that have no matching mailbox, so the LEFT JOIN yields the same
                    // rows as an inner join here. The mailchecker id is concatenated into the SQL
                    // text, and only the period is bound.
                    sql0 = "SELECT email.id, email.worker_email_id, email.email_folder_id, email_folder.worker_id, worker_email.smtp_server, worker_email.smtp_password, worker_email.smtp_login, worker_email.smtp_authorization, worker_email.smtp_password_encryption,  worker_email.smtp_cryptographic_protocols,worker_email.smtp_server_port FROM email "
                        + "LEFT JOIN worker_email ON worker_email.id = email.worker_email_id, email_folder "
                        + "WHERE email.email_folder_id = email_folder.id  and email_folder.status = 4 and worker_email.active = -1 "
                        + "and  worker_email.mailchecker_id=" + mailchecker.config.getMailcheckerId()
                        + " and email.send_status in(0,1) "
                        + "and email.id not in (" + mailchecker.getActualSendMessageSql() + ") "
                        + " and email.date_send > CAST( '" + GMTDateTime.toString() + "' as timestamp with time zone ) - ? * INTERVAL '1' DAY "
                        + "and serial_message=0";
                    ps0 = con.prepareStatement(sql0, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps0.setInt(1, mail_send_period);
                    rs = ps0.executeQuery();
                }

                // Marks every recent message of this mailchecker's mailboxes in an outbox folder
                // (folder status 4) as status 1, unless it is already 1 or 2. The selection above
                // has already executed, so rows it returned with status 0 become 1 after it.
                // Status 2 rows are excluded so that a failed message is not pulled back into the
                // regular queue.
                psUpdateStatus1 = con.prepareStatement("UPDATE email SET send_status = 1 "
                    + "WHERE send_status <> 1 and send_status <> 2 and date_send > ( CAST( '" + GMTDateTime.toString() + "' as timestamp with time zone ) - ? * INTERVAL '1' DAY) "
                    + "and email_folder_id IN "
                    + "(SELECT id FROM email_folder WHERE  status=4)"
                    + "and worker_email_id IN (SELECT id FROM worker_email WHERE mailchecker_id =" + mailchecker.config.getMailcheckerId() + " )");

                // Expires messages on or before the cutoff to status 4, leaving status 2 and
                // status 4 rows alone. For example, with a 3-day period, a status 0 message dated
                // four days ago becomes 4 and is not selected next time, because the selection
                // requires date_send after the cutoff.
                psUpdateStatus4 = con.prepareStatement("UPDATE email SET send_status = 4 "
                    + "WHERE send_status <> 2 AND send_status <> 4 and date_send <= ( CAST( '" + GMTDateTime.toString() + "' as timestamp with time zone ) - ? * INTERVAL '1' DAY ) "
                    + "and email_folder_id IN "
                    + "(SELECT id FROM email_folder WHERE status=4)"
                    + "and worker_email_id IN (SELECT id FROM worker_email WHERE mailchecker_id =" + mailchecker.config.getMailcheckerId() + " )");

                psUpdateStatus1.setInt(1, mail_send_period);
                psUpdateStatus1.execute();
                psUpdateStatus4.setInt(1, mail_send_period);
                psUpdateStatus4.execute();
                // The two updates are committed after the result set was opened. The loop below
                // copies only ids, folder and SMTP settings from that result set, and never its
                // send_status.
                con.commit();


            } else {
                // wiadomosci starsze niz okres wysylki dostaja status 4
                psUpdateStatus4 = con.prepareStatement("UPDATE email SET send_status = 4 "
                    + "WHERE send_status <> 4 and date_send <= ( CAST( '" + GMTDateTime.toString() + "' as timestamp with time zone ) - ? * INTERVAL '1' DAY) "
                    + "and email_folder_id IN "
                    + "(SELECT id FROM email_folder WHERE  status=4)"
                    + "and worker_email_id IN (SELECT id FROM worker_email WHERE mailchecker_id =" + mailchecker.config.getMailcheckerId() + " )");

                // In this mode, expiry runs before the selection and also covers status 2 rows
                // (only 4 is excluded). A failed message older than the cutoff is therefore moved
                // to 4 and will not appear in the status 2 selection that follows.
                psUpdateStatus4.setInt(1, mail_send_period);
                psUpdateStatus4.execute();
                con.commit();
                // With `allMailboxes` true the selection spans every mailbox. The expiry
                // updates above are still limited to this mailchecker's mailboxes.
                if (allMailboxes) {
                    // Retry selection: only rows at status 2 that are still inside the period,
                    // across all mailboxes. The expiry above was limited to this mailchecker.
                    sql0 = "SELECT email.id, email.worker_email_id, email.email_folder_id, email_folder.worker_id, worker_email.smtp_server, worker_email.smtp_password, worker_email.smtp_login, worker_email.smtp_authorization, worker_email.smtp_password_encryption, worker_email.smtp_cryptographic_protocols, worker_email.smtp_server_port FROM email "
                        + "LEFT JOIN worker_email ON worker_email.id = email.worker_email_id, email_folder, worker "
                        + "WHERE email.email_folder_id = email_folder.id "
                        + "and  worker_email.active = -1 "
                        + "and email_folder.worker_id = worker.id "
                        + "and email_folder.status = 4 "
                        + "and email.send_status =2 "
                        + "and email.id not in (" + mailchecker.getActualSendMessageSql() + ") "
                        + "and email.date_send > CAST ('" + GMTDateTime.toString() + "' AS timestamp with time zone) - ? * INTERVAL '1' DAY "
                        + "and serial_message=0";
                    ps0 = con.prepareStatement(sql0, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps0.setInt(1, mail_send_period);
                    rs = ps0.executeQuery();
                } else {
                    sql0 = "SELECT email.id, email.worker_email_id, email.email_folder_id, email_folder.worker_id, worker_email.smtp_server, worker_email.smtp_password, worker_email.smtp_login, worker_email.smtp_authorization, worker_email.smtp_password_encryption, worker_email.smtp_cryptographic_protocols,worker_email.smtp_server_port FROM email "
                        + "LEFT JOIN worker_email ON worker_email.id = email.worker_email_id, email_folder "
                        + "WHERE email.email_folder_id = email_folder.id  and email_folder.status = 4 "
                        + "and  worker_email.active = -1 "
                        + "and worker_email.mailchecker_id=" + mailchecker.config.getMailcheckerId()
                        + "  and email.send_status =2 "
                        + "and email.id not in (" + mailchecker.getActualSendMessageSql() + ") "
                        + "and email.date_send > CAST ('" + GMTDateTime.toString() + "' AS timestamp with time zone) - ? * INTERVAL '1' DAY "
                        + "and serial_message=0";
                    ps0 = con.prepareStatement(sql0, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ps0.setInt(1, mail_send_period);
                    rs = ps0.executeQuery();
                }
            }

            // Moves the cursor back to the start, which is allowed because every branch opened a
            // scrollable result set.
            rs.beforeFirst();
            while (rs.next()) {
                SendMessage sendMessage = new SendMessage();
                sendMessage.setMsgID(rs.getInt("id"));
                sendMessage.setWorkerID(rs.getInt("worker_id"));
                sendMessage.setSmtpServer(rs.getString("smtp_server"));
                // In these mailbox columns -1 means "on". Any other stored value, including 0 or
                // NULL read as 0, turns SMTP authentication off.
                sendMessage.setSmtpAuthorization(rs.getInt("smtp_authorization") == -1);
                sendMessage.setSmtpLogin(rs.getString("smtp_login"));
                sendMessage.setSmtpPassword(rs.getString("smtp_password"));
                sendMessage.setCryptographic_protocols(rs.getInt("smtp_cryptographic_protocols"));
                sendMessage.setServer_port(rs.getInt("smtp_server_port"));
                // A NULL folder id is mapped to 0 explicitly, because getInt alone would also
                // return 0 and the distinction is made visible here.
                if (rs.getObject("email_folder_id") != null) {
                    sendMessage.SetFolderID(rs.getInt("email_folder_id"));
                } else {
                    sendMessage.SetFolderID(0);
                }
                sendMessage.setWorkerEmailID(rs.getInt("worker_email_id"));
                // The raw column value was stored first. For encrypted rows (flag 1) it is
                // replaced by the decrypted text. If decryption fails, only a log entry is
                // written, and the encrypted text remains as the password that will be offered to
                // the SMTP server.
                if (rs.getInt("smtp_password_encryption") == 1) {
                    try {
                        sendMessage.setSmtpPassword(Encrypter.decryptStr(rs.getString("smtp_password")));
                    } catch (Exception ex) {
                        Logger.log(LogLevel.ERROR, "Błąd podczas odkodowywania hasła smtp: " + Logger.stack2string(ex));
                    }
                }
                sendMessages.add(sendMessage);
            }

            rs.close();

        } catch (SQLException ex) {
            Logger.log(LogLevel.ERROR, "Błąd SQL podczas pobierania wiadomości: " + Logger.stack2string(ex));
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "Nieokreślony błąd podczas pobierania wiadomości" + Logger.stack2string(ex));
        }

        // The vector holds one SendMessage per selected row, in the order the database returned
        // them, since none of the queries has an ORDER BY.
        return sendMessages;
    }

    /**
     * wysyla wiadomosc zapisana w bazie
     *
     @param sendMessage parametry wysylanej wiadomosci
     */
    public void sendMessage(SendMessage sendMessage) throws Exception {
        // Steps, in order: build the SMTP properties, rebuild the message from the database, run
        // outgoing rules, send it, store status 3 and the Message-ID, compute the display flag,
        // move the row to the worker's sent folder, and delete temporary attachment files.
        // Failures during the rebuild, send or status 3 steps leave as SendException, and the
        // borrowed connection goes back in the finally block on every path.
        Logger.log(LogLevel.NOTIFY, "Wysyłanie wiadomości email.id=" + sendMessage.getMsgID());
        Properties props = getSendProperties(sendMessage);
        // Clearing comes before the rebuild because createBodyPart appends each temporary
        // attachment file it writes. The list then holds exactly the files of this message, which
        // are deleted after the send.
        attachFiles.clear();

        Connection connection = ConnectionManager.getConnectionForTransaction();
        try {
            // With auto-commit off, the inserts and updates made while rebuilding the message and
            // applying rules are stored only at the explicit commit calls below.
            connection.setAutoCommit(false);

            Session session = Session.getInstance(props, null);
            MimeMessage mime_msg = null;

            PreparedStatement psUpdateStatus3;

            try {
                
                //ApplyRules wywoływana jest po odtworzeniu wiadomości z bazy
                mime_msg = fetchMessageFromDB(session, sendMessage.getMsgID(), false, connection);
                
                // ApplyRules catches and logs its own exceptions. A failing rule therefore never
                // blocks the send, and only a failing rebuild reaches the catch below.
                ApplyRules(sendMessage.getMsgID(), sendMessage.getFolderID(), mime_msg, session, sendMessage.getWorkerEmailID(), connection);
            } catch (Exception ex) {
                throw new SendException("Błąd podczas odtwarzania wiadomości ID:" + sendMessage.getMsgID() + " z bazy: " + Logger.stack2string(ex));
            }
            /*******************************************************************
             * W tym miejscu mime_msg zawiera wiadomość do wysłania. **
             ******************************************************************/

            Logger.log(LogLevel.NOTIFY, "Odtworzono wiadomość email.id:" + sendMessage.getMsgID() + " z bazy, tabela email");

            // fetchMessageFromDB returns null when the email row no longer exists. The method then
            // ends without sending or committing, and the finally block still returns the
            // connection.
            if (mime_msg == null) {
                return;
            }

            // Protocols 2, 3 and 4 take this branch, and every other value takes the next one. The
            // two branches connect and send the same way and differ only in what they log. Whether
            // the socket uses SSL from the start or upgrades with STARTTLS is decided by the
            // properties from getSendProperties.
            if (sendMessage.getCryptographic_protocols_status() == 2 || sendMessage.getCryptographic_protocols_status() == 3 || sendMessage.getCryptographic_protocols_status() == 4) {
                SMTPTransport t = null;
                try {
                    t = (SMTPTransport) session.getTransport("smtp");
                    //connect
                    if (sendMessage.isSmtpAuthorization()) {
                        Logger.log(LogLevel.NOTIFY, "Autoryzowana proba polaczenia server: " + sendMessage.getSmtpServer() + ","
                            + sendMessage.getCryptographic_protocols_status() + "," + String.valueOf(sendMessage.getServer_port()) + "," + sendMessage.getSmtpLogin());
                        // No port is passed to connect, so JavaMail takes it from the
                        // mail.smtp.port property that getSendProperties copied from the mailbox.
                        t.connect(sendMessage.getSmtpServer(), sendMessage.getSmtpLogin(), sendMessage.getSmtpPassword());
                        Logger.log(LogLevel.NOTIFY, "Po polaczeniu");
                    } else {
                        Logger.log(LogLevel.NOTIFY, "Nieautoryzowana proba polaczenia server: " + sendMessage.getSmtpServer());
                        t.connect(sendMessage.getSmtpServer(), null, null);
                        Logger.log(LogLevel.NOTIFY, "Po polaczeniu");
                    }
                    //send
                    Logger.log(LogLevel.NOTIFY, "Przed wysłaniem");
                    // The envelope recipients are all To, Cc and Bcc addresses of the rebuilt
                    // message, so each of them receives this one SMTP transaction.
                    t.sendMessage(mime_msg, mime_msg.getAllRecipients());
                    Logger.log(LogLevel.NOTIFY, "Po wysłaniu");

                    // krotka pauza przed zamknieciem polaczenia
                    Thread.sleep(1 * 1000);
                    t.close();
                } catch (Exception ex) {
                    // If getTransport itself failed, t is still null. The close attempt then
                    // throws a NullPointerException, which the inner catch swallows, so the
                    // original error is the one reported.
                    try {
                        t.close();
                    } catch (Exception ex2) {
                    }
                    // The full stack trace goes to the log, but the SendException that the caller
                    // receives carries only ex.toString(), together with the sent date, subject,
                    // server and login.
                    Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania wiadomości: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + sendMessage.getSmtpServer() + ", login: " + sendMessage.getSmtpLogin() + "\n" + Logger.stack2string(ex));
                    throw new SendException("Błąd podczas wysyłania wiadomości: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + sendMessage.getSmtpServer() + ", login: " + sendMessage.getSmtpLogin() + "\n" + ex);
                }
            } else {
                SMTPTransport t = null;
                try {
                    t = (SMTPTransport) session.getTransport("smtp");
                    //connect
                    if (sendMessage.isSmtpAuthorization()) {
                        Logger.log(LogLevel.NOTIFY, "Autoryzowana proba polaczenia server: " + sendMessage.getSmtpServer() + ","
                            + sendMessage.getSmtpLogin());
                        t.connect(sendMessage.getSmtpServer(), sendMessage.getSmtpLogin(), sendMessage.getSmtpPassword());
                        Logger.log(LogLevel.NOTIFY, "Po polaczeniu");
                    } else {
                        Logger.log(LogLevel.NOTIFY, "Nieautoryzowana proba polaczenia server: " + sendMessage.getSmtpServer());
                        t.connect(sendMessage.getSmtpServer(), null, null);
                        Logger.log(LogLevel.NOTIFY, "Po polaczeniu");
                    }
                    //send
                    Logger.log(LogLevel.NOTIFY, "Przed wysłaniem");
                    t.sendMessage(mime_msg, mime_msg.getAllRecipients());
                    Logger.log(LogLevel.NOTIFY, "Po wysłaniu");
                    // krotka pauza przed zamknieciem polaczenia
                    Thread.sleep(1 * 1000);
                    t.close();
                } catch (Exception ex) {
                    try {
                        t.close();
                    } catch (Exception ex2) {
                    }
                    Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania wiadomości: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + sendMessage.getSmtpServer() + ", login: " + sendMessage.getSmtpLogin() + "\n" + Logger.stack2string(ex));
                    throw new SendException("Błąd podczas wysyłania wiadomości: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + sendMessage.getSmtpServer() + ", login: " + sendMessage.getSmtpLogin() + "\n" + ex);
                }
            }

            // This step runs only after the SMTP server accepted the message. A failure here
            // therefore raises SendException for a message that has already been delivered.
            try {
                // ////////////////////////////////////////////////////////////////////////
                // Zapisanie id wysłanej wiadomości do bazy i ustawienie statusu '3'.
                // ////////////////////////////////////////////////////////////////////////
                psUpdateStatus3 = connection.prepareStatement("UPDATE email SET send_status = 3, message_id = ?, seen=-1 WHERE id = ?");

                // The Message-ID is the one that saveChanges generated in fetchMessageFromDB. It
                // is the header actually sent, and storing it lets replies be matched to this row
                // later.
                psUpdateStatus3.setString(1, mime_msg.getMessageID().toString());
                psUpdateStatus3.setInt(2, sendMessage.getMsgID());
                Logger.log(LogLevel.NOTIFY, "Przed psUpdateStatus3.execute");
                psUpdateStatus3.execute();
                Logger.log(LogLevel.NOTIFY, "Po psUpdateStatus3.execute");
                // Status 3 is committed on its own, before the folder move. If the later steps
                // fail, the row already shows as sent but stays in its current folder.
                connection.commit();

            } catch (Exception ex) {
                Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania wiadomości: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + sendMessage.getSmtpServer() + ", login: " + sendMessage.getSmtpLogin() + "\n" + Logger.stack2string(ex));
                throw new SendException("Błąd podczas wysyłania wiadomości: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + sendMessage.getSmtpServer() + ", login: " + sendMessage.getSmtpLogin() + "\n" + ex);
            }

            Logger.log(LogLevel.INFO, "Wysłano wiadomość email.id:" + sendMessage.getMsgID()
                + " z konta email_worker_id:" + sendMessage.getWorkerEmailID()
                + "(login smtp:" + sendMessage.getSmtpLogin() + ")");
            Logger.log(LogLevel.NOTIFY, "Mime message id(email.message_id): " + mime_msg.getMessageID());

            // A display value of -1 is kept unless the message is tied, through action and
            // action_group, to a company whose status is not 2. In that case it becomes 0.
            int display = -1;

            // wiadomosc powiazana z akcja firmy o statusie innym niz 2 dostaje display = 0
            PreparedStatement psCheckCompany = connection.prepareStatement("SELECT company.id FROM action, action_group, company WHERE action.action_group_id = action_group.id and action_group.company_id = company.id and action.email_id = ? and company.status <> 2");
            psCheckCompany.setInt(1, sendMessage.getMsgID());
            ResultSet webbellCheckRs = psCheckCompany.executeQuery();
            if (webbellCheckRs.next()) {
                display = 0;
            }
            webbellCheckRs.close();

            // przeniesienie wiadomosci do folderu o statusie 2
            // ////////////////////////////////////////////////////////////////////////
            psUpdateStatus3 = connection.prepareStatement("UPDATE email SET email_folder_id = (SELECT id FROM email_folder WHERE status = 2 and worker_id = ?), display = ? WHERE id = ?");
            psUpdateStatus3.setInt(1, sendMessage.getWorkerID());
            psUpdateStatus3.setInt(2, display);
            psUpdateStatus3.setInt(3, sendMessage.getMsgID());
            psUpdateStatus3.execute();
            connection.commit();

            // Deletion is best effort: the return value of delete is ignored and errors are only
            // logged. Each file was also registered with deleteOnExit when it was written, so one
            // that survives here is removed when the JVM exits.
            try {
                // usuniecie plikow tymczasowych z zalacznikami
                for (int i = 0; i < attachFiles.size(); ++i) {
                    File delete_file = new File((String) attachFiles.get(i));
                    delete_file.delete();
                }
            } catch (Exception ex) {
                Logger.log(LogLevel.ERROR, "" + Logger.stack2string(ex));
            }

            Logger.log(LogLevel.NOTIFY, "Zapisano wiadomość email.id=" + sendMessage.getMsgID() + " do bazy");
        } finally {
            // The connection is returned on every path, including the early return for a missing
            // row and every thrown SendException.
            ConnectionManager.returnConnection(connection);
        }
    }

    /**
     * Uruchamia reguły wychodzące
     * @param msgID identyfikator wiadomości email.id
     * @param msgFolderID identyfikator folderu wiadomości
     * @param msg wiadomość do reguł
     * @param session sesja poczty
     * @param workerEmailID id skrzynki pocztowej
     * @param connection połączenie z bazą
     */
    private void ApplyRules(int msgID, int msgFolderID, MimeMessage msg, Session session, int workerEmailID, Connection connection) {
        // Runs the outgoing rules for the mailbox that sends the message. Rules receive the
        // rebuilt MimeMessage and the same connection, so any database changes they make become
        // part of the caller's send transaction. Every exception is logged and swallowed.
        try {
            Utils utils = new Utils();
            // The mailbox is loaded again by id, because the rules need a full WorkerEmail object
            // rather than the SMTP fields that SendMessage carries.
            WorkerEmail workerEmail = WorkerEmail.LoadWorkerEmailFromWorkerEmailID(workerEmailID,connection);
            RulesUtils rulesUtils = new RulesUtils(session, workerEmail, null, utils);
            rulesUtils.ExecOutRules(RulesUtils.getEmailData(msg, msgID, msgFolderID), msg, connection);
        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "ApplyRules " + Logger.stack2string(ex));
        }

    }

    /**
     * tworzy wlasnosci dla wysylki z wybranymi parametrami
     *
     @param sendMessage parametry wysylki wiadomosci
     @return wlasnosci wysylki maila
     */
    private Properties getSendProperties(SendMessage sendMessage) {
        // A new Properties object is built for every call, so settings never leak from one mailbox
        // to the next. The protocol code decides the extra keys: 2 and 3 use SSL from the first
        // byte, 4 uses STARTTLS, and any other value sends in plain text.
        Properties props = new Properties();
        // //////////////////////////////////////////////////////////////////////
        // ustawienia
        // //////////////////////////////////////////////////////////////////////
        props.put("mail.smtp.host", sendMessage.getSmtpServer());
        props.setProperty("mail.smtp.port", String.valueOf(sendMessage.getServer_port()));
        //
        props.put("mail.smtp.timeout", String.valueOf(mailchecker.config.getTimeOut()));
        props.put("mail.smtp.writetimeout", String.valueOf(mailchecker.config.getTimeOut()));
        props.put("mail.smtp.connectiontimeout", String.valueOf(mailchecker.config.getTimeOut()));
        // Authentication is enabled here only when the mailbox asks for it. The protocol blocks
        // below then force it on for protocols 2, 3 and 4 regardless of that setting.
        if (sendMessage.isSmtpAuthorization()) {
            props.put("mail.smtp.auth", "true");
        }
        // Implicit TLS, limited to TLSv1.2. The socket factory class together with fallback false
        // means that a failed SSL connection is not retried as plain text. The socket factory port
        // is the same port that the mailbox stores.
        if (sendMessage.getCryptographic_protocols_status() == 2 || sendMessage.getCryptographic_protocols_status() == 3) {

            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.ssl.protocols", "TLSv1.2");
            props.put("mail.smtp.socketFactory.port", String.valueOf(sendMessage.getServer_port()));
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
            props.put("mail.smtp.debug", "false");
            //enable ssl
            MailSSLSocketFactory sf = null;
            try {
                // If the factory cannot be created, sf stays null. The put of the
                // ssl.socketFactory key below then throws a NullPointerException, because
                // Properties, being a Hashtable, rejects null values. That exception leaves
                // getSendProperties, so no send is attempted.
                sf = new MailSSLSocketFactory();
            } catch (GeneralSecurityException ex) {
                Logger.log(LogLevel.ERROR, "Błąd podczas przygotowywania MailSSLSocketFactory" + Logger.stack2string(ex));
            }
            props.put("mail.smtp.ssl.enable", "true");
            // The factory is passed as an object rather than as a class name, so this particular
            // instance supplies the SSL sockets for the session.
            props.put("mail.smtp.ssl.socketFactory", sf);

        }

        //TLS = 4 --- STARTTLS - wysylka do SMTP serwerow, ktore wymagaja polaczenia przez TLS
        if (sendMessage.getCryptographic_protocols_status() == 4) {
            // Protocol 4 connects in plain text and upgrades with STARTTLS, limited to TLSv1.2,
            // with authentication forced on. A server that does not offer STARTTLS is refused.
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
            props.put("mail.smtp.ssl.protocols", "TLSv1.2");
            // These debug settings make JavaMail print a protocol trace for sessions with protocol
            // 4, while mail.debug.auth false keeps the authentication exchange out of that trace.
            props.put("mail.debug", "true");
            props.put("mail.debug.auth", "false");
        }
        return props;
    }

    /**
     * procedura aktualizuje baze danych o bledzie wysylki dla email.id
     * oraz zmienia status wiadomosci na 2 - blad wysylki
     *
     @param msgID id wiadomosci
     @param ex exception zglaszany podczas wysylki
     */
    public void updateError(int msgID, Exception ex) {
        // Marks a message as failed (send_status 2), stores the error text and increments
        // error_count by one. Status 2 is exactly what getMessagesForSend selects for a retry when
        // called with sendToSendStatusStatusOne false. Nothing is thrown: database errors are only
        // logged.
        Connection connection = ConnectionManager.getConnectionForTransaction();
        try {
            // Auto-commit is on, so the update is stored as soon as it executes, without a
            // separate commit.
            connection.setAutoCommit(true);
            // ex.toString() gives the exception class name followed by its message, so the stored
            // error keeps both.
            PreparedStatement psUpdateError = connection.prepareStatement("UPDATE email SET send_error = ?, error_count = error_count + 1, send_status = 2 WHERE id = ?");
            psUpdateError.setString(1, ex.toString());
            psUpdateError.setInt(2, msgID);
            psUpdateError.execute();
        } catch (Exception error) {
            Logger.log(LogLevel.ERROR, "Błąd podczas raportowania błędu wysyłania: " + Logger.stack2string(error));
            try {
                connection.rollback();
            } catch (SQLException err) {
                Logger.log(LogLevel.ERROR, "Błąd podczas raportowania błędu wysyłania: " + Logger.stack2string(err));
            }
        } finally {
            ConnectionManager.returnConnection(connection);
        }
    }

    /**
     * wypelnia pola naglowka wiadomosci
     *
     @param msg
     @param rs
     @param connectionForSerial gdy true, pomija adresy CC i BCC
     @throws SendException
     @throws SQLException
     */
    private static void FillMessageHeader(MimeMessage msg, ResultSet rs, boolean connectionForSerial) throws SendException, SQLException, MessagingException {
        // FROM
        try {
            String add;
            try {
                // The From value is first passed through Encoder.encodeAdd with UTF-8. If that
                // fails, the raw column is used instead. Any failure to build the address, from
                // either value, becomes a SendException with the message text.
                add = Encoder.encodeAdd(rs.getString("address_from"), "UTF-8");
            } catch (Exception ex) {
                add = rs.getString("address_from");
            }
            // setFrom replaces any existing From header with this single address.
            msg.setFrom(new InternetAddress(add));
        } catch (Exception ex) {
            throw new SendException("Nieprawidłowy adres nadawcy: " + ex);
        }

        // TO
        if (rs.getString("address_to") != null && !rs.getString("address_to").trim().equals("")) {
            // An empty or blank To column is skipped, so the message may have no To header and be
            // addressed only through Cc or Bcc.
            try {
                InternetAddress[] toAddresses = InternetAddress.parse(Encoder.encodeAdd(rs.getString("address_to")));
                msg.setRecipients(MimeMessage.RecipientType.TO, toAddresses);
            } catch (Exception ex) {
                throw new SendException("Nieprawidłowy adres Do:\n" + ex);
            }
        }

        // CC
        if (!connectionForSerial) {
            // In serial mode Cc and Bcc are skipped, so that each per-recipient copy reaches only
            // its own address.
            if (rs.getString("address_cc") != null && !rs.getString("address_cc").trim().equals("")) {
                try {
                    InternetAddress[] ccAddresses = InternetAddress.parse(Encoder.encodeAdd(rs.getString("address_cc")));
                    msg.setRecipients(MimeMessage.RecipientType.CC, ccAddresses);
                } catch (Exception ex) {
                    throw new SendException("Nieprawidłowy adres Kopia do:\n" + ex);
                }
            }

            // BCC
            if (rs.getString("address_bcc") != null && !rs.getString("address_bcc").trim().equals("")) {
                try {
                    InternetAddress[] bccAddresses = InternetAddress.parse(Encoder.encodeAdd(rs.getString("address_bcc")));
                    msg.setRecipients(MimeMessage.RecipientType.BCC, bccAddresses);
                } catch (Exception ex) {
                    throw new SendException("Nieprawidłowy adres Ukryta kopia do:\n" + ex);
                }
            }
        }

        // POPRNA STRUKTURA IN REPLY TO
        if (rs.getString("in_reply_to") != null && !rs.getString("in_reply_to").trim().equals("")) {
            // In-Reply-To, Disposition-Notification-To and References are copied verbatim when
            // present, and blank values are skipped. The SendException text for a bad References
            // value reuses the in_reply_to wording.
            try {
                msg.setHeader("In-Reply-To", rs.getString("in_reply_to"));
            } catch (Exception ex) {
                throw new SendException("Nieprawidłowa zmienna in_reply_to:\n" + ex);
            }
        }

        // POTWIERDZENIE PRZECZYTANIA
        if (rs.getString("disposition_notification_to") != null && !rs.getString("disposition_notification_to").trim().equals("")) {
            try {
                msg.setHeader("Disposition-Notification-To", rs.getString("disposition_notification_to"));
            } catch (Exception ex) {
                throw new SendException("Nieprawidłowa zmienna disposition_notification_to:\n" + ex);
            }
        }

        // POPRNA STRUKTURA REFERENCES
        if (rs.getString("references_mail") != null && !rs.getString("references_mail").trim().equals("")) {
            try {
                msg.setHeader("References", rs.getString("references_mail"));
            } catch (Exception ex) {
                throw new SendException("Nieprawidłowa zmienna in_reply_to:\n" + ex);
            }
        }
        // The subject is copied as stored, except for the en dash handling below.
        String subject = rs.getString("subject");
        //sprawdzenie i zamiana - en dash - w treści tematu maila
        String en_dash = "\u2013";
        String dash = "-";
        // indexOf(...) > 0 means an en dash at position 0 is not replaced. For example, "A – B"
        // becomes "A - B", while a subject that starts with the en dash keeps it.
        if (subject.indexOf(en_dash) > 0) {
            Logger.log(LogLevel.DEBUG, "MailSender", "FillMessageHeader", "rozpoznanie niedozwolonego znaku en dash w temacie maila, zamiana");
            // replaceAll takes a regular expression, but the en dash has no special meaning in
            // one, so every occurrence is replaced literally.
            subject = subject.replaceAll(en_dash, dash);
        }
        // TEMAT
        msg.setSubject(subject, "utf-8");
        // DATA WYSŁANIA
        msg.setSentDate(rs.getTimestamp("date_send"));

        // The caller's result set is closed here. The caller's own close right after this is then
        // a second close, which JDBC treats as a no-op.
        rs.close();
    }

    /**
     buduje tresc wiadomosci z rekordow email_detail
     @param msg
     @param rs
     @throws java.lang.Exception
     */
    static void FillMessageParts(MimeMessage msg, ResultSet rs, Connection connection) throws Exception {
        // Builds the MIME tree in two passes over the email_detail rows, which arrive ordered by
        // id. The first pass creates one object per row and keys it by row id. The second pass
        // attaches each object to its parent, named by email_detail_id, and picks the root that
        // becomes the message content.
        Logger.log(LogLevel.NOTIFY, "FillMessageParts - Start");
        Multipart payload = null;
        //
        Map<Integer, Object> containersList = new HashMap<Integer, Object>();
        //
        rs.beforeFirst();
        while (rs.next()) {
            String ct = rs.getString("content_type");
            Object part = null;
            // Any content type containing "multipart" becomes an empty container with the stored
            // subtype. Every other row becomes a leaf built by createBodyPart.
            if (ct.indexOf("multipart") == -1) {
                // createBodyPart may return null, for a row with no content or one that is neither
                // an attachment nor text. That null is stored in the map, and the second pass
                // skips it.
                part = createBodyPart(rs, connection);
            } else {
                // The subtype is taken from the stored type. For example, "multipart/alternative;
                // boundary=x" gives a MimeMultipart of subtype "alternative". The boundary
                // parameter is not reused.
                part = new MimeMultipart(extractContentType(rs.getString("content_type")));
            }
            // Duplicate ids cannot occur in practice because id is the row key. If one did, the
            // later object would replace the earlier one in the map.
            containersList.put(rs.getInt("id"), part);

            Logger.log(LogLevel.NOTIFY, "FillMessageParts - " + ct + " email_detail.id:" + rs.getInt("id"));
        }
        //
        Logger.log(LogLevel.NOTIFY, "FillMessageParts - Wiązanie partów");
        // Rewinding requires the scrollable cursor that fetchMessageFromDB opened.
        rs.beforeFirst();
        while (rs.next()) {
            Object part = containersList.get(rs.getInt("id"));
            if (part == null) {
                // part nie zostal utworzony
                continue;
            }

            Logger.log(LogLevel.NOTIFY, "FillMessageParts - Wiązanie partów - email_detail.id: " + rs.getInt("id") + ", parent_email_detail_id" + rs.getInt("email_detail_id"));

            int headerid;
            // A parent reference counts only when it is nonzero and not the row's own id. Any
            // other row is treated as a root. If several rows are roots, each one overwrites
            // payload, and the last one processed wins.
            if (rs.getInt("email_detail_id") != 0 && rs.getInt("email_detail_id") != rs.getInt("id")) {
                headerid = rs.getInt("email_detail_id");
                Object container = containersList.get(headerid);

                // A child whose parent row produced no object, or whose parent is missing, is
                // dropped without a log entry.
                if (container == null) {
                    continue;
                } else if (container.getClass() == MimeMultipart.class) {
                    if (part.getClass() == MimeMultipart.class) {
                        // A nested multipart is wrapped in a body part and inserted at index 0.
                        // Plain-text leaves that are not attachments also go to index 0, and every
                        // other leaf is appended. For example, children html (id 10), then plain
                        // (id 11), then an attachment (id 12) end up ordered plain, html,
                        // attachment.
                        BodyPart partBody = new MimeBodyPart();
                        partBody.setContent((Multipart) part);
                        ((MimeMultipart) container).addBodyPart(partBody, 0);
                    } else if (part.getClass() == MimeBodyPart.class) {
                        // Gdy tekst to zawsze na początku jako plain lub HTML
                        if (((MimeBodyPart) part).isMimeType("text/plain") && rs.getInt("attachment") != -1) {
                            ((MimeMultipart) container).addBodyPart((MimeBodyPart) part, 0);
                        } else {
                            ((MimeMultipart) container).addBodyPart((MimeBodyPart) part);
                        }
                    } else {
                        // Only MimeMultipart and MimeBodyPart children are linked. Any other
                        // object type is logged and skipped.
                        Logger.log(LogLevel.ERROR, "FillMessageParts - Wiązanie partów - NIEOBSLUZONE");
                        continue;
                    }
                } else {
                    continue;
                }
            } else {
                // A multipart root becomes the message content directly.
                if (part.getClass() == Multipart.class || part.getClass() == MimeMultipart.class) {
                    payload = (Multipart) part;
                } else {
                    // A single leaf root is wrapped in a new multipart/mixed, so the message
                    // content is always a Multipart.
                    payload = new MimeMultipart("mixed");
                    ((MimeMultipart) payload).addBodyPart((BodyPart) part);
                }
            }
        }

        Logger.log(LogLevel.NOTIFY, "FillMessageParts - Wiązanie partów - Koniec");
        // If no row qualified as a root, payload is still null when it is passed to setContent.
        msg.setContent(payload);
        Logger.log(LogLevel.NOTIFY, "FillMessageParts - Koniec");
    }

    /**
     odtwarza wiadomosc mime z bazy
     @param msgID
     @return msg lub null, gdy email nie istnieje
     */
    public static MimeMessage fetchMessageFromDB(Session session, int msgID, boolean connectionForSerial, Connection connection) throws Exception {
        // Returns null only when no email row has this id. Any other problem is thrown to the
        // caller. connectionForSerial is passed on to FillMessageHeader, so that serial copies are
        // built without Cc and Bcc.
        Logger.log(LogLevel.NOTIFY, "fetchMessageFromDB dla email.id:" + msgID);

        MimeMessage msg = null;
        PreparedStatement ps;
        ResultSet rs;
        String sql;

        sql = "SELECT id, subject, address_to, address_from, address_cc, address_bcc, date_send, in_reply_to, disposition_notification_to, references_mail "
            + "FROM email "
            + "WHERE id = ?";
        // A scrollable cursor is required because the check below positions it with first().
        ps = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ps.setInt(1, msgID);
        rs = ps.executeQuery();

        // email nie istnieje
        if (!rs.first()) {
            // No row means the message was removed. Null signals this to callers such as
            // sendMessage, which then return without sending.
            rs.close();
            return msg;
        }

        // NAGŁÓWEK
        msg = new SMTPMessage(session);
        // SMTPMessage is a MimeMessage subclass, so the rest of the class treats it as a plain
        // MimeMessage. FillMessageHeader closes rs itself.
        FillMessageHeader(msg, rs, connectionForSerial);
        rs.close();

        // TREŚĆ
        sql = "SELECT id, name, content_type, attachment, header, content, email_detail_id, email_id FROM email_detail WHERE email_id = ? order by id";
        // Parts are read in id order. FillMessageParts relies on that order for the front or back
        // placement of child parts.
        ps = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ps.setInt(1, msgID);
        ps.execute();
        rs = ps.getResultSet();
        FillMessageParts(msg, rs, connection);
        rs.close();

        // ZATWIERDZENIE ZMIAN
        msg.saveChanges();

        // Before this return, saveChanges has updated the MIME headers, including a fresh
        // Message-ID. That Message-ID is the one sendMessage stores, and the one that email_serial
        // rows copy.
        return msg;
    }

    /**
     metoda wyciaga z content-type postac nazwy typu
     */
    private static String extractContentType(String ct) {
        // Only the type before any ';' is examined, and the text after its '/' is returned. For
        // example, "multipart/related; type=text/html" gives "related". A value without '/' gives
        // an empty string.
        String[] types = ct.split(";")[0].split("/");
        String ext = "";
        if (types.length > 1) {
            ext = types[1];
        }
        return ext;
    }

    /**
     * zapisuje strumienie
     *
     @param in strumien wejsciowy IN
     @param out strumien wyjsciowy OUT
     @throws java.io.IOException
     */
    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        // Copies with a 4096-byte buffer until end of stream. Neither stream is closed, so the
        // caller owns both.
        copyStreams(in, out, 4096);
    }

    /**
     * zapis strumieni
     *
     @param in strumien wejsciowy IN
     @param out strumien wyjsciowy OUT
     @param bufferSize rozmiar bufora
     @throws java.io.IOException
     */
    private static void copyStreams(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // The buffer size must be positive. A zero-length buffer would make read return 0 forever.
        byte[] buf = new byte[bufferSize];

        // read returns -1 only at end of stream. A read of 0 bytes simply loops, and each chunk is
        // written with its exact length.
        for (int bytesIn = in.read(buf); bytesIn > -1; bytesIn = in.read(buf)) {
            out.write(buf, 0, bytesIn);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="createBodyPart">
    /**
     * tworzy obiekt w oparciu o informacje z tabeli bazy email,
     * we wlasnej transakcji
     *
     @param rs rekord email_detail
     @throws java.lang.Exception
     @return obiekt bazowy mimebodypart
     */
    public static MimeBodyPart createBodyPart(ResultSet rs) throws Exception {
        // Opens a separate connection and transaction for a single part. createBodyPart(rs,
        // connection) reads PostgreSQL large objects, which the driver accepts only inside a
        // transaction.
        Connection connection = ConnectionManager.getConnectionForTransaction();
        try {
            // Auto-commit must be off before large objects are opened. The commit below ends the
            // transaction only after the part is built.
            connection.setAutoCommit(false);
            MimeBodyPart bodyPart = createBodyPart(rs, connection);
            connection.commit();
            return bodyPart;
        } catch (Exception ex) {
            connection.rollback();
            throw ex;
        } finally {
            ConnectionManager.returnConnection(connection);
        }
    }

    /**
     tworzy obiekt w oparciu o informacje z tabeli bazy email
     @param rs zawiera wartosci rekordu w oparciu, o ktora metoda tworzy obiekt
     @throws java.lang.Exception
     @return obiekt bazowy mimebodypart
     */
    public static MimeBodyPart createBodyPart(ResultSet rs, Connection connection) throws Exception {
        // CONTENT MUSI BYC
        //
        if (rs.getLong("content") == 0) {
            // A content id of 0, which includes SQL NULL read through getLong, means the row has
            // no body. Returning null makes FillMessageParts skip the row and drop any children it
            // has.
            return null;
        }

        MimeBodyPart bodyPart = null;

        // The savepoint limits a failure to this part. Rolling back to it clears PostgreSQL's
        // aborted-transaction state, so the caller's transaction stays usable for other rows.
        Savepoint savepoint = connection.setSavepoint();
        // The stored header block is parsed as RFC 822 header lines. The loop near the end of this
        // method copies those lines onto the new part.
        InputStream inputStreamHeader = rs.getAsciiStream("header");

        // HEADERS
        InternetHeaders headers = new InternetHeaders(inputStreamHeader);

        // DOWNLOAD LOB
        LargeObjectManager lobj = null;
        try {
            // Requires the connection to be the PostgreSQL driver's own BaseConnection. If
            // getLargeObjectAPI fails, lobj stays null, and the open call below throws inside the
            // try, which rolls back to the savepoint.
            lobj = ((BaseConnection) connection).getLargeObjectAPI();
        } catch (SQLException ex) {
            Logger.log(LogLevel.ERROR, "Błąd podczas tworzenia LargeObjectManager: " + Logger.stack2string(ex));
        }
        //
        try {

            // The large object id is the content column, and the object is opened read-only.
            LargeObject bb = lobj.open(rs.getLong("content"), LargeObjectManager.READ);

            // zalacznik zapisywany do pliku tymczasowego
            if (rs.getInt("attachment") == -1) {
                // Attachments (attachment = -1) are streamed to a temporary file so that large
                // bodies are not held in memory. On Windows the file goes under ./temp/ relative
                // to the working directory, and elsewhere under /tmp/.
                String OSName = System.getProperty("os.name");
                InputStream inst;
                inst = bb.getInputStream();
                String temporaryPath;
                if (OSName.toLowerCase().contains("win")) {
                    temporaryPath = "./temp/";
                } else {
                    temporaryPath = "/tmp/";
                }
                // The temporary file name is built from the large object id and the row id, which
                // both row shapes have (email_detail and the autoresponder attachments, which have
                // no email_id). For example, object 16400 of detail 42 gives `/tmp/16400_42`, or
                // `./temp/16400_42` on Windows. The same detail sent twice reuses the same file.
                String fileName = temporaryPath + rs.getLong("content") + "_" + rs.getString("id");

                File file = new File(fileName);
                Logger.log(LogLevel.DEBUG, "Tworzenie pliku temp: " + fileName + ": " +file.getAbsolutePath());
                //
                OutputStream outst = new FileOutputStream(file);
                // Any existing file with the same name is overwritten, so a resend writes fresh
                // bytes to the same path.
                copyStreams(inst, outst);
                outst.close();

                // Registers the file for deletion at JVM exit as a backstop to the explicit
                // deletion after a send.
                file.deleteOnExit();

                FileDataSource source = new FileDataSource(fileName);
                bodyPart = new MimeBodyPart();
                // The part's bytes are read from the file lazily, when the message is written to
                // the SMTP connection. The file must therefore still exist at send time, which is
                // why deletion waits until after the send.
                bodyPart.setDataHandler(new DataHandler(source));

                /*
                 * Dodajemy do wektora nazwy plików z załącznikami do
                 * usunięcia po wysyłce.
                 */
                if (attachFiles == null) {
                    // Created lazily because this static method can run before any MailSender
                    // instance has initialised the field.
                    attachFiles = new Vector<String>();
                }
                attachFiles.add(fileName);

            } else if (rs.getString("content_type").startsWith("text/")) {
                // Text parts are decoded into a String with the charset named in content_type, or
                // windows-1250 when none is given.
                String charset = "";
                String content_type = rs.getString("content_type");
                if (content_type.contains("charset")) {
                    // Example: text/html; charset="utf-8"; format=flowed. Splitting on "charset="
                    // leaves "utf-8"; format=flowed. The split on ';' below keeps "utf-8", and
                    // removing the quotes gives utf-8.
                    charset = content_type.split("charset=")[1];
                    // Znaleziono wystąpienie innego parametru po charset
                    if (charset.contains(";")) {
                        charset = charset.split(";")[0];
                    }
                    charset = charset.replace("\"", "");
                } else {
                    charset = "windows-1250";
                }
                // The whole large object is read into memory. Its size is cast to int, so the
                // object must be smaller than 2 GiB.
                byte[] body1 = bb.read((int) bb.size());
                String bodyText = new String(body1, charset);
                // Links are tagged only while a serial copy is being built. Outside serial sending
                // the text is returned unchanged.
                bodyText = addUuidToHTMLBody(bodyText);
                bodyPart = new MimeBodyPart();
                // Re-encodes the text with the same charset it was decoded with.
                bodyPart.setText(bodyText, charset);
            }
            // Rows that are neither attachments nor text/ types reach this point with bodyPart
            // still null. The savepoint is released and null is returned.
            connection.releaseSavepoint(savepoint);
        } catch (Exception ex) {
            // Only this part's work is undone. The exception is rethrown, so the caller's whole
            // rebuild fails.
            connection.rollback(savepoint);
            Logger.log(LogLevel.NOTIFY, "Błąd podczas pobierania bloba z bazy "+Logger.stack2string(ex));
            throw ex;
        }

        // Dodanie nagłówków do ciała wiadomości
        String previousHeader = "";
        // Content-Type and Content-Disposition are held back instead of being added at once, so
        // that continuation entries can be appended to them. An entry whose name equals its value
        // counts as a continuation. Example: Content-Disposition "attachment;" followed by an
        // entry whose name and value are both "filename=a.pdf" becomes Content-Disposition
        // "attachment;filename=a.pdf".
        String previousHeaderValue = "";

        if (bodyPart != null) {
            Enumeration allHeaders = headers.getAllHeaders();
            while (allHeaders.hasMoreElements()) {
                Header header = (Header) allHeaders.nextElement();
                // A new held header replaces the previous one without adding it first. Two
                // consecutive Content-Type or Content-Disposition entries therefore keep only the
                // second.
                if (header.getName().equals("Content-Disposition") || header.getName().equals("Content-Type")) {
                    previousHeader = header.getName();
                    previousHeaderValue = header.getValue();
                } else if (header.getName().equals(header.getValue()) && !previousHeader.equals("")) {
                    previousHeaderValue += header.getValue();
                } else if (!previousHeader.equals("")) {
                    bodyPart.addHeader(previousHeader, previousHeaderValue);
                    bodyPart.addHeader(header.getName(), header.getValue());
                    previousHeader = "";
                    previousHeaderValue = "";
                } else {
                    bodyPart.addHeader(header.getName(), header.getValue());
                }
            }

            // A header still held after the last entry would otherwise be lost, so it is flushed
            // here.
            if (!previousHeader.equals("")) {
                bodyPart.addHeader(previousHeader, previousHeaderValue);
                previousHeader = "";
                previousHeaderValue = "";
            }
        }

        return bodyPart;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Korespondencja seryjna">
    /**
     * metoda pobiera z bazy danych maile do wysyłki seryjnej
     *
     @return wektor zawierajacy obiekty wiadomosci do wyslania
     */
    Vector<SendMessage> getMessageHeadersForSerialSend() {
        // Selects serial master emails (serial_message = -1) in outbox folders (status 4) that
        // belong to this mailchecker's mailboxes, together with their SMTP settings. The initial
        // capacity of 100 is not a limit. An SQLException is logged, and the masters collected so
        // far are returned.
        Connection connection = ConnectionManager.getConnection();
        PreparedStatement ps;
        ResultSet rs;
        Vector<SendMessage> sendMessageHeaders = new Vector<SendMessage>(100);
        try {

            // wyszukujemy wszystkie maile przeznaczone do wysyłki seryjnej
            ps = connection.prepareStatement("select email.id, email.email_folder_id, email_folder.worker_id,"
                + " email.worker_email_id, worker_email.smtp_server, worker_email.smtp_password, worker_email.smtp_login, "
                + "worker_email.smtp_authorization, worker_email.smtp_password_encryption, worker_email.smtp_cryptographic_protocols,worker_email.smtp_server_port"
                + " from email inner join email_folder ON email_folder.id=email.email_folder_id"
                + " left join worker_email ON worker_email.id = email.worker_email_id"
                + " where serial_message=-1 and email_folder.status = 4 and worker_email.mailchecker_id=? ", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Filtering by mailchecker id keeps several mailchecker processes from expanding the
            // same master.
            ps.setInt(1, mailchecker.config.getMailcheckerId());
            rs = ps.executeQuery();

            rs.beforeFirst();

            while (rs.next()) {
                SendMessage sendMessageHeader = new SendMessage();
                sendMessageHeader.setMsgID(rs.getInt("id"));

                sendMessageHeader.setWorkerID(rs.getInt("worker_id"));
                sendMessageHeader.setSmtpServer(rs.getString("smtp_server"));
                sendMessageHeader.setSmtpAuthorization(rs.getInt("smtp_authorization") == -1);
                sendMessageHeader.setSmtpLogin(rs.getString("smtp_login"));
                sendMessageHeader.setSmtpPassword(rs.getString("smtp_password"));
                sendMessageHeader.setCryptographic_protocols(rs.getInt("smtp_cryptographic_protocols"));
                sendMessageHeader.setServer_port(rs.getInt("smtp_server_port"));
                sendMessageHeader.setWorkerEmailID(rs.getInt("worker_email_id"));
                if (rs.getObject("email_folder_id") != null) {
                    sendMessageHeader.SetFolderID(rs.getInt("email_folder_id"));
                } else {
                    sendMessageHeader.SetFolderID(0);
                }
                // Decrypted the same way as in getMessagesForSend. If decryption fails, the
                // encrypted text is kept as the password.
                if (rs.getInt("smtp_password_encryption") == 1) {
                    // hasło szyfrowane
                    try {
                        sendMessageHeader.setSmtpPassword(Encrypter.decryptStr(rs.getString("smtp_password")));
                    } catch (Exception ex) {
                        Logger.log(LogLevel.ERROR, "Błąd podczas odkodowywania hasła smtp: " + Logger.stack2string(ex));
                    }
                }
                sendMessageHeaders.add(sendMessageHeader);

            }
            rs.close();
        } catch (SQLException ex) {
            Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania wysyłania korespondencji seryjnej: " + Logger.stack2string(ex));
        } finally {
            ConnectionManager.returnConnection(connection);
        }
        return sendMessageHeaders;
    }

    /**
     * Builds a session from the mailbox properties and rebuilds the stored message. The shared
     * attachment list is cleared first, so that it holds only this message's temporary files. Any
     * rebuild error is wrapped in a SendException.
     */
    private MimeMessage getMimeMessage(SendMessage sendMessageHeader, boolean connectionForSerial, Connection connection) throws Exception {
        MimeMessage message = null;
        Properties props = getSendProperties(sendMessageHeader);
        attachFiles.clear();
        Session session = Session.getInstance(props, null);

        try {
            message = fetchMessageFromDB(session, sendMessageHeader.getMsgID(), connectionForSerial, connection);
        } catch (Exception ex) {
            throw new SendException("Błąd podczas odtwarzania wiadomości ID:" + sendMessageHeader.getMsgID() + " z bazy: " + Logger.stack2string(ex));
        }
        return message;
    }

    /**
     * Returns every To, Cc and Bcc address of the master, deduplicated in first-seen order. When
     * the message has no recipients at all, the resulting exception becomes a
     * SerialMultiMessageException.
     */
    private Vector<Address> getMessageRecipients(MimeMessage rec) throws SerialMultiMessageException {
        Vector<Address> vto;
        try {
            vto = new Vector<Address>(Arrays.asList(rec.getAllRecipients()));
            // unifikacja nie dopuszcza do podwojnego wyslania na ten sam adres
            vto = new Vector<Address>(new LinkedHashSet(vto));
        } catch (Exception ex) {
            throw new SerialMultiMessageException(ex.getMessage());
        }
        return vto;
    }

    /**
     * Adds one batch entry for one recipient. The statement's columns are email_id, address_to,
     * status, message_id and email_serial_uuid, in parameter order 1 to 5. An SQLException is only
     * logged and that recipient is left out of the batch, while the other recipients are still
     * added.
     */
    private void prepareSerialMessageHeadersToDB(PreparedStatement pssInsertSerial, SendMessage sendMessageHeader, MimeMessage message, Address email_addr) {
        try {
            pssInsertSerial.clearParameters();
            pssInsertSerial.setInt(1, sendMessageHeader.getMsgID());
            // The address is stored through toString, so a personal name, if present, is stored
            // along with the address.
            pssInsertSerial.setString(2, email_addr.toString());
            // Status 0 means not yet sent. sendSerialMessages and the status counters treat it
            // that way.
            pssInsertSerial.setInt(3, 0);
            PGobject uuid = new PGobject();
            uuid.setType("uuid");
            uuid.setValue(UUID.randomUUID().toString());
            // Every recipient receives its own random UUID, bound with the PostgreSQL uuid type.
            pssInsertSerial.setObject(5, uuid);
            try {
                pssInsertSerial.setString(4, message.getMessageID());
            } catch (MessagingException ex) {
                // If the master has no readable Message-ID, a placeholder built from a fixed
                // prefix and the email id is stored, so that the insert still succeeds.
                pssInsertSerial.setString(4, "bladmessageid" + sendMessageHeader.getMsgID());
            }
            // Each recipient's parameters are added to the batch. All the rows are inserted
            // together when executeBatch runs.
            pssInsertSerial.addBatch();
        } catch (SQLException ex) {
            Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania korespondencji seryjnej: " + Logger.stack2string(ex));
        }
    }

    private void updateEmailSerialMessageStatus(int id, Connection connection) throws SQLException {
        // -2 marks the master as expanded, so the serial_message = -1 query no longer selects it.
        PreparedStatement pssUpdateStatus = connection.prepareStatement("update email set serial_message=-2 where id=?");
        pssUpdateStatus.setInt(1, id);
        pssUpdateStatus.executeUpdate();
    }

    private void updateSerialMessageStatus(int id, int status, Connection connection) throws SQLException {
        // powyzej 10 prob status -2
        int newStatus = status;
        // More than 10 attempts turn into the final status -2. For example, a row at status 10
        // that fails again is passed 11 and stored as -2, while one at 3 becomes 4.
        if (status > 10) {
            newStatus = -2;
        }
        PreparedStatement pssUpdateStatus = connection.prepareStatement("update email_serial set status=? where id=?");
        pssUpdateStatus.setInt(1, newStatus);
        pssUpdateStatus.setInt(2, id);
        pssUpdateStatus.executeUpdate();
        if (status > 0) {
            // Any positive, retrying status also flags the master email as failed (send_status 2),
            // unless it already is. Statuses -1 and -2 leave the master untouched here.
            PreparedStatement pssUpdateEmailStatus = connection.prepareStatement("update email set send_status=2 from email_serial where email.id=email_serial.email_id and send_status<>2 and email_serial.id=? ");
            pssUpdateEmailStatus.setInt(1, id);
            pssUpdateEmailStatus.executeUpdate();
        }
    }

    private void generateSerialMessages(SendMessage sendMessageHeader, MimeMessage message, Connection connection) throws SerialMultiMessageException {
        Vector<Address> vto;
        PreparedStatement pssInsertSerial;
        try {
            // A named SQL savepoint lets one master's expansion be undone without losing the work
            // already done for other masters in the same transaction.
            PreparedStatement ps_tmp = connection.prepareStatement("SAVEPOINT gen_serial_messages");
            ps_tmp.executeUpdate();

            // The column order here fixes the parameter indexes used by
            // prepareSerialMessageHeadersToDB.
            pssInsertSerial = connection.prepareStatement("insert into email_serial (email_id, address_to, status, message_id,email_serial_uuid) values (?,?,?,?,?)");

            // Deduplicated recipients ensure that each address gets exactly one email_serial row
            // per master.
            vto = getMessageRecipients(message);
            // Rozbudowujemy batcha, jeden wpis na adresata
            for (int i = 0; i < vto.size(); ++i) {
                Address email_addr = vto.get(i);
                this.prepareSerialMessageHeadersToDB(pssInsertSerial, sendMessageHeader, message, email_addr);
            }

            // The rows are inserted before the master is marked as expanded. If the insert fails,
            // the master keeps serial_message = -1 and is expanded again on a later cycle.
            pssInsertSerial.executeBatch();
            this.updateEmailSerialMessageStatus(sendMessageHeader.getMsgID(), connection);

            Logger.log(LogLevel.NOTIFY, "Wygenerowano korespondencje seryjna dla maila email.id " + sendMessageHeader.getMsgID());
            ps_tmp = connection.prepareStatement("RELEASE SAVEPOINT gen_serial_messages");
            ps_tmp.executeUpdate();

            pssInsertSerial.close();
        } catch (BatchUpdateException ex) {
            Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania korespondencji seryjnej (insert into email_serial): " + Logger.stack2string(ex));
            // With the PostgreSQL driver, the batch exception's chained next exception usually
            // carries the server's actual reason, so it is logged separately.
            Logger.log(LogLevel.ERROR, "wynik getNextException: " + Logger.stack2string(ex.getNextException()));
            try {
                // Rolling back to the savepoint undoes this master's inserts and its status
                // change. The error is logged and not rethrown, so the caller moves on to the next
                // master.
                PreparedStatement ps_tmp = connection.prepareStatement("ROLLBACK TO SAVEPOINT gen_serial_messages");
                ps_tmp.executeUpdate();
            } catch (SQLException ex1) {
                Logger.log(LogLevel.ERROR, "Błąd podczas próby wycofania zmian: "+Logger.stack2string(ex1));
            }
        } catch (Exception ex) {
            try {
                PreparedStatement ps_tmp = connection.prepareStatement("ROLLBACK TO SAVEPOINT gen_serial_messages");
                ps_tmp.executeUpdate();
            } catch (SQLException ex1) {
                Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania korespondencji seryjnej: "+Logger.stack2string(ex1));
            }
            Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania korespondencji seryjnej: "+Logger.stack2string(ex));
        }
    }

    /**
     * sprawdza w bazie danych czy jest korespondencja seryjna do wysyłki i jeśli znajdzie to je wysyła
     */
    public void SendSerialMessages() {
        // Runs one serial cycle. Expansion comes first, so that rows created in this cycle are
        // already counted by the status pass that follows. Every exception is caught and logged
        // here.
        try {
            Logger.log(LogLevel.INFO, "Cykl generowania korespondencji seryjnej.");
            // Expansion must finish before the send-and-report pass, which reads email_serial
            // rows.
            generateSerialMessagesHeaders(getMessageHeadersForSerialSend());
            Logger.log(LogLevel.NOTIFY, "Cykl wysyłania korespondencji seryjnej.");
            this.sendSerialMessages();

        } catch (Exception ex) {
            Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania korespondencji seryjnej: " + Logger.stack2string(ex));
        }
    }

    void generateSerialMessagesHeaders(Vector<SendMessage> sendMessageHeaders) throws SQLException, SerialMultiMessageException {
        // All masters are expanded in one transaction. Each master sits behind its own savepoint,
        // and one commit at the end stores them all.
        Connection connection = ConnectionManager.getConnectionForTransaction();
        try {
            connection.setAutoCommit(false);

            Iterator<SendMessage> iter = this.getMessageHeadersForSerialSend().iterator();
            while (iter.hasNext()) {
                try {
                    SendMessage sendMessage = iter.next();
                    // Rebuilding with connectionForSerial false keeps Cc and Bcc, so that
                    // getMessageRecipients sees every address on the master.
                    MimeMessage message = this.getMimeMessage(sendMessage, false, connection);
                    this.generateSerialMessages(sendMessage, message, connection);
                } catch (Exception ex) {
                    Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania korespondencji seryjnej: " + Logger.stack2string(ex));
                }
            }
            // Per-master failures were already logged and undone. The commit stores everything
            // that succeeded, and an exception from the commit itself propagates.
            connection.commit();
        } finally {
            ConnectionManager.returnConnection(connection);
        }
    }

    /**
     * Loads the SMTP settings for one email id, using the same column mapping as the other
     * loaders. Returns null when no row matches. Its own non-transactional connection is always
     * returned.
     */
    static SendMessage getSendMessage(int email_id) throws SQLException {
        PreparedStatement ps;
        ResultSet rs;
        SendMessage serialmsg = null;
        //
        Connection connection = ConnectionManager.getConnection();

        try {
            // The inner joins also require the folder and its worker to exist, so an email without
            // them yields null.
            ps = connection.prepareStatement("select email.id, email.email_folder_id, email_folder.worker_id, email.worker_email_id,"
                + " worker_email.smtp_server, worker_email.smtp_password, worker_email.smtp_login,"
                + " worker_email.smtp_authorization, worker_email.smtp_password_encryption, worker_email.smtp_cryptographic_protocols,worker_email.smtp_server_port"
                + " from email inner join email_folder ON email_folder.id=email.email_folder_id inner join worker ON worker.id=email_folder.worker_id"
                + " left join worker_email ON worker_email.id = email.worker_email_id where email.id=? ", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, email_id);
            rs = ps.executeQuery();
            rs.beforeFirst();
            if (rs.next()) {
                serialmsg = new SendMessage();
                serialmsg.setMsgID(rs.getInt("id"));
                serialmsg.setWorkerID(rs.getInt("worker_id"));
                serialmsg.setSmtpServer(rs.getString("smtp_server"));
                serialmsg.setSmtpAuthorization(rs.getInt("smtp_authorization") == -1);
                serialmsg.setSmtpLogin(rs.getString("smtp_login"));
                serialmsg.setSmtpPassword(rs.getString("smtp_password"));
                serialmsg.setCryptographic_protocols(rs.getInt("smtp_cryptographic_protocols"));
                serialmsg.setServer_port(rs.getInt("smtp_server_port"));
                if (rs.getObject("email_folder_id") != null) {
                    serialmsg.SetFolderID(rs.getInt("email_folder_id"));
                } else {
                    serialmsg.SetFolderID(0);
                }
                serialmsg.setWorkerEmailID(rs.getInt("worker_email_id"));

                if (rs.getInt("smtp_password_encryption") == 1) {
                    // hasło szyfrowane
                    try {
                        serialmsg.setSmtpPassword(Encrypter.decryptStr(rs.getString("smtp_password")));
                    } catch (Exception ex) {
                        Logger.log(LogLevel.ERROR, "Błąd podczas odkodowywania hasła smtp: " + Logger.stack2string(ex));
                    }
                }
            }
        } finally {
            ConnectionManager.returnConnection(connection);
        }
        // Null here reaches the callers, which then use a null SendMessage.
        return serialmsg;
    }

    /**
     * metoda wysyłki elektronicznej wiadomości(korespondencja seryjna)
     *
     @param recipient
     @param status status wysyłki
     */
    public void sendMimeMessage(int id, int email_id, String recipient, int status, String linkID, String serialMessageHash) {
        // Sends one email_serial row: the master is rebuilt without Cc and Bcc, cloned for this
        // single recipient, filled in by the template parser and sent. On success the row becomes
        // -1. On failure, a rejected recipient address sets it to the final -2, and every other
        // error stores status + 1. The master's report is then refreshed.
        MimeMessage message = null;
        Vector<SendMessage> msgarray = new Vector<SendMessage>();
        //
        Properties props;
        SendMessage serialmsg;
        //
        Connection connection = ConnectionManager.getConnectionForTransaction();

        try {
            connection.setAutoCommit(false);
            //
            serialmsg = getSendMessage(email_id);
            // The UUID is set before the rebuild because createBodyPart tags links while it
            // decodes text parts. Each exit path below clears it again, so that non-serial sends
            // are never tagged.
            LastEmailSerialuuId = linkID;
            if (serialmsg != null) {
                // connectionForSerial true drops Cc and Bcc while the header is filled.
                message = this.getMimeMessage(serialmsg, true, connection);
            }
            msgarray.add(serialmsg);
            // When the email row is gone, serialmsg is null. The NullPointerException raised here
            // lands in the general handler and counts as one more attempt.
            props = getSendProperties(serialmsg);
            // The clone carries only this recipient, so template values and the SMTP envelope are
            // specific to one person.
            MimeMessage message1 = cloneMimeMessageForSend(message, recipient);
            try {
                // The parser is built for this email and recipient, so the placeholder values are
                // those of this addressee.
                EmailTemplateParser parser = new EmailTemplateParser(connection, email_id, recipient);
                this.ReplaceTextWithParser(parser, message1);
                message1.saveChanges();
                Logger.log(LogLevel.NOTIFY, "Przetwarzanie parametrow dla maila email.id: " + email_id + " zakonczone.");
            } catch (Exception ex) {
                throw ex;
            }
            // Sent with the master mailbox's settings. A SendFailedException passes through
            // unchanged, so the handlers below can inspect its cause.
            this.sendMimeMessage(message1, serialmsg, props);
            // status -1: wyslano
            this.updateSerialMessageStatus(id, -1, connection);
            // Cleared before the commit, so that a later non-serial rebuild in this thread does
            // not tag its links.
            LastEmailSerialuuId = "";
            connection.commit();
        } catch (EmailTemplateParser.ClientTypeNotFoundException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex1) {
                Logger.log(LogLevel.ERROR, "Nie znaleziono typu adresata dla korespondencji seryjnej dla:" + recipient + ". Email nie zostanie wysłany."+Logger.stack2string(ex1));
            }
            LastEmailSerialuuId = "";
            Logger.log(LogLevel.ERROR, "Nie znaleziono typu adresata dla korespondencji seryjnej dla:" + recipient + ". Email nie zostanie wysłany."+Logger.stack2string(ex));
            try {
                // No recipient type could be found, so the row is counted as a retry rather than a
                // final failure. After 10 such attempts updateSerialMessageStatus stores it as -2.
                this.updateSerialMessageStatus(id, status + 1, connection);
            } catch (SQLException ex1) {
                Logger.log(LogLevel.ERROR, "updateSerialMessageStatus"+Logger.stack2string(ex1));
            }
        } catch (SMTPAddressFailedException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex1) {
                Logger.log(LogLevel.ERROR, "rollback "+Logger.stack2string(ex1));
            }
            LastEmailSerialuuId = "";
            Logger.log(LogLevel.NOTIFY, "Błąd podczas wysyłania korespondencji seryjnej - błędny adresu wysyłki: " + Logger.stack2string(ex));
            try {
                // The server rejected the address, so the row is given the final status -2 at
                // once, without retries.
                this.updateSerialMessageStatus(id, -2, connection);
            } catch (SQLException ex1) {
                Logger.log(LogLevel.ERROR, "updateSerialMessageStatus "+Logger.stack2string(ex1));
            }
        } catch (SendFailedException ex) {
            try {
                connection.rollback();
            } catch (SQLException ex1) {
                Logger.log(LogLevel.ERROR, "rollback "+Logger.stack2string(ex1));
            }
            LastEmailSerialuuId = "";
            // JavaMail reports a rejected recipient as a SendFailedException whose chained
            // exception is the SMTP address failure, and MessagingException exposes that chain
            // through getCause. Only that case is final. Any other send failure is retried.
            if (ex.getCause() != null) {
                // Jeśli prawdziwie bad address exception
                if (ex.getCause() instanceof SMTPAddressFailedException) {
                    Logger.log(LogLevel.NOTIFY, "Błąd podczas wysyłania korespondencji seryjnej - błędny adresu wysyłki: " + Logger.stack2string(ex));
                    try {
                        this.updateSerialMessageStatus(id, -2, connection);
                    } catch (SQLException ex1) {
                        Logger.log(LogLevel.ERROR, "updateSerialMessageStatus "+Logger.stack2string(ex1));
                    }
                } else {
                    Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania korespondencji seryjnej: " + Logger.stack2string(ex));
                    try {
                        this.updateSerialMessageStatus(id, status + 1, connection);
                    } catch (SQLException ex1) {
                        Logger.log(LogLevel.ERROR, "updateSerialMessageStatus "+Logger.stack2string(ex1));
                    }
                }
            } else {
                Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania korespondencji seryjnej: " + Logger.stack2string(ex));
                try {
                    this.updateSerialMessageStatus(id, status + 1, connection);
                } catch (SQLException ex1) {
                    Logger.log(LogLevel.ERROR, "updateSerialMessageStatus "+Logger.stack2string(ex1));
                }
            }
        } catch (Exception ex) {
            try {
                connection.rollback();
            } catch (SQLException ex1) {
                Logger.log(LogLevel.ERROR, "rollback "+Logger.stack2string(ex1));
            }
            LastEmailSerialuuId = "";
            Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania korespondencji seryjnej: " + Logger.stack2string(ex));
            try {
                this.updateSerialMessageStatus(id, status + 1, connection);
            } catch (SQLException ex1) {
                Logger.log(LogLevel.ERROR, "updateSerialMessageStatus "+Logger.stack2string(ex1));
            }
        } finally {
            ConnectionManager.returnConnection(connection);
        }

        try {
            // Runs after the connection has been returned and covers only this master. When this
            // was its last unsent row, the master is finalised or reported here.
            ReportSerialMessage(msgarray);
        } catch (SQLException ex) {
            Logger.log(LogLevel.ERROR, "ReportSerialMessage "+Logger.stack2string(ex));
        }
    }

    /**
     * przeglada niewyslane rekordy email_serial tego mailcheckera i raportuje stan wysylki
     */
    private void sendSerialMessages() throws SQLException {
        Connection connection = ConnectionManager.getConnectionForTransaction();
        try {
            Vector<SendMessage> msgarray = new Vector<SendMessage>(100);
            PreparedStatement ps;
            ResultSet rs;
            connection.setAutoCommit(false);
            // Selects every row of this mailchecker that is not finished: status 0 (unsent) or
            // above 0 (retrying). Rows at -1 and -2 are excluded.
            ps = connection.prepareStatement(" select "
                + "  email_serial.id, "
                + "  email_serial.email_id, "
                + "  email_serial.address_to, "
                + "  email_serial.status, "
                + "  email_serial.email_serial_uuid, "
                + "  email_serial.message_id "
                + "  from email_serial "
                + "  inner join email ON email.id=email_id inner join email_folder ON email_folder.id=email.email_folder_id "
                + " inner join worker_email ON worker_email.id = email.worker_email_id "
                + " where email_serial.status >=0 "
                + "  and worker_email.mailchecker_id = ? "
                + " order by email_serial.status, email_serial.email_id, email_serial.id", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, mailchecker.config.getMailcheckerId());
            rs = ps.executeQuery();

            rs.beforeFirst();

            while (rs.next()) {
                // One entry is added per row, not per master. A master with several pending rows
                // is therefore reported several times, and the emailIdsAfterSendReport list keeps
                // its failure report from being mailed twice.
                msgarray.add(getSendMessage(rs.getInt("email_id")));
            }
            LastEmailSerialuuId = "";
            connection.commit();

            if (msgarray.isEmpty()) {
                // The guard list is reset only in a cycle with no pending rows. Masters reported
                // earlier can then be reported again after that point.
                mailchecker.emailIdsAfterSendReport = new Vector<Integer>();
            }
            // Reporting runs on the collected list, and each entry uses its own connection.
            this.ReportSerialMessage(msgarray);
        } finally {
            ConnectionManager.returnConnection(connection);
        }
    }

    /**
     * podmienia parametry szablonu w tekstowych czesciach wiadomosci
     *
     @param parser parser szablonu
     */
    private void ReplaceTextWithParser(EmailTemplateParser parser, MimeMessage mime_msg) throws Exception {
        //
        Object content = mime_msg.getContent();
        // The template is applied to a text body, to the text parts of a multipart, and to text
        // parts one multipart level further down. Deeper levels are not touched. The same parser
        // instance is reused for every part.
        if (mime_msg.isMimeType("text/*")) {
            parser.setContentForParse((String) content);
            String parsedContent = parser.Parse();
            // The parsed text is written back with the part's original content type, which keeps
            // its charset parameter.
            mime_msg.setContent(parsedContent, mime_msg.getContentType());
            Logger.log(LogLevel.NOTIFY, "Przetwarzanie parametrow");
        } else if (mime_msg.isMimeType("multipart/*")) {
            // The list of parts comes from the message itself, so changes to a part's content are
            // applied to the message.
            Multipart multipart_content = (Multipart) mime_msg.getContent();
            int count = multipart_content.getCount();
            for (int i = 0; i < count; i++) {
                if (multipart_content.getBodyPart(i).isMimeType("text/*")) {
                    parser.setContentForParse((String) multipart_content.getBodyPart(i).getContent());
                    String parsedContent = parser.Parse();
                    multipart_content.getBodyPart(i).setContent(parsedContent, multipart_content.getBodyPart(i).getContentType());
                    Logger.log(LogLevel.NOTIFY, "Przetwarzanie parametrow");
                } else if (multipart_content.getBodyPart(i).isMimeType("multipart/*")) {

                    // Only one nested level is walked. A multipart inside this one is not
                    // searched.
                    MimeMultipart multipart_content2 = (MimeMultipart) multipart_content.getBodyPart(i).getContent();
                    int count2 = multipart_content2.getCount();
                    for (int j = 0; j < count2; j++) {
                        if (multipart_content2.getBodyPart(j).isMimeType("text/*")) {
                            parser.setContentForParse((String) multipart_content2.getBodyPart(j).getContent());
                            String parsedContent = parser.Parse();
                            multipart_content2.getBodyPart(j).setContent(parsedContent, multipart_content2.getBodyPart(j).getContentType());
                            Logger.log(LogLevel.NOTIFY, "Przetwarzanie parametrow");
                        }
                    }
                }// jeśli nie ma text/* ani multipart/* to ignorujemy
            }
        }
    }

    /**
     * kopiuje wiadomosc i ustawia jednego adresata
     */
    private MimeMessage cloneMimeMessageForSend(MimeMessage mime_msg, String email_to) throws MessagingException {
        // The copy constructor copies the whole message content, so later changes to the clone
        // leave the master message unchanged.
        MimeMessage message1 = new MimeMessage(mime_msg);
        // adresat
        message1.setRecipients(MimeMessage.RecipientType.TO, email_to);
        // zerujemy cc i bcc
        message1.setRecipients(MimeMessage.RecipientType.CC, new Address[0]);
        // Setting Cc and Bcc to empty arrays removes those headers, and setting To from a string
        // parses it as an address list. The copy is then addressed only to email_to.
        message1.setRecipients(MimeMessage.RecipientType.BCC, new Address[0]);

        // saveChanges gives the copy its own new Message-ID. This differs from the master's
        // Message-ID that email_serial stores.
        message1.saveChanges();
        return message1;
    }

    /**
     * metoda raportujaca i aktualizujaca status wysyłki po wysylce
     *
     @param msgarray tablica obiektów
     @throws SQLException
     */
    private void ReportSerialMessage(Vector<SendMessage> msgarray) throws SQLException {
        // For each entry, the master's email_serial rows are counted by status, and the counts
        // decide the outcome. With nothing unsent and no failures, the master is marked sent and
        // moved. With nothing unsent and any final failure (-2), a failure report is mailed once
        // to the sender. Retrying rows (above 0) alone trigger neither outcome.
        for (int i = 0; i < msgarray.size(); i++) {
            // Each entry gets its own transaction connection, so a failure for one master does not
            // undo the others.
            Connection connection = ConnectionManager.getConnectionForTransaction();
            try {
                SendMessage serialmsg = null;
                ResultSet rs;
                int msgID;
                //
                connection.setAutoCommit(false);
                // The status counts are loaded through a separate pooled connection, not the one
                // opened here.
                serialmsg = msgarray.elementAt(i);
                msgID = serialmsg.getMsgID();

                // statusy email_serial: 0 niewyslane, -1 wyslane, >0 bledy, -2 blad ostateczny

                rs = loadSerialMessageStatus(msgID);
                // POPRAWNIE WYSŁANE
                int sentmessages_ok = this.getSerialMessageStatus(SerialMessageStatus.SENT_OK, msgID, rs);
                // BŁĄD WYSYŁKI
                int sentmessages_err = this.getSerialMessageStatus(SerialMessageStatus.SENT_ERR, msgID, rs);
                // BŁĄD OSTATECZNY WYSYLKI
                int sentmessages_errtimeout = this.getSerialMessageStatus(SerialMessageStatus.SENT_ERRTIMEOUT, msgID, rs);
                // NIE WYSLANE
                int sentmessages_nosent = this.getSerialMessageStatus(SerialMessageStatus.NOSENT, msgID, rs);

                // -------------------------------------------------------------------------------------------

                if (sentmessages_nosent == 0) {

                    // nie ma wiadomości nie wysłanych (sentmessages_nosent = 0)
                    if (sentmessages_errtimeout <= 0 && sentmessages_err <= 0) {
                        // Example: five rows, all at -1. The unsent, error and final-error counts
                        // are all 0, so the master gets status 3 and moves to the sent folder.
                        this.updateSerialMessageStatusAndMoveToSent(serialmsg, connection);
                        Logger.log(LogLevel.NOTIFY, "Status korespondencji seryjnej email.id:" + msgID + ", prawidlowo wyslanych:" + sentmessages_ok + ", blednie wyslanych:" + sentmessages_err);

                    } else {

                        // Example: three rows at -1 and two at -2. Nothing is unsent and the
                        // final-error count is 2, so a report is mailed and the master is not
                        // moved. With rows that are still retrying and no -2 rows, this branch
                        // only logs.
                        Logger.log(LogLevel.NOTIFY, "Status korespondencji seryjnej email.id:" + msgID + ", prawidlowo wyslanych:" + sentmessages_ok + ", blednie wyslanych:" + sentmessages_err);
                        //ZAPOBIEGANIE DUPLIKOWANIU WYSYLKI RAPORTU:
                        if (sentmessages_errtimeout > 0 && mailchecker.emailIdsAfterSendReport != null && mailchecker.emailIdsAfterSendReport.indexOf(msgID) == -1) {
                            // The id is added to the guard list before sending, so a failed report
                            // is not retried for this master until the list is reset.
                            try {
                                mailchecker.emailIdsAfterSendReport.add(msgID);
                                SendMessage m = msgarray.elementAt(i);

                                Properties props = this.getSendProperties(m);

                                // The report goes to the sender mailbox found by
                                // getEmailSenderFromDB, through the same SMTP settings as the
                                // master.
                                MimeMessage mimeMessage = this.createReportMimeMessage(msgID, m, props);


                                this.sendMimeMessage(mimeMessage, m, props);
                                Logger.log(LogLevel.NOTIFY, "Raport korespondencji seryjnej wysłany do:" + mimeMessage.getRecipients(MimeMessage.RecipientType.TO)[0]);
                            } catch (Exception ex) {
                                Logger.log(LogLevel.NOTIFY, "Blad wysylania raportu korespondencji seryjnej dla email.id:" + msgID + "\n" + ex);
                            }
                        }
                    }

                } else {

                    // Rows still at 0 mean that sending is in progress, so only the count is
                    // logged.
                    Logger.log(LogLevel.NOTIFY, "Status korespondencji seryjnej email.id:" + msgID + ", w trakcie wysylania:" + sentmessages_nosent);

                }
                // This commit stores the master's status and folder changes.
                connection.commit();
            } catch (SQLException ex) {
                Logger.log(LogLevel.ERROR, "Błąd raportowania korespondencji seryjnej: " + Logger.stack2string(ex));
                // Only SQL errors are rolled back. Other exceptions are logged without a rollback,
                // and the finally block returns the connection.
                connection.rollback();
            }
            catch (Exception ex)
            {
                Logger.log(LogLevel.ERROR, "Błąd raportowania korespondencji seryjnej: " + Logger.stack2string(ex));
            }
            finally {
                ConnectionManager.returnConnection(connection);
            }
        }
    }

    private MimeMessage createReportMimeMessage(int msgID, SendMessage serialmsg, Properties props) throws MessagingException, SQLException, AddressException {
        // Builds a plain-text report in windows-1250 with a fixed subject, addressed only to the
        // sender's mailbox.
        Session session = Session.getInstance(props, null);
        MimeMessage m1 = new MimeMessage(session);
        m1.setSubject("Raport korespondencji seryjnej.", "utf-8");
        // The body lists the recipients for whom sending failed, as produced by createReport.
        m1.setContent(this.createReport(serialmsg), "text/plain; charset=WINDOWS-1250");
        // Null when the worker has no active mailbox.
        Address add_from = getEmailSenderFromDB(msgID);
        m1.setRecipient(MimeMessage.RecipientType.TO, add_from);
        return m1;
    }

    /**
     * Returns the address of an active mailbox belonging to the worker that owns the message's
     * folder. Null means no active mailbox. With several active mailboxes the first row is used,
     * and the query has no ordering.
     */
    private Address getEmailSenderFromDB(int msgID) throws SQLException, AddressException {
        Connection connection = ConnectionManager.getConnection();
        try {
            // The join goes through the worker rather than through email.worker_email_id, so the
            // address is any active mailbox of the owner, not necessarily the one that sent the
            // master.
            PreparedStatement ps_email_from = connection.prepareStatement("select worker_email.email from email inner join email_folder ON email_folder.id=email.email_folder_id inner join worker ON worker.id=email_folder.worker_id inner join worker_email ON worker_email.worker_id=worker.id where "
                + "  email.id=? "
                + " and worker_email.active=-1 ", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            ps_email_from.setInt(1, msgID);
            ResultSet rs = ps_email_from.executeQuery();
            String add = null;
            rs.beforeFirst();
            if (rs.next()) {
                add = rs.getString("email");
            } else {
                // The result set is left unclosed on this path, and the finally block still
                // returns the connection.
                return null;
            }
            rs.close();
            return new InternetAddress(add);
        } finally {
            ConnectionManager.returnConnection(connection);
        }
    }

    /**
     * Buckets that getSerialMessageStatus maps to email_serial statuses: SENT_OK is -1, SENT_ERR
     * covers every status above 0, NOSENT is 0, and SENT_ERRTIMEOUT is -2.
     */
    private enum SerialMessageStatus {

        SENT_OK,
        SENT_ERR,
        NOSENT,
        SENT_ERRTIMEOUT
    }

    /**
     * Scans the rows from loadSerialMessageStatus and returns the count for the requested bucket.
     * A missing row means 0. Rewinding first lets one result set serve all four calls.
     */
    private int getSerialMessageStatus(SerialMessageStatus statusEnum, int msgID, ResultSet rs) throws SQLException {
        rs.beforeFirst();
        while (rs.next()) {
            if (rs.getInt("email_id") == msgID) {
                if (rs.getInt("status") == 0 && statusEnum == SerialMessageStatus.NOSENT) {
                    // "count" is the default column name PostgreSQL gives to count(id) in that
                    // union.
                    return rs.getInt("count");
                } else if (rs.getInt("status") == -1 && statusEnum == SerialMessageStatus.SENT_OK) {
                    // OK
                    return rs.getInt("count");
                } else if (rs.getInt("status") == 1 && statusEnum == SerialMessageStatus.SENT_ERR) {
                    // BAD
                    return rs.getInt("count");
                } else if (rs.getInt("status") == -2 && statusEnum == SerialMessageStatus.SENT_ERRTIMEOUT) {
                    // TIMEOUT
                    return rs.getInt("count");
                }
            }
        }
        return 0;
    }

    /**
     * Finalises a serial master after every row was sent: status 3, seen -1 and an empty
     * Message-ID, then a move to the worker's status-2 folder with a display flag. Any failure
     * becomes a SendException, and the caller's transaction is not committed here.
     */
    private void updateSerialMessageStatusAndMoveToSent(SendMessage serialmsg, Connection connection) throws SendException {
        try {
            PreparedStatement psUpdateStatus3 =
                connection.prepareStatement(
                    "UPDATE email SET send_status = 3, message_id = ?, seen=-1 WHERE id = ?",
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            // Unlike the single-message path, the company check runs only when the email's
            // webbell_active is 1. Otherwise display stays -1.
            int display = -1;
            ResultSet resultSet_webbell_active = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
                .executeQuery("SELECT webbell_active FROM email WHERE id = " + serialmsg.getMsgID());

            // wiadomosc powiazana z akcja firmy o statusie innym niz 2 dostaje display = 0
            PreparedStatement ps1 = connection.prepareStatement("SELECT company.id FROM action, action_group, company WHERE action.action_group_id = action_group.id and action_group.company_id = company.id and action.email_id = ? and company.status <> 2");
            // With no row for this id, display stays -1.
            if (resultSet_webbell_active.next()) {
                if (resultSet_webbell_active.getInt("webbell_active") == 1) {
                    ps1.setInt(1, serialmsg.getMsgID());
                    ResultSet webbellCheckRs = ps1.executeQuery();
                    if (webbellCheckRs.next()) {
                        display = 0;
                    }
                    webbellCheckRs.close();
                }
            }

            resultSet_webbell_active.close();

            // //////////////////////////////////////////////////////////////////////
            // status 3 i pusty message_id dla glownego maila seryjnego
            // //////////////////////////////////////////////////////////////////////
            psUpdateStatus3.setString(1, "");
            // An empty Message-ID is stored because each recipient copy was sent with its own
            // Message-ID. No single value describes the master.
            psUpdateStatus3.setInt(2, serialmsg.getMsgID());

            psUpdateStatus3.execute();

            // //////////////////////////////////////////////////////////////////////
            // UAKTUALNIAMY FOLDER
            // //////////////////////////////////////////////////////////////////////
            psUpdateStatus3 = connection.prepareStatement("UPDATE email SET email_folder_id = (SELECT id FROM email_folder WHERE status = 2 and worker_id = ?), display = ? WHERE id = ?");
            // As in sendMessage, a worker with no status-2 folder leaves email_folder_id NULL, and
            // a worker with more than one makes the update fail.
            psUpdateStatus3.setInt(1, serialmsg.getWorkerID());
            psUpdateStatus3.setInt(2, display);
            psUpdateStatus3.setInt(3, serialmsg.getMsgID());
            psUpdateStatus3.execute();
        } catch (Exception e) {
            throw new SendException("Błąd podczas zmiany statusu glownego maila seryjnego: " + e);
        }
    }

    /**
     * Returns one row per status bucket with its count. Each union branch yields a row only when
     * that bucket is non-empty. All statuses above 0 are reported as status 1.
     */
    private ResultSet loadSerialMessageStatus(int msgID) throws SQLException {
        Connection connection = ConnectionManager.getConnection();
        try {
            // The same email id is bound four times, once for each branch of the union.
            PreparedStatement ps = connection.prepareStatement("select email_id, 0 as status, count(id) from email_serial where status=0 and email_id=? group by email_id "
                + "union  select email_id, -1 as status, count(id) from email_serial where status=-1 and email_id=? group by email_id "
                + " union  select email_id, 1 as status, count(id) from email_serial where (status>0) and email_id=? group by email_id "
                + "union  select email_id, -2 as status, count(id) from email_serial where (status=-2) and email_id=? group by email_id"
                , ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, msgID);
            ps.setInt(2, msgID);
            ps.setInt(3, msgID);
            ps.setInt(4, msgID);
            ResultSet rs = ps.executeQuery();

            // The result set is returned after the connection has been handed back to the pool.
            // Callers only scroll through it.
            return rs;
        } finally {
            ConnectionManager.returnConnection(connection);
        }
    }

    /**
     * Returns every email_serial row of the master. createReport keeps only the failed ones.
     */
    private ResultSet loadSerialMessageReportData(SendMessage serialmsg) throws SQLException {
        Connection connection = ConnectionManager.getConnection();
        try {
            PreparedStatement ps = connection.prepareStatement("select email_id, address_to, status from email_serial where email_id = ? ",
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, serialmsg.getMsgID());
            ResultSet rs = ps.executeQuery();

            return rs;
        } finally {
            ConnectionManager.returnConnection(connection);
        }
    }

    /**
     * tworzy tresc raportu z adresatami, do ktorych wysylka sie nie powiodla
     */
    private String createReport(SendMessage serialmsg) {
        // Builds the report text: one line with the master's Message-ID, its decoded sender and
        // its send date, followed by every address whose row is retrying (above 0) or has finally
        // failed (-2). On any error the text built so far is returned.
        StringBuilder stringBuilder = new StringBuilder();
        PreparedStatement ps;
        ResultSet rs;

        Connection connection = ConnectionManager.getConnection();
        try {
            try {
                // decodemailaddress is a database function that turns the stored From value into
                // readable text.
                ps = connection.prepareStatement("select id, message_id, decodemailaddress(address_from) as address_from, date_send from email where id=? ", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ps.setInt(1, serialmsg.getMsgID());

                rs = ps.executeQuery();
                // The row is assumed to exist. If it does not, the getString calls throw and the
                // catch returns the partial text.
                rs.next();
                stringBuilder.append("Raport wiadomości pocztowej:");
                stringBuilder.append(rs.getString("message_id"));
                stringBuilder.append(", ");
                stringBuilder.append(rs.getString("address_from"));
                stringBuilder.append(", ");
                stringBuilder.append(rs.getTimestamp("date_send"));
                stringBuilder.append("\n");
                stringBuilder.append("Wysłanie wiadomości nie powiodło się dla adresatów:");
                stringBuilder.append("\n");

                rs = this.loadSerialMessageReportData(serialmsg);
                rs.beforeFirst();
                while (rs.next()) {
                    // Rows with status above 0 are still being retried but are listed as failures
                    // too. The report is sent only when at least one row reached -2.
                    if (rs.getInt("status") > 0 || rs.getInt("status") == -2) {
                        stringBuilder.append(rs.getString("address_to"));
                        stringBuilder.append("\n");
                    }
                }
            } catch (Exception ex) {
                Logger.log(LogLevel.ERROR, "Błąd raportowania korespondencji seryjnej(createReport): " + Logger.stack2string(ex));
                try {
                    // Returns the part of the report built before the failure.
                    return stringBuilder.toString();
                } catch (Exception ex2) {
                    return "Bład raportowania korespondencji seryjnej";
                }
            }
        } finally {
            ConnectionManager.returnConnection(connection);
        }
        return stringBuilder.toString();
    }
    // </editor-fold>

    /**
     * dopisuje do linkow href parametr pi_wb_es z uuid aktualnego maila seryjnego
     *
     * @param input tresc wiadomosci
     * @return tresc z uzupelnionymi linkami
     */
    static String addUuidToHTMLBody(String input) {

        // Appends pi_wb_es=<uuid> to links only while a serial copy is being built, and only when
        // the first pi_server_authorization row (lowest id) has both active and email_serial set
        // to -1. Any database problem returns the text unchanged.
        if (LastEmailSerialuuId == null || LastEmailSerialuuId.equals("")) {
            return input;
        }
        ResultSet rs_pi_server_authorization = null;

        Connection connection = ConnectionManager.getConnection();
        try {
            // The connection is returned in the finally block before the result set is read.
            rs_pi_server_authorization = connection.prepareStatement("SELECT active,email_serial FROM pi_server_authorization ORDER BY id", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery();
        } catch (SQLException ex) {
            return input;
        } finally {
            ConnectionManager.returnConnection(connection);
        }

        try {
            rs_pi_server_authorization.beforeFirst();
            // With no rows, next() returns false and the getInt calls below throw, which returns
            // the input unchanged.
            rs_pi_server_authorization.next();
        } catch (SQLException ex) {
            return input;
        }

        try {
            // Both flags must be -1. Any other combination returns the input unchanged.
            if (rs_pi_server_authorization.getInt("active") == -1 && rs_pi_server_authorization.getInt("email_serial") == -1) {
            } else {
                return input;
            }
        } catch (SQLException ex) {
            return input;
        }

        String idHash = LastEmailSerialuuId;
        // Matches href=" followed by at least two characters, stopping before a quote or a
        // parenthesis. A link that contains ( or ) is matched only partly. The closing quote is
        // then not at the end of the match, and the replacement below finds nothing to change.
        Pattern pattern = Pattern.compile("href=\"([\\s\\S][^(\")]+)");
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            // pomijamy adresy email
            if (!(matcher.group(0).indexOf("@") > 0)) {
                if (matcher.group(0).indexOf("?") > 0) {
                    // replaceAll updates every identical link at once. The matcher still scans the
                    // original text, and a repeated link is not tagged twice, because the updated
                    // text no longer contains the link followed directly by a quote.
                    input = input.replaceAll(Pattern.quote(matcher.group(0) + "\""), Matcher.quoteReplacement(matcher.group(0) + "&pi_wb_es=" + idHash + "\""));
                } else {
                    input = input.replaceAll(Pattern.quote(matcher.group(0) + "\""), Matcher.quoteReplacement(matcher.group(0) + "?pi_wb_es=" + idHash + "\""));
                }
            }
        }
        // The text is returned with all matching links tagged. Text without href attributes comes
        // back unchanged.
        return input;
    }

    /**
     * procedura wysylki gotowej wiadomosci mime z parametrami smtp
     * wskazanego obiektu SendMessage
     *
     @param mime_msg mime msg do wysylki
     @param msg wykorzystywane tylko do pobrania parametrow wysylki
     */
    static void sendMimeMessage(MimeMessage mime_msg, SendMessage msg, Properties props) throws Exception {
        // Sends an already built message with the settings of msg and the given properties.
        // SendFailedException is rethrown unchanged, so callers can look at the rejected
        // addresses, while any other error is wrapped in a SendException. A null message returns
        // without sending.
        if (attachFiles == null) {
            attachFiles = new Vector<String>();
        }

        // The shared attachment list is cleared before sending. Temporary files of the message
        // rebuilt for this send are therefore no longer listed, and deleteOnExit removes them when
        // the JVM exits.
        attachFiles.clear();
        Session session = Session.getInstance(props, null);

        if (mime_msg == null) {
            return;
        }

        // Only protocols 2 and 3 take this branch, and protocol 4 goes to the other one. Both
        // branches connect and send the same way, so the behaviour is set entirely by props.
        if (msg.getCryptographic_protocols_status() == 2 || msg.getCryptographic_protocols_status() == 3) {
            SMTPTransport t = null;
            try {
                t = (SMTPTransport) session.getTransport("smtp");
                //connect
                if (msg.isSmtpAuthorization()) {
                    Logger.log(LogLevel.NOTIFY, "Autoryzowana proba polaczenia server: " + msg.getSmtpServer() + ","
                        + msg.getCryptographic_protocols() + "," + String.valueOf(msg.getServer_port()) + "," + msg.getSmtpLogin());
                    t.connect(msg.getSmtpServer(), msg.getSmtpLogin(), msg.getSmtpPassword());
                    Logger.log(LogLevel.NOTIFY, "Po polaczeniu");
                } else {
                    Logger.log(LogLevel.NOTIFY, "Nieautoryzowana proba polaczenia server: " + msg.getSmtpServer());
                    t.connect(msg.getSmtpServer(), null, null);
                    Logger.log(LogLevel.NOTIFY, "Po polaczeniu");
                }
                //send
                Logger.log(LogLevel.NOTIFY, "Przed wysłaniem");
                // The envelope recipients are taken from the message. For a serial copy this is
                // the single To address set by cloneMimeMessageForSend.
                t.sendMessage(mime_msg, mime_msg.getAllRecipients());
                Logger.log(LogLevel.NOTIFY, "Po wysłaniu");

                // krotka pauza przed zamknieciem polaczenia
                Thread.sleep(1 * 1000);
                t.close();
            } catch (SendFailedException ex) {
                // The connection is closed before the original exception is rethrown.
                t.close();
                Logger.log(LogLevel.NOTIFY, "MailSender", "sendMimeMessage", "SendFailedException, subject: " + mime_msg.getSubject() + ", odbiorca "+mime_msg.getAllRecipients().toString());
                throw ex;
            } catch (Exception ex) {
                try {
                    t.close();
                } catch (Exception ex2) {
                }
                Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania wiadomości: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + msg.getSmtpServer() + ", login: " + msg.getSmtpLogin() + "\n" + Logger.stack2string(ex));
                // Non-address failures are reported with the date, subject, server and login. The
                // caller treats them as retryable.
                throw new SendException("Błąd podczas wysyłania wiadomości seryjnej: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + msg.getSmtpServer() + ", login: " + msg.getSmtpLogin() + "\n" + ex);
            }
        } else {
            // Used for plain connections and for STARTTLS (protocol 4). The properties alone
            // decide whether the connection is upgraded.
            SMTPTransport t = null;
            try {
                t = (SMTPTransport) session.getTransport("smtp");
                //connect
                if (msg.isSmtpAuthorization()) {
                    Logger.log(LogLevel.NOTIFY, "Autoryzowana proba polaczenia server: " + msg.getSmtpServer() + ","
                        + msg.getSmtpLogin());
                    t.connect(msg.getSmtpServer(), msg.getSmtpLogin(), msg.getSmtpPassword());
                    Logger.log(LogLevel.NOTIFY, "Po polaczeniu");
                } else {
                    Logger.log(LogLevel.NOTIFY, "Nieautoryzowana proba polaczenia server: " + msg.getSmtpServer());
                    t.connect(msg.getSmtpServer(), null, null);
                    Logger.log(LogLevel.NOTIFY, "Po polaczeniu");
                }
                //send
                Logger.log(LogLevel.NOTIFY, "Przed wysłaniem");
                t.sendMessage(mime_msg, mime_msg.getAllRecipients());
                Logger.log(LogLevel.NOTIFY, "Po wysłaniu");

                // krotka pauza przed zamknieciem polaczenia
                Thread.sleep(1 * 1000);
                t.close();
            } catch (SendFailedException ex) {
                t.close();
                Logger.log(LogLevel.NOTIFY, "MailSender", "sendMimeMessage", "SendFailedException, subject: " + mime_msg.getSubject() + ", odbiorca "+mime_msg.getAllRecipients().toString());
                throw ex;
            } catch (Exception ex) {
                try {
                    t.close();
                } catch (Exception ex2) {
                }
                Logger.log(LogLevel.ERROR, "Błąd podczas wysyłania wiadomości: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + msg.getSmtpServer() + ", login: " + msg.getSmtpLogin() + "\n" + Logger.stack2string(ex));
                throw new SendException("Błąd podczas wysyłania wiadomości: " + mime_msg.getSentDate() + ":" + mime_msg.getSubject() + ",server: " + msg.getSmtpServer() + ", login: " + msg.getSmtpLogin() + "\n" + ex);
            }
        }
    }
}
