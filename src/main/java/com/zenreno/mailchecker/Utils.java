/*
 * Shared helpers for the mail checker: matching a message's senders against client e-mail
 * addresses, sanitising text, reading sequences and the database clock, finding or creating a
 * worker's inbox folder, getting a PostgreSQL large-object manager, and converting dates. The
 * static database helpers borrow a connection from ConnectionManager and return it in finally,
 * while getNextID and getLom work on a connection the caller supplies. The client list is queried
 * once per Utils instance and reused by FindClientForMail, which rewinds it for every sender
 * address.
 */
package com.zenreno.mailchecker;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.postgresql.largeobject.LargeObjectManager;

public class Utils
{
    private static Connection conn;
    /**
     * Client result set cached on first use and reused by later calls, so clients added after that
     * point are not seen by this instance.
     */
    private ResultSet rsClientEmails;

    /**
     * Runs the query only while the cache is null; if the query fails the cache stays null, this
     * call returns null, and the next call tries again.
     */
    public ResultSet GetClientsResultSet()
    {
        Connection conn = null;
        if (rsClientEmails == null)
        {
            conn = ConnectionManager.getConnection();
            try
            {
                // The scroll-insensitive type is what lets FindClientForMail call beforeFirst to
                // reread all rows for each sender.
                rsClientEmails = conn.prepareStatement("SELECT id, email FROM client WHERE (not email IS NULL) and (email <> '')", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery();
            }
            catch (SQLException e)
            {
                Logger.log(Logger.LogLevel.ERROR, "Błąd podczas pobierania klientow z bazy:\n" + Logger.stack2string(e));
            }
            finally
            {
                ConnectionManager.returnConnection(conn);
            }
        }
        return rsClientEmails;
    }

    /**
     * Returns the IDs of clients whose stored e-mail field holds one of the message's From
     * addresses; an unparsable or missing From gives an empty vector. A client ID is added once
     * per matching pair of addresses, so it can repeat, and an error outside a single row is
     * logged and ends the search with the IDs found so far.
     */
    public Vector<Integer> FindClientForMail(Message message)
    {
        Vector<Integer> idsOfClients = new Vector<Integer>();
        try
        {
            Address[] addresses = null;
            try
            {
                addresses = message.getFrom();
            }
            catch (AddressException e)
            {
                return idsOfClients;
            }
            if (addresses == null)
            {
                Logger.log(Logger.LogLevel.NOTIFY, "Brak adresu nadawcy");
                return idsOfClients;
            }
            for (int i = 0; i < addresses.length; ++i)
            {
                ResultSet rs = GetClientsResultSet();
                // Rewinds the shared cached set so every sender address is checked against all
                // clients.
                rs.beforeFirst();
                while (rs.next())
                {
                    try
                    {
                        String sClientsEmail = rs.getString("email");
                        InternetAddress[] clientsEmail = null;
                        try
                        {
                            // The client field may hold several addresses; semicolons become
                            // commas so that InternetAddress.parse, in non-strict mode, splits
                            // them, and a field with two addresses joined by ';' yields an array
                            // of two.
                            clientsEmail = InternetAddress.parse(sClientsEmail.replace(';', ','), false);
                        }
                        catch (AddressException e)
                        {
                            // An unparsable field skips only this client, and the scan goes on.
                            clientsEmail = null;
                        }
                        if (clientsEmail != null)
                        {
                            for (int j = 0; j < clientsEmail.length; ++j)
                            {
                                // InternetAddress.equals compares only the address part, ignoring
                                // case, so display names do not affect the match.
                                if (addresses[i].equals(clientsEmail[j]))
                                {
                                    idsOfClients.add(rs.getInt("id"));
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.log(Logger.LogLevel.ERROR, "Błąd podczas znajdowania klienta związanego z adresem nadawcy::\n" + Logger.stack2string(e));
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, "Błąd podczas znajdowania klienta związanego z adresem nadawcy:\n" + Logger.stack2string(e));
        }
        return idsOfClients;
    }

    /**
     * Zamienia bajty NUL w tekście (UTF-8) na znak '_'.
     */
    public static String removeDenied(String oldStr) throws UnsupportedEncodingException
    {
        // Works on UTF-8 bytes, where a NUL character is the single byte 0 and no other
        // character's encoding contains a 0 byte, so only NULs change; 95 is the byte of '_', so
        // "a\0b" becomes "a_b".
        Charset utf8charset = Charset.forName("UTF-8");
        byte[] bytes = oldStr.getBytes(utf8charset);
        for (int i = 0; i < bytes.length; i++)
        {
            if (bytes[i] == 0)
            {
                bytes[i] = 95;
            }
        }
        String str = new String(bytes, "UTF-8");
        return str;
    }


    /**
     * Pobiera kolejne ID danego ID dla wybranej tabeli.
     *
     * @param tableName Nazwa tabeli
     * @return int Następne ID
     */
    public static int getNextID(Connection conn, String tableName)
    {
        try {
            // Reads the next value of the sequence named tableName plus "_id_key", so
            // "email_folder" reads email_folder_id_key. On an SQL error it logs and returns 0, and
            // the caller keeps ownership of conn, which is not returned to the pool here.
            ResultSet rsLocalId = conn.prepareStatement("SELECT nextval('" + tableName + "_id_key') as id", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery();
            rsLocalId.first();
            int Id = rsLocalId.getInt("id");
            rsLocalId.close();
            return Id;
        }
        catch (SQLException e) {
            Logger.log( Logger.LogLevel.ERROR, "Błąd odczytu sekwencji:\n" + Logger.stack2string(e) );
            return 0;
        }
    }

    /**
     * Synchronized on this Utils instance. Casts the connection to the PostgreSQL driver's
     * BaseConnection to reach its large-object API, so a connection of any other class throws
     * ClassCastException, which is not caught; an SQLException is logged and null is returned.
     */
    public synchronized LargeObjectManager getLom( Connection con)
    {
        LargeObjectManager lom = null;
        try
        {
            Logger.log( Logger.LogLevel.INFO, "LargeObjectManager con.getAutoCommit()=" + con.getAutoCommit());
            lom = ((org.postgresql.core.BaseConnection) con).getLargeObjectAPI(); //Get Manager for Large Objects.
        }
        catch (SQLException e)
        {
            Logger.log( Logger.LogLevel.ERROR, "Błąd podczas tworzenia LargeObjectManager:\n" + Logger.stack2string(e));
        }
        return lom;
    }

    /**
     * Pobieranie id folderu odebranych (status = 1) dla danego pracownika.
     * Jesli folder nie istnieje, to jest tworzony.
     *
     * @param WorkerID ID pracownika
     * @return int ID folderu "Inbox" dla danego pracownika.
     */
    public static int findOrCreateInboxFolder(int WorkerID)
    {
        int id = 0;
        Connection conn = ConnectionManager.getConnection();
        try
        {
            ResultSet rsFolders = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("SELECT id FROM email_folder WHERE status = 1 and worker_id = " + WorkerID);
            rsFolders.beforeFirst();
            // If the worker has several status-1 folders, the first row returned wins.
            if (rsFolders.next())
            {
                id = rsFolders.getInt("id");
                rsFolders.getStatement().close();
            }
            else
            {
                //Jesli nie ma, to zaloz folder o nazwie "Odebrane"
                rsFolders.getStatement().close();
                // The new ID comes from the folder sequence on the same borrowed connection; if
                // that read fails, getNextID returns 0 and that value is used as the ID.
                id = getNextID(conn, "email_folder");
                Statement insert = conn.createStatement();
                insert.execute("INSERT INTO email_folder (id, worker_id, name, status) VALUES (" + id + ", " + WorkerID + ", 'Odebrane', 1)");
                insert.close();
            }
        }
        catch (SQLException e)
        {
            Logger.log( Logger.LogLevel.ERROR, "Błąd podczas odnajdywania lub tworzenia folderu Inbox:\n" + Logger.stack2string(e));
            // 0 signals failure, and the connection is still returned by finally.
            return 0;
        }
        finally
        {
            ConnectionManager.returnConnection(conn);
        }
        return id;
    }

    /**
     * Uses the local JVM clock, unlike getCurrentTimeStampFromDB, which asks the database.
     */
    public static Timestamp getCurrentTimeStamp()
    {
        java.util.Date today = new java.util.Date();
        return new java.sql.Timestamp(today.getTime());
    }
    /**
     * Do pobierania calego timestampu z bazy danych
     * @return timestamp
     */
    public static Timestamp getCurrentTimeStampFromDB()
    {
        Connection conn = ConnectionManager.getConnection();
        Timestamp timestamp = null;
        try
        {
            // PostgreSQL now() gives the database server's transaction start time; on error the
            // method logs and returns null.
            ResultSet rsTimestamp = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("SELECT now() AS timestamp");
            rsTimestamp.first();
            timestamp = rsTimestamp.getTimestamp("timestamp");
            rsTimestamp.getStatement().close();
            return timestamp;
        }
        catch (SQLException e)
        {
            Logger.log( Logger.LogLevel.ERROR, "Błąd podczas pobierania timestamp z bazy" + Logger.stack2string(e));
            return timestamp;
        }
        finally
        {
            ConnectionManager.returnConnection(conn);
        }
    }
    /**
     * Do sprawdzenia czy jest dana godzina
     * @return true albo false
     */
    public static boolean isThisHour( int godzina )
    {
        // Compares against the 0–23 hour in the JVM's default time zone, so 13 matches from
        // 13:00:00 through 13:59:59.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
        if( hour == godzina)
        {
          return true;
        }
        else
        {
          return false;
        }            
    }
    /**
     * Tworzy date typu java.util.Date ze stringa
     * @param string
     * @return java.util.Date
     */
    public static java.util.Date stringToDate(String string)
    {
        java.util.Date date = null;
        // Every exception is swallowed, so null or unparsable input returns null; SimpleDateFormat
        // is lenient by default, so an out-of-range day such as 30 in February rolls over into
        // March.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            date =formatter.parse(string);
        }catch(Exception ex)
        {
        }
        return date;        
    }
    /**
     * Zamienia daty typu java.util.Date na String
     * @param date
     * @return String
     */
    public static String dateToString(Date date)
    {
        String string = "";
        // A null date leaves the empty string, because the exception thrown by format is caught.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            string = formatter.format(date);
        }catch(Exception ex)
        {
        }
        return string;
    }
}
