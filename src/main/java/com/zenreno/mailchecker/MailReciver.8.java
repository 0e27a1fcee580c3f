package com.zenreno.mailchecker;

import com.zenreno.mailchecker.Logger.LogLevel;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import javax.mail.Flags;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

public class MailReciver
{

	private String tagClass = "MailReceiver";

	private ResultSet rsDBMessageHeaders;
	public volatile Store store;
	public volatile WorkerEmail we;
	private String db_folders[] = null;
	private String imap_folders[] = null;
	private String imap_foldersUpper[] = null;
	private char FolderSeparator;

	private void imap_MoveMessage(Message msg) throws MessagingException
	{
		String methodName = "imap_MoveMessage";

		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call");

		Message au[] = new Message[1];
		au[0] = msg;

		ResultSet rs = null;
		long DBUid = 0;
		long IMAPUid = 0;
		IMAPFolder newFolderx = null;
		Folder curFolder = null;
		try
		{
			curFolder = msg.getFolder();
			if (curFolder.isOpen() == false)
			{
				curFolder.open(Folder.READ_WRITE);
			}
			if (curFolder.getMode() == Folder.READ_ONLY)
			{
				Logger.log(we.getID(), LogLevel.WARNING, tagClass, methodName, "folder '" + curFolder.getFullName() + "' jest otwarty w trybie read-only");
			}
			
			IMAPUid = ((IMAPFolder) curFolder).getUID(msg);
			

			// The header result set must be scrollable, because it is rewound here for every
			// message. The matching row is the one whose msg_uid equals the server UID and whose
			// imap_path equals the message's current folder.
			rsDBMessageHeaders.beforeFirst();
			while (rsDBMessageHeaders.next())
			{
				String fullName = ((IMAPFolder) msg.getFolder()).getFullName();
				
				if ((rsDBMessageHeaders.getLong("msg_uid") == IMAPUid)
						&& (rsDBMessageHeaders.getString("imap_path").compareTo(fullName) == 0))
					break;
			}

			// The loop ran off the end without a match, so this message has no database row and
			// stays where it is.
			if (rsDBMessageHeaders.isAfterLast())
			{
				Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Blad na locate rsDBMessageHeaders");

				return;
			}

			// lokalizacja folderu na serwerze IMAP
			String whereTo = imap_replaceWithIMAPDelimiter(rsDBMessageHeaders.getString("msg_folder_path"), store.getDefaultFolder().getSeparator());
			// The database path is tried first after translating its folder names; the
			// untranslated path is the fallback. If neither exists, the message is not moved.
			newFolderx = (IMAPFolder) store.getFolder(imap_TranslateFoldersNamesToIMAP(whereTo));
			if (newFolderx.exists() == false)
			{
				newFolderx = (IMAPFolder) store.getFolder(whereTo);
				if (newFolderx.exists() == false)
				{
					Logger.log(this.we.getID(), Logger.LogLevel.ERROR, this.tagClass, methodName, "folder '" + newFolderx.getFullName()
							+ "' nie istnieje na serwerze czekam na stworzenie folderu jeśli bład wystąpi raz nie trzeba się tym przejmować ");
					return;
				}
			}

			long nextUid = 0;

			// This is read before the append so there is a UID to fall back on when the server
			// sends no APPENDUID.
			nextUid = newFolderx.getUIDNext();

			AppendUID[] u = null;
			u = newFolderx.appendUIDMessages(au);

			long i = 0;
			try
			{
				i = u[0].uid;
			}
			catch (Exception ex)
			{

				Logger.log(this.we.getID(), Logger.LogLevel.ERROR, this.tagClass, methodName, "Server didn't return UID information for the appended message");
				// This fallback assumes the appended copy received exactly the UIDNEXT value read
				// before the append.
				i = nextUid;

			}

			try
			{
				if (newFolderx.isOpen() == false)
				{
					newFolderx.open(Folder.READ_WRITE);
				}
				Logger.log(this.we.getID(), LogLevel.DEBUG, "CopyMessage from newuid=" + i);
				Message newMsg = newFolderx.getMessageByUID(i);

				// The copy takes its SEEN state from the database row, not from the source
				// message.
				if (rsDBMessageHeaders.getInt("seen") == 0)
					newMsg.setFlag(Flag.SEEN, false);
				else
					newMsg.setFlag(Flag.SEEN, true);

			}
			catch (Exception ex)
			{
				Logger.log(this.we.getID(), LogLevel.ERROR, this.tagClass, methodName, "Błąd podczas ustawiania flagi SEEN na serwerze "
						+ Logger.stack2string(ex));
			}
			finally
			{
				if (newFolderx.isOpen())
				{
					// Closing with false does not expunge the target folder.
					newFolderx.close(false);
				}
			}

			// The database is pointed at the new folder, UID and UIDValidity before the original
			// is flagged. A later failure still leaves the row describing the copy.
			imap_ChangeDBMailUID(rsDBMessageHeaders.getInt("email_id"), IMAPUid, i, newFolderx.getFullName(), String.valueOf(newFolderx.getUIDValidity()));

			// The original is only flagged DELETED here, not expunged. The lookup below re-reads
			// it by UID to confirm the flag took.
			msg.setFlag(javax.mail.Flags.Flag.DELETED, true);

			Message msgx = ((IMAPFolder) curFolder).getMessageByUID(IMAPUid);
			if (msgx == null || msgx.isSet(Flags.Flag.DELETED) == false)
			{
				Logger.log(this.we.getID(), LogLevel.ERROR, this.tagClass, methodName,
						"Błąd podczas usuwania emaila z serwera - flaga DELETED nie została poprawnie ustawiona, uid=" + IMAPUid + ", folder='"
								+ msg.getFolder().getFullName() + "'");
			}

			Logger.log(this.we.getID(), LogLevel.DEBUG, this.tagClass, methodName, "CopyMessage from '" + msg.getFolder().getFullName() + "' to '"
					+ newFolderx.getFullName() + "' uid=" + IMAPUid + " newuid=" + i);
		}
		catch (SQLException e)
		{
			Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Blad na locate rsDBMessageHeaders2 - " + Logger.stack2string(e));
		}
		Logger.log(this.we.getID(), LogLevel.DEBUG, this.tagClass, methodName, "end");
	}

