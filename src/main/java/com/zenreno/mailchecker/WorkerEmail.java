/*
 * Holds one mail account's settings, read from the worker_email row joined with its worker,
 * together with runtime state that the checker threads share for that account. Two static loaders
 * each read one row, one by account id and one by worker id, and fill a new object through its
 * setters. For an active account they either encrypt a plain-text password back into the table or
 * decrypt the stored one into the object. The mapUid table holds three strings per folder and is
 * guarded inside the methods below by a single-permit semaphore. Protocol 0 means POP and any
 * other value means IMAP.
 */
package com.zenreno.mailchecker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.mail.Message;

/**
 * A mutable holder. Only setCryptographic_protocols and setGetAfterDate convert their input; the
 * other setters store their value unchanged.
 */
public class WorkerEmail {
	private int ID;
	private int workerID;
	private String server;
	private String login;
	private String password;
	private String email;
	private boolean deleteMsg;
	private boolean active;
	private int status;
	private int protocol;
	/**
	 * Holds the string name that setCryptographic_protocols picks, not the integer column value.
	 */
	private String cryptographic_protocols;
	private int server_port;
	private String imap_main_path;
	private String imap_sent_path;
	private String imap_draft_path;
	private String mailchecker_id;
	private String first_name;
	private String last_name;
	private String smtp_mail;
	private String lastEmailUID = "";
	private String firstEmailUID= "";
	private int imapFolderStructure;
	/**
	 * Stays null until setGetAfterDate runs. Both loaders call it, and isGetAfterDateEnabled needs
	 * it to be non-null.
	 */
	private Date getAfterDate = null;
	private int lastEmailLength = 0;
	private boolean isInDB;
	private boolean deleteNotVisibleEmail;
	private int deleteAfterDay = 0;
	
	/**
	 * setEmailsReceivedInError swaps in the caller's list, and the getter hands back that same
	 * list.
	 */
	private ArrayList<Message> emailsReceivedInError = new ArrayList<Message>();
	
	
	/**
	 * Maps a folder name to a three-string array. The reference is volatile because clearMapUid
	 * installs a new map instead of emptying this one.
	 */
	public volatile Map<String, String[]> mapUid = new HashMap<String, String[]>();


	public volatile Vector<DownloaderNewMsgThread> downloaderNewMsgThread = new Vector<DownloaderNewMsgThread>();

	public volatile DeleterOldEmailsThread deleterOldEmailsThread;

	public volatile Pop3DeleterThread pop3DeleterThread;

	public volatile Vector<MessageCountListenerThread> messageCountListenerThread = new Vector<MessageCountListenerThread>();
	public volatile Vector<MessageCountListenerSynchronizerThread> messageCountListenerSynchronizerThread = new Vector<MessageCountListenerSynchronizerThread>();

	public volatile Vector<String> foldersToCheckDeletedEmail = new Vector<String>();

	public volatile Boolean refreschAllFolderTodlete = true;
	/**
	 * The deprecated Date(int,int,int) counts years from 1900 and months from 0, so (1, 1, 1) is 1
	 * February 1901.
	 */
	public volatile Date lastRun = new Date(1, 1, 1);
	public volatile Boolean firstLastRun = true;
	
	public volatile Boolean firstLastRunSynchronize = true;
	public volatile Date lastRunSynchronize = new Date(1, 1, 1);

	public int inboxFolderId;

	
	/**
	 * This single-permit semaphore serialises every access to mapUid made through the methods
	 * below. Each of them gives the permit back only after it has taken it.
	 */
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * A second single-permit semaphore, separate from the one guarding mapUid, so holding one
	 * never blocks the other.
	 */
	public volatile Semaphore semaphoreSaveEmail = new Semaphore(1);
	
	
	/**
	 * Folder names that getListenerFolderSql turns into an SQL IN list.
	 */
	public volatile Vector<String> listenerFolder =  new Vector<String>();
	
