/*
 * Connects one mailbox through a MailReciver, runs two deletion passes (the queued deletions
 * first, then old mail) and always disconnects. Each pass first checks that the account is active
 * and logs its own failure, so a failing first pass doesn't stop the second. Only a failure in
 * Connect skips both passes.
 */
package com.zenreno.mailchecker;

public class DeleterOldEmailsThread extends Thread {

	private MailReciver reciver;


	
	
	public DeleterOldEmailsThread(WorkerEmail we, long workerInterval) {
		
	
		this.reciver = new MailReciver(we);
	}

	@Override
	public void run() {
		try {
			reciver.Connect();
			
			Logger.log(Logger.LogLevel.INFO,"Cykl Usuwanie maili z email_delete.");
			deleteFromEmailDeleted();
			
			
			deleteOldEmail();
			
		} 
		catch (Exception e) {
			Logger.log(Logger.LogLevel.ERROR, "DeleterOldEmailsThread"
					+ Logger.stack2string(e));
		} 
		finally{
			// Runs even when Connect throws, so Disconnect is also reached for a receiver that
			// never connected.
			reciver.Disconnect();
		}
	
	}
	
	
	
	
	public void deleteOldEmail() {
		try {
			if (reciver.we.isActive()) {
				reciver.fetchDeleteOldMail();
			}
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.ERROR, "deleteFromEmailDeleted"
					+ Logger.stack2string(e));
		}
	}
	

	public void deleteFromEmailDeleted() {
		try {
			if (reciver.we.isActive()) {
				reciver.fetchDeleteFromEmailDeleted();
			}
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.ERROR, "deleteFromEmailDeleted"
					+ Logger.stack2string(e));
		}
	}

	

}
