/*
 * Keeps a bounded set of PostgreSQL connections that every caller borrows and returns through
 * static synchronized methods. Because all of them lock the class monitor, that lock guards both
 * the pool list and each item's inUse flag. borrow reuses a free item or opens a new one up to the
 * configured maximum; when the pool is full it waits on the monitor until a connection comes back.
 * returnConnection restores autocommit and frees the item, and deleteNotUseConnection closes free
 * items idle past MAX_IDLE_TIME. A constructor call must come first, because borrow reads the
 * static config it stores.
 */
package com.zenreno.mailchecker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Pula polaczen z baza danych PostgreSQL. Polaczenie pobrane przez getConnection pracuje w trybie
 * autocommit, pobrane przez getConnectionForTransaction - bez niego. Oddane polaczenie wraca do
 * trybu autocommit (co zatwierdza otwarta transakcje) i czeka na kolejnego pobierajacego.
 */
public class ConnectionManager {

	/**
	 * Polaczenie nieuzywane dluzej niz tyle milisekund jest zamykane przez deleteNotUseConnection.
	 */
	static final long MAX_IDLE_TIME = 60L * 1000L;

	/**
	 * Shared by every instance and thread; each item owns one Connection, and inUse 0 marks it as
	 * free to hand out.
	 */
	private static final Vector<ConnectionItem> pool = new Vector<ConnectionItem>();
	private static Config config;

	/**
	 * Writes a static field, so the config of the most recently constructed instance applies to
	 * all static calls.
	 */
	public ConnectionManager(Config config) {
		ConnectionManager.config = config;
	}

	public static Connection getConnection() {
		return borrow(true);
	}

	public static Connection getConnectionForTransaction() {
		return borrow(false);
	}

	/**
	 * Wydaje wolne polaczenie z puli albo otwiera nowe; gdy pula jest pelna, czeka na zwrot.
	 * Zwraca null, gdy polaczenia nie da sie otworzyc.
	 */
	private static synchronized Connection borrow(boolean autoCommit) {
		while (true) {
			for (ConnectionItem item : pool) {
				// Only free items are given out. setAutoCommit both switches the mode and works as
				// a liveness check, because a dead connection throws here.
				if (item.inUse == 0) {
					try {
						item.con.setAutoCommit(autoCommit);
						item.inUse = 1;
						item.threadId = Thread.currentThread().getId();
						return item.con;
					} catch (SQLException e) {
						Logger.log(Logger.LogLevel.WARNING, "Polaczenie z puli niesprawne, zostanie zamkniete: " + e);
						close(item);
						pool.remove(item);
						// The loop must stop because the Vector was modified during the for-each;
						// after that, control falls through to open a replacement if there is
						// room.
						break;
					}
				}
			}
			// For example, with a maximum of 2 and both items in use, no new connection is opened
			// and the caller drops to the wait below.
			if (pool.size() < config.getMax_count_connections()) {
				try {
					ConnectionItem item = new ConnectionItem(DriverManager.getConnection(config.getUrl(), config.getLogin(), config.getPassword()));
					Statement st = item.con.createStatement();
					// The backend PID is kept only so that close can name the connection in its
					// warning.
					ResultSet rs = st.executeQuery("select pg_backend_pid()");
					rs.next();
					item.pgPID = rs.getInt(1);
					st.close();
					// The new connection is handed out by the loop above on the next pass.
					pool.add(item);
					continue;
				} catch (SQLException e) {
					Logger.log(Logger.LogLevel.ERROR, "Nie mozna polaczyc sie z baza danych: " + Logger.stack2string(e));
					// Callers get null rather than an exception and must check for it.
					return null;
				}
			}
			try {
				// wait releases the class monitor, so returnConnection can run meanwhile. The
				// one-second timeout makes the loop rescan even when nothing calls notifyAll, for
				// example after deleteNotUseConnection frees room.
				ConnectionManager.class.wait(1000L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the InterruptedException cleared, so the caller
				// can still see it.
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	/**
	 * Oddaje polaczenie do puli. Null i polaczenie oddane drugi raz sa pomijane.
	 */
	public static synchronized void returnConnection(Connection con) {
		if (con == null) {
			return;
		}
		for (ConnectionItem item : pool) {
			// Matching is by object identity, so only the exact Connection object handed out by
			// borrow is recognised.
			if (item.con == con) {
				// A second return of the same connection stops here, so it cannot reset state or
				// wake waiters twice.
				if (item.inUse == 0) {
					return;
				}
				try {
					// Under JDBC, switching back to autocommit commits any open transaction. When
					// that fails, the transaction is rolled back and the switch is retried; if the
					// retry fails too, the connection is discarded and waiters are woken so that
					// one of them can open a replacement.
					con.setAutoCommit(true);
				} catch (SQLException e) {
					try {
						con.rollback();
						con.setAutoCommit(true);
					} catch (SQLException e2) {
						close(item);
						pool.remove(item);
						ConnectionManager.class.notifyAll();
						return;
					}
				}
				item.inUse = 0;
				item.threadId = 0;
				// This timestamp is the only input to the idle check in deleteNotUseConnection.
				item.returnTime = new Date();
				ConnectionManager.class.notifyAll();
				return;
			}
		}
	}

	/**
	 * Zamyka polaczenia nieuzywane dluzej niz MAX_IDLE_TIME.
	 */
	public static synchronized void deleteNotUseConnection() {
		long now = System.currentTimeMillis();
		Iterator<ConnectionItem> it = pool.iterator();
		while (it.hasNext()) {
			ConnectionItem item = it.next();
			// Only free items are closed. For example, an item returned 61000 ms ago exceeds 60000
			// and is closed, while one returned exactly 60000 ms ago stays.
			if (item.inUse == 0 && now - item.returnTime.getTime() > MAX_IDLE_TIME) {
				close(item);
				// Removing through the iterator keeps the loop valid while the Vector shrinks.
				it.remove();
			}
		}
	}

	/**
	 * A failed close is only logged; callers still remove the item from the pool.
	 */
	private static void close(ConnectionItem item) {
		try {
			item.con.close();
		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.WARNING, "Blad zamykania polaczenia pgPID=" + item.pgPID + ": " + e);
		}
	}
}