	/**
	 * Zamienia w sciezce separatory (slash, backslash, procent) na kropki.
	 * 
	 * @param imap_path_or_eMailFolderPath
	 * @return
	 */
	private String imap_replaceWithDBDelimiter(String imap_path_or_eMailFolderPath)
	{
		// Example: "INBOX/Sent\Old" becomes "INBOX.Sent.Old".
		return imap_path_or_eMailFolderPath.replace('\\', '.').replace('/', '.').replace('%', '.');
	}

	/**
	 * Zmienia w imap_path (w bazie danych) separator - kropki, na podany w
	 * params
	 * 
	 * @param imap_path_or_eMailFolderPath
	 * @param repaceDelimiter
	 * @return
	 */
	private String imap_replaceWithIMAPDelimiter(String imap_path_or_eMailFolderPath, char repaceDelimiter)
	{
		return imap_path_or_eMailFolderPath.replace('.', repaceDelimiter);
	}

	private String imap_ReversePath(String path, char delim)
	{

		// Trailing empty parts are dropped by split, so a path made only of dots gives an empty
		// array and is returned unchanged. Example: "a.b.c" becomes "c.b.a". The delim argument is
		// not used.
		String arFolders[] = path.split("\\.");

		String cReversePath = "";
		if (arFolders.length == 0)
			return path;

		for (int i = arFolders.length - 1; i >= 0; i--)
		{
			cReversePath += arFolders[i];
			if (i > 0)
				cReversePath += ".";
		}

		return cReversePath;
	}

