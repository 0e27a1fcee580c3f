/*
 * Performs one synchronization pass for a single folder on its own thread. It connects a dedicated
 * MailReciver, fetches the folder's messages into the database and retries earlier failed saves.
 * For protocol 1, it also prepares the folders first and calls deleteEmailFromDb afterwards.
 * afterStart is true while the pass runs, and the finally block releases the connection. Logs go
 * to the worker numbered by the account's ID, which must already be registered with Logger.
 */
package com.zenreno.mailchecker;

import javax.mail.Folder;

public class MessageCountListenerSynchronizerThread extends Thread {

    /**
     * Volatile so other threads see this field; it is created in the constructor, so each thread
     * has its own receiver.
     */
    public volatile MailReciver reciver;
    private WorkerEmail we;
    String folderName;
    /**
     * True from the start of run until the finally block ends the pass, so other threads can check
     * whether a pass is in progress.
     */
    public volatile boolean afterStart = false;
    public volatile boolean startAgain = false;

    public MessageCountListenerSynchronizerThread(WorkerEmail we, String folderName) {
        this.we = we;
        this.folderName = folderName;
        reciver = new MailReciver(we);
    }

    


    public void run() {
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "MessageCountListenerSynchronizerThread", "run", "starting for folder: " + folderName);
        Folder folder = null;
        afterStart = true;
        try {
            reciver.Connect();
            folder = reciver.store.getFolder(folderName);

            if (we.getProtocol() == 1) {
                // uruchomienie bazowego stworzenia folderow na poczcie
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, "MessageCountListenerSynchronizerThread", "run", "running reciver.imap_FindOrCreateFolder(" + folder + ")");
                reciver.imap_FindOrCreateFolder(we.getWorkerID(), folder.getFullName(), folder);
            }
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, "MessageCountListenerSynchronizerThread", "run", "running reciver.imap_FetchMessagesFromFolder(" + folder + ")");
            // Returns how many messages were saved, which the INFO line below reports.
            int saved = reciver.imap_FetchMessagesFromFolder(folder);
            Logger.log(we.getID(), Logger.LogLevel.INFO, "MessageCountListenerSynchronizerThread", "run", "Zapisano " + saved + " wiadomości z folderu " + folderName);
            // Wiadomosci POP3, ktorych zapis sie nie powiodl, sa zapisywane ponownie.
            reciver.fetchNewMessagesWithError();
            
            if (we.getProtocol() == 1) {
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, "MessageCountListenerSynchronizerThread", "run", "running reciver.deleteEmailFromDb(" + folder + ")");
                reciver.deleteEmailFromDb(folder);
            }



        } catch (Exception e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        } finally {
            // folder is still null if Connect or getFolder failed. isOpen then throws, the catch
            // logs it, and Disconnect still runs.
            try {
                if (folder.isOpen()) {
                    folder.close(false);

                }

            } catch (Exception e) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
            }
            afterStart = false;
            reciver.Disconnect();
        }

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "MessageCountListenerSynchronizerThread", "run", "ending for folder " + folderName);

    }
}
