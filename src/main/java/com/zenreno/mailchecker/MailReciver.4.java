package com.zenreno.mailchecker;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;

/**
 * Klasa MailReciver obsluguje pobieranie poczty dla POP3/IMAP.<br />
 */
public class MailReciver {

    private String tagClass = "MailReceiver";
    public volatile WorkerEmail we;
    public volatile Store store;

    /**
     * usuwa maile, ktore sa w bazie, ale nie na serwerze.
     */
    private void imap_DeleteEmailsFromDatabase_query(List<Integer> email_id) {
        String at = "imap_DeleteEmailsFromDatabase_query";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call, email_id.size=" + email_id.size());
        Connection db = ConnectionManager.getConnectionForTransaction();
        try {
            StringBuilder query = new StringBuilder(200);
            for (int i = 0; i < email_id.size(); i++) {
                query.append(email_id.get(i));
                query.append(",");
            }
            query.deleteCharAt(query.length() - 1);
            String emails = query.toString();

            PreparedStatement pst = null;
            try {
                // Everything below is one transaction committed at 64. Any SQLException rolls back
                // all the deletes for this batch, so a batch is either removed completely or not
                // at all.
                pst = db.prepareStatement("SELECT email_delete('" + emails + "', true)");
                // Autocommit is switched off before the first execute, so the email_delete call
                // joins the same transaction as the DELETE statements that follow.
                db.setAutoCommit(false);
                pst.execute();

                // Rows in email_detail and email_client keyed by these email_id values are removed
                // before the email rows with the same ids at 62.
                pst = db.prepareStatement("DELETE FROM email_detail WHERE email_id in(" + emails + ")");
                pst.execute();

                pst = db.prepareStatement("DELETE FROM email_client WHERE email_id in(" + emails + ")");
                pst.execute();

                // wpisy sa tylko dodawane do paczki, paczka nie jest wykonywana
                PreparedStatement pstDeleted = db.prepareStatement("INSERT INTO email_deleted(id, message_id, worker_email_id, message_uid,date_received) SELECT nextval('email_deleted_id_key'), message_id, worker_email_id, message_uid ,date_create FROM email WHERE not (worker_email_id IS NULL) and id = ?");
                for (int i = 0; i < email_id.size(); i++) {
                    pstDeleted.clearParameters();
                    pstDeleted.setInt(1, email_id.get(i));
                    pstDeleted.addBatch();
                }

                pst = db.prepareStatement("DELETE FROM email WHERE id in(" + emails + ")");
                pst.execute();
                db.commit();
                pstDeleted.close();
                db.setAutoCommit(true);
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at,
                        "Skasowano z bazy mail ktorego nie było na serwerze imap - email.id: " + emails);
            } catch (SQLException e) {
                try {
                    db.rollback();
                } catch (SQLException e1) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, Logger.stack2string(e));
                }
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, Logger.stack2string(e));
                SQLException e2 = e.getNextException();
                if (e2 != null) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, Logger.stack2string(e2));
                }
            }
        } finally {
            ConnectionManager.returnConnection(db);
        }
    }

    /**
     * Bulkow zapytania usuwajace maile z bazy na podstawie ich email.id, ktore
     * sa bazie, przesyla je w paczkach 200 sztuk, zabezpiecza tez przed
     * problemem z IN
     */
    private void imap_DeleteEmailsFromDatabase(Vector<Integer> for_delete) {
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, "imap_DeleteEmailsFromDatabase",
                "call, for_delete.size=" + for_delete.size());
        // Ids are sent in slices of at most 200 so that no single IN list grows unbounded. For
        // example, 450 ids give the slices [0,200), [200,400) and [400,450). An empty vector never
        // enters the loop.
        int a = 0;
        int b = 200;
        while (a < for_delete.size()) {
            if (b > for_delete.size()) {
                b = for_delete.size();
            }

            imap_DeleteEmailsFromDatabase_query(for_delete.subList(a, b));
            a = b;
            b += 200;
            // The upper bound is clamped to the size, so the last slice can be shorter than 200,
            // and the loop ends once a reaches the size.
            if (b > for_delete.size()) {
                b = for_delete.size();
            }
        }
    }

    /**
     * usuwa z serwera/bazy foldery, ktore sa oznaczone jako do usuniecia
     */
    public void imap_deleteQueuedFolders() {
        String at = "imap_deleteQueuedFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        Connection db = ConnectionManager.getConnectionForTransaction();
        try {
            connectStore();
            String ids = "";
            try {
                db.setAutoCommit(false);
                PreparedStatement pst = db.prepareStatement(
                        "SELECT id, get_old_email_folder_path_name(id) as folderpath "
                        + " FROM email_folder WHERE deleted=-1 AND worker_id=? ORDER BY id desc", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                pst.setInt(1, we.getWorkerID());
                pst.execute();

                ResultSet rs = pst.getResultSet();
                rs.beforeFirst();
                int ilosc_folderow = 0;
                while (rs.next()) {
                    // The path stored in the database is translated to IMAP folder names, and its
                    // separators are replaced with the delimiter the server reports for its
                    // default folder.
                    String folderFullName = this.imap_replaceWithIMAPDelimiter(this.imap_TranslateFoldersNamesToIMAP(rs.getString("folderpath")), this.store.getDefaultFolder().getSeparator());

                    Folder folder = this.store.getFolder(folderFullName);
                    Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "Usuwam folder: " + folder.getFullName());

                    // A folder that no longer exists on the server still has its id collected
                    // below, so its database row is removed as well.
                    if (folder.exists()) {
                        this.imap_deleteIMAPFolder(folder);
                    } else {
                        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at,
                                "Folder: " + folder.getFullName() + " not exists() ");
                    }
                    ids += rs.getInt("id") + ",";
                    ilosc_folderow++;
                }
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at,
                        ilosc_folderow + " folder/ow do usuniecia");

                // When nothing is marked deleted=-1, the empty transaction is committed and the
                // method returns. The finally block still restores autocommit.
                if (ids.length() == 0) {
                    db.commit();
                    return;
                }

                // This drops the trailing comma, so "12,7," becomes "12,7" for the IN lists below.
                if (ids.trim().endsWith(",")) {
                    ids = ids.trim().substring(0, ids.length() - 1);
                }

                // Mails with deleted=0 and display=0 in the folders being removed are moved to
                // this worker's folder with status=3 before the folder rows are deleted.
                pst = db.prepareStatement("UPDATE email SET email_folder_id = " 
		                + "(SELECT id FROM email_folder WHERE status = 3 and worker_id = ?) WHERE deleted=0 and display = 0 "
                        + " AND email_folder_id in(" + ids + ")");
                pst.setInt(1, we.getWorkerID());
                pst.execute();
		        
                // The deleted=-1 and worker_id conditions are repeated here, so only rows that
                // were marked for this worker can be removed.
                pst = db.prepareStatement("DELETE FROM email_folder WHERE deleted=-1 AND worker_id=? AND id in(" + ids + ")");
                pst.setInt(1, we.getWorkerID());
                pst.execute();
                db.commit();
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at, "Usunięto foldery z bazy.");
            } catch (SQLException e) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, "DELETE FROM email_folder WHERE deleted=-1 AND worker_id=" + we.getWorkerID() + " AND id in(" + ids + ")");
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, "Błąd podczas usuwania folderów: " + Logger.stack2string(e));
                try {
                    db.rollback();
                } catch (SQLException e1) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, e1.getMessage());
                }
            } catch (MessagingException e) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, "Błąd podczas usuwania folderów: " + Logger.stack2string(e));
                try {
                    db.rollback();
                } catch (SQLException e1) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, e1.getMessage());
                }
            } finally {
                try {
                    if (this.store.isConnected()) {
                    }
                    db.setAutoCommit(true);
                } catch (SQLException e) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
                }
            }
        } finally {
            ConnectionManager.returnConnection(db);
        }
    }

    /**
     * Oznacza jako do usuniecia (deleted=-1) przeniesione foldery (deleted=-2),
     * w ktorych nie ma juz wiadomosci.
     */
    public void imap_deleteMovedFolders() {
        String at = "imap_deleteMovedFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        Connection db = ConnectionManager.getConnectionForTransaction();
        try {
            // The left join gives a folder with no email rows an email_count of 0, so empty moved
            // folders (deleted=-2) are switched to deleted=-1.
            PreparedStatement pst = db.prepareStatement(
                    "UPDATE email_folder SET deleted=-1 WHERE id IN (("
                    + "select ef.id from (select ef.id, count(e.id) as email_count from email_folder ef"
                    + " left join email e on e.email_folder_id = ef.id where ef.deleted=-2"
                    + " and ef.worker_id=? group by ef.id) as ef where ef.email_count = 0));", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            pst.setInt(1, we.getWorkerID());
            pst.execute();

            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "Foldery przeniesione zostały oznaczone do usuniecia");
        } catch (SQLException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, "Błąd: " + Logger.stack2string(e));
        } finally {
            ConnectionManager.returnConnection(db);
        }
    }

    /**
     * Rozpoczyna proces przegladania folderow, oraz pobierania z nich wiadomosci
     */
    private int imap_FetchMessagesFromAllFolders() {
        String at = "imap_FetchMessagesFromAllFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        try {
            return this.imap_GetFolder(this.store.getDefaultFolder());
        } catch (MessagingException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }
        return 0;
    }

    /**
     * Rozpoczyna od folderu domyslnego czyszczenie tabeli email_deleted.
     *
     * @param db polaczenie z baza
     */
    private int imap_DeleteFromEmailDeleted(Connection db) {
        String at = "imap_DeleteFromEmailDeleted";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        try {
            return this.imap_GetFolderToDeleteFromEmailDeleted(this.store.getDefaultFolder(), db);
        } catch (MessagingException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }
        return 0;
    }

    /**
     * Usuwa z tabeli email_deleted wpisy wiadomosci, ktorych nie ma juz w folderze na serwerze
     *
     * @param folder folder z ktorego maja pobrane zostac wiadomosci
     * @param db polaczenie z baza, oddawane do puli po zatwierdzeniu zmian
     * @return zawsze 0
     */
    private int pop_DeleteFromEmailDeleted(Folder folder, Connection db) throws MessagingException {
        String at = "pop_DeleteFromEmailDeleted";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at, "Pobrano folder " + folder.getFullName() + ".");
        try {
            // The folder is closed without expunging and then reopened READ_ONLY, so it is always
            // in read-only mode here whatever mode it was open in before.
            if (folder.isOpen()) {
                folder.close(false);
            }
            if (!folder.isOpen()) {
                folder.open(Folder.READ_ONLY);
            }

        } catch (MessagingException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver", "pop_DeleteFromEmailDeleted",
                    "Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)" + folder.getFullName()
                    + ", serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ", protocol"
                    + we.getProtocol() + "):\n" + Logger.stack2string(e));
            // If the folder cannot be opened, email_deleted is left untouched.
            return 0;
        }

        //pobiera wszystkie wiadomosci z folderu
        Logger.log(we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", "pop_DeleteFromEmailDeleted", "Usuwanie z bazy usunietych wiadomosci nie znajdujacych sie na serwerze.");
        Message[] messages = null;
        try {
            messages = this.getMessagesFromFolder(folder);
        } catch (Exception e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver", "pop_DeleteFromEmailDeleted",
                    "Błąd podczas pobierania wiadomości z folderu, serwer (Nazwa: "
                    + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e));
        }

        try {
            // This builds one placeholder per message with a leading comma. For example, 3
            // messages give ",?,?,?," and then ",?,?,?" once the last comma is cut.
            StringBuilder q = new StringBuilder(messages.length * 2);
            if (messages.length > 0) {
                q.append(",");
            }
            for (int i = 0; i < messages.length; i++) {
                q.append("?,");
            }
            String w = q.toString();
            // With no messages the string is empty and contains no comma, so nothing is cut.
            if (w.contains(",")) {
                w = String.copyValueOf(w.toCharArray(), 0, w.length() - 1);
            }

            // The fixed literal keeps the NOT IN list non-empty. With zero messages on the server,
            // every email_deleted row of this account (worker_email_id = we.getID()) is deleted.
            PreparedStatement pst = db
                    .prepareStatement("DELETE FROM email_deleted WHERE worker_email_id=" + we.getID() + " and (message_id not in ('takiego na pewno nie ma'" + w.trim() + "))");
            for (int i = 0; i < messages.length; i++) {
                // Parameter i+1 is bound to the message id of messages[i], matching the order of
                // the placeholders.
                pst.setString(i + 1, EmailInserter.getMessageID(messages[i]));
            }
            int usuniete = pst.executeUpdate();
            db.commit();
            ConnectionManager.returnConnection(db);
            Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at,
                    "Usunieto z bazy usunietych wiadomosci:" + usuniete);
        } catch (Exception e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at,
                    "Błąd podczas usuwania z bazy usunietych wiadomosci:\n" + Logger.stack2string(e));
        }
        //zamyka folder

        folder.close(false);
        return 0;
    }

    /**
     * @return Message[] - maile z folderu; dla konta IMAP z wlaczona data graniczna tylko nowsze od niej
     */
    private Message[] getMessagesFromFolder(Folder folder) throws MessagingException {
        String at = "getMessagesFromFolder";
        boolean getAfterDateEnabled = we.isGetAfterDateEnabled();
        boolean imapAccount = we.isImapAccount();
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, String.format("call, folder=%s, getAfterDate.isEnabled=%s", folder.getFullName(), getAfterDateEnabled));
        // The date filter applies only to IMAP accounts with the option enabled. Otherwise every
        // message in the folder is returned.
        if (getAfterDateEnabled && imapAccount) {
            Date getAfterDate = we.getGetAfterDate();
            // ComparisonTerm.GT matches only messages received strictly after the configured date.
            ReceivedDateTerm newerThan = new ReceivedDateTerm(ComparisonTerm.GT, getAfterDate);
            Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at,
                    "Pobieram wiadomości nowsze niż: " + Utils.dateToString(getAfterDate));
            return folder.search(newerThan);

        } else {
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at,
                    "Pobieram wszystkie wiadomości z folderu ... ");
            return folder.getMessages();
        }
    }


}