	/**
	 * Tłumaczy zdefiniowane w bazie danych nazwy folderow na nazwy IMAP-owe.
	 * Na koniec zamienia znaki kropki na separator serwera IMAP.
	 */
	private String imap_TranslateFoldersNamesToIMAP(String fullFolderPath)
	{
		String methodName = "imap_TranslateFoldersNamesToIMAP";

		try
		{

			String imapPortion = "";
			String dbPortion = "";
			String separator = "";
			// db_folders, imap_folders and imap_foldersUpper are matched by index. Each db name is
			// used as a regular expression anchored at the start. The match is a plain prefix
			// match, not limited to a whole segment.
			for (int i = 0; i < imap_folders.length; i++)
			{
				fullFolderPath = fullFolderPath.replaceAll("^" + db_folders[i], imap_folders[i]);
			}

			for (int i = 0; i < imap_foldersUpper.length; i++)
			{
				// This loop only matches where the first loop left a database prefix unreplaced.
				fullFolderPath = fullFolderPath.replaceAll("^" + db_folders[i], imap_foldersUpper[i]);
			}

			String rootFolder = imap_folders[0];

			// Here a second-level name directly under the root is translated. Example with db
			// {"A","B"} and imap {"INBOX","Sent"}: "A.B.x" becomes "INBOX.B.x" in the first loop,
			// then "INBOX.Sent.x" here, and "INBOX/Sent/x" with the separator '/'.
			for (int i = 1; i < imap_folders.length; i++)
			{
				String regularSearchString = "^" + rootFolder + "\\." + db_folders[i] + "\\.";
				String fakeSearchString = rootFolder + "." + db_folders[i];
				fullFolderPath = fullFolderPath.replaceAll(regularSearchString, rootFolder + "." + imap_folders[i] + "\\.");

				// This branch handles the subfolder with nothing after it, for example "INBOX.B",
				// which has no trailing dot.
				if (fullFolderPath.trim().equals(fakeSearchString.trim()))
				{
					fullFolderPath = fullFolderPath.replaceAll(fakeSearchString, rootFolder + "." + imap_folders[i]);
				}
			}

		}
		catch (Exception ex)
		{
			try
			{
				Logger.log(we.getID(), LogLevel.ERROR,
						"Błąd przy " + methodName + " fullFolderPath =  " + fullFolderPath + " ;" + Logger.stack2string(ex));
			}
			catch (Exception ex2)
			{
				Logger.log(we.getID(), LogLevel.ERROR, "Błąd przy " + methodName + "  " + Logger.stack2string(ex2));
			}

		}
		try
		{
			// A path that was only partly translated before an exception is still converted. The
			// result is "" only if the conversion itself fails.
			return imap_replaceWithIMAPDelimiter(fullFolderPath, FolderSeparator);

		}
		catch (Exception ex)
		{
			Logger.log(we.getID(), LogLevel.ERROR, "Błąd przy " + methodName + "  " + Logger.stack2string(ex));
		}
		return "";
	}

	private String imap_TranslateFoldersNamesToDB(String fullFolderPath)
	{
		String methodName = "imap_TranslateFoldersNamesToDB";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "called, fullFolderPath=" + fullFolderPath);

