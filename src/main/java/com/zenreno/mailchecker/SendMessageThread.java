/*
 * Sends one SendMessage on its own thread with a fresh MailSender, records any failure against the
 * message ID and always removes the message from mailchecker.actualSendMessage.
 */
package com.zenreno.mailchecker;

public class SendMessageThread extends Thread {

    SendMessage msg;

    public SendMessageThread(SendMessage msg ) {
        this.msg = msg;
    }


    @Override
    public void run() {
        MailSender ms = new MailSender();
        try {
            ms.sendMessage(msg);
        }
        catch (Exception e)
        {
            Logger.log( Logger.LogLevel.ERROR, "" + e);
            ms.updateError(msg.getMsgID(), e);
        }
        finally
        {
            mailchecker.actualSendMessage.remove(msg);
        }
    }
}
