/*
 * Runs one maintenance cycle for a single mailbox. The steps run in this order: delete queued
 * mails, delete queued folders, synchronize, fetch new messages, retry messages that failed
 * before, delete moved folders, then disconnect. Every step wraps one call on the shared
 * MailReciver, first checks that the account is active and catches its own exception, so a failing
 * step never stops the later ones. The outer catch only sees failures from the log calls around
 * the steps, and finally disconnects even after an error.
 */
package com.zenreno.mailchecker;

public class DownloaderNewMsgThread extends Thread {

	private WorkerEmail we;
	private MailReciver reciver;

	public DownloaderNewMsgThread(WorkerEmail we) {
		this.we = we;
		this.reciver = new MailReciver(we);
	}

	@Override
	public void run() {
		try {
			Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY,
					"DownloaderNewMsgThread", "run",
					"--- start watka ---");
			
			Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "DownloaderNewMsgThread" + " | " +
					"Cykl kasowania skolejkowanych wiadomosci.");
			// Queued deletions run first, so that synchronization and fetching see the mailbox
			// after those removals.
			deleteQueuedMails();

			Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "DownloaderNewMsgThread" + " | " +
					"Cykl kasowania skolejkowanych folderów. " + this.we.getID());
			deleteQueuedFolders();

				
			
			Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "DownloaderNewMsgThread" + " | " +
			"Cykl synchronizacji. " + this.we.getID());
			Synchronize();
			Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "DownloaderNewMsgThread" + " | " +
			"Cykl pobierania wiadomości. " + this.we.getID());
			fetchNewMessages();
			fetchNewMessagesWithError();
			deleteMovedFolders();
			
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.ERROR, "DownloaderNewMsgThread", "run",
					Logger.stack2string(e));
		} finally {
			reciver.Disconnect();
			Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY,
					"DownloaderNewMsgThread", "run",
					"--- koniec watka ---");
		}
	}

	private void deleteQueuedMails() {
		try {
			if (reciver.we.isActive()) {
				reciver.deleteQueuedMails();
			}
		} catch (Exception e) {
			Logger.log(this.we.getID(), Logger.LogLevel.ERROR,
					"DownloaderNewMsgThread", "deleteQueuedMails",
					e.getMessage());
			System.out.println("blad " + e.getMessage());
		}
	}

	private void deleteQueuedFolders() {
		try {
			if (reciver.we.isActive()) {
				reciver.imap_deleteQueuedFolders();
			}
		} catch (Exception e) {
			Logger.log(this.we.getID(), Logger.LogLevel.ERROR,
					"DownloaderNewMsgThread", "deleteQueuedFolders",
					e.getMessage());
		}
	}
	
	private void deleteMovedFolders() {
		try {
			if (reciver.we.isActive()) {
				reciver.imap_deleteMovedFolders();
			}
		} catch (Exception e) {
			Logger.log(this.we.getID(), Logger.LogLevel.ERROR,
					"DownloaderNewMsgThread", "deleteQueuedFolders",
					e.getMessage());
		}
	}
	
	

	private void renameFolders() {
		try {
			if (reciver.we.isActive() && reciver.we.getProtocol() == 1) {
				reciver.imap_renameFoldersOnIMAP();
			}
		} catch (Exception e) {
			Logger.log(this.we.getID(), Logger.LogLevel.ERROR,
					"DownloaderNewMsgThread", "renameFolders", e.getMessage());
		}
	}

	private void Synchronize() {
		try {
			if (reciver.we.isActive()) {
				reciver.Synchronize();
			}
		} catch (Exception e) {
			Logger.log(this.we.getID(), Logger.LogLevel.ERROR,
					"DownloaderNewMsgThread", "Synchronize", e.getMessage());
		}
	}

	public void fetchNewMessages()  {
		// count only ever receives this one account's total, so the closing log line repeats temp,
		// or shows 0 when the account is inactive or the fetch threw.
		int count = 0;
		int temp = 0;
		if (reciver.we.isActive()) {
			try {
				Logger.log(this.we.getID(), Logger.LogLevel.INFO,
						"DownloaderNewMsgThread", "fetchNewMessages",
						"Sprawdzanie serwera '" + reciver.we.getServer()
								+ "' dla użytkownika '"
								+ reciver.we.getLogin() + " worker_id "
								+ reciver.we.getWorkerID() + "'...");
				temp = reciver.fetchNewMessages();
				count = count + temp;
				Logger.log(this.we.getID(), Logger.LogLevel.INFO,
						"DownloaderNewMsgThread", "fetchNewMessages",
						"Zapisano " + temp + " nowych wiadomości.");
			} catch (Exception e) {
				Logger.log(this.we.getID(), Logger.LogLevel.ERROR,
						"DownloaderNewMsgThread", "fetchNewMessages",
						Logger.stack2string(e));
			}
		}
		// Logged even when the account is inactive or the fetch failed.
		Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "DownloaderNewMsgThread",
				"fetchNewMessages", "Odbieranie wiadomości zakończone... Pobrano "
						+ count + " wiadomości łącznie ze wszystkich kont.");
	}

	
	public void fetchNewMessagesWithError(){
		Logger.log(this.we.getID(), Logger.LogLevel.INFO,
				"DownloaderNewMsgThread", "fetchNewMessagesWithError",
				"Poczatek ponownej próby wysyłki mail");
		int count = 0;
		int temp = 0;
		if (reciver.we.isActive()) {
			try {
				Logger.log(this.we.getID(), Logger.LogLevel.INFO,
						"DownloaderNewMsgThread", "fetchNewMessagesWithError",
						"Sprawdzanie serwera '" + reciver.we.getServer()
								+ "' dla użytkownika '"
								+ reciver.we.getLogin() + " worker_id "
								+ reciver.we.getWorkerID() + "'...");
				// The returned number is logged as the count of messages saved on this retry and
				// is added to count.
				temp = reciver.fetchNewMessagesWithError();
				count = count + temp;
				Logger.log(this.we.getID(), Logger.LogLevel.INFO,
						"DownloaderNewMsgThread", "fetchNewMessagesWithError",
						"Zapisano " + temp + " nowych wiadomości wcześniej nie zapisanych przez błedy .");
			} catch (Exception e) {
				Logger.log(this.we.getID(), Logger.LogLevel.ERROR,
						"DownloaderNewMsgThread", "fetchNewMessagesWithError",
						Logger.stack2string(e));
			}
		}
		// Logged in every case, even when the account is inactive and no retry was attempted.
		Logger.log(this.we.getID(), Logger.LogLevel.INFO, "DownloaderNewMsgThread",
		"fetchNewMessagesWithError", "Koniec ponownej próby wysyłki maili");
	}

}
