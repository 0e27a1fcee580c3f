package com.zenreno.mailchecker;

import com.zenreno.mailchecker.Logger.LogLevel;
import com.sun.mail.imap.IMAPFolder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

public class MailReciver {
	private String tagClass = "MailReceiver";
	public volatile Store store;
	public volatile WorkerEmail we;
	/**
	 * Starts as local time and is replaced by database time in Synchronize.
	 */
	private Timestamp ts = new Timestamp(new java.util.Date().getTime());

	private char FolderSeparator;

	/**
	 * Runs one IMAP sync in this order: headers, folder renames, new folders, moving messages,
	 * removing vanished folders and emails, fetching new messages, then the sync date.
	 */
	public void Synchronize() {
		String methodName = "Synchronize";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call");
		
		/** otworz Connection */
		Connection con = ConnectionManager
				.getConnectionForTransaction();
		try {
			/**  Jezeli nie jest to konto IMAP */
			if (we.getProtocol() == 0) {
				return;
			}

			if (!store.isConnected()) {
				this.connectStore();
			}
			try {

				con.setAutoCommit(false);
				this.imap_GetModifiedMailHeaders();
				// The sync timestamp is taken from the database right after the modified headers
				// are read. UpdateLastSyncDate stores this value, not the time the sync ends.
				this.ts = Utils.getCurrentTimeStampFromDB();
				
				con.commit();
				con.setAutoCommit(true);
				this.imap_renameFoldersOnIMAP();
				this.imap_CreateNewFolders(con);

				Vector<Message> folders_modified = imap_GetFoldersChanged(imap_GetModifiedMessages());

				/** Moduł poruszania wiadomosciami */

				Vector<Folder> listModifiedFoldersList;

				listModifiedFoldersList = new Vector<Folder>();
				Vector<String> folders_mod = new Vector<String>();
				if (folders_modified.size() > 0) {

					/* Szukamy folderów które zostały zmodyfikowane */
					for (int i = 0; i < folders_modified.size(); i++) {
						Message m1 = folders_modified.elementAt(i);
						Folder m2 = m1.getFolder();
						// Folders are deduplicated by full name. The first Folder object seen for
						// each name is the one opened and closed.
						if (folders_mod.indexOf(m2.getFullName()) == -1) {
							folders_mod.add(m2.getFullName());
							listModifiedFoldersList.add(m1.getFolder());
						}
					}

					/** Otwieramy wszystkie zmodyfilowane foldery */

					for (int i = 0; i < listModifiedFoldersList.size(); i++) {
						Folder f = listModifiedFoldersList.get(i);
						// A folder opened earlier is closed without expunging, then reopened
						// READ_WRITE so that flags can be set during the move. A second failed
						// open propagates to the outer catch.
						if (f.isOpen()) {
							f.close(false);
						}
						try {
						if (!f.isOpen()) {
							f.open(Folder.READ_WRITE);
						}
						}catch (Exception e) {
							if (!f.isOpen()) {
								f.open(Folder.READ_WRITE);
							}
						}
					}

					/* Przerzucam miedzy katalogami */

					for (int i = 0; i < folders_modified.size(); i++) {
						imap_MoveMessage(folders_modified.elementAt(i));
					}

					/* Zamykam foldery */

					for (int i = 0; i < listModifiedFoldersList.size(); i++) {
						Folder f = listModifiedFoldersList.get(i);
						if (f.isOpen()) {
							// Expunge is called explicitly because the folder is closed with false
							// afterwards, which does not expunge.
							Message[] nm = f.expunge();
							Logger.log(we.getID(), LogLevel.DEBUG, "MailReciver", methodName,
									"zostało usuniętych " + nm.length
											+ " wiadomości z folderu "
											+ f.getName());

							f.close(false);
						}
					}
				}
				/* Czyścimy foldery które zostały usunięte */
				long st = System.currentTimeMillis();
				imap_DeleteNonExistFolders(con);
				// The full check runs only once after the flag is set, and the flag is then
				// cleared.
				if (we.refreschAllFolderTodlete) {
					this.imap_DeleteNonExistEmails(con,"");
					we.refreschAllFolderTodlete = false;
				}
				for (String s :we.foldersToCheckDeletedEmail) {
					this.imap_DeleteNonExistEmails(con,s);
				}
				// The list is replaced after processing, so each queued folder is checked once per
				// sync.
				we.foldersToCheckDeletedEmail = new Vector<String>();
				long stopCheckDeletedTime = System.currentTimeMillis();
				Logger.log(we.getID(), LogLevel.INFO, tagClass, methodName, "Czas wykonywania imap_DeleteNonExistEmails dla wszystkich folderow: "+(stopCheckDeletedTime-st)+" ms");
			

				this.imap_CreateNewMessages();
				
				// This is reached only if every step above succeeded. Any exception skips it, so
				// last_sync_date keeps its previous value.
				this.UpdateLastSyncDate();
			} catch (SQLException e) {
				
				Logger.log(we.getID(), LogLevel.ERROR,	Logger.stack2string(e));
			} catch (MessagingException e) {
				

				Logger.log(we.getID(), LogLevel.ERROR,	Logger.stack2string(e));
			} catch (Exception e) {
				
				Logger.log(we.getID(), LogLevel.ERROR,	Logger.stack2string(e));
			} finally {
				
				if (store.isConnected()) {
				}			
			}
		} finally {
			ConnectionManager.returnConnection(con);	
		}
	}


