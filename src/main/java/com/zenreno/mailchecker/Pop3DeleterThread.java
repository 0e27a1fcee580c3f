/*
 * Runs one pass of deleting queued mails for a single WorkerEmail on its own thread. The
 * constructor builds a MailReciver for that mailbox, and run logs the cycle and deletes only while
 * the mailbox is active.
 */
package com.zenreno.mailchecker;

public class Pop3DeleterThread extends Thread {

    private MailReciver reciver;
    private WorkerEmail we;

    public Pop3DeleterThread(WorkerEmail we) {
        this.we = we;
        reciver = new MailReciver(we);
    }

    @Override
    public void run() {
        try {
            Logger.log(we.getID(),  Logger.LogLevel.INFO, "Pop3DeleterThread | run: Cykl kasowania skolejkowanych wiadomosci.");
            deleteQueuedMails();
        }
        catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "Pop3DeleterThread | run: " + Logger.stack2string(e));
        }
        finally {
            // Runs even when deletion throws, so Disconnect is called after every pass.
            reciver.Disconnect();
        }
    }

    private void deleteQueuedMails() {
        try {
            if (reciver.we.isActive()) {
                reciver.deleteQueuedMails();
            }
        }
        catch (Exception e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "Pop3DeleterThread - deleteQueuedMails: " + e.getMessage());
        }
    }

}