		try
		{
			String imapPortion = "";
			String dbPortion = "";
			String separator = "";

			for (int i = 0; i < imap_folders.length; i++)
			{
				fullFolderPath = fullFolderPath.replaceAll("^" + imap_folders[i], db_folders[i]);
			}
			for (int i = 0; i < imap_foldersUpper.length; i++)
			{
				fullFolderPath = fullFolderPath.replaceAll("^" + imap_foldersUpper[i], db_folders[i]);
			}

			String rootFolder = db_folders[0];
			// This mirrors imap_TranslateFoldersNamesToIMAP with the roles of the arrays swapped,
			// but no separator conversion is done.
			for (int i = 1; i < imap_folders.length; i++)
			{
				String searchString = "^" + rootFolder + "\\." + imap_folders[i] + "\\.";
				String fakeSearchString = rootFolder + "." + imap_folders[i];

				fullFolderPath = fullFolderPath.replaceAll(searchString, rootFolder + "." + db_folders[i] + "\\.");
				if (fullFolderPath.trim().equals(fakeSearchString.trim()))
				{
					fullFolderPath = fullFolderPath.replaceAll("^" + rootFolder + "\\." + imap_folders[i], rootFolder + "." + db_folders[i]);
				}
			}

		}
		catch (Exception ex)
		{
			try
			{
				Logger.log(we.getID(), LogLevel.ERROR, "Błąd fullFolderPath =  " + fullFolderPath + " ;" + Logger.stack2string(ex));
			}
			catch (Exception ex2)
			{

				Logger.log(we.getID(), LogLevel.ERROR, "Błąd  " + Logger.stack2string(ex2));
			}
		}

		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "return fullFolderPath=" + fullFolderPath);
		return fullFolderPath;
	}

	/**
	 * Resetuje message_uid i imap_path oraz ustawia imap_host na nowe
	 * UIDValidity dla podanych maili.
	 * 
	 * @param email_ids
	 * @param newUIDValidity
	 * @param conn
	 */
	public void imap_UpdateOldMessages(Vector<Integer> email_ids, String newUIDValidity, Connection conn)
	{
		String methodName = "imap_UpdateOldMessages";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, email_ids.length=" + email_ids.size() + ", newUIDValidity=" + newUIDValidity);

		// An empty list would produce "IN ()", which is invalid SQL.
		if (email_ids.isEmpty())
			return;
		StringBuilder sb = new StringBuilder();
		for (Integer id : email_ids)
		{
			sb.append(id);
			sb.append(",");
		}

		if (sb.length() > 0)
		{
			sb.deleteCharAt(sb.length() - 1);
		}
		String ids = sb.toString();
		PreparedStatement ps = null;
		try
		{
			// The ids come from Integer values, so the IN list holds only digits and commas.
			ps = conn.prepareStatement("UPDATE email SET message_uid=null, imap_path='', imap_host=? WHERE id in (" + ids + ")");

			ps.setString(1, newUIDValidity);
			ps.execute();

			Logger.log(we.getID(), LogLevel.NOTIFY, tagClass, methodName, "Resetowanie maila z innego konta - dla maili email.id: " + ids);

		}
		catch (SQLException SqlException)
		{
			Logger.log(this.we.getID(), LogLevel.ERROR, tagClass, methodName, "Wystapil wyjatek! " + Logger.stack2string(SqlException));
		}
	}

	public void imap_UpdateOldMessage(int email_id, String newUIDValidity, Connection conn)
	{
		String methodName = "imap_UpdateOldMessage";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, email_id=" + email_id + ", newUIDValidity=" + newUIDValidity);

		PreparedStatement ps = null;
		try
		{

			ps = conn.prepareStatement("UPDATE email SET message_uid=null, imap_path='', imap_host=? WHERE id=?");

			ps.setString(1, newUIDValidity);
			ps.setInt(2, email_id);
			ps.execute();

			Logger.log(we.getID(), LogLevel.NOTIFY, tagClass, methodName, "Resetowanie maila z innego konta - email.id " + email_id);

		}
		catch (SQLException SqlException)
		{
			Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Wystapil wyjatek! " + Logger.stack2string(SqlException));
		}
	}

	/*
	 * Zwraca wiadomosci, ktorych nie ma jeszcze w bazie danych.
	 */
	private Vector<Message> isPopMessageInDB(int worker_email_id, Map<String, Message> msgs, Folder folderobj, Boolean isPop)
	{
		String methodName = "isPopMessageInDB";

		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, accountID=" + worker_email_id + ", folderPath=" + folderobj.getFullName() + ", isPop="
				+ isPop);

		String messagesUIDsForDB = "";
		Object[] uids = msgs.keySet().toArray();
		for (int i = 0; i < uids.length; i++)
		{
			// UID-y sa przekazywane jako parametry zapytania
			messagesUIDsForDB += "?";
			messagesUIDsForDB += ",";
		}
		// This drops the trailing comma. For three UIDs it leaves "?,?,?".
		if (messagesUIDsForDB.contains(","))
			messagesUIDsForDB = messagesUIDsForDB.copyValueOf(messagesUIDsForDB.toCharArray(), 0, messagesUIDsForDB.length() - 1);
		if (messagesUIDsForDB.length() == 0)
			messagesUIDsForDB = "'takiego nie ma'";

		Connection conn = ConnectionManager.getConnection();
		ResultSet rs = null;

		try
		{
			PreparedStatement ps = null;
			if (isPop.booleanValue() == true)
			{

				ps = conn
						.prepareStatement(
								"SELECT email.id, email.message_uid FROM email, worker_email WHERE email.worker_email_id = worker_email.id and email.message_uid in ("
										+ messagesUIDsForDB + ")" + " and worker_email.id = ? " + "UNION "
										+ "SELECT email_deleted.id, email_deleted.message_uid FROM email_deleted, worker_email "
										+ " WHERE email_deleted.worker_email_id = worker_email.id and email_deleted.message_uid in (" + messagesUIDsForDB
										+ ") and worker_email.id = ? ", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

				// The placeholder list appears twice, once for email and once for email_deleted.
				// Parameters are bound in the order uids, account id, uids, account id; for 3 UIDs
				// that makes 8 parameters.
				int paramIndex = 1;
				for (Object uid : uids)
					ps.setString(paramIndex++, (String) uid);
				ps.setInt(paramIndex++, worker_email_id);
				for (Object uid : uids)
					ps.setString(paramIndex++, (String) uid);
				ps.setInt(paramIndex, worker_email_id);

			}
			else
			{
				// This IMAP query ignores the keys in msgs. It loads every stored UID for this
				// account under the folder's current UIDValidity and path.
				String query = "SELECT DISTINCT  email.message_uid FROM email, worker_email WHERE email.worker_email_id = worker_email.id and worker_email.id = ? and email.imap_host=? and imap_path=?";
				ps = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ps.setInt(1, this.we.getID());
				ps.setString(2, String.valueOf(((IMAPFolder) folderobj).getUIDValidity()));

				ps.setString(3, folderobj.getFullName());
			}

			rs = ps.executeQuery();
			rs.beforeFirst();
			Vector<Message> NonDownloaded = new Vector<Message>();
			for (Map.Entry<String, Message> entry : msgs.entrySet())
			{
				// Zabezpiecznie przed błednym pobraniem świeżego headera od
				// servera IMAP
				String message_id = null;
				try
				{
					// The Message-ID is only used for logging. After two failures a placeholder
					// text is logged instead, and the message is still checked by UID.
					message_id = ((MimeMessage) entry.getValue()).getMessageID();
				}
				catch (MessagingException de)
				{
					Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName,
							"ERROR: problem z pobraniem getMessageID - odświerzam folder próbuje ponownie " + Logger.stack2string(de));
					refreschFolder(folderobj);
					try
					{
						message_id = ((MimeMessage) entry.getValue()).getMessageID();
					}
					catch (MessagingException de2)
					{
						message_id = "(wystapil problem z pobraniem message-id)";
						refreschFolder(folderobj);
						Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "ERROR: problem z pobraniem getMessageID - " + Logger.stack2string(de2));
					}
				}

				if (FindUidInDataset(rs, entry) == true)
				{
					Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "wiadomosc o email.message_uid:" + entry.getKey() + ", email.message_id:"
							+ message_id + " została już pobrana.");
				}
				else
				{
					Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "wiadomosc o email.message_uid:" + entry.getKey() + ", email.message_id:"
							+ message_id + " nie ma w bazie.");
					NonDownloaded.add(msgs.get(entry.getKey()));
				}

			}
			rs.close();
			return NonDownloaded;

		}
		catch (Exception ex)
		{
			Logger.log(this.we.getID(), LogLevel.ERROR, this.tagClass, methodName, "Błąd podczas odczytu bazy danych:\n" + Logger.stack2string(ex));
			// On any failure nothing is reported as new, so nothing is downloaded in this pass.
			return new Vector<Message>();
		}
		finally
		{
			ConnectionManager.returnConnection(conn);
		}
	}

	/**
	 * Szuka w resultSet czy istnieje wpis o message_uid taki sam jak w key
	 * 
	 * @param rs
	 * @param entry
	 * @return
	 * @throws SQLException
	 */
	private boolean FindUidInDataset(ResultSet rs, Entry<String, Message> entry) throws SQLException
	{
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, "FindUidInDataset", "call");

		// The caller must pass a scrollable result set, because it is rescanned from the start for
		// every message.
		rs.beforeFirst();

		while (rs.next())
		{
			// Every row must have a non-null message_uid. The database value is trimmed but the
			// key is not, and the comparison is case-sensitive.
			if (rs.getString("message_uid").trim().compareTo(entry.getKey()) == 0)
				return true;
		}
		return false;
	}
}
