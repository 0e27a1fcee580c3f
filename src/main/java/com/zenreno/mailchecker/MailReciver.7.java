package com.zenreno.mailchecker;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Folder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

public class MailReciver {	
	
	private String tagClass = "MailReceiver";
                
        private ResultSet rsDBMessageHeaders;
        private char FolderSeparator;
        
         public volatile Store store;
	 public volatile WorkerEmail we;   
        
         /**
          * The class is matched exactly, not with instanceof, so subclasses of POP3Folder or
          * IMAPFolder get IllegalArgumentException. The numeric IMAP UID becomes a string so both
          * protocols share one key type.
          */
         private String getMessageUID( Folder folder, Message msg) throws MessagingException {	
             Class cFolder  = folder.getClass(); 

            if( cFolder == POP3Folder.class ){
                
                return ((POP3Folder)folder).getUID(msg);            
                
            } else if( cFolder == IMAPFolder.class ){
                
              return String.valueOf(((IMAPFolder)folder).getUID(msg));
            }
            
            throw new IllegalArgumentException( "Unsupported type" );
                
            }
	

    private Vector<Message> selectNewPOP3Messages(Folder folder, Message[] msgs) throws MessagingException {        
          
        
        // No messages returns null, not an empty vector, and no stored state is changed.
        if(msgs.length == 0) return null;
        
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "getMessageUID(folder, msgs[0]) "+getMessageUID(folder, msgs[0]));
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "LastEmailUID "+ we.getLastEmailUID());  
        
        int l = 0;         
        Map<String,Message> messagesToCheckInDB = new HashMap<String, Message>();
        String lastMessage_uid = getMessageUID(folder, msgs[msgs.length-1]);
        String firstMessage_uid =  getMessageUID(folder, msgs[0]);
          
        long start = System.currentTimeMillis();
        String lastEmail_uid =  we.getLastEmailUID();
        String firstEmail_uid =  we.getFirstEmailUID();
        
        
        /*
         * Ta sama pierwsza i ostatnia wiadomość przy większej liczbie maili na serwerze
         * oznacza, że maile zostały dopisane w środku tablicy - zerujemy wtedy firstEmailUID.
         */
        if((lastMessage_uid.equals(lastEmail_uid)  & firstMessage_uid.equals(firstEmail_uid) &  we.getLastEmailLength() < msgs.length)){
             we.setFirstEmailUID("");
             System.out.println("Wykryto dodanie mail w środku tablicy na serwerze");
             Logger.log(we.getID(), Logger.LogLevel.INFO, "Wykryto dodanie mail w środku tablicy na serwerze");
        }
        // The count is saved only after the comparison above, so the next run compares against
        // this run's message count.
        we.setLastEmailLength(msgs.length);
        
        if(lastMessage_uid.equals(lastEmail_uid) & firstMessage_uid.equals(firstEmail_uid)){            
            Logger.log(we.getID(), Logger.LogLevel.INFO, "nie ma nowych mail" );
            return null;                  
        }
        
        Logger.log(we.getID(), Logger.LogLevel.INFO,"lastMessage_uid ="+ lastMessage_uid );     
        Logger.log(we.getID(), Logger.LogLevel.INFO,"LastEmailUID ="+ lastEmail_uid );              

        if(!lastMessage_uid.equals(lastEmail_uid)){

           // Walks from the newest message backwards until it reaches the stored last UID. If that
           // UID is never found, every message is collected. The boundary message itself is put in
           // the map before the loop breaks.
           for (int i = msgs.length-1; i != -1 ; i--) {                  
                l++;                  
                  try{                      
                      lastMessage_uid = getMessageUID(folder, msgs[i]);
                      // Keyed by UID, so a message collected by both loops appears only once.
                      messagesToCheckInDB.put(lastMessage_uid, msgs[i]);
                  }catch(MessagingException e){
                      Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas pobierania identyfikatora wiadomości próbuje ponownie, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e));
                      
                      // One retry only. If the second attempt also fails, the message is left out
                      // of this run.
                      try{
                          lastMessage_uid = getMessageUID(folder, msgs[i]);
                          messagesToCheckInDB.put(lastMessage_uid, msgs[i]);
                      }catch(MessagingException e1){
                              Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas pobierania identyfikatora wiadomości, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e1));                                                                      
                      }
                    }        
                  
                // Only the newest message moves the stored last UID. In delete mode it is set only
                // when nothing was stored yet.
                if(msgs.length-1 == i){
                       if(!we.isDeleteMsg() || lastEmail_uid.equals("")){
                           Logger.log(we.getID(), Logger.LogLevel.DEBUG, "Set pierwszej petli = "+ lastMessage_uid);
                           we.setLastEmailUID(lastMessage_uid);
                       }
                }
                 
                  if(lastEmail_uid.equals(lastMessage_uid)) break;                         
            }
        }

         // l is reset so the log below reports only the passes of the forward loop.
         l=0;    
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "firstMessage_uid =" + firstMessage_uid);
         Logger.log(we.getID(), Logger.LogLevel.DEBUG, "firstEmailUID =" + firstEmail_uid);
         if(!firstMessage_uid.equals(firstEmail_uid)){

           // Walks from the oldest message forward until it reaches the stored first UID,
           // collecting everything before it.
           for (int i = 0; i != msgs.length; i++) {                  
                l++;                  
                  try{
                      firstMessage_uid = getMessageUID(folder, msgs[i]);
                      messagesToCheckInDB.put(firstMessage_uid, msgs[i]);
                  }catch(MessagingException e){
                      Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas pobierania identyfikatora wiadomości próbuje ponownie, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e));                      
                      try{
                          firstMessage_uid = getMessageUID(folder, msgs[i]);
                          messagesToCheckInDB.put(firstMessage_uid, msgs[i]);
                      }catch(MessagingException e1){
                              Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas pobierania identyfikatora wiadomości, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e1));                                                                      
                      }
                    }                     
                // Same rule as in the backward loop, applied to the oldest message and the stored
                // first UID.
                if(0 == i){                    
                      if(!we.isDeleteMsg() || firstEmail_uid.equals("")){
                          Logger.log(we.getID(), Logger.LogLevel.INFO, "Set drugiej petli = "+ firstMessage_uid);
                            we.setFirstEmailUID(firstMessage_uid);
                      } 
                }
                  if((firstEmail_uid).equals(firstMessage_uid)) break;                                     
            }        
     }
         
        Logger.log(we.getID(), Logger.LogLevel.INFO, " przejsc drugiej petli = "+l); 
        System.out.println("FOR dla folderu:" + folder.getFullName() + " to :" + (System.currentTimeMillis()-start));
        long end = System.currentTimeMillis(); 
        Vector<Message> msg = isPopMessageInDB(we.getID(), messagesToCheckInDB, folder, true);
        long endt =  System.currentTimeMillis();
        System.out.println("Czas wykonania dla folderu:" + folder.getFullName() + " to :" + (endt - end));
         

