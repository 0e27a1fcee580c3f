/*
 * Holds the settings read from the configuration file as plain mutable fields with getters and
 * setters; DomConfigParser fills one fresh instance. Most setters store their value unchecked.
 * setLogLevel and setMax_count_connections normalise their input, and the fields with initial
 * values keep those defaults when the configuration omits them.
 */
package com.zenreno.mailchecker;

public class Config {
	
	private int sendPeriod;
	
	public void setMailcheckerId(int mailcheckerId) {
		this.mailcheckerId = mailcheckerId;
	}

	public int getMailcheckerId() {
		return mailcheckerId;
	}

	private int mailcheckerId;
	
	private String url;
	private String login;
	private String password;
	private String logfile;
	private Logger.LogLevel logLevel;
	private long maxLogfileSize;
	
	private float interval;
	
	private int sendInterval;
	private int errSendInterval;
	
	/**
	 * Defaults to 60000, one minute in milliseconds; DomConfigParser multiplies the configured
	 * seconds by 1000 before storing them here.
	 */
	private long timeOut = 1000*60;
	
	private int countSendSerialMessage = 10;
	
	/**
	 * Defaults to 20 and stays at 20 whenever the setter is given a value outside 1 to 100.
	 */
	private int max_count_connections = 20;
	
	private int synchronize_imap_interval = 5;

	

	/**
	 * @return the sendPeriod
	 */
	public int getSendPeriod() {
		return sendPeriod;
	}

	/**
	 * @param sendPeriod the sendPeriod to set
	 */
	public void setSendPeriod(int sendPeriod) {
		this.sendPeriod = sendPeriod;
	}

	public int getSendInterval() {
		return sendInterval;
	}

	public void setSendInterval(int sendInterval) {
		this.sendInterval = sendInterval;
	}

	public int getErrSendInterval() {
		return errSendInterval;
	}

	public void setErrSendInterval(int errSendInterval) {
		this.errSendInterval = errSendInterval;
	}

	public float getInterval() {
		return interval;
	}

	public void setInterval(float interval) {
		this.interval = interval;
	}

	public Logger.LogLevel getLogLevel() {
		return logLevel;
	}

	/**
	 * Accepts either a number, which is passed to Logger.Int2LogLevel, or a LogLevel constant
	 * name; anything else, including null, falls back to DEBUG, since parseInt throws
	 * NumberFormatException and valueOf then throws as well.
	 */
	public void setLogLevel(String logLevel) {
		try {
			this.logLevel = Logger.Int2LogLevel(Integer.parseInt(logLevel));				
		} catch (NumberFormatException e) {
			try {
				this.logLevel = Logger.LogLevel.valueOf(logLevel);
			} catch (Exception e2) {
				this.logLevel = Logger.LogLevel.DEBUG;
			}
		}		
	}

	public String getLogfile() {
		return logfile;
	}
	
	
	public void setMaxLogfileSize(long maxLogfileSize){
		this.maxLogfileSize = maxLogfileSize;
	}
	
	public long getMaxLogfileSize(){
		return maxLogfileSize;
	}
	

	public void setLogfile(String logfile) {
		this.logfile = logfile;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTimeOut(long time_out) {
		this.timeOut = time_out;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public void setCountSendSerialMessage(int countSendSerialMessage) {
		this.countSendSerialMessage = countSendSerialMessage;
	}

	public int getCountSendSerialMessage() {
		return countSendSerialMessage;
	}

	public void setMax_count_connections(int max_count_connections) {
		// Values outside 1 to 100 are dropped silently and the previous value stays, so 0 or 150
		// leave the default of 20.
		if(max_count_connections>0 && max_count_connections<101){
			this.max_count_connections = max_count_connections;
		}
		
	}

	public int getMax_count_connections() {
		return max_count_connections;
	}

	

	public int getSynchronize_imap_interval() {
		return synchronize_imap_interval;
	}

	public void setSynchronize_imap_interval(int synchronize_imap_interval) {
		this.synchronize_imap_interval = synchronize_imap_interval;
	}

}
