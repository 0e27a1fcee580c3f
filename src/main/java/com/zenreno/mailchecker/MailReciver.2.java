package com.zenreno.mailchecker;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Message;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

/**
 * Removes queued mails from the mail server and the database, fetches messages and creates IMAP
 * folders, all for the account in we.
 */
public class MailReciver {
    private String tagClass = "MailReceiver";
    
    /**
     * Replaced on every imap_ChangeDBMailUID call.
     */
    private PreparedStatement psUpdateEmailUID;
    /**
     * Volatile so a value set by another thread is seen here without locking.
     */
    public volatile Store store;    
    public  volatile WorkerEmail we;
    /**
     * Folder names containing these are skipped. % is a wildcard in IMAP LIST patterns.
     */
    private String[] imapFolderUnsupportedChars = { "+", "%", "$"};
    
    /**
    * Kasuje maile przeznaczone do usunięcia (DELETED=-1)
    */
   public  void deleteQueuedMails() throws MessagingException{
        final String methodName = "deleteQueuedMails";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName, "call");
      
        Connection dbConn = ConnectionManager.getConnectionForTransaction();
        
        String sql = null;
        try{
            dbConn.setAutoCommit(false);
            
            // Consistency check: actions of mails due for deletion whose status is not 10, 29 or 7
            // are only logged and not deleted below.
            sql = "/*POCZATEK USUWANIE*/ select array( select act.id from email em inner join action act ON act.email_id=em.id inner join action_type actt ON actt.id=act.action_type_id " +
                  "where (em.deleted=-1 or display=0) AND actt.status not in (10,29,7) ) as act_ids";
            PreparedStatement psExtra = dbConn.prepareStatement(sql,
                                                                ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                ResultSet.CONCUR_READ_ONLY);

            ResultSet rsExtra = psExtra.executeQuery();
            // An array subquery always returns exactly one row, so next() is not checked.
            rsExtra.next();
            
            // "{}" is how PostgreSQL prints an empty array.
            if(rsExtra.getString("act_ids").compareTo("{}")!=0){
                Logger.log(we.getID(), Logger.LogLevel.WARNING, "MailReciver", "deleteQueuedMails", "Niespójna baza danych(złe połączenie z tabela email) dla zdarzeń: "+ rsExtra.getString("act_ids"));
            }
            rsExtra.close();
            
            // With this option, rows with display=0 are also selected.
            String deleteNotVisibleEmail = "";
                if(we.isDeleteNotVisibleEmail()){
                deleteNotVisibleEmail = " OR display=0";
            }
            // At most 50 mails per call; the rest wait for later calls.
            sql = "SELECT id, message_uid, get_email_folder_path(email_folder_id) as folderpath, imap_path, deleted, display FROM email WHERE (deleted = -1 " + deleteNotVisibleEmail + ") " +
                  "AND worker_email_id="+this.we.getID() +
                  " order by deleted asc LIMIT 50";
            
            psExtra = dbConn.prepareStatement(sql,
                                                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                        ResultSet.CONCUR_UPDATABLE);

            rsExtra = psExtra.executeQuery();
            
            String deletedMails = "";
            int deletedMailCounter = 0;
            
            if(!store.isConnected()) connectStore();
            
            while(rsExtra.next()){
                try{
                    if (we.getProtocol() == 0) {
                        if(rsExtra.getInt("deleted")==-1) {
                            // For POP3 the mail is only removed from the database. Only rows with
                            // deleted=-1 are counted and listed; nothing is done on the server.
                            deletedMails += ", " + rsExtra.getString("id");
                            deletedMailCounter++;
                        }
                    } else {
                        // The id is listed before the server removal runs, so the database row is
                        // still deleted when the server step below fails.
                        if(rsExtra.getInt("deleted")==-1) {
                            deletedMails += ", " + rsExtra.getString("id");
                        }                        
                        // For IMAP every row counts toward the logged total, including display=0
                        // rows that are not in the id list.
                        deletedMailCounter++;
                        
                        Folder removeFrom = null;
                        Message message = null;
                        //pobieram folder, z którego mam wiadomość usunąć
                        if(rsExtra.getString("imap_path")!=null){
                            removeFrom =  this.imap_FindMessageFolder(rsExtra.getString("imap_path"));
                        }
                        //jeśli folder istnieje
                        if(removeFrom!=null && !removeFrom.getFullName().isEmpty() && removeFrom.exists()){
                            if(removeFrom.exists()){
                                if(!removeFrom.isOpen()) removeFrom.open(Folder.READ_WRITE);
                            }
                            //pobieram wiadomosc z serwera, parametr UID z bazy
                            try{
                                message = ((IMAPFolder) removeFrom).getMessageByUID(rsExtra.getLong("message_uid"));
                            }catch (Exception ex){
                                Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver", methodName, "Błąd podczas pobierania maila z serwerze: "+rsExtra.getInt("id") + " Bład: "+Logger.stack2string(ex));
                                continue;
                            }   

                            if (message != null) {
                                message.setFlag(Flags.Flag.DELETED, true);
                                
                                if(!message.isSet(Flags.Flag.DELETED)) Logger.log(we.getID(), Logger.LogLevel.ERROR, methodName + "(): ustawienie flagi DELETED dla wiadomości nie powiodło się , UID: "+rsExtra.getLong("message_uid"));
                                
                                // Setting the flag alone does not remove the message. The expunge
                                // removes everything flagged in the folder.
                                if(message.getFolder().expunge().length<=0 ) Logger.log(we.getID(), Logger.LogLevel.NOTIFY, methodName + "(): 0 wiadomości wykreślonych na serwerze z folderu " + message.getFolder().getName());
                            }
                            // false means no second expunge on close.
                            removeFrom.close(false);
                        }
                    }
                } catch(Exception e){
                    Logger.log(this.we.getID(), Logger.LogLevel.ERROR, "MailReciver", methodName, "Błąd podczas usuwania maila z serwera: "+Logger.stack2string(e));
                }                    
            }
            rsExtra.close();
            // Nothing to delete: commit and return. The finally block still returns the connection
            // and disconnects.
            if(deletedMails.equals("")){
                Logger.log(this.we.getID(), Logger.LogLevel.INFO, "MailReciver", methodName, "Brak wiadomości do usunięcia.");
                dbConn.commit();
                return;
            }
            // Turns the collected text into an SQL list, for example ", 12, 15" becomes "(12,
            // 15)".
            deletedMails = "("+deletedMails.replaceFirst(", ", "")+")";
            
            Logger.log(this.we.getID(), Logger.LogLevel.INFO, "MailReciver", methodName, "Usuwanie "+deletedMailCounter+" skolejkowanych wiadomości...");
            
            sql = "select array( select act.id from email em inner join action act ON act.email_id=em.id inner join action_type actt ON actt.id=act.action_type_id " +
                  "where (em.deleted=-1 or display=0) AND actt.status in (10,29,7) AND act.email_id in "+ deletedMails +") as act_ids";
            psExtra = dbConn.prepareStatement(sql,
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            rsExtra = psExtra.executeQuery();
            rsExtra.next();
            // Strips the braces of the PostgreSQL array text, so "{5,8}" becomes "5,8" and "{}"
            // becomes an empty string.
            String actionIDList = rsExtra.getString("act_ids").substring(1, rsExtra.getString("act_ids").length()-1);
            // Keeps the IN list non-empty so the statements below stay valid SQL when no action
            // matched.
            if (actionIDList.length()==0) actionIDList = "-111";
            
            // Rows referring to the actions are removed first, and the actions themselves after
            // them. Workflow rows that point to them as the next action are unlinked or deleted.
            // Keep this order when adding tables.
            dbConn.prepareStatement("DELETE FROM workflow_action WHERE action_id in ("+  actionIDList +")"
            ).execute();
                            
            dbConn.prepareStatement("UPDATE workflow_action SET action_next_id = null WHERE action_next_id in("+ actionIDList +")" +
                                    " AND action_id IS NOT NULL "
                                    ).execute();
              
            dbConn.prepareStatement("DELETE FROM workflow_action WHERE action_next_id in ("+ actionIDList +")" +
                                    " AND action_id IS NULL "
                                   ).execute();
            
            dbConn.prepareStatement("DELETE FROM attribute_action WHERE action_id in ("+  actionIDList +")"
            ).execute();
              
            dbConn.prepareStatement("DELETE FROM discount_rule_detail_run WHERE discount_rule_detail_id in (SELECT id from discount_rule_detail where email_id in "+ deletedMails +") "
            ).execute();
            
            dbConn.prepareStatement("DELETE FROM discount_rule_detail WHERE email_id in "+  deletedMails +""
            ).execute();
            
            dbConn.prepareStatement("DELETE FROM action WHERE id in ("+  actionIDList +")"
            ).execute();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Usunięto zdarzenia maili z action.");
            
            dbConn.prepareStatement("DELETE FROM attach WHERE action_id IN ("+  actionIDList +")"
            ).execute();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Usunięto załączniki powiązane z action.");
            
            dbConn.prepareStatement("DELETE FROM email_detail WHERE email_id in "+  deletedMails +""
            ).execute();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Usunięto maile z email_detail.");
            
            dbConn.prepareStatement("DELETE FROM email_client WHERE email_id in "+  deletedMails +""
            ).execute();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Usunięto maile z email_client.");
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "INSERT INTO email_deleted(id, message_id, worker_email_id, message_uid,date_received) " +
                "SELECT nextval('email_deleted_id_key'), message_id, worker_email_id, message_uid ,date_create FROM email WHERE not (worker_email_id IS NULL) and id in "+  deletedMails);
            //insert into table email_deleted deleted emails
            int del = dbConn.prepareStatement("INSERT INTO email_deleted(id, message_id, worker_email_id, message_uid,date_received) " +
                "SELECT nextval('email_deleted_id_key'), message_id, worker_email_id, message_uid ,date_create FROM email WHERE not (worker_email_id IS NULL) and id in "+  deletedMails
            ).executeUpdate();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Dodano usunięte maile do email_deleted: "+ del);
            
            dbConn.prepareStatement("/*KONIEC USUWANIE*/ DELETE FROM email WHERE id in "+  deletedMails 
            ).execute();
            
            // All database deletes are committed together. On any error the rollback undoes them,
            // but messages already expunged on the server stay gone.
            dbConn.commit();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Zakończenie procedury usuwania wiadomości.");
        } catch(Exception e){
            try{ dbConn.rollback(); } catch(SQLException err){};
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver", methodName,"Błąd podczas usuwania maili: "                +Logger.stack2string(e));
        } finally{
            // Runs on every path, so each call ends with the store disconnected.
            ConnectionManager.returnConnection(dbConn);
            this.Disconnect();
        }
        
   }
    
    public boolean Connect() {
        final String methodName = "Connect";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName, "call");
        
        return connectStore();
    }
    
    public boolean Disconnect() {
        final String methodName = "Disconnect";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName,"call");
        try {

            // If the store still reports connected after the first close, it is closed once more.
            if(this.store.isConnected()) {
                store.close();
            }
            if (this.store.isConnected()) {
                store.close();
            }
        } catch (MessagingException ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, this.tagClass, methodName, 
                    "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(ex));
            // false only when closing threw. The store state is then unknown.
            return false;
        }
        return true;
    }
    
    public int fetchNewMessages() throws Exception {
        final String methodName = "fetchNewMessages";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName,"call");
        int fetchedMessages = 0;
        
        // Returns 0 when the connection cannot be made.
        if ( this.Connect() ) {
            fetchedMessages = imap_FetchMessagesFromAllFolders();
        }
        
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName, "Return: " + fetchedMessages);
        return fetchedMessages ;
    }
    
    
    public int fetchDeleteFromEmailDeleted() throws Exception {
        Logger.log(this.we.getID(), Logger.LogLevel.DEBUG, this.tagClass, "fetchDeleteFromEmailDeleted", "call");
        
        int fetchedDeletedMessages = 0;
        
        Connection dbConn = ConnectionManager.getConnectionForTransaction();
        try {
            // The connection is returned even if fetching throws.
            if ( this.Connect() ) fetchedDeletedMessages = imap_DeleteFromEmailDeleted(dbConn);
        } finally {
            ConnectionManager.returnConnection(dbConn);
        }
        
        return fetchedDeletedMessages;
    }
    
    // ------------- SQL Query --------------------------------------------------------------------
    
    /**
     * Szuka aktywnej grupy zdarzeń firmy, a gdy nie znajdzie tworzy ją i wstawia do bazy.
     * @return ID znalezionej badź utworzonej grupy zdarzeń firmy.
     */
   
    static int findOrCreateActionGroup(Connection dbConn) throws SQLException {
        // Takes the first active group (status 4) of a company with status 2. Otherwise it inserts
        // one, filling each reference with the lowest matching id.
        String sql = "SELECT action_group.id FROM action_group, company WHERE action_group.company_id = company.id and action_group.status = 4 and company.status = 2";
        ResultSet rs = dbConn.prepareStatement(sql,
                                                                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                        ResultSet.CONCUR_UPDATABLE).executeQuery();
        if (rs.first()) {
            int actionGroupId = rs.getInt("id");
            rs.close();
            return actionGroupId;
        } else {
            int actionGroupId = Utils.getNextID(dbConn, "action_group");
            dbConn.prepareStatement("INSERT INTO action_group(id, name, company_id, date_open, status, priority_id, action_group_status_id, " +
                          "worker_id, principal_id, action_group_type_id) " +
                          "VALUES("+actionGroupId+", 'E-mail', (SELECT min(id) FROM company WHERE status = 2), now(), 4, " +
                          "(SELECT min(id) FROM priority WHERE status = 1), (SELECT min(id) FROM action_group_status WHERE status = 1), " +
                          "(SELECT min(id) FROM worker WHERE administrator = -1), (SELECT min(id) FROM worker WHERE administrator = -1), " +
                          "(SELECT min(id) FROM action_group_type WHERE status = 1))"
            ).execute();
            return actionGroupId;
        }
    }
       
    
    
    
    
    /**
     * Returns the id of the action linked to the replied-to mail. If that mail has no action, it
     * returns the mail id. It returns 0 when no mail matches and -1 on an SQL error. Other errors
     * keep whatever value was reached.
     */
    private static int getReplyToID(Message message, WorkerEmail we, Connection dbConn) {
        final String methodName = "imap_CreateFolderOnIMAPServer";
        final String tagClass = "MainReceiver";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call");
        
        int replyToID = 0;
        String replyToMessageID = null;
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "Pobieram identyfikator wiadomości (Reply)...");
        
        try {
            if (we.getProtocol() == 0) {
                // Multiple header values are joined with a space. With no header the value is
                // null, and "message_id = NULL" matches no row.
                replyToMessageID = ((POP3Message) message).getHeader("In-Reply-To"," ");
            } else {
                replyToMessageID = ((IMAPMessage)message).getHeader("In-Reply-To"," ");
            }
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "Szukam dla In-Reply-To: " + replyToMessageID);
            PreparedStatement ps = dbConn.prepareStatement("SELECT id FROM email WHERE message_id = ?");
            
            ps.setString(1, replyToMessageID);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                replyToID = rs.getInt("id");
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "Znaleziony identyfikator wiadomości (Reply): " + replyToMessageID + " (id: " + rs.getString("id") + ")");
            }
            ps = dbConn.prepareStatement("SELECT id FROM action WHERE email_id = ?");
            // When no mail was found this looks up email_id 0.
            ps.setInt(1, replyToID);
             rs = ps.executeQuery();
            if(rs.next()) {
                // zwracane jest ID zdarzenia powiązanego z mailem
                replyToID = rs.getInt("id");
            }
            
        } catch (SQLException ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName, "Błąd SQL podczas pobierania ReplyToID:\n" + Logger.stack2string(ex));
            replyToID = -1;
        } catch (Exception ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName, "Błąd podczas pobierania ReplyToID:\n" + Logger.stack2string(ex));
        }
        return replyToID;
    }
        
    
    private void imap_ChangeDBMailUID(int emailID, long oldUID, long newUID, String imapPath, String imapHost) {
        final String methodName = "imap_ChangeDBMailUID";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call, emailID=" + emailID + ", oldUID=" + oldUID + ", newUID=" + newUID + ", imapPath=" + imapPath + ", imapHost=" + imapHost);
        String sql = "UPDATE email SET message_uid=?, imap_path=?, imap_host=? WHERE id=?";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "SQL: " + sql);
        // Uses its own connection and commits independently of any caller's transaction. Errors
        // are logged, not thrown. oldUID is only logged.
        Connection dbConn = ConnectionManager.getConnectionForTransaction();
        try{
            this.psUpdateEmailUID = dbConn.prepareStatement(sql);
            this.psUpdateEmailUID.setLong(1, newUID);
            this.psUpdateEmailUID.setString(2, imapPath);
            this.psUpdateEmailUID.setString(3, imapHost);
            this.psUpdateEmailUID.setInt(4, emailID);
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "execute...");
            this.psUpdateEmailUID.execute();
            dbConn.commit();
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "commited");
        } catch(Exception e){
             Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
                     "Błąd podczas zmiany email.message_uid wiadomosci: " + Logger.stack2string(e));
        } finally{
            ConnectionManager.returnConnection(dbConn);
        }
    }
    
    private void imap_CreateFolderOnIMAPServer(Folder newFolder) {
        final String methodName = "imap_CreateFolderOnIMAPServer";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call, newFolder=" + newFolder.getFullName());
        try {
            // Waits one second before each folder creation. An interrupt is printed and the
            // creation goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        try {
            // The folder may hold both subfolders and messages.
            newFolder.create(Folder.HOLDS_FOLDERS + Folder.HOLDS_MESSAGES);
            newFolder.setSubscribed(true);
        } catch (MessagingException ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
                    "Błąd podczas tworzenia folderu: " + newFolder.getFullName() + ", " + Logger.stack2string(ex));
        }
        Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono folder " + newFolder.getFullName() + " na serwerze IMAP");
    }
   
    
    
    private void imap_CreateNewFolders(Connection dbConn) throws SQLException, MessagingException {
        final String methodName = "imap_CreateNewFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName,"call");
       
        String sql = null;
        PreparedStatement psTmp = null;
        
        try{
            // Only folders with status 0 and no UIDVALIDITY, which are not yet created on the
            // server, are picked. The ascending path order puts a parent before its children, so
            // the parent exists when a child is created.
            sql = "select ef.id, get_email_folder_path(ef.id) as fpath from email_folder ef "+
                  "inner join worker_email we ON we.worker_id=ef.worker_id "+
                  "where we.id=? and ef.status=? and ef.uidvalidity is null and ef.deleted=0 order by fpath asc";

            psTmp = dbConn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            psTmp.setInt(1, this.we.getID());
            psTmp.setInt(2, 0);
            psTmp.execute();

            ResultSet rsTmp = psTmp.getResultSet();
            rsTmp.beforeFirst();

            while(rsTmp.next()){
                try{
                    // Folder names are translated first, then the path separator is replaced by
                    // the server's own.
                    String newFolderPath = imap_replaceWithIMAPDelimiter(imap_TranslateFoldersNamesToIMAP(rsTmp.getString("fpath")), this.store.getDefaultFolder().getSeparator());
                    Folder newFolder = this.store.getFolder(newFolderPath);

                    if (!folderNameIsValid(newFolder.getName())) {
                        Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, methodName, "Nazwa folderu zawiera NIEPRAWIDŁOWY ZNAK: " + getUnsupportedCharsForMessage());
                        Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, methodName, "Na tym folderze nie będą wykonywane operacje.");
                        continue;
                    }

                    if (!newFolder.exists()) {
                        imap_CreateFolderOnIMAPServer(newFolder);
                        // Storing the UIDVALIDITY keeps this folder out of the next run's query.
                        imap_updateUIDValidity(rsTmp.getInt("id"), ((IMAPFolder)newFolder).getUIDValidity(), dbConn);
                    }
                } catch(Exception e){
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
                     "imap_CreateNewFolders błąd odczytu folderu z bazy email_folder_id = "+ rsTmp.getString("id") +":" +
                     Logger.stack2string(e));
                }
            }
        }catch(SQLException sqle) {
           Logger.log(Logger.LogLevel.ERROR, tagClass, methodName,
                  "Błąd przy odczycie wszystkich folderów z bazy dla email_worker.id "+this.we.getWorkerID());
           // Rethrown wrapped, so the caller sees the failure.
           throw new SQLException(sqle);
        }
    }

    private String getUnsupportedCharsForMessage() {
        String message = "";
        // Joins the characters with single spaces, for example "+ % $".
        for (int idx=0; idx<imapFolderUnsupportedChars.length; idx++) {
            if (idx==0) message = imapFolderUnsupportedChars[idx]; 
            else {
                message += " " + imapFolderUnsupportedChars[idx];
            }
        }
        
        return message;
    }
}