	/**
	 * Loads by account id. Any SQLException is logged and rethrown to the caller. Encryption
	 * errors are only logged, and the object is still returned.
	 */
	public static WorkerEmail LoadWorkerEmailFromWorkerEmailID(int worker_email_id, Connection conn) throws SQLException
	{
		// both statements, and the result set with them, are closed on every path
		try (PreparedStatement ps_set_all_password_code = conn.prepareStatement("UPDATE worker_email "+
					" SET password = ?, password_encryption = 1 WHERE id = ?");
			
			
			PreparedStatement ps_select_worker_email = conn.prepareStatement( " SELECT worker_email.*, worker.name as first_name, worker.last_name " +
													" FROM worker_email, worker  WHERE worker_email.id=? "+
													" AND worker_email.worker_id=worker.id",
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE ))
		{
			ps_select_worker_email.setInt( 1, worker_email_id );
			
			ResultSet rs = ps_select_worker_email.executeQuery();
			
			// Only the first matching row is read. If no row matches, the first column read raises
			// the SQLException handled below.
			rs.next(); 
			
			WorkerEmail workerEmail = new WorkerEmail();
			workerEmail.setID( rs.getInt( "id" ) );
			workerEmail.setWorkerID( rs.getInt( "worker_id" ) );
			workerEmail.setLogin( rs.getString( "login" ) );
			workerEmail.setServer( rs.getString( "server" ) );
			workerEmail.setPassword( rs.getString( "password" ) );
			workerEmail.setEmail( rs.getString( "email" ) );
			// Flag columns use -1 for true. Every other value, 0 included, gives false.
			workerEmail.setDeleteMsg( (rs.getInt( "delete_after_get" ) == -1) ? true : false );
			workerEmail.setDeleteNotVisibleEmail( (rs.getInt( "delete_not_visible_email" ) == -1) ? true : false );
			workerEmail.setActive( (rs.getInt( "active" ) == -1) ? true : false );
			workerEmail.setStatus( rs.getInt( "status" ) );
			workerEmail.setProtocol( rs.getInt( "protocol" ) );
			workerEmail.setCryptographic_protocols( rs.getInt( "cryptographic_protocols" ) );
			workerEmail.setServer_port( rs.getInt( "server_port" ) );	
			workerEmail.setIMAPMainPath( rs.getString( "imap_main_path" ) );	
			workerEmail.setIMAPSentPath( rs.getString( "imap_sent_path" ) );	
			workerEmail.setIMAPDraftPath( rs.getString( "imap_draft_path" ) );	
			workerEmail.setMailchecker_id( rs.getString( "mailchecker_id" ) );	
			workerEmail.setFirst_name( rs.getString( "first_name" ) );	
			workerEmail.setLast_name( rs.getString( "last_name" ) );	
			workerEmail.setSmtp_mail( rs.getString( "smtp_mail" ) );	
			workerEmail.setDeleteAfterDay(  rs.getInt( "delete_pop3_delay" ));	
			workerEmail.setImapFolderStructure(  rs.getInt( "imap_folder_structure" ));	
			// The date comes in as text and is parsed by Utils.stringToDate inside the setter.
			workerEmail.setGetAfterDate(  rs.getString( "get_after_date" ));	
			// Inactive accounts keep the raw password column, whether it is encrypted or not.
			if (workerEmail.isActive() == true){
						// a plain-text password is encrypted and written back; an encrypted one is decrypted for use
						if(rs .getInt("password_encryption") == 0 ){
							try {
								// The object keeps the plain text set above, so the current run
								// can still log in while the row is switched to its encrypted
								// form.
								ps_set_all_password_code.setString( 1, Encrypter.encryptStr( rs.getString( "password" )));
								ps_set_all_password_code.setInt( 2, rs.getInt( "id" ));
								ps_set_all_password_code.execute();
							} catch (Exception e) {
								Logger.log( Logger.LogLevel.ERROR, "Błąd podczas kodowania hasła: " +e );
							}
						}else{
							try {
								// If decryption fails, the error is logged and the object keeps
								// the encrypted string as its password.
								String pwd = Encrypter.decryptStr(rs.getString("password"));
								workerEmail.setPassword( pwd);
							} catch (Exception e) {
								Logger.log( Logger.LogLevel.ERROR, "Błąd podczas odkodowywania hasła: " +Logger.stack2string(e) );
							}
							
						}
			}
			
			return workerEmail;
		}
		catch( SQLException e )
		{
			Logger.log( Logger.LogLevel.ERROR, "" + Logger.stack2string(e) );
			throw e;
		}
		
	}
	
	
	/**
	 * Loads by worker id. With several accounts for one worker, only the first row the query
	 * returns is used, and the query sets no order. An SQLException is logged and null is returned
	 * instead of being thrown.
	 */
	public static WorkerEmail LoadWorkerEmailFromWorkerID(int worker_id, Connection conn)
	{
		// both statements, and the result set with them, are closed on every path
		try (PreparedStatement ps_set_all_password_code = conn.prepareStatement("UPDATE worker_email "+
					" SET password = ?, password_encryption = 1 WHERE id = ?");
			PreparedStatement ps_select_worker_email = conn.prepareStatement( " SELECT worker_email.*, worker.name as first_name, worker.last_name " +
													" FROM worker_email, worker  WHERE worker_email.worker_id=? "+
													" AND worker_email.worker_id=worker.id ", 
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE ))
		{
			ps_select_worker_email.setInt( 1, worker_id );
			
			ResultSet rs = ps_select_worker_email.executeQuery();
			
			rs.next(); 
			
			WorkerEmail workerEmail = new WorkerEmail();
			workerEmail.setDeleteNotVisibleEmail( (rs.getInt( "delete_not_visible_email" ) == -1) ? true : false );
			workerEmail.setID( rs.getInt( "id" ) );
			workerEmail.setWorkerID( rs.getInt( "worker_id" ) );
			workerEmail.setLogin( rs.getString( "login" ) );
			workerEmail.setServer( rs.getString( "server" ) );
			workerEmail.setPassword( rs.getString( "password" ) );
			workerEmail.setEmail( rs.getString( "email" ) );
			workerEmail.setDeleteMsg( (rs.getInt( "delete_after_get" ) == -1) ? true : false );
			workerEmail.setActive( (rs.getInt( "active" ) == -1) ? true : false );
			workerEmail.setStatus( rs.getInt( "status" ) );
			workerEmail.setProtocol( rs.getInt( "protocol" ) );
			workerEmail.setCryptographic_protocols( rs.getInt( "cryptographic_protocols" ) );
			workerEmail.setServer_port( rs.getInt( "server_port" ) );	
			workerEmail.setIMAPMainPath( rs.getString( "imap_main_path" ) );	
			workerEmail.setIMAPSentPath( rs.getString( "imap_sent_path" ) );	
			workerEmail.setIMAPDraftPath( rs.getString( "imap_draft_path" ) );	
			workerEmail.setMailchecker_id( rs.getString( "mailchecker_id" ) );
			
			workerEmail.setFirst_name( rs.getString( "first_name" ) );	
			workerEmail.setLast_name( rs.getString( "last_name" ) );	
			workerEmail.setSmtp_mail( rs.getString( "smtp_mail" ) );		
			workerEmail.setDeleteAfterDay(  rs.getInt( "delete_pop3_delay" ));	
			workerEmail.setImapFolderStructure(  rs.getInt( "imap_folder_structure" ));	
			workerEmail.setGetAfterDate(  rs.getString( "get_after_date" ));	
			if (workerEmail.isActive() == true){
						// a plain-text password is encrypted and written back; an encrypted one is decrypted for use
						if(rs .getInt("password_encryption") == 0 ){
							try {
								ps_set_all_password_code.setString( 1, Encrypter.encryptStr( rs.getString( "password" )));
								ps_set_all_password_code.setInt( 2, rs.getInt( "id" ));
								ps_set_all_password_code.execute();
							} catch (Exception e) {
								Logger.log( Logger.LogLevel.ERROR, "Błąd podczas kodowania hasła: " +e );
							}
						}
						else{
								try {
									String pwd = Encrypter.decryptStr(rs.getString("password"));
									workerEmail.setPassword( pwd);
								} catch (Exception e) {
									Logger.log( Logger.LogLevel.ERROR, "Błąd podczas odkodowywania hasła: " +Logger.stack2string(e));
								}
								
							}
			}
			
			return workerEmail;
		}
		catch( SQLException e )
		{
			Logger.log( Logger.LogLevel.ERROR, "" + Logger.stack2string(e) );
		}
		
		// Reached only when the try block ended in an SQLException.
		return null;
	}

