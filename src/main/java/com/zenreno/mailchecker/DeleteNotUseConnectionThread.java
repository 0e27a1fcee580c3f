/*
 * Runs one pass that removes unused connections through ConnectionManager and then sleeps ten
 * seconds before the thread ends; an interrupt during the sleep is only logged.
 */
package com.zenreno.mailchecker;

public class DeleteNotUseConnectionThread extends Thread {

	@Override
	public void run() {
		Logger.log(Logger.LogLevel.INFO, "DeleteNotUseConnectionThread");
		ConnectionManager.deleteNotUseConnection();
		try{
			sleep(10000);
		}catch(InterruptedException e){
			Logger.log(Logger.LogLevel.ERROR, "DeleteNotUseConnectionThread error");
		}
	}
}
