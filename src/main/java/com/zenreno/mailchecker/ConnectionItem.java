/*
 * Pairs a JDBC connection with pool bookkeeping: a usage counter, process and thread ids, and the
 * time it was last returned, which is first set at creation.
 */
package com.zenreno.mailchecker;

import java.sql.Connection;
import java.util.Date;

public class ConnectionItem {
	public Connection con = null;
	public int inUse = 0;
	public int pgPID = 0;
	public long threadId = 0;
	public Date returnTime;
	
	ConnectionItem(Connection con){
		this.con = con;
		this.inUse = 0;
		this.returnTime = new Date();
	}
}