	@Override
	public String toString()
	{
		
		String protokol;
		// Labels only protocol 0 as POP; every other value prints as IMAP, matching isPopAccount.
		if (protocol == 0){
			protokol = "POP";
		}
		else{
			protokol = "IMAP";
		}
		
		return "WorkerEmail [ID=" + ID + ", workerID=" + workerID + ", server=" + server + ", login=" + login + ", protocol=" 
		+protokol + ",imap_folder_structure="+imapFolderStructure+", get_after_date=" +getAfterDate +"]";
		
	}
	
	public String getIMAPMainPath()
	{
		return imap_main_path;
	}
	
	public String getIMAPSentPath()
	{
		return imap_sent_path;
	}
	
	public String getIMAPDraftPath()
	{
		return imap_draft_path;
	}
	
	public void setIMAPMainPath( String newname )
	{
		 imap_main_path = newname;
	}
	
	public void setIMAPSentPath( String newname )
	{
		 imap_sent_path = newname;
	}
	
	public void setIMAPDraftPath( String newname )
	{
		 imap_draft_path = newname;
	}
	
	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive( boolean active )
	{
		this.active = active;
	}

	public boolean isDeleteMsg()
	{
		return deleteMsg;
	}

	public void setDeleteMsg( boolean deleteMsg )
	{
		this.deleteMsg = deleteMsg;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
	}

