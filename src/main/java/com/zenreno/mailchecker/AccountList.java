/*
 * Loads the mail accounts assigned to this mailchecker's id from worker_email joined to worker,
 * keeping only rows whose worker is active (-1), and holds them as WorkerEmail objects in a vector
 * read by index. The constructor does the first full load. RefreschAccountList re-runs the same
 * query, updates entries whose id already exists in place and appends new ones. Both paths fetch
 * or create an inbox folder row through findOrCreateInboxFolder for protocol 0 accounts. For
 * active accounts, both paths either encrypt a plain stored password back into the table or
 * decrypt a stored one into the object. Every pooled connection taken from ConnectionManager is
 * handed back in a finally block.
 */
package com.zenreno.mailchecker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import com.zenreno.mailchecker.Logger.LogLevel;

public class AccountList {

	/**
	 * Order is the query's worker_id order from the first load, and refreshes only append, so the
	 * index of an existing entry used by getAccount and isAccountActive does not shift.
	 */
	private Vector<WorkerEmail> accounts;	
	/**
	 * Counts load and refresh runs for the periodic summary log. The check happens before the
	 * increment, so the constructor sees 0 and does not log. Across runs the values seen are 0
	 * through 9, then 10 on the eleventh run, which logs and resets to 0 before incrementing to 1.
	 * After that, a summary follows every ten runs.
	 */
	private int countLog = 0;
	
