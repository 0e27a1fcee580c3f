package com.zenreno.mailchecker;

import static com.zenreno.mailchecker.Logger.LogLevel.DEBUG;
import static com.zenreno.mailchecker.Logger.LogLevel.ERROR;
import static com.zenreno.mailchecker.Logger.LogLevel.INFO;
import static com.zenreno.mailchecker.Logger.LogLevel.NOTIFY;
import static com.zenreno.mailchecker.Logger.LogLevel.WARNING;
import static com.zenreno.mailchecker.Logger.stack2string;

import java.util.Vector;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

public class MailReciver {
	
	
	private String tagClass = "MailReceiver";	
	private int lastDeletedEmailCount=0;
	public volatile WorkerEmail we;
	
    private String db_folders[] = null;
    
    private String imap_folders[] = null;
    private String imap_foldersUpper[] = null;
	
    
    /**
     * Opens the folder read-write, selects the new messages by protocol, saves them and closes the
     * folder again. Every skip or failure path returns 0. Closing passes we.isDeleteMsg() as the
     * expunge flag, so deleted-flagged messages are removed only when that is set.
     */
    public int imap_FetchMessagesFromFolder(Folder folder) {
    	
		String methodName = "imap_FetchMessagesFromFolder";
		Logger.log(we.getID(), DEBUG, tagClass, methodName, "call, " + "folder=" + folder.getFullName());
		
		int countSavedMessages = 0;
		boolean isFolderCorect=true;
		try {
			
			/**sprawdzanie czy folder nie zawiera niedozwolonych znaków*/
			isFolderCorect=folderNameIsValid(folder.getName());
			/** GetName - Returns the name of this folder.*/
						
			// foldery kontaktów i folder o indeksie 2 są pomijane
			if 	(
				folder.getName().equals("Emailed Contacts") ||
				folder.getName().equals("Contacts") ||
				folder.getName().equals(imap_folders[2]) ||
				folder.getName().equals(imap_foldersUpper[2]) ||
				folder.getName().equals(db_folders[2])
				)
			{
				// Contact folders and the folder at index 2 of any of the three name lists are
				// skipped before the name warning. All three arrays need at least three entries;
				// otherwise the exception is logged by the outer catch.
				return 0;
			}
			if(isFolderCorect==false)
			{
				Logger.log(we.getID(), WARNING, tagClass, methodName, "Nazwa folderu zawiera NIEPRAWIDŁOWY ZNAK: " +getUnsupportedCharsForMessage());
				Logger.log(we.getID(), WARNING, tagClass, methodName, "Na tym folderze nie będą wykonywane operacje.");
				return 0;
			}
			 
				try {
			/*    
			    READ_WRITE- allows both read/write operation on the messages
			    in this folder. 
				*/
				
					folder.open(Folder.READ_WRITE);
					
				} catch (MessagingException e) {
					Logger.log(we.getID(), ERROR, tagClass, methodName, "Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)" + folder.getFullName() + ", serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ", protocol"+we.getProtocol()+"):\n" + stack2string(e));
					return 0;
				} 
				

				Logger.log(we.getID(), DEBUG, tagClass, methodName, "Otworzono folder " + folder.getFullName() + ".");
			
			
				
			/* IMPORT MESSAGES */
				Message messages[];
			/* Fetch messages from folder */
				try{
					long start=System.currentTimeMillis();
					messages = getMessagesFromFolder(folder);
					long stop=System.currentTimeMillis();
					Logger.log(we.getID(), DEBUG, tagClass, methodName, "Czas pobierania wiadomosci z serwera:"+(stop-start)+" ms");
				}catch(MessagingException e) {
					Logger.log(we.getID(), ERROR, tagClass, methodName, "Błąd podczas pobierania wiadomości z folderu, " + "serwer (Nazwa: " + we.getServer() + ", " + "login: " + we.getLogin() +  "):" + "\n" + stack2string(e));
					return 0;
				}
				
				Logger.log(we.getID(), INFO, tagClass, methodName, "Pobrano wiadomości z folderu " + folder.getFullName() + ".");
				
				Vector<Message> newMessages=null;
				
				// Protocol 0 is taken as POP3 and any other value as IMAP. Only the IMAP path
				// queues folders for the deleted-mail check.
				if(we.getProtocol()!=0){
					newMessages = selectNewIMAPMessages(folder, messages);
					// Stays 0 when the selection returns null.
					int folderToSaveEmails=0;
					if(newMessages!=null){
						folderToSaveEmails=newMessages.size();
					}
					// The folder is queued when this run found new messages or the stored deleted
					// count is nonzero.
					if(lastDeletedEmailCount+folderToSaveEmails>0)
						we.foldersToCheckDeletedEmail.add(folder.getFullName());
				}
				else{ // jeśli jest pop3 folderów brak -> jest tylko jeden
					newMessages = selectNewPOP3Messages(folder, messages);
				}
			
			if (newMessages != null){
				Logger.log(we.getID(), NOTIFY, "________________________ Do pobrania jest " + newMessages.size() + " wiadomości.");
				
				try {
					/* Save messages to database */
					this.saveToDbMsg(newMessages, folder, countSavedMessages);
				} catch (Exception e) {
					// On a save failure both UID markers are cleared together, before the folder
					// is closed.
					we.setLastEmailUID("");
					we.setFirstEmailUID("");//zresetowanie
					/* Log error */
					Logger.log(we.getID(), ERROR, "Błąd podczas zapisu wiadmości " + folder.getFullName() + ", login: " + we.getLogin() + "):\n" + stack2string(e));
					
					/* CLOSE FOLDER */
					if (folder.isOpen()) folder.close(we.isDeleteMsg());
					Logger.log(we.getID(), INFO, tagClass, methodName, "Zamykanie folderu");
					return 0;
				}
			} else {
				return 0;
			}
			
			try {
				/* CLOSE FOLDER */
				if (folder.isOpen()) folder.close(we.isDeleteMsg());
				Logger.log(we.getID(), INFO, tagClass, methodName, "Zamykanie folderu");
			} catch (MessagingException e) {
				Logger.log(we.getID(), ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", " + "login: " + we.getLogin() +  "):" + "\n" + stack2string(e));
				return 0;
			}
			
		} catch (Exception e) {
			/* Log error */
			Logger.log(we.getID(), ERROR, "Błąd podczas pobierania wiadomości:\n" + stack2string(e));
			try {
				/* CLOSE FOLDER */
				if (folder.isOpen()) {
					folder.close(we.isDeleteMsg());
					Logger.log(we.getID(), INFO, tagClass, methodName, "Zamykanie folderu");
				}
			} catch (MessagingException e1) {
				/* Log error */
				Logger.log(we.getID(), ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", " + "login: " + we.getLogin() +  "):" + "\n" + stack2string(e1));
				return 0;
			}
		} finally {
			// This runs after every return, including the early ones after opening. The isOpen
			// guard stops a second close after a catch block has already closed the folder.
			try {
				/* CLOSE FOLDER */
				if (folder.isOpen()) {
					folder.close(we.isDeleteMsg());
					Logger.log(we.getID(), INFO, tagClass, methodName, "Zamykanie folderu");
				}
			} catch (MessagingException e) {
				/* Log error */
				Logger.log(we.getID(), ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", " + "login: " + we.getLogin() +  "):" + "\n" + stack2string(e));
			}
		}
		
		return countSavedMessages;
	}
}
