/*
 * Watches one folder for as long as the connection lasts and mirrors server-side changes into the
 * database. New messages are saved through the thread's own MailReciver, and removals trigger
 * deleteEmailFromDb. After connecting and opening the folder, run registers a listener and then
 * loops forever, using IMAP IDLE when the server accepts it and a five-minute poll otherwise. The
 * loop ends only through an exception. After that, the folder is closed, afterStart is cleared and
 * the receiver disconnects.
 */
package com.zenreno.mailchecker;

import com.sun.mail.imap.IMAPFolder;

import java.sql.SQLException;
import java.util.Vector;

import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

public class MessageCountListenerThread extends Thread {

    public volatile MailReciver reciver;
    private WorkerEmail we;
    /**
     * Shared with the listener callbacks, which reopen the folder if they find it closed.
     */
    private Folder folder;
    String folderName;
    public volatile boolean afterStart = false;

    public MessageCountListenerThread(WorkerEmail we, String folderName) {
        this.we = we;
        this.folderName = folderName;
        reciver = new MailReciver(we);
    }

    public void run() {

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "MessageCountListenerThread", "run", "starting for folder: " + folderName);

        try {
            // Set before connecting, so it already reads true while the connection attempt is in
            // progress.
            afterStart = true;
            reciver.Connect();
            folder = reciver.store.getFolder(folderName);
            folder.open(Folder.READ_ONLY);
            if (folder == null || !folder.exists()) {
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, "MessageCountListenerThread", "run", "Invalid folder : " + folderName);
                // Terminates the whole JVM, not just this thread, when the folder does not exist.
                System.exit(1);
            }
            // Both callbacks use the same receiver as the loop below.
            folder.addMessageCountListener(new MessageCountAdapter() {
                public void messagesAdded(MessageCountEvent ev) {

                    if (!folder.isOpen()) {
                        try {
                            // Reopened read-write here, although run first opens the folder
                            // read-only.
                            folder.open(Folder.READ_WRITE);
                        } catch (MessagingException me) {
                            Logger.log(we.getID(), Logger.LogLevel.ERROR, "error " + Logger.stack2string(me));
                        }
                    }
                    Message[] messages = ev.getMessages();


                    // Copied into a Vector because saveToDbMsg takes one; the third argument is
                    // passed as 0.
                    Vector<Message> v = new Vector<Message>();
                    for (Message m : messages) {
                        v.add(m);
                    }
                    Logger.log(we.getID(), Logger.LogLevel.INFO, "MessageCountListenerThread", "run", "Got " + messages.length + " new messages");


                    try {
                        reciver.saveToDbMsg(v, folder, 0);
                    } catch (SQLException ex) {
                        Logger.log(we.getID(), Logger.LogLevel.ERROR, "addMessageCountListener" + Logger.stack2string(ex));
                    }

                }
                public void messagesRemoved(MessageCountEvent ev) {

                    Logger.log(we.getID(), Logger.LogLevel.DEBUG, "MessageCountListenerThread", "run", "messagesRemoved");
                    System.out.println("MessageCountListenerThread: messagesRemoved");
                    try {
                        // The removed messages in the event are not passed on; deleteEmailFromDb
                        // receives the whole folder.
                        reciver.deleteEmailFromDb(folder);
                    } catch (Exception e) {
                        Logger.log(we.getID(), Logger.LogLevel.ERROR, "removeMessageCountListener " +Logger.stack2string(e));
                    }                   
                    
                }
            });

            /*
             * Now, loop forever, getting feedback from server. Hopefully, this
             * loop will exit when we disconnect (from another thread) and the
             * server connection goes away.
             */
            boolean supportsIdle = false;
            // 300 * 1000 ms is five minutes between polls when IDLE is not used.
            int timeOut=300*1000;
            try {
                if (folder instanceof IMAPFolder) {
                    IMAPFolder f = (IMAPFolder) folder;
                    // This first idle call, which blocks until the server reports a change,
                    // doubles as a capability test. Returning normally enables IDLE for the loop,
                    // a MessagingException selects polling, and a FolderClosedException goes to
                    // the outer handler.
                    f.idle();
                    supportsIdle = true;
                }
            } catch (FolderClosedException fex) {
                throw fex;
            } catch (MessagingException mex) {
                supportsIdle = false;
            }

            for (;;) {
                // test czy połączenie żyje
                if (!folder.isOpen()) {
                    try {
                        // A failed reopen is only logged, and the loop goes on to wait.
                        folder.open(Folder.READ_WRITE);
                    } catch (MessagingException me) {
                        Logger.log(we.getID(), Logger.LogLevel.ERROR, "MessageCountListenerThread", "run", Logger.stack2string(me));
                    }
                }

                if (supportsIdle && folder instanceof IMAPFolder) {
                    IMAPFolder f = (IMAPFolder) folder;
                    // Each idle call returns after a server notification, once the listener above
                    // has handled it.
                    f.idle();
                    System.out.println("IDLE done");
                } else {
                    // An interrupt during the sleep raises InterruptedException, which the generic
                    // handler logs before cleanup.
                    Thread.sleep(timeOut); // sleep for timeout ms

                    // This is to force the IMAP server to send us
                    // EXISTS notifications.
                    folder.getMessageCount();

                }
            }
      
        } catch (MethodNotSupportedException mns) {
            Logger.log(we.getID(), Logger.LogLevel.INFO, "Serwer pocztowy nie obsługuje nasłuchiwania folderów ");

        } catch (FolderClosedException fce) {
            Logger.log(we.getID(), Logger.LogLevel.WARNING, "MessageCountListenerThread", "run", "Próba wykonania operacji na zamkniętym folderze");
            if (!reciver.store.isConnected()) {
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, "MessageCountListenerThread", "run", "połączenie z serwerem poczty utracone");
            }
        } catch (Exception e) {
            // Unsupported listening is recognized by the word 'supported' in the exception text
            // and is logged at INFO without a stack trace.
            if (e.toString().contains("supported")) {
                Logger.log(we.getID(), Logger.LogLevel.INFO, "Serwer pocztowy nie obsługuje nasłuchcwania folderów ");
            } else {
                Logger.log(we.getID(), Logger.LogLevel.INFO, e.toString() + "addMessageCountListener e " + Logger.stack2string(e));
            }

        } finally {
            try {
                if (folder.isOpen()) {
                    // close(false) closes without expunging deleted messages; errors here are
                    // ignored so that cleanup still reaches Disconnect.
                    folder.close(false);
                }
            } catch (Exception e) {
            }
            afterStart = false;
            Logger.log(we.getID(), Logger.LogLevel.NOTIFY, "MessageCountListenerThread", "run", "zamykam połączenie z serwerem");
            reciver.Disconnect();
        }
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "MessageCountListenerThread", "run", "terminating for folder: " + folderName);

    }
}
