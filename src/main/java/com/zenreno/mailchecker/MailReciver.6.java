package com.zenreno.mailchecker;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

public class MailReciver {

    private String tagClass = "MailReceiver";
    public volatile Store store;
    private int actionGroupID;
    private int lastDeletedEmailCount;
    private Session session;
	public volatile WorkerEmail we;
	
	private Utils utils;

	/**
	 * Saves each message in its own transaction while holding semaphoreSaveEmail. The error
	 * argument is a running count: it grows by one for each message whose parts were saved, and it
	 * comes back unchanged when newMsgs is empty. It returns 0 when the action group cannot be
	 * found or created.
	 */
	public int saveToDbMsg(Vector<Message> newMsgs, Folder folder, int error) throws SQLException {
		final String methodName = "saveToDbMsg";
		Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName,"call, newMsgs=" +newMsgs.size() +", folder=" + folder.getFullName() +", count=" + error);
		if (!newMsgs.isEmpty()) {
			Connection localConnection = ConnectionManager.getConnectionForTransaction() ;
				try {
					Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"Oczekuje na semafor semaphoreSaveEmail");
					we.semaphoreSaveEmail.acquire();
					localConnection.setAutoCommit(false);
					if (folder.isOpen()) {
						try {
							// Closing without expunge and reopening READ_WRITE lets the loop below
							// change SEEN and DELETED flags. A failed reopen is only logged, and
							// the loop tries a READ_ONLY open later.
							folder.close(false);
						}catch (Exception e){
							Logger.log(we.getID(),Logger.LogLevel.ERROR, Logger.stack2string(e));
						}
					}
					if (!folder.isOpen()){
							try{
						folder.open(Folder.READ_WRITE);
							}
							catch (MessagingException  e) {
								Logger.log(we.getID(),Logger.LogLevel.ERROR, Logger.stack2string(e));
							}
					}
					try {
						// The action group id is kept in a field and replaced on each call.
						actionGroupID = findOrCreateActionGroup(localConnection);
					} catch (SQLException e) {
						Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"Nie uda\u0142o si\u0119 znale\u017a\u0107 ani utworzy\u0107 sprawy 'E-mail':\n"
							+ Logger.stack2string(e));
							try {
								folder.close(we.isDeleteMsg());
								localConnection.rollback();
							} catch (MessagingException e1) {
								Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName, "B\u0142\u0105d podczas ko\u0144czenia po\u0142\u0105czenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n"
								+ Logger.stack2string(e1));
							}
							return 0;
					}
					Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono grup\u0119 akcji dla E-maili");
					Message msg = null ;
					int error_local = 0 ;
					// loop for new msgs
					for (int i = 0; i < newMsgs.size(); i++) {
						try {
							String msgUID;
							if (!folder.exists())
							{
								System.out.println("folder  does not exist");
								Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "folder  does not exist");
							}
							if (!folder.isOpen())
							{
								folder.open(Folder.READ_ONLY);
							}

						msg = (Message) newMsgs.get(i);
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "flaga SEEN : "
								+ msg.isSet(Flags.Flag.SEEN) + ", temat wiadomosci : " + msg.getSubject());
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "msg.getMessageNumber() = " + msg.getMessageNumber());
	
							// Protocol 0 is POP3 and the folder is cast to POP3Folder; any other
							// value is treated as IMAP.
							if (we.getProtocol()==0)
								msgUID = ((POP3Folder)folder).getUID(msg);
							else
								msgUID = String.valueOf(((IMAPFolder)folder).getUID(msg));
							Logger.log(we.getID(),Logger.LogLevel.NOTIFY, tagClass, methodName, "szukam workers dla email.message_uid "
								+ msgUID+ "(" + (i + 1) + " z " + newMsgs.size() +")");
	
							// add new msg to DB if not exist
						localConnection.setAutoCommit(false);
							int worker_id = we.getWorkerID();
		
							int worker_folder_id = 0;
							if (we.getProtocol()==0)
								worker_folder_id = we.InboxFOlderId;
							else
								worker_folder_id = imap_FindFolder(worker_id, folder.getFullName(),folder);
	
	
							// A folder id of 0 means the folder could not be resolved. The message
							// is rolled back, recorded as received in error and skipped, and the
							// loop goes on.
							if (worker_folder_id == 0){
								localConnection.rollback();
								this.AddToEmailsRecivedInError(msg);
								Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas sekwencji zapisu maila do bazy - mail pomini\u0119ty :1");
								continue;
							}
					EmailInserter emailInserter= new EmailInserter(localConnection, utils, we.getID());
					int email_id = Utils.getNextID(localConnection,"email");
					Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName,"Utworzono akcj\u0119 dla maila.");
					Vector bokClients = utils.FindClientForMail(msg);
					// The value saved with the email is "pop3" for POP3, or the folder's IMAP
					// UIDVALIDITY as text, which is stored for the folder first.
					String protocol = "pop3";
					if (we.getProtocol()==1) {
						protocol = String.valueOf(((IMAPFolder)folder).getUIDValidity());
						imap_setUIDValidity(worker_folder_id, ((IMAPFolder) folder).getUIDValidity(), localConnection);
					}
							Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass, methodName, "imap_FetchMessagesFromFolder localConnection "
								+ localConnection.getAutoCommit());
					if (emailInserter.saveEmailToDB(msgUID, email_id, msg, worker_folder_id, we.getID(), bokClients, folder.getFullName(), protocol))
					{
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono wpis w tabeli email dla wiadomo\u015bci email_id:" + email_id);
							int actionID = CreateAction(actionGroupID, we, email_id, msg, localConnection);
								if (actionID == 0){
									localConnection.rollback();
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas sekwencji zapisu maila do bazy - mail pomini\u0119ty :3");
									continue;
								}
						try{
							emailInserter.level = 0;
	      	
							// Senderless mail is logged with a placeholder address.
							String sender ="<brak adresu>" ;
							if (msg.getFrom() != null && msg.getFrom().length>0)
							sender = msg.getFrom()[0].toString();
	
							Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,methodName, "Zapisywanie wiadomo\u015bci email.message_uid"
								+ msgUID + " - " + msg.getSentDate()
								+ ":" + msg.getSubject()
								+ ":" + sender
								+ " do bazy");
	
								if (!folder.isOpen()) {
									try {
										folder.open(Folder.READ_WRITE);
									} catch (MessagingException e) {
										Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"Nie uda\u0142o sie ponowne otworzenie folderu " + folder.getFullName()
											+ ", serwer " + "(Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ", protocol"
											+ we.getProtocol() + "):\n" + Logger.stack2string(e));
									}
								}
								// zapis czesci wiadomosci nie moze zmienic flagi SEEN
								boolean isSEENMail = msg.isSet(Flags.Flag.SEEN);
								emailInserter.saveMailPart(msg, 0, email_id);
								msg.setFlag(Flags.Flag.SEEN, isSEENMail);
								error = error + 1;
	
									// reguly: dla pop3 gdy flaga SEEN ustawiona, dla imap tylko w INBOX i gdy wiadomosc nie jest SEEN
							boolean popSEENMail = msg.isSet(Flags.Flag.SEEN);
							if (we.getProtocol()==0)
								popSEENMail = !popSEENMail;
									if ((worker_folder_id == Utils.findOrCreateInboxFolder(we.getWorkerID())
											&& we.getProtocol() != 0 && popSEENMail == false)
											|| (we.getProtocol() == 0 && popSEENMail == true)) {
										Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Regu\u0142y dla wiadomo\u015bci email.message_uid "
											+ msgUID);
										RuleEmailProxy emailProxy = RulesUtils.getEmailData(msg,
												email_id, worker_folder_id);
	
										if (emailProxy == null) {
											Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
												"B\u0142\u0105d podczas odczytu danych maila dla regu\u0142 wiadomo\u015bci (emailProxy==null) - regu\u0142ki pomini\u0119te dla tej wiadomo\u015bci");
										} else {
											RulesUtils ru = new RulesUtils(session, we, store, utils);
											ru.ExecInRules(emailProxy, msg.getFolder(), msg, localConnection);
										}
									}
								msg.setFlag(Flags.Flag.SEEN, popSEENMail);
								}
								catch (Exception e) {
							String sender ="<brak adresu>" ;
							if (msg.getFrom() != null && msg.getFrom().length>0)
							sender = msg.getFrom()[0].toString();
	
							Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass,
								methodName,"B\u0142\u0105d podczas zapisywania wiadomo\u015bci: "
									+ msg.getSentDate() + ":"
									+ msg.getSubject() + ":"
									+ sender + " (serwer: "
									+ we.getServer() + ", login: "
									+ we.getLogin() + "):\n"
									+ Logger.stack2string(e));
							localConnection.rollback();
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas sekwencji zapisu maila do bazy - mail pomini\u0119ty :4");
									continue;
										}
								// DELETED is set only after the message and its parts were saved,
								// so a failed save never marks the message for removal.
								if (we.isDeleteMsg()){
									msg.setFlag(Flags.Flag.DELETED, true);
								}
								Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Zapisano wiadomo\u015b\u0107 email.message_uid "
									+ msgUID + " do bazy dla worker ID=" + worker_id);
								emailInserter.updateActionDesc(actionID);
								// This is the only commit in the loop. Every failure path before
								// it rolls back, so a message is stored either completely or not
								// at all.
								localConnection.commit();
								Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Zapisano wiadomo\u015b\u0107 email.message_uid "
									+ msgUID + " do bazy");
	
								} // if moze utworzyc EMAIL'a
								else {
									localConnection.rollback();
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas sekwencji zapisu maila do bazy - mail pomini\u0119ty :2");
									continue;
								}
								} // catch dla wewn. pętli
								catch (MessagingException e) {
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName, "Failure on getting message UID:" + "\n" + Logger.stack2string(e));
									System.out.println("Failure on getting message UID:" + "\n" + Logger.stack2string(e));
							}
								catch (Exception e) {
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(),Logger.LogLevel.ERROR, tagClass, methodName, "B\u0142\u0105d podczas pobierania wiadomo\u015bci:" + "\n" + Logger.stack2string(e));
								}
						System.gc();
					}// for mainLoop on msgs
				}// catch po try zewn
				catch (Exception e) {
					Logger.log(we.getID(),Logger.LogLevel.ERROR, tagClass, methodName, "B\u0142\u0105d podczas pobierania wiadomo\u015bci:" + "\n" + Logger.stack2string(e));
				}
				finally {
					// Closes without expunge and always releases the semaphore and returns the
					// connection, whatever happened in the loop.
					if (folder.isOpen()) {
						try {
							folder.close(false);
						} catch (MessagingException e) {
						}
					}
					we.semaphoreSaveEmail.release();
					Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Zwolnilem semafor semaphoreSaveEmail");
				ConnectionManager.returnConnection(localConnection);
			}// finally
		}
		return error;
	}
	/**
	 * Delegates to imap_FindOrCreateFolder. The caller treats 0 as an unresolved folder.
	 */
	private int imap_FindFolder(int worker_id, String FullName, Folder folder) {

		return imap_FindOrCreateFolder(worker_id, FullName, folder);

	}

	/**
	 * Collects IMAP messages that are new since the last run by checking both ends of the folder
	 * against the stored [last UID, first UID, message count]. Returns null when the folder is
	 * empty or both end UIDs match the stored ones.
	 */
	private Vector<Message> selectNewIMAPMessages(Folder folder, Message[] msgs) throws MessagingException, SQLException {
		final String methodName = "selectNewIMAPMessages";
		Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName,"call, folder=" +folder.getFullName() +", msgs.length=" + msgs.length);
		String[] uids = we.getMapUid(folder.getFullName());
		String LastEmailUID = uids[0];// Id ostatnio pobranego maila
		String FirstEmailUID = uids[1];// Id najstarszego maila
		int previousEmailCountOnServer = 0;
		try {
			// A missing or non-numeric stored count becomes 0.
			previousEmailCountOnServer = Integer .parseInt(uids[2]);
		} catch (Exception e) {
			previousEmailCountOnServer = 0;
		}
		// msgs.length - liczba wiadomosci aktualnie na serwerze
		this.lastDeletedEmailCount = (previousEmailCountOnServer - msgs.length);
		if (msgs.length == 0) {
			Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"Brak wiadomosci w folderze :" + folder.getFullName());
			return null;
		}
		long start = System.currentTimeMillis();
		Map<String, Message> imapNewMsgs = new HashMap<String, Message>();
		String msgUID = getMessageUID(folder, msgs[msgs.length - 1]);
		String firstMsgUID = getMessageUID(folder, msgs[0]);
		// jesli lastUID i FirstUID jest taki sam na serverze jak w bazie
		// oraz ilosc maili na serwerze jest wieksza niz zapamietane w bazie
		if (msgUID.equals(LastEmailUID) & firstMsgUID.equals(FirstEmailUID)
			& previousEmailCountOnServer < msgs.length) {
			// to znaczy ze ktos dodal maile w srodek listy
			this.we.setFirstEmailUID("");
			Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, methodName, "Wykryto dodanie mail w \u015brodek tablicy na serwerze");
		}

		if (msgUID.equals(LastEmailUID) & firstMsgUID.equals(FirstEmailUID)) {
			Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "nie ma nowych mail w folderze '"+ folder.getFullName()+ "' [null]");
			return null;
		}
		int i = 0;
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"lastMessage_uid =" + msgUID);
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"LastEmailUID =" + LastEmailUID);
		if (!msgUID.equals(LastEmailUID)) {

			// petla od konca do i = 0
			// msg.length-1 jest ostatnim rekordem
			for (int k = msgs.length - 1; k != -1; k--) {
				i++;
				try {
					msgUID = getMessageUID(folder, msgs[k]);
					if (msgs[k].isSet(Flags.Flag.DELETED)==false)
						imapNewMsgs.put(msgUID, msgs[k]);
					else Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Wiadomo\u015b\u0107 nie zostanie pobrana ma ustawion\u0105 flag\u0119 DELETED, uid = "+msgUID);
				}
				catch (MessagingException e) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas pobierania identyfikatora wiadomo\u015bci pr\u00f3buje ponownie, serwer (Nazwa: "
							+ we.getServer() + ", login: " + we.getLogin()+ "):\n" + Logger.stack2string(e));
					try {
						msgUID = getMessageUID(folder, msgs[k]);
						if (msgs[k].isSet(Flags.Flag.DELETED)==false)
							imapNewMsgs.put(msgUID, msgs[k]);
						else Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "wiadomo\u015b\u0107 nie zostanie pobrana ma ustawion\u0105 flag\u0119 DELETED, uid = "+msgUID);
					}
					catch (MessagingException e1) {
						Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
								"B\u0142\u0105d podczas pobierania identyfikatora wiadomo\u015bci, serwer (Nazwa: "
								+ we.getServer() + ", login: "
								+ we.getLogin() + "):\n"
								+ Logger.stack2string(e1));
					} // catch MEssage exception
				} // catch dla wewnetrznej petli
				// przy pierwszym obrocie (ostatni rekord) zapamietaj uid ostatniej wiadomosci

				if (((msgs.length - 1) == k) &
					((we.isDeleteMsg() == false) || LastEmailUID.equals(""))) {
					uids = new String[] { msgUID, FirstEmailUID,String.valueOf(msgs.length) };
						we.setMapUid(folder.getFullName(), uids);
				}
				if (LastEmailUID.equals(msgUID)) {
					// znaleziono maila, ktory juz zostal pobrany
					break;
				}
			} // for - glowna petla przegladania new msgs na serwerze
		} // if czy cos nowego
		// ****************************************************************
		//    DRUGA ITERACJA PRZEGLADANIA MASYWU OD POCZATKU
		// ****************************************************************
		i = 0;

		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"firstMessage_uid =" + firstMsgUID);
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"firstEmailUID =" + FirstEmailUID);
		// With no stored first UID, only the current first UID is recorded and no forward scan is
		// made.
		if (FirstEmailUID.equals(""))
		{
			String oldLastEmailUID = we.getMapUid(folder.getFullName())[0];
			msgUID = getMessageUID(folder, msgs[0]);
			uids = new String[] { oldLastEmailUID, firstMsgUID, String.valueOf(msgs.length) };
			we.setMapUid(folder.getFullName(), uids);
		}
		else {
			if (firstMsgUID.equals(FirstEmailUID)) {
			} // pierwszy mail na serwerze jest tym zapamietanym
			else {
				// This walks from oldest forward until the stored first UID, catching mail that
				// appeared before the previously oldest message. UIDs already collected by the
				// backward scan are overwritten in the map, not duplicated.
				for (int k = 0; k != msgs.length; k++) {
					i++;

					try {
						firstMsgUID = getMessageUID(folder, msgs[k]);
						if (msgs[k].isSet(Flags.Flag.DELETED)==false)
							imapNewMsgs.put(firstMsgUID, msgs[k]);
						else Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "wiadomo\u015b\u0107 nie zostanie pobrana ma ustawion\u0105 flag\u0119 DELETED, uid = "+firstMsgUID);
					}
						catch (MessagingException e) {
							Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas pobierania identyfikatora wiadomo\u015bci pr\u00f3buje ponownie, serwer (Nazwa: "
								+ we.getServer() + ", login: " + we.getLogin()+ "):\n" + Logger.stack2string(e));
						try {
							firstMsgUID = getMessageUID(folder, msgs[k]);
							if (msgs[k].isSet(Flags.Flag.DELETED)==false)
								imapNewMsgs.put(firstMsgUID, msgs[k]);
							else Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "wiadomo\u015b\u0107 nie zostanie pobrana ma ustawion\u0105 flag\u0119 DELETED, uid = "+firstMsgUID);
						}
						catch (MessagingException e1) {
							Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
									"B\u0142\u0105d podczas pobierania identyfikatora wiadomo\u015bci, serwer (Nazwa: "
									+ we.getServer() + ", login: "
									+ we.getLogin() + "):\n"
									+ Logger.stack2string(e1));
						} // catch MEssage exception
					} // catch wewnetrzny petli
				// przy pierwszym obrocie zapamietaj uid pierwszej wiadomosci
					if ((0 == k) & ((we.isDeleteMsg() == false || FirstEmailUID.equals("")))) {
						Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Set drugiej petli = " + firstMsgUID);
						uids = new String[] {LastEmailUID, firstMsgUID, String.valueOf(msgs.length)};
						we.setMapUid(folder.getFullName(), uids);
					}
					if (FirstEmailUID.equals(firstMsgUID)) {
						// znaleziono maila, ktory juz zostal pobrany
						break;
					}

				}// glowna petla dla nowych maili
			}
		}
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName," przejsc drugiej petli = " + i);
		long end = System.currentTimeMillis();
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"Czas trwania petli dla folderu:" + folder.getFullName() + " to :"
			+ (end - start) + " ms");
		long start1 = System.currentTimeMillis();

		// Only the result of isPopMessageInDB is returned, not the raw candidate map.
		Vector<Message> verNew = isPopMessageInDB(we.getID(), imapNewMsgs, folder, false);

		long end1 = System.currentTimeMillis();
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"Czas wykonania dla folderu:" + folder.getFullName() + " to :"
			+ (end1 - start1) + " ms");
		return verNew;
	}
}