	/**
	 * A SQLException during loading is logged, not thrown, so a failed query leaves an empty or
	 * partly filled list; the connection is returned in the outer finally in every case.
	 */
	public AccountList(){
		accounts = new Vector<WorkerEmail>();
		WorkerEmail account;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection con = ConnectionManager.getConnection();

		try {
			
			int mailcheckerId = mailchecker.config.getMailcheckerId();
			accounts = new Vector<WorkerEmail>();
						
			try{
				// The scroll-insensitive type is what allows the beforeFirst call below; columns
				// are read by name, so the worker_email.* column order does not matter.
				pstmt = con.prepareStatement(
						" SELECT worker_email.*, worker.name as first_name, worker.last_name FROM worker_email, worker " +
						" where worker_email.worker_id = worker.id and worker.active = -1 " + 
						" and worker_email.mailchecker_id=? ORDER BY worker_id"
						
						,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				pstmt.setInt(1,mailcheckerId);
				rs = pstmt.executeQuery();
				rs.beforeFirst();
				while(rs.next()){
					account = new WorkerEmail();
					account.setID(rs.getInt("id"));
					account.setWorkerID(rs.getInt("worker_id"));
					account.setLogin(rs.getString("login"));
					account.setServer(rs.getString("server"));
					account.setPassword(rs.getString("password"));
					account.setEmail(rs.getString("email"));
					// Flag columns count as true only when the stored value is exactly -1; 0, 1 or
					// any other value gives false.
					account.setDeleteNotVisibleEmail(rs.getInt("delete_not_visible_email") == -1 ? true : false);
					account.setDeleteMsg(rs.getInt("delete_after_get")== -1 ? true : false);
					account.setActive(rs.getInt("active")==-1 ? true : false);
					account.setStatus(rs.getInt("status"));
					account.setProtocol(rs.getInt("protocol"));
					account.setCryptographic_protocols(rs.getInt("cryptographic_protocols"));
					account.setServer_port(rs.getInt("server_port"));
					account.setIMAPMainPath(rs.getString("imap_main_path"));
					account.setIMAPSentPath(rs.getString("imap_sent_path"));
					account.setIMAPDraftPath(rs.getString("imap_draft_path"));
					account.setMailchecker_id(rs.getString("mailchecker_id"));
					account.setFirst_name(rs.getString("first_name"));
					account.setLast_name(rs.getString("last_name"));
					account.setSmtp_mail(rs.getString("smtp_mail"));
					
					// The lookup reuses con while rs is still open on it, so it must not close or
					// return that connection.
					if (account.getProtocol()==0) {
						account.inboxFolderId = this.findOrCreateInboxFolder(account.getWorkerID(), con);
					}
					
					
					
					//PODSTAWOWY LOGGER
					Logger.addLoggerWorker(account.getID());
					
					//SZYFROWANIE I ODKODOWYWANIE HASEL DO KONT
					if (account.isActive()){
						String str;
			
						// A password_encryption of 0 means the stored password is plain. It is
						// encrypted and written back with the flag set to 1, so the next load
						// takes the decrypt branch. The object keeps the plain value already set
						// above. Inactive accounts skip both branches and keep the raw stored
						// value.
						if(rs.getInt("password_encryption") == 0){
							// A second pooled connection carries the update while rs stays open on
							// con; it is returned in finally whether or not encryption or the
							// update fails.
							Connection con2 = ConnectionManager.getConnection();
							PreparedStatement update = null;
							try {
								str = Encrypter.encryptStr(rs.getString("password"));
								String stm = "UPDATE worker_email SET password = ?, password_encryption = 1 WHERE id = ?";
								update = con2.prepareStatement(stm);
								update.setString(1, str);
								update.setInt(2, rs.getInt("id"));
								update.execute();
							} catch (Exception e) {
								Logger.log(Logger.LogLevel.ERROR, "Błąd podczas kodowania hasła: "+e);
							}
							finally {
								if(update != null) {
									try {
										update.close();
									} catch (SQLException e) {
										Logger.log(LogLevel.ERROR, "AccountList", "AccountList", "Błąd zamknięcia PreparedStatement: " + e);
									}
								}								
								ConnectionManager.returnConnection(con2);
							}
						}
						else{
							try {
								// If decryption throws, the error is logged and the account keeps
								// the stored encrypted string as its password.
								str = Encrypter.decryptStr(rs.getString("password"));
								account.setPassword(str);
							} catch (Exception e) {
								Logger.log(Logger.LogLevel.ERROR, "Błąd podczas odkodowywania hasła: "+e);
							}
						}
					}
					
					
					//Tworzenie MessageCountListener
					MessageCountListenerThread mclt = new MessageCountListenerThread(account, "INBOX");
					// Only newly built accounts get these per-account pieces: one listener thread
					// and one synchronizer thread for INBOX, INBOX in listenerFolder, and a logger
					// registered by account id.
					account.messageCountListenerThread.add(mclt);
					
					//Tworzenie MessageCountListenerSynchronizer
					MessageCountListenerSynchronizerThread mclst = new MessageCountListenerSynchronizerThread(account, "INBOX");
					account.messageCountListenerSynchronizerThread.add(mclst);
					
					//Tworzenie nasłuchu folderu INBOX
					account.listenerFolder.add("INBOX");
					
					
					//Dodawanie konta do vectora
					this.addAccount(account);
				}
				
				// The summary text is built on every run, even though it is only logged when
				// countLog reaches 10.
				StringBuilder builder = new StringBuilder();
				for( WorkerEmail a: accounts ){
					builder.append(a.toString());
					builder.append(System.getProperty("line.separator"));
				}
				String text = builder.toString();
				builder = null;
				
				if(countLog == 10){
					countLog = 0;
					
					Logger.log(LogLevel.INFO,"Mailchecker o id: " + mailcheckerId + " obsługuje " +
							" konta(aktywne/nieaktywne): "+ System.getProperty("line.separator") + text);				
				}	
				countLog++;
				
			}
			catch(java.sql.SQLException e){
				Logger.log(LogLevel.ERROR,"Błąd podczas wczytywania listy kont pocztowych: " + e);
			}
			finally{
				// The statement is closed before the result set, and each close has its own try,
				// so one failing close does not stop the other.
				if(pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						Logger.log(LogLevel.ERROR, "AccountList", "AccountList", "Błąd podczas zamykania PreparedStatment: " + e);
					}
				}
				if(rs != null){
					try {
						rs.close();
					} catch (SQLException e) {
						Logger.log(LogLevel.ERROR, "AccountList", "AccountList", "Błąd podczas zamykania ResultSet: " + e);
					}
				}				
			}
		
		}
		finally {
			ConnectionManager.returnConnection(con);
		}

			
	}