	public int getID()
	{
		return ID;
	}

	public void setID( int id )
	{
		this.ID = id;
	}

	public String getLogin()
	{
		return login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}
	
	public String getServer()
	{
		return server;
	}

	public void setServer( String server )
	{
		this.server = server;
	}
	
	public int getWorkerID()
	{
		return workerID;
	}
	
	public void setWorkerID( int workerID )
	{
		this.workerID = workerID;
	}

	public void setProtocol( int protocol )
	{
		this.protocol = protocol;
	}
	public int getProtocol()
	{
		return protocol;
	}

	public void setCryptographic_protocols( int cryptographic_protocols )
	{
		// Maps the stored integer to a protocol name. For example, 3 stores "ssl" and 4 stores
		// "starttls". The values 0 and 1, and any unlisted value, store the empty string.
		switch (cryptographic_protocols){
		case 0:
			this.cryptographic_protocols = "";
			break;
		case 1:
			this.cryptographic_protocols = "";
			break;
		case 2:
			this.cryptographic_protocols = "tls1.2";
			break;
		case 3:
			this.cryptographic_protocols = "ssl";
			break;
		case 4:
			this.cryptographic_protocols = "starttls";
			break;
			default:
				this.cryptographic_protocols = "";
		
		}
		
	}
	public String getCryptographic_protocols()
	{
		return cryptographic_protocols;
	}
	
	public void setServer_port( int server_port )
	{
		this.server_port = server_port;
	}
	public int getServer_port()
	{
		return server_port;
	}
	 public void setMailchecker_id(String mailchecker_id){ 
	     this.mailchecker_id = mailchecker_id; 
	 } 
	public String getMailchecker_id() {
	   return mailchecker_id;
	}
	
