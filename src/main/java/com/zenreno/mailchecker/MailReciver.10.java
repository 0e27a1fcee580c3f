package com.zenreno.mailchecker;
import com.sun.mail.pop3.POP3Folder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Receives mail for the worker held in we and retries saving POP3 messages that earlier failed to
 * reach the database.
 */
public class MailReciver {
	private String tagClass = "MailReceiver";
	private Utils utils;
	private Session session;
	private int actionGroupID;
	public volatile Store store;
	public volatile WorkerEmail we;

	/**
	 * Messages queued here are retried by fetchNewMessagesWithError, which removes each one only
	 * after its transaction commits.
	 */
	private void AddToEmailsRecivedInError(Message message) {
		we.getEmailsReceivedInError().add(message);

	}


	/**
	 * Reopens the folder read-write, retrying once. Closing with we.isDeleteMsg() true expunges
	 * messages already flagged DELETED. A second failure is only logged, so callers get no signal
	 * that the folder may still be closed.
	 */
	private void refreschFolder(Folder folder) {
		String methodName = "refreschFolder";
		Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call, folder=" + folder.getFullName());

		try {
			if (folder.isOpen())
				folder.close(we.isDeleteMsg());
			if (!folder.isOpen())
				folder.open(Folder.READ_WRITE);
			Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,
					"Otworzono folder " + folder.getFullName()
							+ ", serwer (Nazwa: " + we.getServer() + ", login: "
							+ we.getLogin() + ", protocol" + we.getProtocol()
							+ "):\n");
		} catch (MessagingException e) {
			Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
					"Nie udało sie otworzyć folderu próbuje ponownie "
							+ folder.getFullName() + ", serwer (Nazwa: "
							+ we.getServer() + ", login: " + we.getLogin()
							+ ", protocol" + we.getProtocol() + "):\n"
							+ Logger.stack2string(e));