	/**
	 * Re-reads the same query and merges it into the vector by account id. Every entry is first
	 * marked as not in the database. Matched entries are overwritten field by field and marked in
	 * the database again. Unmatched rows become new accounts appended at the end. Entries whose
	 * rows are gone remain in the vector with inDB false; this method never removes any.
	 */
	public void RefreschAccountList(){
		WorkerEmail account;
		
		int mailcheckerId = mailchecker.config.getMailcheckerId();
		Connection con = ConnectionManager.getConnection();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try{
			pstmt = con.prepareStatement(
					" SELECT worker_email.*, worker.name as first_name, worker.last_name FROM worker_email, worker " +
					" where worker_email.worker_id = worker.id and worker.active = -1 " + 
					" and worker_email.mailchecker_id=? ORDER BY worker_id"
					,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE		
					);
			pstmt.setInt(1,mailcheckerId);
			rs = pstmt.executeQuery();
			rs.beforeFirst();
			// Acts as a flag: 1 once the current row's id has been found in the vector, 0
			// otherwise.
			int find = 0;
			// Clearing every flag first means that, after the loop, only entries matched by some
			// row carry true.
			for(int k=0;k<this.accounts.size();k++){
				this.accounts.get(k).setInDB(false);
			}
			while(rs.next()){
				find = 0;
				for(int k=0;k<this.accounts.size();k++){
					// A linear scan per row, so with 50 cached accounts and 50 rows, up to 2500 id
					// comparisons are made.
					if(this.accounts.get(k).getID() == rs.getInt("id")){//czyli konta istnieją
						find = 1;
				
			
						
						this.accounts.get(k).setDeleteNotVisibleEmail(rs.getInt("delete_not_visible_email") == -1 ? true : false);
						this.accounts.get(k).setID(rs.getInt("id"));
						this.accounts.get(k).setWorkerID(rs.getInt("worker_id"));
						this.accounts.get(k).setLogin(rs.getString("login"));
						this.accounts.get(k).setServer(rs.getString("server"));
						// The stored value is put back first. For active accounts it is then
						// decrypted or encrypted below, so an existing entry's plain password is
						// refreshed from the database each time.
						this.accounts.get(k).setPassword(rs.getString("password"));
						this.accounts.get(k).setEmail(rs.getString("email"));
						this.accounts.get(k).setDeleteMsg(rs.getInt("delete_after_get") == -1 ? true : false);
						this.accounts.get(k).setActive(rs.getInt("active")== -1 ? true : false);
						this.accounts.get(k).setStatus(rs.getInt("status"));
						this.accounts.get(k).setProtocol(rs.getInt("protocol"));
						this.accounts.get(k).setCryptographic_protocols(rs.getInt("cryptographic_protocols"));
						this.accounts.get(k).setServer_port(rs.getInt("server_port"));
						this.accounts.get(k).setIMAPMainPath(rs.getString("imap_main_path"));
						this.accounts.get(k).setIMAPSentPath(rs.getString("imap_sent_path"));
						this.accounts.get(k).setIMAPDraftPath(rs.getString("imap_draft_path"));
						this.accounts.get(k).setMailchecker_id(rs.getString("mailchecker_id"));
						this.accounts.get(k).setFirst_name(rs.getString("first_name"));
						this.accounts.get(k).setLast_name(rs.getString("last_name"));
						this.accounts.get(k).setSmtp_mail(rs.getString("smtp_mail"));
						// These three fields are set only here, for matched accounts; neither the
						// constructor nor the new-account branch below reads them.
						this.accounts.get(k).setDeleteAfterDay(rs.getInt("delete_pop3_delay"));
						this.accounts.get(k).setImapFolderStructure(rs.getInt("imap_folder_structure"));
						this.accounts.get(k).setGetAfterDate(rs.getString("get_after_date"));
						
						this.accounts.get(k).setInDB(true); //konto istnieje w bazie danych
						
						
						// Runs on every refresh for each protocol 0 account, one query per
						// account, and creates the folder row if it has since disappeared.
						if (this.accounts.get(k).getProtocol()==0) {
							this.accounts.get(k).inboxFolderId = this.findOrCreateInboxFolder(this.accounts.get(k).getWorkerID(), con);
						}					
						
						if (this.accounts.get(k).isActive()){
							String str;
				
							if(rs.getInt("password_encryption") == 0){
								Connection con2 = ConnectionManager.getConnection();
								PreparedStatement update = null;
								try {
									str = Encrypter.encryptStr(rs.getString("password"));
									String stm = "UPDATE worker_email SET password = ?, password_encryption = 1 WHERE id = ?";
									update = con2.prepareStatement(stm);
									update.setString(1, str);
									update.setInt(2, rs.getInt("id"));
									update.execute();
								} catch (Exception e) {
									Logger.log(Logger.LogLevel.ERROR,
											   "Błąd podczas kodowania hasła: "+e);
								}
								finally{
									if(update != null) {
										try {
											update.close();
										} catch (SQLException e) {
											Logger.log(LogLevel.ERROR, "AccountList", "RefreshAccountList",
												       "Błąd zamknięcia PreparedStatement: " + e);
										}
									}
									ConnectionManager.returnConnection(con2);
								}
							}
							else{
								try {
									str = Encrypter.decryptStr(rs.getString("password"));
									this.accounts.get(k).setPassword(str);
								} catch (Exception e) {
									Logger.log(Logger.LogLevel.ERROR,
											   "Błąd podczas odkodowywania hasła: "+e);
								}
							}
						}
						// Stops at the first entry with this id, so if the vector held two entries
						// with one id, only the first would be updated.
						break;
	
					}
				}	
				// No entry matched, so the row is built into a new account with the same fields
				// and extra steps as in the constructor.
				if(find==0){
					account = new WorkerEmail();
					account.setDeleteNotVisibleEmail(rs.getInt("delete_not_visible_email") == -1 ? true : false);
					account.setID(rs.getInt("id"));
					account.setWorkerID(rs.getInt("worker_id"));
					account.setLogin(rs.getString("login"));
					account.setServer(rs.getString("server"));
					account.setPassword(rs.getString("password"));
					account.setEmail(rs.getString("email"));
					account.setDeleteMsg(rs.getInt("delete_after_get") == -1 ? true : false);
					account.setActive(rs.getInt("active")==-1 ? true : false);
					account.setStatus(rs.getInt("status"));
					account.setProtocol(rs.getInt("protocol"));
					account.setCryptographic_protocols(rs.getInt("cryptographic_protocols"));
					account.setServer_port(rs.getInt("server_port"));
					account.setIMAPMainPath(rs.getString("imap_main_path"));
					account.setIMAPSentPath(rs.getString("imap_sent_path"));
					account.setIMAPDraftPath(rs.getString("imap_draft_path"));
					account.setMailchecker_id(rs.getString("mailchecker_id"));
					account.setFirst_name(rs.getString("first_name"));
					account.setLast_name(rs.getString("last_name"));
					account.setSmtp_mail(rs.getString("smtp_mail"));
					
					// As in the constructor, a protocol 0 account gets its inbox folder id.
					if (account.getProtocol()==0) {
						account.inboxFolderId = this.findOrCreateInboxFolder(account.getWorkerID(), con);
					}
					
					//Dodawanie wyszykiwanego loggera
					Logger.addLoggerWorker(account.getID());
					
					//SZYFROWANIE I ODKODOWYWANIE HASEL DO KONT
					if (account.isActive()){
						String str;
						
						if(rs.getInt("password_encryption") == 0){
							// Here the connection is taken only after encryption succeeds, so it
							// can still be null in finally, hence the null check before returning
							// it.
							Connection con2 = null;
							PreparedStatement updateset = null;
							try {
								str = Encrypter.encryptStr(rs.getString("password"));
								con2 = ConnectionManager.getConnection();
								updateset = con2.prepareStatement(
									     "UPDATE worker_email " + "SET password = ?, password_encryption = 1" + " WHERE id = ?");
								updateset.setString(1, str);
								updateset.setInt(2, rs.getInt("id"));
								updateset.execute();
							} catch (Exception e) {
								Logger.log(Logger.LogLevel.ERROR,
										   "Błąd podczas kodowania hasła: "+e);
							}
							finally{
								if(updateset != null) {
									try {
										updateset.close();
									} catch (SQLException e) {
										Logger.log(LogLevel.ERROR, "AccountList", "RefreshAccountList",
											       "Błąd zamknięcia PreparedStatement: " + e);
									}
								}
								if(con2 != null) {
									ConnectionManager.returnConnection(con2);
								}
							}
						}
						else{
							try {
								str = Encrypter.decryptStr(rs.getString("password"));
								account.setPassword(str);
							} catch (Exception e) {
								Logger.log(Logger.LogLevel.ERROR,
										   "Błąd podczas odkodowywania hasła: "+e);
							}
						}
					}
					
					
					//Tworzenie MessageCountListener
					MessageCountListenerThread mclt = new MessageCountListenerThread(account, "INBOX");
					account.messageCountListenerThread.add(mclt);
					
					
					//Tworzenie MessageCountListenerSynchronizer
					MessageCountListenerSynchronizerThread mclst = new MessageCountListenerSynchronizerThread(account, "INBOX");
					account.messageCountListenerSynchronizerThread.add(mclst);
					
					//Tworzenie nasłuchu folderu INBOX
					account.listenerFolder.add("INBOX");
					
					
					//Dodawanie konta do vectora
					this.addAccount(account);
				}	
			}
		
			StringBuilder builder = new StringBuilder();
			for( WorkerEmail a: accounts ){
				builder.append(a.toString());
				builder.append(System.getProperty("line.separator"));
			}
			String text = builder.toString();
			builder = null;
			
			// Shares countLog with the constructor, so constructor and refresh runs count toward
			// the same ten-run cycle.
			if(countLog == 10){
				countLog = 0;
				Logger.log(LogLevel.INFO,"Mailchecker o id: " + mailcheckerId + " obsługuje " +
						"konta(aktywne/nieaktywne): " + System.getProperty("line.separator") + text);				
			}	
			countLog++;
		}
		catch(java.sql.SQLException e){
			Logger.log(LogLevel.ERROR,
					   "Błąd podczas wczytywania listy kont pocztowych: " + e);
		}
		finally{	
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					Logger.log(LogLevel.ERROR, "AccountList", "RefreshAccountList", "Błąd podczas zamykania PreparedStatment: " + e);
				}
			}
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					Logger.log(LogLevel.ERROR, "AccountList", "RefreshAccountList", "Błąd podczas zamykania ResultSet: " + e);
				}
			}
			// The main connection is returned only after its statement and result set are closed,
			// even when the query or merge failed.
			ConnectionManager.returnConnection(con);
		}
	
	}
	private void addAccount(WorkerEmail account){
		accounts.add(account);
	}
	public int getLength(){
		return accounts.size();
	}
	/**
	 * Returns null for an index at or past the end; a negative index is not checked and makes
	 * Vector.get throw.
	 */
	public WorkerEmail getAccount(int index){
		if(index>=accounts.size()) return null;
		return accounts.get(index);
	}	
	/**
	 * An index at or past the end counts as inactive instead of failing.
	 */
	public boolean isAccountActive(int index){
		if(index >= accounts.size()) return false;
		return accounts.get(index).isActive();
	}
	
	/**
	 * Returns the id of the worker's folder row with status 1, creating one named 'Odebrane' with
	 * status 1 when none exists. It uses the caller's connection and closes only its own statement
	 * and result set, never the connection. Without ORDER BY, if several rows match, the
	 * database's first row wins. On a SQLException the value assigned so far is returned: 0 if the
	 * select failed, or the newly computed id if the insert failed after it.
	 */
	public int findOrCreateInboxFolder(int worker_id, Connection con) {
		
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    int inboxFolderID = 0; // Domyślna wartość
	    try {
	        // Pobierz folder Inbox (status = 1)
	        pstmt = con.prepareStatement(
	            "SELECT id FROM email_folder WHERE status = 1 and worker_id = ?", 
	            ResultSet.TYPE_SCROLL_SENSITIVE, 
	            ResultSet.CONCUR_READ_ONLY
	        );
	        pstmt.setInt(1, worker_id);
	        rs = pstmt.executeQuery();
	        rs.beforeFirst();
	        
	        // Only the first row is read, so one existing status 1 row per worker is enough to
	        // avoid an insert.
	        if (rs.next()) {
	            inboxFolderID = rs.getInt("id");
	        } else {
	            // Jeśli folder Inbox nie istnieje, dodaj go do bazy danych
	            
	            inboxFolderID = Utils.getNextID(con, "email_folder");
	            // Both values concatenated into the SQL are ints, so the statement text holds only
	            // digits besides the fixed parts.
	            Statement stmtInsert = con.createStatement();
	            String sql = "INSERT INTO email_folder (id, worker_id, name, status) VALUES " +
	                         "(" + inboxFolderID + ", " + worker_id + ", 'Odebrane', 1)";
	            stmtInsert.execute(sql);
	            stmtInsert.close();
	            
	        }
	    } catch (SQLException e) {
	    	// Logged with the full stack trace and swallowed; callers get the id value described
	    	// above, not an exception.
	    	Logger.log(LogLevel.ERROR, "Błąd podczas odnajdywania lub tworzenia folderu Inbox:\n" + Logger.stack2string(e));
	    } finally {
	    	try {
	    		if(rs != null) {
		    	    rs.close();
		    	}
	    	} catch (Exception e) {
	    		Logger.log(LogLevel.ERROR, "Błąd podczas zamykania ResultSet" + Logger.stack2string(e));
	    	}
	    	
	    	try {
		    	if(pstmt != null){
		    	    pstmt.close();
	    	    }
	    	} catch (Exception e) {
	    		Logger.log(LogLevel.ERROR, "Błąd podczas zamykania PreparedStatement" + Logger.stack2string(e));
	    	}
	    	
	    }
	    
	    return inboxFolderID;
	}
}