	 public void setFirst_name(String first_name){ 
	     this.first_name = first_name; 
	 } 
	public String getFirst_name() {
	   return first_name;
	}
	
	 public void setLast_name(String last_name){ 
	     this.last_name = last_name; 
	 } 
	public String getLast_name() {
	   return last_name;
	}
	 public void setSmtp_mail(String smtp_mail){ 
	     this.smtp_mail = smtp_mail; 
	 } 
	public String getSmtp_mail() {
	   return smtp_mail;
	}
	
	//Get last email UID
	public void setLastEmailUID(String lastEmailUID){ 
	     this.lastEmailUID = lastEmailUID; 
	 } 
	public String getLastEmailUID() {
	   return lastEmailUID;
	}
	
	
	public void setInDB(boolean isInDB){ 
	     this.isInDB = isInDB; 
	 } 
	public boolean isInDB() {
	   return isInDB;
	}
	
	
	public void setFirstEmailUID(String firstEmailUID){ 
	     this.firstEmailUID = firstEmailUID; 
	 } 
	public String getFirstEmailUID() {
	   return firstEmailUID;
	}
	
	public void setLastEmailLength(int lastEmailLength){ 
	     this.lastEmailLength = lastEmailLength; 
	 } 
	public int getLastEmailLength() {
	   return lastEmailLength;
	}

	public void setDeleteAfterDay(int deleteAfterDay){ 
		     this.deleteAfterDay = deleteAfterDay; 
		 } 
	public int getDeleteAfterDay() {
		   return deleteAfterDay;
		}
	
	
	public void setImapFolderStructure(int imapFolderStructure){
		this.imapFolderStructure = imapFolderStructure; 
	} 
	public int getImapFolderStructure(){
		return imapFolderStructure;
	}
	
	public void setGetAfterDate(String getAfterDate){
		this.getAfterDate = Utils.stringToDate(getAfterDate);
	}
	public Date getGetAfterDate(){
		return getAfterDate;
	}
	
	// 1899-12-30 marks an unset date
	public boolean isGetAfterDateEnabled(){
		Date comparisonDate= Utils.stringToDate("1899-12-30");
		
		// Any date other than the marker, earlier or later, enables the filter. compareTo needs a
		// non-null getAfterDate.
		if(getAfterDate.compareTo(comparisonDate) != 0){
			return true;
		}
		else{
			return false;
		}
	}
	
	
	
	public void setEmailsReceivedInError(ArrayList<Message> emailsReceivedInError){ 
	     this.emailsReceivedInError = emailsReceivedInError; 
	 } 
	public ArrayList<Message> getEmailsReceivedInError() {
	   return emailsReceivedInError;
	}
	
	// builds a quoted, comma-separated folder list for an SQL IN clause, always starting with '-1'
	public synchronized  String getListenerFolderSql(){
			   // The leading '-1' keeps the list non-empty, so an empty listenerFolder still
			   // yields "'-1'".
			   String folderToListen ="'-1',";
			   for(String folder:listenerFolder){
				   folderToListen += "'"+quoteSqlLiteral(folder)+"',";
			   }
			   // The trailing "*" marks the final comma so that the replace below can strip it.
			   // For example, INBOX and O'Brien build "'-1','INBOX','O''Brien',*", which becomes
			   // "'-1','INBOX','O''Brien'".
			   folderToListen += "*";
			   
			   return folderToListen.replace(",*", "");
	   } 
	
	/**
	 * Doubles each single quote, for example it turns O'Brien into O''Brien. A null name comes
	 * back as null, and string concatenation then writes it as 'null'.
	 */
	private static String quoteSqlLiteral(String value){
		if(value == null){
			return null;
		}
		return value.replace("'", "''");
	}
	
	
	
