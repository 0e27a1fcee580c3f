package com.zenreno.mailchecker;

import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Keeps the email table in step with an IMAP store. It removes database rows for folders and
 * messages that are gone from the server, and it uploads messages that have no UID yet.
 */
public class MailReciver {

    private String tagClass = "MailReceiver";
    public volatile Store store;
    private Session session;
    public volatile WorkerEmail we;
    private String[] imapFolderUnsupportedChars = {"+","%","$"};

    
    /**
     * A name is invalid if it contains any of "+", "%" or "$" anywhere. A null name throws
     * NullPointerException.
     */
    private boolean folderNameIsValid(String folderName){
        for (String s: imapFolderUnsupportedChars){
            if (folderName.contains(s)) {
                return false;
            }
        }
        return true;
    }

    private void imap_updateUIDValidity(int folder_id, long uidvalidity, Connection conn){
        String tag = "imap_updateUIDValidity";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call, folder_id=" + folder_id + ", uidvalidity=" + uidvalidity );
        
        try{
            
            PreparedStatement pst = conn.prepareStatement("UPDATE email_folder SET uidvalidity=? where id=?");
            pst.setLong(1, uidvalidity);
            pst.setInt(2, folder_id);
            int i = pst.executeUpdate();
            
            // Zero updated rows means no email_folder row has this id.
            if (i==0){
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd przy aktualizacji uidvalidity: funkcja imap_updateUIDValidity");
            }
            
        } catch (SQLException s) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd przy aktualizacji uidvalidity: funkcja imap_updateUIDValidity: " + Logger.stack2string(s));
        }
    }    
    
    private void imap_setUIDValidity(int folder_id, long uidvalidity, Connection conn){
        String tag = "imap_setUIDValidity";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call, folder_id=" + folder_id + ", uidvalidity=" + uidvalidity );
        
        try{
            
            // The "uidvalidity is null" condition makes this set-once. The first stored value
            // sticks, and later calls change nothing and log nothing, unlike
            // imap_updateUIDValidity, which overwrites.
            PreparedStatement pst = conn.prepareStatement("UPDATE email_folder SET uidvalidity=? where id=? and uidvalidity is null");
            pst.setLong(1, uidvalidity);
            pst.setInt(2, folder_id);
            pst.executeUpdate();
            
        } catch (SQLException s) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd przy aktualizacji uidvalidity: " + Logger.stack2string(s));
        }
    }     
    
    private boolean imap_deleteIMAPFolder(Folder f){
        
        String tag = "imap_deleteIMAPFolder";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call, folder=" + f.getFullName() );
        
        try{

            boolean is_ok = false;
            
            // The folder is unsubscribed first, so it does not stay in the subscription list after
            // deletion.
            if (f.isSubscribed()){
                
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "unsubscribe folder, f=" + f.getFullName() );
                
                
                f.setSubscribed(false);
            } 
            
            // With false, subfolders are not deleted along with the folder. The method returns
            // false both when the server refuses and on any MessagingException.
            is_ok = f.delete(false); 
            
            if (is_ok){
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "deleted folder, f=" + f.getFullName() );
            
            } else {
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "cannot deleted folder, f=" + f.getFullName() );
            
            }
            
            return is_ok;
            
        } catch (MessagingException m) {

            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd podczas kasowania folderu IMAP: " + Logger.stack2string(m));        
        }    
        
        return false;
    }

    /**
     * The Long values are unboxed, so a null element throws NullPointerException. An empty vector
     * gives an empty array.
     */
    private long[] VectorToArray(Vector<Long> v) {
        long[] result = new long[v.size()];

        for (int i = 0; i < v.size(); i++) {
            result[i] = v.elementAt(i);
        }

        return result;
    }
    // @param path  ścieżka wiadomości na serwerze
    // @return ścieżka bez folderu nadrzędnego i separatora

    private String imap_cutFolderPath(String path, String delimiter){
        return (path.substring(delimiter.length() + 1, path.length()));
    }
    
    public void imap_DeleteNonExistFolders(Connection conn){
        String tag = "imap_DeleteNonExistFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call");
        
        try {
            
            connectStore();

            // Only folders with status 0 and a recorded uidvalidity are checked, so folders never
            // seen on the server are left in place.
            PreparedStatement ps = conn.prepareStatement("select ef.id as id, get_email_folder_path(ef.id) as folderpath from email_folder ef where worker_id = ? and ef.status = 0 and ef.uidvalidity is not null;",
                        ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, we.getWorkerID());
            ps.execute();

            ResultSet rs = ps.getResultSet();
            rs.beforeFirst();
            // The list starts with -1 so that "in (...)" stays valid SQL when no folder is
            // missing. Only integers from getInt are appended, e.g. "-1,12,40".
            String fds = "-1";
            int num = 0;
            
            while (rs.next()){
                
                // The path is rebuilt with the server's own hierarchy separator before the lookup.
                String folderPath = imap_replaceWithIMAPDelimiter(imap_TranslateFoldersNamesToIMAP(rs.getString("folderpath")), store.getDefaultFolder().getSeparator());
                
                Folder f = store.getFolder(folderPath);

                if (!f.exists()){
                    
                    //brak folderu na serwerze - folder i jego maile zostaną usunięte z bazy
                    Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "Brak folderu na serwerze: "+ folderPath +" - folder zostanie usuniety z bazy danych");
                    Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, tag, "Brak folderu na serwerze: " + f.getFullName() + " - folder zostanie usuniety z bazy danych");
                    
                    fds = fds + "," + rs.getInt("id");
                    num++;
                }
            }

            Vector<Integer> idsToDelete = new Vector<Integer>();

            PreparedStatement ps2 = conn.prepareStatement("select id from email where email_folder_id in (" + fds + ");",
                                                        ResultSet.TYPE_SCROLL_SENSITIVE,
                                                        ResultSet.CONCUR_READ_ONLY);

            ps2.execute();
            ResultSet rs2 = ps2.getResultSet();
            rs2.beforeFirst();

            while (rs2.next()){
                    idsToDelete.add(rs2.getInt("id"));
            }
            // Emails of the missing folders are deleted before the folders themselves, so no email
            // row is left pointing at a removed folder id.
            imap_DeleteEmailsFromDatabase(idsToDelete);

            // Deletion is also limited to this worker's folders.
            PreparedStatement ps3 = conn.prepareStatement("DELETE FROM email_folder WHERE worker_id=? AND id in(" + fds + ")");
            ps3.setInt(1, we.getWorkerID());
            ps3.execute();
            
            Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, tag, "Liczba folderów nieodnalezionych na serwerze IMAP: " + num);
            

        } catch (SQLException s) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd podczas usuwania folderów: " + Logger.stack2string(s));
        } catch (MessagingException m) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd podczas usuwania folderów: " + Logger.stack2string(m));
            
        } finally {
            if (store.isConnected()){ 
            } 
                    
            try{
                // Autocommit is restored to true whether or not the cleanup succeeded.
                conn.setAutoCommit(true);
            } catch (SQLException s){
                Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(s));
            }            
            
        }
        
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "end" );
        
    }    

    void imap_DeleteNonExistEmails(Connection conn, String folderName) {
        String tag = "imap_DeleteNonExistEmails";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call, folderName=" + folderName );
        
        PreparedStatement pst = null;
        
        
        try {
            
            
            // An empty folderName selects every folder. Otherwise only rows whose imap_path equals
            // folderName are selected, and parameter 3 is bound only in that case.
            if (folderName.equals("")){
                pst = conn.prepareStatement(
                        "select em.id, em.message_uid, get_email_folder_path(em.email_folder_id) as folderpath, em.imap_path, em.imap_host, em.email_folder_id as email_folder_id "
                                + "from email em "
                                + "left join action ac ON ac.email_id=em.id "
                                + "left join client cl ON cl.id=ac.client_id "
                                + "left join department dp ON dp.id=cl.department_id "
                                + "left join company cp ON cp.id=dp.company_id "
                                + "WHERE (cp.status=? OR cp.status is null) and em.worker_email_id=? and imap_host is not null and imap_path is not null "
                                + " AND em.display<>0 order by em.imap_path", 
                                ResultSet.TYPE_SCROLL_SENSITIVE,
                                ResultSet.CONCUR_READ_ONLY);            
            } else {
                pst = conn.prepareStatement(
                        "select em.id, em.message_uid, get_email_folder_path(em.email_folder_id) as folderpath, em.imap_path, em.imap_host, em.email_folder_id as email_folder_id "
                                + "from email em "
                                + "left join action ac ON ac.email_id=em.id "
                                + "left join client cl ON cl.id=ac.client_id "
                                + "left join department dp ON dp.id=cl.department_id "
                                + "left join company cp ON cp.id=dp.company_id "
                                + "WHERE (cp.status=? OR cp.status is null) and em.worker_email_id=? and imap_host is not null and imap_path =?"
                                + "  AND em.display<>0 "
                                + "order by em.imap_path", 
                                ResultSet.TYPE_SCROLL_SENSITIVE,
                                ResultSet.CONCUR_READ_ONLY);            
            }
            
        } catch (SQLException s)
        {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "ERROR: Błąd przygotowania zapytania w imap_DeleteNonExistEmails - " + Logger.stack2string(s));
        }
        
        try
        {                
            // Only emails of companies with status 2 are included, plus emails with no linked
            // company, since the left joins leave cp.status null.
            pst.setInt(1, 2);
            pst.setInt(2, we.getID());
            if (!folderName.equals("")){
                pst.setString(3, folderName);
            }
            
            pst.execute();
        } catch (SQLException s){
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "ERROR: Błąd wypełniania parametrów zapytania w imap_DeleteNonExistEmails - " + Logger.stack2string(s));
        }

        
        try {
            ResultSet rs = pst.getResultSet();

            //najpierw pobieram wszystkie unikalne nazwy folderów
            int rowCount = 500;

            Vector<String> imappaths2 = new Vector<String>(rowCount);
            
            rs.beforeFirst();

            while (rs.next()) {
                imappaths2.add(rs.getString("imap_path"));
            }

            // LinkedHashSet drops duplicate paths but keeps the first-seen order. The rows are
            // sorted by imap_path, so the folders are visited in that order.
            Vector<String> imappaths = new Vector<String>(new LinkedHashSet<String>(imappaths2));
            Iterator iter = imappaths.iterator();
            
            Vector<Integer> toDelFolder = new Vector<Integer>(rowCount);

            while (iter.hasNext()) {

                Vector<Long> m_uid = new Vector<Long>(rowCount);
                Vector<Folder> m_folder = new Vector<Folder>(rowCount);
                Vector<String> m_host = new Vector<String>(rowCount);
                Vector<Integer> emailid = new Vector<Integer>(rowCount);

                String folder = (String) iter.next();
                System.out.println(folder);

                // The query excludes null paths but not empty ones, so empty paths are skipped
                // here.
                if (folder.isEmpty()) {
                    continue;
                }                

                IMAPFolder ff = (IMAPFolder)store.getFolder(folder);
                
                // The same result set is rewound once for each distinct folder. This is why the
                // query uses a scrollable type; a forward-only set would fail at beforeFirst.
                rs.beforeFirst();
                while (rs.next()) {
                    if (rs.getString("imap_path").compareTo(folder) == 0) {
                        
                        try{
                            if (ff.exists()) {
                                m_uid.add(rs.getLong("message_uid"));
                                m_folder.add(ff);
                                m_host.add(rs.getString("imap_host"));
                                emailid.add(rs.getInt("id"));
                            }
                            else {
                                //folder nie istnieje na serwerze - zbieram id maili
                                toDelFolder.add(rs.getInt("id"));
                            }
                        } catch (Exception e){
                            // Any exception during the existence check leads to connectStore() and
                            // one retry. A second failure leaves this method through the outer
                            // catch, and the remaining folders are not processed.
                            connectStore();

                            if (ff.exists()) {
                                m_uid.add(rs.getLong("message_uid"));
                                m_folder.add(ff);
                                m_host.add(rs.getString("imap_host"));
                                emailid.add(rs.getInt("id"));
                            }
                            else {
                                //folder nie istnieje na serwerze - zbieram id maili
                                toDelFolder.add(rs.getInt("id"));
                            }
                        }
                    }
                }

                // Read-only is enough, since only UIDs are looked up here.
                if (!ff.isOpen()) {
                    ff.open(Folder.READ_ONLY);
                }
                
                long[] uids = VectorToArray(m_uid);

                Message[] msg = null;
                
                try{
                    msg = ff.getMessagesByUID(uids);
                }
                catch (MessagingException m){
                    
                    Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, tag, "błąd przy próbie pobrania uid " + Logger.stack2string(m));
                    
                    // One retry after connectStore(). If it fails again, the exception ends
                    // processing of all remaining folders.
                    connectStore();
                    
                    if (ff.isOpen() == false){
                        ff.open(Folder.READ_ONLY);
                    }
                    
                    msg = ff.getMessagesByUID(uids);
                
                }
                

                String uidvalidity = String.valueOf(ff.getUIDValidity());
                
                Vector<Integer> toDelMsg = new Vector<Integer>(rowCount);
                
                Vector<Integer> emailsToUpdate = new Vector<Integer>(rowCount);

                // UIDVALIDITY was read above while the folder was still usable. close(false) does
                // not expunge anything.
                if (ff != null) {
                    if (ff.isOpen()) {
                        ff.close(false);
                    }
                }

                
                for (int i = 0; i < m_host.size(); i++) {
                    // m_host holds each row's imap_host value. A null message counts as deleted
                    // only when that value equals the folder's current UIDVALIDITY as a string.
                    // UIDs are only meaningful under the same UIDVALIDITY, so rows with any other
                    // value go to imap_UpdateOldMessages with the new value instead.
                    if (uidvalidity.compareTo(m_host.elementAt(i)) == 0) {
                        // Entries of the array from getMessagesByUID line up with the requested
                        // UIDs, and an entry is null when no message with that UID is on the
                        // server. So a null entry here means the stored message is gone.
                        if (msg[i] == null) {
                            Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, tag, "Email do usuniecia ktorego nie ma na serwerze: email_id: " + emailid.elementAt(i));
                            toDelMsg.add(emailid.elementAt(i));
                        }
                    } else {
                        emailsToUpdate.add(emailid.elementAt(i));
                    }
                }

                imap_DeleteEmailsFromDatabase(toDelMsg);
                // Autocommit is turned back on before the UID updates.
                conn.setAutoCommit(true);
                this.imap_UpdateOldMessages(emailsToUpdate, uidvalidity, conn);
                // Emails whose folder no longer exists are passed with an empty UIDVALIDITY
                // string.
                this.imap_UpdateOldMessages(toDelFolder, "", conn);
            }            

        } catch (FolderClosedException f){
            Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, tag, "folder IMAP zamknięty " + Logger.stack2string(f));
            
        } catch (SQLException s) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd SQL przy kasowaniu maili  - " + Logger.stack2string(s));
        } catch (MessagingException m) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd przy kasowaniu maili - " + Logger.stack2string(m)); 

        }
    }


    
    
    void imap_CreateNewMessages(){
        String tag = "imap_CreateNewMessages";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call");
        
        PreparedStatement pst = null;
        // The connection is always handed back in the finally block, even after an SQLException.
        Connection conn = ConnectionManager.getConnectionForTransaction();
        
        try{
            conn.setAutoCommit(false);
            
            String sql = "select cp.status, em.id as email_id, em.message_uid as msg_uid,  get_email_folder_path(em.email_folder_id) as msg_folder_path, "
                    + " em.email_folder_id, em.seen, em.imap_path, em.imap_host"
                    + " FROM worker_email we "+                
                        " INNER JOIN email em ON em.worker_email_id=we.id "+
                        " left join action ac ON ac.email_id=em.id "+
                        " left join email_folder ef ON ef.id=em.email_folder_id "+
                        " left join client cl ON cl.id=ac.client_id "+
                        " left join department dp ON dp.id=cl.department_id "+
                        " left join company cp ON cp.id=dp.company_id "+
                    " WHERE we.id=? and (cp.status=? OR cp.status is null)and ef.status<> 5"+
                    " and em.message_uid is null and display<>0";
            
            pst = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

            pst.setInt(1, we.getID());
            pst.setInt(2, 2);
            

            pst.execute();

            ResultSet rs = pst.getResultSet();
            rs.beforeFirst();
            
            while (rs.next()) {
                
                try{
                
                    int emailFolderId = rs.getInt("email_folder_id");
                    // Each email runs in its own transaction, committed after its UID is recorded.
                    // A failure rolls back that email only, and earlier commits stand.
                    conn.setAutoCommit(false);
                    
                    Message f = null;
                    
                    try{
                        
                        f = MailSender.fetchMessageFromDB(session, rs.getInt("email_id"), false, conn);
                    
                    } catch (Exception e){
                        Logger.log(we.getID(), Logger.LogLevel.ERROR, "ERROR: imap_CreateNewMessages email_id " + rs.getInt("email_id") + "- fetchMessageFromDB"+ Logger.stack2string(e));
                    
                    }
                    

                    
                    if (f != null) {

                        IMAPFolder tmpFolder = null;

                        try {
                            
                            String translatedPath = imap_TranslateFoldersNamesToIMAP(rs.getString("msg_folder_path"));
                            tmpFolder = (IMAPFolder) store.getFolder(translatedPath);
                            
                            if (!tmpFolder.exists()) {

                                long newuid = tmpFolder.getUIDValidity();
                                // The folder is created able to hold both messages and subfolders.
                                // Creation is checked twice, by the result and by exists(). Either
                                // failure skips this email, and nothing is committed for it.
                                boolean result2 = tmpFolder.create(javax.mail.Folder.HOLDS_MESSAGES | javax.mail.Folder.HOLDS_FOLDERS);

                                if (result2 == false){
                                    
                                    Logger.log(we.getID(), Logger.LogLevel.ERROR, "imap_CreateNewMessages: nie udało się utworzyć folderu (1): " + tmpFolder.getFullName());
                                    
                                    continue;
                                    
                                } else {
                                    if (!tmpFolder.exists()) {
                                        
                                        Logger.log(we.getID(), Logger.LogLevel.ERROR, "imap_CreateNewMessages: nie udało się utworzyć folderu (2): " + tmpFolder.getFullName());
                                        
                                        continue;
                                        
                                    } else {

                                        // The new folder is subscribed, and its UIDVALIDITY is
                                        // stored for the email_folder row within this email's
                                        // transaction.
                                        tmpFolder.setSubscribed(true);

                                        this.imap_updateUIDValidity(emailFolderId, newuid, conn);

                                    }
                                }

                            }
                        } catch (MessagingException m){
                        
                        
                            Logger.log(we.getID(), Logger.LogLevel.ERROR, "imap_CreateNewMessages: " + Logger.stack2string(m));
                        }

                        Message[] msgs = {f};
                        AppendUID[] auid = null;

                        if (f != null && f.getContent() != null){
                            auid = tmpFolder.appendUIDMessages(msgs);
                        }

                        try{
                            if (tmpFolder.isOpen() == false){
                                // Setting a flag needs the folder open for writing.
                                tmpFolder.open(Folder.READ_WRITE);
                            }

                            Message msg = tmpFolder.getMessageByUID(auid[0].uid);
                            // A seen value of 0 means unseen; any other value means seen. A
                            // failure here is only logged, and the email is still recorded below.
                            msg.setFlag(Flags.Flag.SEEN, (rs.getInt("seen") == 0) ? false : true);

                        } catch (Exception e){
                            Logger.log(we.getID(), Logger.LogLevel.ERROR, tag + ": Błąd podczas ustawiania flagi SEEN na serwerze " + Logger.stack2string(e));
                        } finally {
                            if (tmpFolder.isOpen() == true){
                                tmpFolder.close(false);
                            }
                        }
                    

                        String imapPath1 = tmpFolder.getFullName();

                        // The appended message's UID, full folder name and the folder's current
                        // UIDVALIDITY are stored for the email before the commit.
                        this.imap_ChangeDBMailUID(rs.getInt("email_id"), -1, auid[0].uid, imapPath1, String.valueOf(tmpFolder.getUIDValidity()));

                        conn.commit();
                    }


                } catch (Exception e){
                    // The rollback undoes only this email's database changes. A message already
                    // appended to the IMAP folder stays on the server.
                    conn.rollback();
                    
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
                }
            }
            conn.setAutoCommit(true);
            
        } catch (SQLException s){
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(s));
        } finally {
            ConnectionManager.returnConnection(conn);
        }

    }    

}