	/**
	 * Writes ts, the database time captured during Synchronize. It rolls back if the update fails.
	 */
	public void UpdateLastSyncDate() {
		Connection con = ConnectionManager
				.getConnectionForTransaction();
		try {
			con.setAutoCommit(false);
			PreparedStatement rs = con.prepareStatement("UPDATE worker_email SET last_sync_date=? WHERE id=?");
			rs.setTimestamp(1, ts);
			rs.setInt(2, we.getID());
			rs.execute();
			con.commit();
			Logger.log(we.getID(), LogLevel.INFO, "MailReciver", "UpdateLastSyncDate",
					"Uaktualnenie daty synchronizacji dla konta usera (worker_email.last_sync_date)");
		} catch (SQLException e) {
			try {
				con.rollback();	
			} catch (SQLException e1) {
				Logger.log(we.getID(), LogLevel.ERROR, "MailReciver", "UpdateLastSyncDate",
						Logger.stack2string(e1));
			}
			Logger.log(we.getID(), LogLevel.ERROR, "MailReciver", "UpdateLastSyncDate",
					Logger.stack2string(e));
		
		} finally {
			ConnectionManager.returnConnection(con);
		}
			
	}
	public void imap_renameFoldersOnIMAP() {
		String methodName = "imap_renameFoldersOnIMAP";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call");
		Connection con = ConnectionManager.getConnectionForTransaction();
		try {
			con.setAutoCommit(false);
			// Selects folders renamed in the database but not yet on the server, only those with a
			// known UIDVALIDITY.
			PreparedStatement rs = con.prepareStatement("select id, get_old_email_folder_path_name(id) as msg_folder_path, get_old_email_folder_path_old_name(id) as old_msg_folder_path, uidvalidity from email_folder where worker_id = ? and uidvalidity is not null and name<>old_name ",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs.setInt(1, we.getWorkerID());
			rs.execute();
			
			ResultSet rs1 = rs.getResultSet();
			rs1.beforeFirst();
			this.connectStore();
			while (rs1.next()) {
				//zmieniajac nazwe strukturka sie nie zgadza wiec nie mozna miec updatable resultset musimy go uzywac do updatowania danych.
				long uid = rs1.getLong("uidvalidity");
				String old_dbFull_pathname = imap_TranslateFoldersNamesToIMAP(rs1.getString("old_msg_folder_path"));
				Folder imapFolder = this.imap_findFolderByOldName(uid,old_dbFull_pathname);
				if (imapFolder !=null && imapFolder.exists()) {
					Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "Odnaleziony folder na serwerze: " + old_dbFull_pathname );
					
					String new_dbFull_pathname = imap_replaceWithIMAPDelimiter(imap_TranslateFoldersNamesToIMAP(rs1.getString("msg_folder_path")), this.FolderSeparator);
					String currentImapFolderFullname = imapFolder.getFullName();
					if (new_dbFull_pathname.compareTo(currentImapFolderFullname)!=0) {
						
						Folder f = this.store.getFolder(new_dbFull_pathname);
						
						// The subtree is unsubscribed under its old name before the rename. The
						// new subtree is subscribed only if the rename succeeds.
						this.imap_subscribeFolderAndChilds(imapFolder, false);
						if (imapFolder.renameTo(f)) {
							this.imap_subscribeFolderAndChilds(f, true);
							// Both statements run in one call. Email paths starting with the old
							// full name are rewritten. Setting old_name to name drops the row from
							// the next rename query.
							PreparedStatement rs2 = con.prepareStatement(
									"UPDATE email SET imap_path=? WHERE imap_host=? and worker_email_id=? and imap_path like ? ;" +
									"UPDATE email_folder SET old_name=name WHERE id=?");
							
							rs2.setString(1, f.getFullName());
							// Here the imap_host column is matched against the renamed folder's
							// UIDVALIDITY.
							rs2.setString(2, String.valueOf(((IMAPFolder) f).getUIDValidity()));
							rs2.setInt(3, this.we.getID());
							// A trailing wildcard makes subfolder paths match as well. For
							// example, "Work" + '%' also matches "Work/Old".
							rs2.setString(4, currentImapFolderFullname+'%');
							rs2.setInt(5, rs1.getInt("id"));
							rs2.executeUpdate();
							
							Logger.log(we.getID(), LogLevel.NOTIFY, tagClass, methodName, "Zmieniono nazwe folderu "+ imapFolder.getFullName() + " na " + f.getFullName()+" (serwer IMAP)");
						} else {
							Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Nieudana próba zmiany nazwy folderu na serwerze IMAP. Obecna nazwa folderu na serwerze : "+ imapFolder.getFullName() + ", nazwa docelowa folderu : "+f.getFullName());
						}
					}
				}
				// Each row is committed on its own, so renames already done on the server stay
				// recorded if a later row fails.
				con.commit();
			}
			
			
		} catch (MessagingException e) {
			
			Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Błąd podczas synchronizacji nazw folderów " + Logger.stack2string(e));
			try {
				con.rollback();
			} catch (SQLException e1) {
				
				Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Błąd podczas próby wycofania transakcji " + Logger.stack2string(e1));
			}
		} catch (SQLException e) {
			
			Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Błąd SQL podczas synchronizacji nazw folderów " + Logger.stack2string(e));
		}
		finally {
			ConnectionManager.returnConnection(con);	
			if (store.isConnected() != true) {
			}
			try {
				con.setAutoCommit(true);
			} catch (SQLException e) {
				Logger.log(we.getID(), LogLevel.ERROR, Logger.stack2string(e));
			}
			
		}
	}
	private void imap_subscribeFolderAndChilds(Folder root, boolean subscribe) {
		String methodName = "imap_subscribeFolderAndChilds";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, folder="+root.getFullName());
		try {
			root.setSubscribed(subscribe);
			Folder []  children = root.list();
			for (int i=0; i< children.length; i++) {
				imap_subscribeFolderAndChilds(children[i], subscribe);
			}
		} catch (MessagingException e) {
			Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "imap_subscribeFolderAndChilds: "+Logger.stack2string(e));
		}
	}
	/**
	 * Depth-first search for the first folder that holds messages, has a non-empty name and has
	 * the given UIDVALIDITY. If reading the folder type fails, its children are still searched.
	 * Returns null when nothing matches.
	 */
	private Folder imap_getFolders(Folder root, long uid, String path) {
		String methodName = "imap_getFolders";
		try {
			if ((root.getType() & Folder.HOLDS_MESSAGES) ==  Folder.HOLDS_MESSAGES){
				if(root.getName().compareTo("")!=0 && ((IMAPFolder)root).getUIDValidity() == uid){
					
					return root;
				}
			}
		} catch (MessagingException e1) {
		}
		

		try {
			Folder [] children = root.list();
			for (int i=0; i < children.length; i++) {
				Folder foundSubfolder = imap_getFolders(children[i],uid,path);
				if (foundSubfolder != null) return foundSubfolder;
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	/**
	 * The server folder is located by UIDVALIDITY, so the lookup finds it after the name has
	 * changed.
	 */
	private Folder imap_findFolderByOldName(long uid, String path) throws MessagingException {
		String methodName = "imap_findFolderByOldName";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, uidvalidity="+uid+", path="+path);
		
		Folder folder = imap_getFolders(this.store.getDefaultFolder(),uid,path);
		
			if (folder ==null) {
				Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "Folderu nie odnaleziono");	
			} else {
				Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "Folder znaleziony");
			}
		return folder;
		
	}
	
	  public void fetchDeleteOldMail() {
		  
		  
		  String methodName = "fetchDeleteOldMail";
		  Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call");
		  
		  // A zero day count turns off deletion of old mail. Only accounts with protocol 0 reach
		  // the rest, which are the accounts Synchronize skips.
		  if (0 == we.getDeleteAfterDay()) { return; } 
		  if (we.getProtocol()!=0) { 
			  return; 
		  } 
		  if (Connect()) { 
			  /**
			   * Pobieram INBOX
			   */ 
			  Store store = this.store;
			  Folder iboxImapFolder = null; 
			  
			  try {
				  
				  iboxImapFolder = store.getDefaultFolder().getFolder("INBOX"); 
				  
				  iboxImapFolder.open(Folder.READ_WRITE);
				  
			  } catch (MessagingException e) {
			  
				  Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)" + iboxImapFolder.getFullName() + ", serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin()+", protocol" +  we.getProtocol()+"):\n" + Logger.stack2string(e));
				  // One retry: close without expunge, then open READ_WRITE again.
				  try {
					  iboxImapFolder.close(false);
					  iboxImapFolder.open(Folder.READ_WRITE);
				  } catch (MessagingException e1) {
					  
					  Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)" + iboxImapFolder.getFullName() + ", serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin()+", protocol" +  we.getProtocol()+"):\n" + Logger.stack2string(e));
				  }
				  
			  }
			  
			  Message[] messagesNI = null;
			  try { 
				  
				  messagesNI = getMessagesFromFolder(iboxImapFolder);
			  } catch (Exception e) {
				  
				  Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Błąd podczas pobierania wiadomości z folderu, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin()+"):\n" + Logger.stack2string(e)); 
				  
			  }
			  /**
			   * Mapowanie UID => MsgObject
			   */ 
			  Map<String, Message> messages = new HashMap<String, Message>();
			  
			  for (int i =0 ; i < messagesNI.length; ++i) {
				  Message msg = null;
				  try {
					  
					  msg = messagesNI[i];	
					  // Messages are keyed by UID, so a repeated UID keeps only the last message.
					  messages.put(getMessageUID(iboxImapFolder,msg), msg);
					  
				  } catch(MessagingException e) {
					  
					  Logger.log(we.getID(), LogLevel.ERROR, Logger.stack2string(e));
					  
					  continue;
				  }
				  
			  }
			  
			  //Usuwanie nadmiarowych wiadomosci
			  Vector<Message> outdatedMessages = checkOldDeletedEmail(we.getID(), messages, iboxImapFolder);
			  
			  for (Message msg : outdatedMessages) {
				  try {
					  msg.setFlag(Flag.DELETED, true);
					  if (msg.isSet(Flag.DELETED)) {
					  
					  Logger.log(we.getID(), LogLevel.INFO, tagClass, methodName, "Usuwam wiadomość, temat " + msg.getSubject());
					  }else
					  {
						  Logger.log(we.getID(), LogLevel.INFO, tagClass, methodName, "Błąd podczas usuwania emaila z serwera - flaga DELETED nie została poprawnie ustawiona, temat maila: " + msg.getSubject());
					  }
				  }catch (MessagingException e) {
					  Logger.log(we.getID(), LogLevel.ERROR, Logger.stack2string(e));
					  }
				  
				  
			  }
			  
			  /**
			   * Usuwamy wiadomości - głównie dla POP3 
			   */ 
			  
			  try {
				  
				  // Closing with true expunges the messages flagged DELETED above.
				  iboxImapFolder.close(true);
				  
				  
				  
				  Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "folder " + iboxImapFolder.getName() + " expunged");
				  
			  } catch (MessagingException e) {
				  
				  
				  
				  Logger.log(we.getID(), LogLevel.ERROR, Logger.stack2string(e));
				  
			  }  
			  
		  }
		  
	  }
	  
	  
	  private Vector<Message> checkOldDeletedEmail(int accountID, Map<String, Message> messages, Folder mailFolderw) {
		  String methodName = "checkOldDeletedEmail";
		  Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, accountID=" + accountID + ", folder=" + mailFolderw.getFullName());
		  
		  String uidToQuery = "";
		  Object[] messageUIDs = messages.keySet().toArray();
		  for (int i = 0; i < messageUIDs.length; i++){
			  // quotes in server-supplied UIDs are escaped for the SQL literal
			  uidToQuery += "'" + String.valueOf(messageUIDs[i]).replace("'", "''") + "'";
			  uidToQuery += ",";
		  }
		  
		  // Strips the trailing comma left by the loop above.
		  if (uidToQuery.contains(",")){
			  uidToQuery = String.copyValueOf(uidToQuery.toCharArray(), 0, uidToQuery.length()-1);
		  }
		  
		  // With no UIDs, a single placeholder literal keeps the IN list syntactically valid.
		  if (uidToQuery.length() == 0) uidToQuery = "'takiego nie ma'";
		  
		  Connection con = ConnectionManager.getConnection();
		  try{
			  // The UNION also reads email_deleted, so messages already removed locally still
			  // supply a stored date.
			  String query = "SELECT email.id, email.message_uid ,email.date_create FROM email, worker_email WHERE email.worker_email_id = worker_email.id" +
					  " and email.message_uid in (" + uidToQuery + ")" +
							  " and worker_email.id = ?" +
									  " " +
									  "UNION " +
									  "SELECT email_deleted.id, email_deleted.message_uid ,email_deleted.date_received as date_create FROM email_deleted, worker_email" +
									  " WHERE email_deleted.worker_email_id = worker_email.id" +
									  " and email_deleted.message_uid in (" + uidToQuery + ")" +
									  " and worker_email.id = ? ";
			  
			  // A scrollable result is required because GetDateFromDataset rewinds it for every
			  // message.
			  PreparedStatement ps1 = con.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			  ps1.setInt(1, accountID);
			  ps1.setInt(2, accountID);
			  
			  long start = System.currentTimeMillis();
			  ResultSet rs = ps1.executeQuery();
			  long stop = System.currentTimeMillis();
			  System.out.println("SQL to :"+(stop-start));
			  rs.beforeFirst();
			  Vector<Message> outOfDate = new Vector<Message>();
			  
			  Iterator<Entry<String, Message>> iter = messages.entrySet().iterator();
			  // The day count is cast to long before multiplying, because an int product overflows
			  // past about 24 days (25 days is 2,160,000,000 ms, above 2,147,483,647). For
			  // example, 30 days gives 2,592,000,000 ms before now.
			  Date dateBefore = new Date(new Date().getTime() - (long)we.getDeleteAfterDay() * 1000L * 60L *60L *24L);
			  while (iter.hasNext()) {
				  Entry<String,Message> l = iter.next();
				  Date d;
				  String mi2=null;
				  try {
					  mi2 = ((MimeMessage)l.getValue()).getMessageID();
				  } catch (MessagingException e) {
					  
					mi2 = "(wystapil problem z pobraniem message-id)";
					Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "ERROR: problem z pobraniem getMessageID - " + Logger.stack2string(e));
				  }
				  d = GetDateFromDataset(rs, l);
				  if (d.before(dateBefore)){
					  outOfDate.add(messages.get(l.getKey()));
				  }
			  }
			  
			  rs.close();
			  rs = null;
			  return outOfDate;
		  }catch(SQLException s){
			  Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName,"Błąd podczas odczytu bazy danych:\n" + Logger.stack2string(s));
			  return new Vector<Message>();
		  }finally{
			  ConnectionManager.returnConnection(con);
		  }
	  }
	  
	  private Date GetDateFromDataset(ResultSet rs, Entry<String,Message> l) throws SQLException{
		  // The cursor is rewound for each message, so the whole result is scanned once per
		  // message. This needs the scrollable result set opened in checkOldDeletedEmail.
		  rs.beforeFirst();
		  while (rs.next()){
			  if (rs.getString("message_uid").trim().compareTo(l.getKey()) == 0){
				  return rs.getDate("date_create");
			  }
		  }
		  // A message with no stored row gets the current time, which is later than the cutoff for
		  // any positive day count, so it is never marked for deletion.
		  return new Date();
	  }
	
}