	/**
	 * Creates a three-empty-string entry only when the folder has none. An existing entry is left
	 * as it is.
	 */
	public void addMapUid( String inboxFolder )
	{
		boolean acquired = false;
		try
		{
			semaphore.acquire();
			// The flag makes sure the finally block releases only a permit that was actually
			// taken, so the count never rises above one after an interrupted acquire.
			acquired = true;
			if( mapUid.get( inboxFolder ) == null )
			{
				String[] tab = {"","",""};
				mapUid.put( inboxFolder, tab );
			}
			
		}
		catch(InterruptedException e)
		{
			// After an interrupt the method returns without adding the entry.
			Logger.log( Logger.LogLevel.ERROR, "" + Logger.stack2string(e) );
		}
		finally
		{
			if( acquired ) semaphore.release();
		}
	}
	
	public void removeMapUid( String inboxFolder )
	{
		boolean acquired = false;
		try
		{
			semaphore.acquire();
			acquired = true;
			mapUid.remove( inboxFolder );
			
		}
		catch(InterruptedException e)
		{
			Logger.log( Logger.LogLevel.ERROR, "" + Logger.stack2string(e) );
		}
		finally
		{
			if( acquired ) semaphore.release();
		}
	}
	
	/**
	 * Returns the stored array itself, so writes into its elements change the map entry without
	 * going through the semaphore. A folder with no entry gets a fresh three-empty-string entry.
	 * An interrupt makes it return null.
	 */
	public String[] getMapUid( String inboxFolder )
	{
		boolean acquired = false;
		try
		{
			semaphore.acquire();
			acquired = true;
			
			String[] tab = mapUid.get( inboxFolder );
			if( tab != null )
			{
				return tab;
			}
			else
			{
				String[] tab2 = {"","",""};
				mapUid.put( inboxFolder, tab2 );
				return mapUid.get( inboxFolder );
			}
			
		}
		catch(InterruptedException e)
		{
			Logger.log( Logger.LogLevel.ERROR, "" + Logger.stack2string(e) );
			return null;
		}
		finally
		{
			
			if( acquired ) semaphore.release();
		}
	}
	
	/**
	 * Replaces the folder's entry and returns the previous array, or null when there was none or
	 * the wait was interrupted.
	 */
	public String[] setMapUid( String inboxFolder, String[] tabtoput )
	{
		boolean acquired = false;
		try
		{
			semaphore.acquire();
			acquired = true;
			
			return mapUid.put( inboxFolder, tabtoput );
			
			
		}
		catch(InterruptedException e)
		{
			Logger.log( Logger.LogLevel.ERROR, "" + Logger.stack2string(e) );
			return null;
		}
		finally
		{
			
			if( acquired ) semaphore.release();
		}
	}
	
	/**
	 * Installs a new empty map. Arrays callers already hold, and any reference to the old map,
	 * remain in use but are no longer seen by these methods.
	 */
	public void clearMapUid(){ 
		boolean acquired = false;
		try
		{
			semaphore.acquire();
			acquired = true;
			mapUid = new HashMap<String, String[]>();
			
		}
		catch(Exception e)
		{
			// Catches every Exception, not only InterruptedException, then falls through to
			// release the permit if it was taken.
			Logger.log( Logger.LogLevel.ERROR, "" + Logger.stack2string(e) );
		}
		finally
		{
			
			if( acquired ) semaphore.release();
		}
	
	}
  

	/*
	Delete not visible e-mail (after "Delete message" = ON)
	-1 - enable
	0 - disable
	*/
	
	public void setDeleteNotVisibleEmail(boolean deleteNotVisibleEmail)
	{
		this.deleteNotVisibleEmail = deleteNotVisibleEmail;
	}
	public boolean isDeleteNotVisibleEmail()
	{
		return deleteNotVisibleEmail;
		
	}
	/**
	 * True only for protocol 0, the exact complement of isImapAccount.
	 */
	public boolean isPopAccount(){
		if( getProtocol() == 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * True for every protocol value except 0.
	 */
	public boolean isImapAccount(){
		if( getProtocol() == 0){
			return false;
		}
		else{
			return true;
		}
	}

}