return msg;
    }

    private Folder imap_FindMessageFolder(String imapPath)
    {
        String functionName = "imap_FindMessageFolder";

        Folder result = null;

        try
        {
            // getFolder returns a handle without checking that the folder exists. Callers must
            // call exists() themselves.
            result = store.getFolder(imapPath);

            if (result == null)
            {
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "Folder '" + imapPath + "': Brak folderu na serwerze IMAP");
            }

        }catch (MessagingException e){
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "Wystapil wyjatek! " + Logger.stack2string(e));
            // A server error is reported to the caller the same way as a missing folder.
            result = null;
        }

        return result;

    }

    public int imap_FindOrCreateFolder(int worker_id, String imap_path, Folder folder)
    {	
        String functionName = "imap_FindOrCreateFolder";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call, worker_id=" + worker_id + ", fullFolderPath=" + imap_path + ", folder=" + folder.getFullName());

        String TempImapPath = imap_TranslateFoldersNamesToDB(imap_path);
        String correctImappath = imap_replaceWithDBDelimiter(TempImapPath);

        Connection connection = ConnectionManager.getConnection();

        // Stays -1 on SQLException or when the query returns no row.
        int result = -1;

        try
        {
            String sql = "SELECT create_email_folder_tree(?, ?) as lastFolderId";

            PreparedStatement statement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // Indexes follow the function's argument order: path first, worker second.
            statement.setInt(2, worker_id);
            statement.setString(1, correctImappath);
            statement.execute();

            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "SQL: " + sql + " $2=" + worker_id + ", $1='" + correctImappath + "'");

            ResultSet rs = statement.getResultSet();
            rs.beforeFirst();

            // The folder tree is still created for this name, but the caller gets -1 as for a
            // failure.
            if (TempImapPath.equals("Kopie robocze")) result=-1;
            else if (rs.first()) result = rs.getInt("lastFolderId");
        }
        catch (SQLException e)
        {
            Logger.log(Logger.LogLevel.ERROR, tagClass, functionName, "Błąd podczas tworzenia folderu: " + worker_id + ":" + correctImappath);
        }
        finally
        {
            ConnectionManager.returnConnection(connection);
        }

        return result;

    }


    private int imap_GetFolder(Folder folder)
    {	

        String functionName = "imap_GetFolder";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call, folder=" + folder.getFullName());

        int mailesCount = 0;

        try
        {
            // Protocol 0 takes the single INBOX path. Any other value walks the folder tree
            // recursively.
            if(we.getProtocol() != 0){

                String imap_path = folder.getFullName();

                // An invalid name skips this folder and its whole subtree, because the method
                // returns before listing subfolders.
                if (!folderNameIsValid(imap_TranslateFoldersNamesToDB(imap_path)))
                {
                    Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, functionName, "Nazwa folderu zawiera NIEPRAWIDŁOWY ZNAK: " + this.getUnsupportedCharsForMessage());
                    Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, functionName, "Na tym folderze nie będą wykonywane operacje.");
                    return 0;
                }


                // Only real message folders other than the configured main path are synced.
                // Containers and the root are skipped, but their children are still walked.
                if (folder.getName().compareTo("")!=0   && ((folder.getType() & Folder.HOLDS_MESSAGES)==Folder.HOLDS_MESSAGES) &&  imap_path.compareTo(we.getIMAPMainPath())!=0){
                    imap_FindOrCreateFolder(we.getWorkerID(), imap_path , folder);
                    Connect();
                    mailesCount = imap_FetchMessagesFromFolder(folder);
                }


                Connect();
                // Counts from subfolders are summed. After an exception the count gathered so far
                // is returned.
                Folder[] subFolders = folder.list();  

                for (Folder subfolder: subFolders ){  
                    mailesCount = mailesCount + imap_GetFolder(subfolder);
                }
            } else {
                long start = System.currentTimeMillis();
                Folder fd = folder.getFolder("INBOX");
                mailesCount = imap_FetchMessagesFromFolder(fd);
                if (fd.isOpen()) fd.close(false); 
                long end = System.currentTimeMillis();
                System.out.println("Czas Pobierania folderu POP :"+ (end - start));
            }

        }catch (FolderNotFoundException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }catch (MessagingException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }

        return mailesCount;

    }

    private int imap_GetFolderToDeleteFromEmailDeleted(Folder folder, Connection connection)
    {

        String functionName = "imap_GetFolderToDeleteFromEmailDeleted";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call, folder=" + folder.getFullName());


        int mailesCount = 0;

        // Only protocol 0 does anything here. For any other protocol the result is 0.
        if(we.getProtocol() == 0){

            try
            {

                Folder fd = folder.getFolder("INBOX");
                mailesCount=pop_DeleteFromEmailDeleted(fd,connection); 

            }catch (MessagingException e) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
            }

        } 

        return mailesCount;

    }

    private Vector<Message> imap_GetFoldersChanged(Vector<Message> folders) throws MessagingException
    {

        String functionName = "imap_GetFoldersChanged";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call, msg.size=" + folders.size());

        long uid;
        Folder fold = null;
        Vector<Message> result = new Vector<Message>();


        for (int j=0; j < folders.size(); j++)	{						
            // The folder is opened read-only if needed and always closed after the check, even if
            // it was open before.
            fold = ((IMAPMessage)folders.elementAt(j)).getFolder();			

            if (fold.isOpen() == false) fold.open(Folder.READ_ONLY);    

            uid = ((IMAPFolder)fold).getUID((IMAPMessage)folders.elementAt(j));				



            try
            {

                rsDBMessageHeaders.beforeFirst(); 

                // szukamy w bazie wiersza odpowiadającego wiadomości (ten sam UID i ścieżka IMAP)
                while(rsDBMessageHeaders.next())
                {

                    String imapPath = rsDBMessageHeaders.getString("imap_path");

                    // This linear scan runs once per message. If no row matches, the cursor ends
                    // past the last row and the read below throws SQLException, which is logged
                    // and the message is skipped.
                    if ( (rsDBMessageHeaders.getLong("msg_uid") == uid) && (imapPath.compareTo(((IMAPFolder)folders.elementAt(j).getFolder()).getFullName()) == 0) ) break;


                }

                String folderPath = rsDBMessageHeaders.getString("msg_folder_path");
                // The database path uses its own delimiter. It is turned into the server separator
                // and server folder names before comparing with the message's current folder.
                String folderPathIMAP = imap_replaceWithIMAPDelimiter(folderPath, FolderSeparator);				


                if (fold.getFullName().compareTo(imap_TranslateFoldersNamesToIMAP(folderPathIMAP)) != 0)							
                {				
                    Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, functionName,
                               "Dla wiadomości o message_uid " + uid + ", id:" + rsDBMessageHeaders.getLong("email_id") + " zmienił się folder na "  +	imap_TranslateFoldersNamesToIMAP(folderPathIMAP) +
                               " (poprzednio: " + fold.getFullName() + ")");

                    result.add(folders.elementAt(j));	
                }

            }catch(SQLException e) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, Logger.stack2string(e));
            }


            if (fold.isOpen() == true) fold.close(false);

        }


        return result;

    }

    // zwraca UIDVALIDITY folderu IMAP
    private String imap_GetHostAndEMail(Folder folder){

        String hostIDEmailID = "";

        try{

            // The UIDVALIDITY value, as a string. It is empty if the folder cannot report it.
            hostIDEmailID = String.valueOf(((IMAPFolder)folder).getUIDValidity());				

        }catch (MessagingException e) {
            hostIDEmailID = "";
        }

        return hostIDEmailID;

    }


    private void imap_GetModifiedMailHeaders()
    {

        String functionName = "imap_GetModifiedMailHeaders";



        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call");

        Connection connection = ConnectionManager.getConnection();

        try    {	
            // Selects only emails modified since the worker's last sync. The scrollable cursor is
            // needed because callers use last(), first() and beforeFirst().
            PreparedStatement statement = connection.prepareStatement("select em.id as email_id, em.message_uid as msg_uid, " +
                                                                      "get_email_folder_path(em.email_folder_id) as msg_folder_path, " +
                                                                      "em.email_folder_id, em.seen, em.imap_path, em.imap_host " + 
                                                                      "FROM worker_email we " +
                                                                      "INNER JOIN email em ON em.worker_email_id=we.id " +
                                                                      "WHERE we.last_sync_date<em.date_modify_cols AND we.id=?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

            statement.setInt(1, we.getID());

            statement.execute();
            rsDBMessageHeaders = statement.getResultSet();

            // Moving to the last row and reading getRow gives the row count, which is 0 when there
            // are no rows.
            rsDBMessageHeaders.last();
            Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, functionName, "Znaleziono " + rsDBMessageHeaders.getRow()  + " maili zmodyfikowanych");
            rsDBMessageHeaders.first();
        }
        catch(SQLException e){
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }
        finally
        {
            ConnectionManager.returnConnection(connection);
        }


        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "end");

    }

    private Vector<Message> imap_GetModifiedMessages() throws SQLException, MessagingException 
    {

        String functionName = "imap_GetModifiedMessages";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call");

        Connection connection = ConnectionManager.getConnectionForTransaction();

        try
        {


            long lastUID; 	 
            Folder fold = null;
            Vector<Message> result = new Vector<Message>();

            // Connecting the store before the loop avoids opening folders on a closed store.
            if (!store.isConnected()) connectStore();
            connection.setAutoCommit(false);

            rsDBMessageHeaders.last();
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "rsDBMessageHeaders.count="+ rsDBMessageHeaders.getRow() );
            rsDBMessageHeaders.beforeFirst();



            while(rsDBMessageHeaders.next())
            {

                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "START IN LOOP.");

                // Rows without a server UID cannot be looked up by UID and are skipped.
                if (rsDBMessageHeaders.getInt("msg_uid")==0)
                {
                    int id = rsDBMessageHeaders.getInt("email_id");
                    Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "Pomijam poniewaz: email.message_uid=0 dla email.id: " + id);
                    continue;
                }

                String imapPath = rsDBMessageHeaders.getString("imap_path");
                if (imapPath == null){
                     Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "??? imap_path jest null");
                    fold = null;
                } else {
                    fold = imap_FindMessageFolder(imapPath);
                }
                
                lastUID = rsDBMessageHeaders.getLong("msg_uid");
                String folderPath = rsDBMessageHeaders.getString("msg_folder_path");


                if(fold == null)
                {
                    Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, functionName, "Wiadomość UID='" +  lastUID + "': Brak folderu IMAP" + " (folder:'" + folderPath + "')");
                } 
                else
			if( !fold.exists())
                {                    
				Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "Wiadomość UID='" + lastUID + "': folder zdalny IMAP nie istnieje!" + " (folder:'" + fold.getFullName() + "')");
                } 
                else
                {
                    // Read-write is needed because setting SEEN below changes the flag on the
                    // server.
                    if (fold.isOpen() == false) fold.open(Folder.READ_WRITE);

                    Message temp;
                    // null means the UID is no longer in the folder. The row is then only logged.
                    temp = ((IMAPFolder)fold).getMessageByUID(lastUID);				

                    if (temp != null)
                    {
                        int seen = rsDBMessageHeaders.getInt("seen");
                        // Any nonzero seen value in the database marks the message as read.
                        temp.setFlag(Flags.Flag.SEEN, (seen == 0) ? false : true);					
                        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "Wiadomość UID='" + lastUID +"', SUBJECT='" + temp.getSubject() + "' została zmodyfikowana! (folder:'" + fold.getFullName() + "')"); 
                        result.add(temp);
                    }
                    else
                    {
                        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "DDD. Brak wiadomosci ???"); 
                    }

                    if (fold.isOpen() == true) fold.close(false);
                }

                try
                {
                    // Commits once per row, so a failed commit rolls back only that row's work.
                    connection.commit();
                }
                catch (SQLException e)
                {
                    try
                    {
                        Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "przy commit " +   Logger.stack2string(e) );
                        connection.rollback();	
                    }
                    catch(Exception e2)
                    {
                        Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "przy rollback " +   Logger.stack2string(e2) );
                    }					
                }

            }

            connection.setAutoCommit(true);

            return result;
        }
        finally
        {
            ConnectionManager.returnConnection(connection);
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "end");
        }

    }

}