			try {
				if (folder.isOpen())
					folder.close(we.isDeleteMsg());
				if (!folder.isOpen())
					folder.open(Folder.READ_WRITE);
				Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,
						"Otworzono folder " + folder.getFullName()
								+ ", serwer (Nazwa: " + we.getServer()
								+ ", login: " + we.getLogin() + ", protocol"
								+ we.getProtocol() + "):\n");
			} catch (MessagingException e2) {
				Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
						"Nie udało sie otworzyć folderu "
								+ folder.getFullName() + ", serwer (Nazwa: "
								+ we.getServer() + ", login: " + we.getLogin()
								+ ", protocol" + we.getProtocol() + "):\n"
								+ Logger.stack2string(e2));
			}
		}
	}

	/**
	 * Returns how many queued messages had their parts saved. It returns 0 without connecting when
	 * the protocol is not POP3 or the queue is empty. The pooled connection is always returned in
	 * the finally block.
	 */
	public int fetchNewMessagesWithError() {
		String methodName = "fetchNewMessagesWithError";
		Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call");		
		
		Connection connection = ConnectionManager.getConnectionForTransaction();
		try {
			int retVal = 0;
			Folder folder = null;
			// ponowne zapisywanie dotyczy tylko protokołu POP3 (0)
			if (we.getProtocol() != 0) {
				return retVal;
			}
			// Checked before connectStore so an empty queue never opens a server session.
			if (we.getEmailsReceivedInError().isEmpty()) {
				return retVal;
			}
			try {
				connectStore();
				folder = store.getDefaultFolder().getFolder("INBOX");				
				try {
					// If INBOX cannot be opened read-write, nothing is retried and the queue is
					// left unchanged.
					folder.open(Folder.READ_WRITE);
				} catch (MessagingException e) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
							"Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)"
									+ folder.getFullName() + ", serwer (Nazwa: "
									+ we.getServer() + ", login: "
									+ we.getLogin() + ", protocol"
									+ we.getProtocol() + "):\n"
									+ Logger.stack2string(e));				
					retVal = 0;
					return retVal;
				}

				// Autocommit is off so each message's rows can be committed or rolled back as one
				// unit.
				connection.setAutoCommit(false);
				try {
					actionGroupID = findOrCreateActionGroup(connection);					
				} catch (SQLException e) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, "Nie udało się znaleźć ani utworzyć sprawy 'E-mail':\n" + Logger.stack2string(e));
					try {
						folder.close(we.isDeleteMsg());
						connection.rollback();
					} catch (MessagingException e1) {
						Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer()
								+ ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e1));
					}
					return retVal;
				}
				Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName,
						"Utworzono grupę akcji dla E-maili");
				// The action group is committed on its own, so later per-message rollbacks never
				// undo it.
				connection.commit();
				// Closed with false so nothing is expunged before the messages are saved.
				folder.close(false);
				
				// wiadomosci sa kluczowane po uid POP3, a nastepnie
				// pozostawione zostaja tylko te, ktore nie znajduja sie
				// w bazie danych
				Map<String, Message> mapKeysForMessage = new HashMap<String, Message>();				
				for (Iterator<Message> iterator = we.getEmailsReceivedInError()
						.iterator(); iterator.hasNext();) {
					// A message whose UID cannot be read is left out of the map. A repeated UID
					// keeps only the last message with it.
					try {
						Message message = iterator.next();
						folder = message.getFolder();
						try {
							// Each message's folder is closed and reopened before reading its UID.
							// Any failure here is logged and the UID read is still attempted.
							if (folder.isOpen())
								folder.close(we.isDeleteMsg());
							if (!folder.isOpen())
								folder.open(Folder.READ_WRITE);
						} catch (Exception e) {
							Logger.log(we.getID(), Logger.LogLevel.ERROR,
									Logger.stack2string(e));
						}
						String key = ((POP3Folder)folder).getUID(message);
						mapKeysForMessage.put(key, message);
					} catch (Exception e) {
						Logger.log(we.getID(), Logger.LogLevel.ERROR,
								Logger.stack2string(e));
					}
				}
				// The folder passed in is the one belonging to the last message processed by the
				// loop above.
				Vector<Message> messagesNotInDb = isPopMessageInDB(
						we.getID(), mapKeysForMessage, folder,false);

				// The queue now holds only messages not found in the database. Messages still in
				// it after the loop are the ones that failed again.
				we.setEmailsReceivedInError(new ArrayList<>(messagesNotInDb));
				for (Iterator<Message> iterator = we.getEmailsReceivedInError()
						.iterator(); iterator.hasNext();) {
					try {
						Message message = iterator.next();
						String uid = "";
						folder = message.getFolder();
						
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY,
							tagClass,
							methodName,
							"ustawienie flagi SEEN : " +
						message.isSet(Flags.Flag.SEEN)
						+", temat wiadomosci : " +  message.getSubject());
						try {
							if (folder.isOpen())
								folder.close(we.isDeleteMsg());
							if (!folder.isOpen())
								folder.open(Folder.READ_WRITE);
						} catch (Exception e) {
							Logger.log(we.getID(), Logger.LogLevel.ERROR,
									Logger.stack2string(e));
						}
						uid = ((POP3Folder)folder).getUID(message);

						Logger.log(
								we.getID(),
								Logger.LogLevel.NOTIFY,
								tagClass,
								methodName,
								"Utworzono grupę akcji dla E-maili "
										+ message.getMessageNumber());

						int worker_id = we.getWorkerID();
						int folderID = imap_FindOrCreateFolder(worker_id,
								folder.getFullName(), folder);

						// A folder ID of 0 means the folder could not be found or created. The
						// message is skipped and stays queued.
						if (folderID == 0) {
							connection.rollback();
							Logger.log(
									we.getID(),
									Logger.LogLevel.ERROR,
									tagClass,
									methodName,
									"Błąd podczas sekwencji zapisu maila do bazy - mail pominięty :2,5s");
							continue;
						}
						EmailInserter emailInserter = new EmailInserter(connection, utils, we.getID());
						// The email ID is taken on the transaction's connection, so a rollback
						// discards it together with the rows.
						int emailId = Utils.getNextID(connection, "email");
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono akcję dla maila.");
						
						Vector clientIds = utils.FindClientForMail(message);
						if (!emailInserter.saveEmailToDB(uid, emailId, message,
								folderID, we.getID(), clientIds, folder.getFullName(), "pop3")) {
							connection.rollback();
							Logger.log(
									we.getID(),
									Logger.LogLevel.ERROR,
									tagClass,
									methodName,
									"Błąd podczas sekwencji zapisu maila do bazy - mail pominięty :2");
							continue;
						}
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono wpis w tabeli email dla wiadomości email_id:"+emailId);
						//utworzenie wlasciwej akcji
						int actionId = CreateAction(actionGroupID, we, emailId, message, connection);
						
						if ( actionId == 0) {
							// jeśli nie udało się utworzyć akcji, to trzeba zrobić rollback aby zachować transakcyjność			
							connection.rollback();
							Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
									"Błąd podczas sekwencji zapisu maila do bazy - mail pominięty :3");
							continue;
						}

						try {
							emailInserter.level = 0;
							String fromAddress = "<brak adresu>";//zmienna robocza zawierająca nadawcę
							if (message.getFrom() != null && message.getFrom().length > 0)
								fromAddress = message.getFrom()[0].toString();
							
							Logger.log(
									this.we.getID(),
									Logger.LogLevel.INFO,
									this.tagClass,
									methodName,
									"Zapisywanie wiadomości email."
											+ "message_uid" + uid
											+ " - " + message.getSentDate() + ":"
											+ message.getSubject()
											+ ":" + fromAddress + " do bazy");

							// The SEEN flag is read here and written back after saving the parts,
							// so saving leaves it as it was on the server.
							boolean tmpSeenFlag = message.isSet(Flags.Flag.SEEN);
							emailInserter.saveMailPart(message,
									emailInserter.level, emailId);
							message.setFlag(Flags.Flag.SEEN, tmpSeenFlag);
							// The count is raised before the rules run, so a message counts once
							// its parts are saved.
							retVal++;
							boolean seenFlag = message.isSet(Flags.Flag.SEEN);
							
							// dla POP3 flaga jest odwracana, zeby warunek ponizej
							// byl spelniony dla wiadomosci bez flagi SEEN
							if (we.getProtocol() == 0) {
								seenFlag = !seenFlag;
							}
							// reguly uruchamiamy dla nieprzeczytanej wiadomosci
							// z Inboxa (IMAP) lub dla wiadomosci bez flagi SEEN (POP3)
							if ((folderID == Utils.findOrCreateInboxFolder(we.getWorkerID())
									&& we.getProtocol() != 0 && !seenFlag)
									|| (we.getProtocol() == 0 && seenFlag)) {
								Logger.log(
										we.getID(),
										Logger.LogLevel.INFO,
										tagClass,
										methodName,
										"Reguły dla wiadomości email."
												+ "message_uid " + uid);
								RuleEmailProxy emailData = null;
								emailData = RulesUtils.getEmailData(message,
										emailId, folderID);
								if (emailData == null) {
									Logger.log(
											we.getID(),
											Logger.LogLevel.ERROR,
											tagClass,
											methodName,
											"Błąd podczas odczytu danych maila dla reguł wiadomości (emailProxy==null) - regułki pominięte dla tej wiadomości");
								} else {
									RulesUtils rulesUtils = new RulesUtils(
											session, we, store, utils);
									rulesUtils.ExecInRules(emailData,
											message.getFolder(), message, connection);
								}
							}
						} catch (Exception e) {
							String fromAddress2 = "<brak adresu>";
							if (message.getFrom() != null && message.getFrom().length > 0)
								fromAddress2 = message.getFrom()[0].toString();
							Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, 
									"Błąd podczas zapisywania wiadomości: " + message.getSentDate()
									+ ":"+  message.getSubject() + ":"+  fromAddress2
									+" (serwer: " + we.getServer() + ", login: " + we.getLogin()
									+ "):\n" + Logger.stack2string(e));
							// Any failure while saving parts or running rules rolls back this
							// message only, and it stays queued.
							connection.rollback();
							Logger.log(
									we.getID(),
									Logger.LogLevel.ERROR,
									tagClass,
									methodName,
									"Błąd podczas sekwencji zapisu maila do bazy - mail pominięty :4");
							continue;
						}
						
	
						// jezeli ustawienie usuwania z serwera jest prawdziwe,
						// uzywamy metody setFlag z ustawieniem flagi DELETED
						// jako wartosc true
						if (we.isDeleteMsg()) {
							// The flag only marks the message. The server removes it when the
							// folder is expunged or closed with expunge.
							message.setFlag(Flags.Flag.DELETED, true);
							if (!message.isSet(Flags.Flag.DELETED)) {
								Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName,
										"Błąd podczas usuwania emaila z serwera - flaga DELETED nie została"
												+ " poprawnie ustawiona");
							} else {
								Logger.log(we.getID(), Logger.LogLevel.INFO, "Usuwam email");
							}
						}

						Logger.log(we.getID(), Logger.LogLevel.INFO,
								tagClass, methodName, "Zapisano wiadomość "
										+ "email.message_uid " + uid
										+ " do bazy dla worker ID="
										+ worker_id);

						//Uaktualnienie akcji poprzez dodanie informacji o załączniku typu E-mail
						emailInserter.updateActionDesc(actionId);
						
						// One commit per message, so messages committed earlier stay saved if a
						// later one fails.
						connection.commit();
						Logger.log(we.getID(), Logger.LogLevel.INFO,
								tagClass, methodName, "Zapisano wiadomość "
										+ "email.message_uid " + uid
										+ " do bazy");
						// A message is removed from the queue only after its commit succeeds.
						iterator.remove();

					} catch (Exception e) {
						Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
								"Błąd podczas pobierania wiadomości:\n"
										+ Logger.stack2string(e));
					}
					System.gc();
				}
				// This acts on the folder of the last message handled, expunging only when
				// deletion is enabled.
				try {
					if (folder.isOpen()) {
						if (we.isDeleteMsg()) {
							Message[] deletedMessages = folder.expunge();
							Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, 
									"Zostało usuniętych na serwerze " + deletedMessages.length 
									+ " wiadomości z folderu : " + folder.getName());
						}
						folder.close(false);
						Logger.log(we.getID(), Logger.LogLevel.INFO,
								tagClass, methodName, "Zamykanie folderu "
										+ folder.getName());
					}
				} catch (MessagingException e) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
							"Błąd podczas zamykania folderu " + folder.getName());
					retVal = 0;
				}

			} catch (Exception e) {
				Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
						"Błąd podczas pobierania wiadomości:\n"
								+ Logger.stack2string(e));

				try {
					if (folder != null && folder.isOpen()) {
						folder.close(we.isDeleteMsg());
						Logger.log(we.getID(), Logger.LogLevel.INFO,
								tagClass, methodName, "Zamykanie folderu");
					}
				} catch (MessagingException e2) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
							"Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer()
									+ ", login: " + we.getLogin() + "):\n"
									+ Logger.stack2string(e2));
					retVal = 0;
				}
			}
			return retVal;
		}finally {
			ConnectionManager.returnConnection(connection);
		}
	}

	/**
	 * Removes database rows for emails that no longer exist in the given folder, all in one
	 * transaction. The connection is returned even on failure.
	 */
	public void deleteEmailFromDb(Folder currentFolder) {
		Connection connection = ConnectionManager.getConnectionForTransaction();
		try {
			connection.setAutoCommit(false);
			imap_DeleteNonExistEmails(connection, currentFolder.getFullName());
			connection.commit();
		} catch (SQLException e) {
			Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd " + Logger.stack2string(e));
		} catch (Exception e) {
			Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd " + Logger.stack2string(e));
		} finally {
			ConnectionManager.returnConnection(connection);
		}
		
	}
}
