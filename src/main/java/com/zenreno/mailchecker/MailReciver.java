/*
 * Moves mail between a POP3 or IMAP mailbox, described by a WorkerEmail, and the database: new
 * server messages become email rows with actions, and for IMAP accounts database changes are
 * pushed back to the server. The constructor only prepares the Session and an unconnected Store,
 * so connectStore must run before any folder work. Fetching recurses through imap_GetFolder,
 * narrows each folder to unsaved UIDs with the selectNew methods and isPopMessageInDB, then saves
 * through saveToDbMsg and CreateAction. Synchronize runs the IMAP steps in a fixed order, and
 * imap_GetModifiedMailHeaders must fill rsDBMessageHeaders before the methods that read it.
 */
package com.zenreno.mailchecker;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import com.sun.mail.imap.AppendUID;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;
import com.zenreno.mailchecker.Logger.LogLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Vector;
import javax.mail.Flags.Flag;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.FolderNotFoundException;
import javax.mail.internet.MimeMessage;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;
import static com.zenreno.mailchecker.Logger.LogLevel.DEBUG;
import static com.zenreno.mailchecker.Logger.LogLevel.ERROR;
import static com.zenreno.mailchecker.Logger.LogLevel.INFO;
import static com.zenreno.mailchecker.Logger.LogLevel.NOTIFY;
import static com.zenreno.mailchecker.Logger.LogLevel.WARNING;
import static com.zenreno.mailchecker.Logger.stack2string;

/**
 * Klasa odpowiedzialna za odbieranie poczty i obsługe w zwiazku z ną.
 */
public class MailReciver {

    /**
     * nazwa klasy
     */
    private String tagClass = "MailReceiver";

    /**
     * Holds the statement prepared by the latest imap_ChangeDBMailUID call; every call prepares a
     * fresh one on its own pooled connection, so the field only keeps the last one.
     */
    private PreparedStatement psUpdateEmailUID;

    /**
     * Filled once in the constructor with every (worker id, email) pair, as a disconnected row
     * set, so it stays readable after the connection has gone back to the pool.
     */
    private ResultSet rsEmails;
    /**
     * Emails changed since the account's last sync, loaded by imap_GetModifiedMailHeaders and
     * scanned from the start again by imap_GetModifiedMessages, imap_GetFoldersChanged and
     * imap_MoveMessage; it stays null until that loader has run once.
     */
    private ResultSet rsDBMessageHeaders;

    /**
     * Sklep Java Mail (pop3 lub imap) skrzynki pocztowej.
     * Volatile so a value set by another thread is seen here without locking.
     */
    public volatile Store store;
    /**
     * Action group every new email is filed under; refreshed by findOrCreateActionGroup at the
     * start of each save run and handed to CreateAction for each message.
     */
    private int actionGroupID;
    /**
     * Set by selectNewIMAPMessages as the remembered message count minus the current count: 10
     * remembered and 8 now gives 2, while 12 now gives -2. imap_FetchMessagesFromFolder adds it to
     * the number of messages to save to decide whether the folder is queued for the deleted-email
     * check.
     */
    private int lastDeletedEmailCount;
    private Session session;
    /**
     * Built in the constructor with the caller's Properties as defaults, so keys put here shadow
     * those defaults without changing the passed object.
     */
    private Properties props;
    /**
     * Account being served: server, login, protocol (0 gives a pop3 store, 1 an imap store),
     * options, per-folder UID markers and the queues that survive between runs.
     */
    public volatile WorkerEmail we;

    /**
     * Zbior docelowych folderow pobranych z bazy danych
     */
    private String[] db_folders = null;

    /**
     * Domyslne nazwy folderow imap.
     */
    private String[] imap_folders = null;
    /**
     * Domyslne nazwy folderow imap w wersji uppercase.
     */
    private String[] imap_foldersUpper = null;

    /**
     * Folder names containing any of these characters are left alone: folderNameIsValid rejects
     * them and getUnsupportedCharsForMessage lists them in log lines.
     */
    private String[] imapFolderUnsupportedChars = {"+", "%", "$"};

    /**
     * Fixed when the receiver is constructed, not on each use.
     * Starts as local time and is replaced by database time in Synchronize.
     */
    private Timestamp ts = new Timestamp(new Date().getTime());
    /**
     * Hierarchy separator of the server's default folder, read by connectStore after each connect;
     * imap_replaceWithIMAPDelimiter puts it in place of the dots of database paths.
     */
    private char FolderSeparator;
    /**
     * One helper instance shared with each EmailInserter and RulesUtils created here and used to
     * find clients for a message.
     */
    private Utils utils;

    /**
     * @param we WorkerEmail object contains connection data and mailbox credentials.
     */
    public MailReciver(WorkerEmail we) {
        // Uses the JVM system properties as defaults and the configured timeout for connect, read
        // and write.
        this(System.getProperties(), we, mailchecker.config.getTimeOut());
    }

    /**
     * Przygotowuje sesje i sklep dla skrzynki pocztowej na konkretnym
     * serwerze z defaultowymi properties i timeoutem.
     * @param rp Default Properties.
     * @param we WorkerEmail object contains connection data and mailbox credentials.
     * @param lTimeout Timeout of connection, read and write.
     */
    public MailReciver(java.util.Properties rp, WorkerEmail we, long lTimeout) {
        // we is stored first because fetchUserDefaultFolders, called next, reads the account and
        // worker ids from it.
        this.we = we;
        utils = new Utils();
        // Fills the three folder name tables that every later translation between database and
        // server paths depends on.
        fetchUserDefaultFolders();
        props = new Properties(rp);
        // Built only for the "ssl" setting; stays null when creating it fails, and the failure is
        // only logged.
        MailSSLSocketFactory sf = null;

        // Three settings are told apart: "ssl" starts the socket in SSL, "starttls" upgrades a
        // plain connection, any other value connects in plain text. Inside each branch protocol 0
        // sets pop3 keys and 1 sets imap keys; other protocol values set nothing.
        if (we.getCryptographic_protocols().equals("ssl")) {

            try {

                // Factory from the JavaMail utility package, later given to the
                // mail.*.ssl.socketFactory key of the chosen protocol.
                sf = new MailSSLSocketFactory();
            } catch (GeneralSecurityException ex) {

                Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver | Błąd podczas przygotowywania MailSSLSocketFactory" + Logger.stack2string(ex));
            }

            // The server port goes both to the socket factory key and to the protocol's own port
            // key, and fallback=false keeps the connection from dropping to a plain socket.
            switch (we.getProtocol()) {
                case 0:
                    props.put("mail.pop3.socketFactory.port", String.valueOf(we.getServer_port()));
                    props.put("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.pop3.socketFactory.fallback", "false");
                    props.put("mail.pop3.port", String.valueOf(we.getServer_port()));
                    props.put("mail.pop3.ssl.enable", "true");
                    props.put("mail.pop3.ssl.socketFactory", sf);
                    break;

                case 1:
                    props.put("mail.imap.socketFactory.port", String.valueOf(we.getServer_port()));
                    props.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.imap.socketFactory.fallback", "false");
                    props.put("mail.imap.port", String.valueOf(we.getServer_port()));
                    props.put("mail.imap.ssl.enable", "true");
                    props.put("mail.imap.ssl.socketFactory", sf);
                    break;
            }
        } else {
            // A setting that is neither "ssl" nor "starttls" lands in the plain-text branch below,
            // with SSL turned off.
            if (we.getCryptographic_protocols().equals("starttls")) {
                switch (we.getProtocol()) {
                    case 0:
                        props.put("mail.pop3.port", String.valueOf(we.getServer_port()));
                        props.put("mail.pop3.ssl.enable", "false");
                        props.put("mail.pop3.starttls.enable", "true");
                        // The STARTTLS upgrade is limited to TLS 1.2 through the ssl.protocols
                        // key.
                        props.put("mail.pop3.ssl.protocols", "TLSv1.2");
                        break;

                    case 1:
                        props.put("mail.imap.port", String.valueOf(we.getServer_port()));
                        props.put("mail.imap.ssl.enable", "false");
                        props.put("mail.imap.starttls.enable", "true");
                        props.put("mail.imap.ssl.protocols", "TLSv1.2");
                        break;
                }
            } else {
                switch (we.getProtocol()) {
                    case 0:
                        props.put("mail.pop3.port", String.valueOf(we.getServer_port()));
                        props.put("mail.pop3.ssl.enable", "false");
                        break;

                    case 1:
                        props.put("mail.imap.port", String.valueOf(we.getServer_port()));
                        props.put("mail.imap.ssl.enable", "false");
                        break;
                }
            }
        }

        // The same value is used for connecting, reading and writing; JavaMail reads these keys as
        // milliseconds.
        switch (we.getProtocol()) {
            case 0:
                props.put("mail.pop3.timeout", String.valueOf(lTimeout));
                props.put("mail.pop3.connectiontimeout", String.valueOf(lTimeout));
                props.put("mail.pop3.writetimeout", String.valueOf(lTimeout));
                break;

            case 1:
                props.put("mail.imap.timeout", String.valueOf(lTimeout));
                props.put("mail.imap.connectiontimeout", String.valueOf(lTimeout));
                props.put("mail.imap.writetimeout", String.valueOf(lTimeout));
                break;
        }

        // No authenticator: credentials are passed to Store.connect in connectStore instead.
        session = javax.mail.Session.getInstance(props, null);

        // Lenient MIME handling for this session, so malformed addresses or encoded words do not
        // abort reading a message; getProperties returns the props object built above, so these
        // keys land there.
        session.getProperties().setProperty("mail.mime.address.strict", "false");
        session.getProperties().setProperty("mail.mime.decodetext.strict", "false");
        session.getProperties().setProperty("mail.mime.charset", "UTF-8");
        session.getProperties().setProperty("mail.mime.encodeeol.strict", "false");

        // These go into JVM-wide system properties, so they affect every mail session in the
        // process, not only this receiver.
        System.setProperty("mail.mime.decodetext.strict", "false");
        System.setProperty("mail.mime.multipart.allowempty", "true");
        System.setProperty("mail.mime.decodeparameters", "true");
        System.setProperty("mail.mime.encodefilename", "true");

        try {
            // Pooled connection, returned in the finally below whether or not the query succeeds.
            Connection con = ConnectionManager.getConnection();
            try {
                // Every known address paired with its worker id. UNION removes duplicate (id,
                // email) pairs, and the 'Nieznany' filter applies only to the worker table.
                // The rows are copied out and the statement closed before the connection goes back.
                PreparedStatement psEmails = con.prepareStatement("SELECT id, email FROM worker WHERE email <> 'Nieznany' UNION SELECT worker_id as id, email FROM worker_email", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
                CachedRowSet emails = RowSetProvider.newFactory().createCachedRowSet();
                emails.populate(psEmails.executeQuery());
                psEmails.close();
                rsEmails = emails;
            } catch (SQLException ex) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver | Błąd podczas przygotowywania zapytania:\n" + Logger.stack2string(ex));
            } finally {
                // Returned before the store is fetched, since nothing below needs the database.
                ConnectionManager.returnConnection(con);
            }

            //Pobieranie sklepu
            try {

                // Only protocols 0 and 1 get a store; with any other value store stays null.
                if (we.getProtocol() == 0)
                    store = session.getStore("pop3");

                if (we.getProtocol() == 1)
                    store = session.getStore("imap");
            } catch (NoSuchProviderException provEx) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver | Zły provider: pop3 lub imap. " + Logger.stack2string(provEx));

            }
        } catch (Exception ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver | Błąd podczas tworzenia obiektu\n" + Logger.stack2string(ex));
        }
        // The real group id is found when messages are saved; 0 is only the start value.
        actionGroupID = 0;
    }


    /**
     * Ustawnia defaultowe wartosci folderow imap (inbox, sent, drafts, trash)
     * i pobiera z bazy danych foldery docelowe workera.
     */
    private void fetchUserDefaultFolders() {
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, "fetchUserDefaultFolders", "call");
        // The three tables are index-aligned: 0 inbox, 1 sent, 2 drafts, 3 trash, as the Javadoc
        // lists them. The translation methods pair entries by index, so the order must stay the
        // same in all three.
        this.imap_folders = new String[4];
        this.imap_folders[0] = "INBOX";
        this.imap_folders[1] = "Sent";
        this.imap_folders[2] = "Drafts";
        this.imap_folders[3] = "Trash";

        // Upper-case twins so that servers that return role folders in capitals are matched too;
        // slot 0 is the same in both tables.
        this.imap_foldersUpper = new String[4];
        this.imap_foldersUpper[0] = "INBOX";
        this.imap_foldersUpper[1] = "SENT";
        this.imap_foldersUpper[2] = "DRAFTS";
        this.imap_foldersUpper[3] = "TRASH";

        // Slots are filled from the rows below; a slot with no matching row stays null.
        this.db_folders = new String[4];
        Connection trnDB = ConnectionManager.getConnection();
        PreparedStatement selectF;
        try {
            // Rows with status 0 or 4 are left out; the four remaining status codes are mapped to
            // slots in the switch below.
            selectF = trnDB.prepareStatement("select name,status from email_folder  where worker_id=? and status<>0 and status<>4", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            selectF.setInt(1, we.getWorkerID());


            ResultSet rsFolders = selectF.executeQuery();
            rsFolders.beforeFirst();
            while (rsFolders.next()) {
                // Status 1 goes to slot 0, 2 to slot 1, 3 to slot 3 and 5 to slot 2, so each slot
                // lines up with the same role in imap_folders; a later row with the same status
                // overwrites an earlier one.
                switch (rsFolders.getInt("status")) {
                    case 1:
                        this.db_folders[0] = rsFolders.getString("name");
                        break;
                    case 2:
                        this.db_folders[1] = rsFolders.getString("name");
                        break;
                    case 3:
                        this.db_folders[3] = rsFolders.getString("name");
                        break;
                    case 5:
                        this.db_folders[2] = rsFolders.getString("name");
                        break;
                }
            }
            selectF.close();
        } catch (SQLException ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver | fetchUserDefaultFolders : " + Logger.stack2string(ex));
        } finally {
            // Returned in every case; an SQLException leaves the unfilled slots null.
            ConnectionManager.returnConnection(trnDB);
        }

    }

    /**
     * Nawiązuje połączenie ze Sklepem Java Mail i pobiera separator folderow.
     * @return boolean Czy polaczyl sie z serwerem.
     */
    private synchronized boolean connectStore() {
        try {
            // Connects only when not yet connected; the separator below is read after every call,
            // connected before or not.
            if (!this.store.isConnected()) {
                this.store.connect(we.getServer(), we.getLogin(), we.getPassword());
                Logger.log(we.getID(), Logger.LogLevel.INFO, "Połączono z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ")");
            }

        } catch (IllegalStateException iE) {
            // Store.connect throws IllegalStateException when the store is already connected; like
            // the other failures below it gets one retry of close and connect, and only a failed
            // retry returns false.
            Logger.log(we.getID(), Logger.LogLevel.INFO, "Połączenie z serwerem sostało już nawiązane:\n" + Logger.stack2string(iE));
            try {
                this.store.close();
                this.store.connect(we.getServer(), we.getLogin(), we.getPassword());
                Logger.log(we.getID(), Logger.LogLevel.INFO, "Połączono z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ")");

            } catch (MessagingException mE) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas próby ponownego połączenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(mE));
                return false;
            }
        } catch (AuthenticationFailedException mE) {
            // Caught ahead of MessagingException because it is a subclass of it; the handling is
            // the same single close-and-reconnect retry.
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd autoryzacji, próbuje ponownie serwer  (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(mE));
            try {
                this.store.close();
                this.store.connect(we.getServer(), we.getLogin(), we.getPassword());
                Logger.log(we.getID(), Logger.LogLevel.INFO, "Połączono z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ")");
            } catch (MessagingException mE2) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas próby ponownego połączenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(mE2));
                return false;
            }
        } catch (MessagingException mE) {

            // Any other connect failure, such as a timeout, is logged at INFO and retried once in
            // the same way.
            Logger.log(we.getID(), Logger.LogLevel.INFO, "Błąd połączenia z serwerem próbuje ponownie (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(mE));
            try {
                this.store.close();
                this.store.connect(we.getServer(), we.getLogin(), we.getPassword());
                Logger.log(we.getID(), Logger.LogLevel.INFO, "Połączono z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ")");
            } catch (MessagingException mE2) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas próby ponownego połączenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(mE2));
                return false;
            }
        }
        try {
            // Reached after a successful connect or retry; the separator is needed for every
            // conversion of a database path into a server path.
            this.FolderSeparator = this.store.getDefaultFolder().getSeparator();
        } catch (MessagingException ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd pobierania separatora folderu glownego: " + Logger.stack2string(ex));
            return false;
        }
        return true;
    }

    /**
     * Zwraca id aktywnego adresu email workera.
     * @param iWorkerID int id workera.
     * @return int to WorkerEmail.idx lub -1 w razie nie znalezienia.
     */
    static int getWorkerEmail(final int iWorkerID) {
        // Static and on its own pooled connection, so it can be called without a receiver
        // instance.
        Connection trnDB = ConnectionManager.getConnection();
        try {
            // max(id) always yields one row, with idd null when no active address exists; the null
            // check below then keeps -1. Example: active rows with ids 4 and 9 give 9.
            String query = "select max(id) as idd from worker_email where worker_id=? and active=-1 LIMIT 1";
            PreparedStatement ps = trnDB.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iWorkerID);
            ps.execute();
            // -1 stays the result for no match and for an SQLException.
            int id_email = -1;
            ps.getResultSet().beforeFirst();
            while (ps.getResultSet().next()) {
                if (ps.getResultSet().getObject("idd") != null) {
                    id_email = ps.getResultSet().getInt("idd");
                }
            }
            return id_email;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return -1;
        } finally {
            ConnectionManager.returnConnection(trnDB);
        }
    }


    /**
     * Tworzy akcje. Kroki:
     *
     * <ol>
     * <li>utworzenie sekwencji numeracji, jesli jej brak.</li>
     * <li>dla maili przychodzacych utworzenie workflow_action_group.</li>
     * <li>stworzenie akcji.</li>
     * <li>dla maili przychodzacych utworzenie wfa, wfa powiazanego z reply-to
     * (jesli jest) i wfa root nowego procesu.</li>
     * </ol>
     * @param iIdActionGroup id grupy akcji.
     * @param we WorkerEmail
     * @param iEmailID wartosc zapisywana w action.email_id.
     * @param m email message.
     * @param conDB The database connection.
     * @return int ID nowej akcji lub 0 w razie bledu.
     */
    static int CreateAction(final int iIdActionGroup, WorkerEmail we, int iEmailID, Message m, Connection conDB) {
        // Incoming means the message's folder is named INBOX in any letter case; only such
        // messages get a workflow group and workflow rows.
        boolean bIncoming = m.getFolder().getName().equalsIgnoreCase("INBOX");

        // All three ids are taken before any insert; nextID_wfag is only used for incoming
        // messages.
        int id_act = Utils.getNextID(conDB, "action");
        int id_wfa = Utils.getNextID(conDB, "workflow_action");
        int nextID_wfag = Utils.getNextID(conDB, "workflow_action_group");
        String docSequence = "";

        try {
            // Builds the sequence name from the lowest matching doc_counter id and the current
            // year: counter id 3 gives 'doc_counter_3_' followed by the four-digit year. The
            // company's meta setting is used, or the lowest meta_setting id when the company has
            // none.
            String query = "select ('doc_counter_' || min(doc_counter.id) || '_' || to_char(now(), 'yyyy')) as docSeq FROM doc_counter, action_group ag INNER JOIN company c "
                    + "ON c.id=ag.company_id  "
                    + "WHERE doc_type=29 and doc_counter.active=-1 and doc_counter.status=1 and doc_counter.meta_setting_id=(CASE WHEN c.meta_setting_id IS NULL then (SELECT min(id) FROM meta_setting)"
                    + " ELSE c.meta_setting_id END)  AND ag.id=" + iIdActionGroup;

            ResultSet rs = conDB.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery();
            // The aggregate always returns one row; when no counter matches, min gives null and so
            // does the whole concatenated name.
            rs.first();
            docSequence = rs.getString("docSeq");
            rs.close();

            // pg_class lists relations, sequences among them, by name, so an empty result means no
            // sequence of that name exists yet.
            ResultSet tmp_doc_sequence = conDB.prepareStatement("select * FROM pg_class where "
                    + "relname='" + docSequence + "'", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery();

            // A missing sequence is created before the workflow group insert below, because
            // nextval on it would fail otherwise. The year comes from the database clock so that
            // it matches the year inside docSequence.
            if (!tmp_doc_sequence.first()) {
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, "Nie znaleziono sekwencji: " + docSequence);
                tmp_doc_sequence.close();
                ResultSet tmp2 = conDB.prepareStatement("select to_char(now(), 'yyyy')as dateYear",
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_UPDATABLE).executeQuery();
                tmp2.first();
                String year = tmp2.getString("dateYear");
                tmp2.close();
                // Created on a pooled autocommit connection, so that the sequence is at once
                // visible to a copy that runs on a connection of its own.
                Connection seqCon = ConnectionManager.getConnection();
                try {
                    // create_seq is a database function called with document type 29 and the year;
                    // its result is not read.
                    seqCon.prepareStatement("select create_seq(29, '" + year + "')").executeQuery();
                } finally {
                    ConnectionManager.returnConnection(seqCon);
                }
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, "Utworzono sekwencję: " + docSequence);
            }

            //grupe workflow tworzymy tylko dla przychodzących
            if (bIncoming) {
                // The group number is the counter's prefix, the next sequence value, '/', the year
                // and the suffix, taken from a doc_counter row picked by the same conditions as
                // docSequence.
                PreparedStatement statement = conDB.prepareStatement("INSERT INTO workflow_action_group "
                        + "select ?, now(), null,  num_prefix||nextval( ? )||'/'||to_char(now(), 'yyyy')||num_suffix,  doc_counter.meta_setting_id, doc_counter.id "
                        + " FROM doc_counter, action_group ag INNER JOIN company c ON c.id=ag.company_id  "
                        + "WHERE  doc_type=29 and doc_counter.active=-1 and doc_counter.status=1  and doc_counter.meta_setting_id=(CASE WHEN c.meta_setting_id IS NULL then (SELECT min(id) FROM meta_setting)"
                        + " ELSE c.meta_setting_id END)  "
                        + "AND ag.id=?");
                statement.setInt(1, nextID_wfag);
                statement.setString(2, docSequence);
                statement.setInt(3, iIdActionGroup);
                statement.execute();
            }

            // Client, action type, priority and currency come from subqueries picking the lowest
            // matching id; the currency subquery has no MIN, so it must return at most one row or
            // the insert fails. input is always 1.
            query = "INSERT INTO action (id, action_group_id, author_id, client_id, date_op, date_in, action_type_id, priority_id, currency_id, email_id,input) VALUES(?, ?, ?, "
                    + "(SELECT MIN(cl.id) FROM client cl, department d, company cmp WHERE cl.department_id = d.id and d.company_id = cmp.id and cmp.status = 2 and d.status = 0 and cl.status = abs(cmp.company)), "
                    + "?, ?, (SELECT Min(id) FROM action_type WHERE status = 29), (SELECT Min(id) FROM priority WHERE status=1), (SELECT id FROM currency WHERE status=1), ?, 1)";
            PreparedStatement statement = conDB.prepareStatement(query);

            // The received date fills both date_op and date_in; when reading it throws, for
            // example on a null date, the current time is used instead.
            java.sql.Timestamp dateIn = null;
            try {
                dateIn = new java.sql.Timestamp(m.getReceivedDate().getTime());

            } catch (Exception ex) {
                try {
                    dateIn = new java.sql.Timestamp(new java.util.Date().getTime());
                } catch (Exception e) {
                }
            }

            statement.setInt(1, id_act);
            statement.setInt(2, iIdActionGroup);
            statement.setInt(3, we.getWorkerID());
            statement.setTimestamp(4, dateIn);
            statement.setTimestamp(5, dateIn);
            statement.setInt(6, iEmailID);
            statement.execute();

            // One statement serves up to three workflow rows. Parameters: 1 id, 2 action_id, 3
            // action_next_id, 4 group, 5 worker, 6 action_status status, 7 author, 8 next text, 9
            // action_type status, 10 next_step_type. Each execute below sets all ten again.
            statement = conDB.prepareStatement("INSERT INTO workflow_action (id, action_id, action_next_id, workflow_action_group_id, level, worker_id, action_status_id, date_remember,"
                    + " author_id, next, action_type_id, next_step_type, date_exec_plan, date_exec_end) VALUES (?, ?, ?, ?, 0, ?, (SELECT Min(id) FROM action_status WHERE status = ?), "
                    + "to_timestamp(now(), 'YYYY-MM-DD HH24-MI-SS'), ?, ?, (SELECT id FROM action_type WHERE status = ?), ?, to_timestamp(now(), 'YYYY-MM-DD HH24-MI-SS'),"
                    + " to_timestamp(now()+ interval '15 minute', 'YYYY-MM-DD HH24-MI-SS'))");

            if (bIncoming) {
                // First row: the new action alone, no next action, action status code 2, no action
                // type, step type 3.
                statement.setInt(1, id_wfa);
                statement.setInt(2, id_act);
                statement.setNull(3, java.sql.Types.NULL);
                statement.setInt(4, nextID_wfag);
                statement.setInt(5, we.getWorkerID());
                statement.setInt(6, 2);
                statement.setInt(7, we.getWorkerID());
                statement.setString(8, "");
                statement.setNull(9, java.sql.Types.NULL);
                statement.setInt(10, 3);
                statement.execute();

                //Spr czy reply to
                int irt;
                // A positive result from getReplyToID becomes action_id of a link row whose
                // action_next_id is the new action; 0 or -1 adds no link.
                if ((irt = MailReciver.getReplyToID(m, we, conDB)) > 0) {

                    // Its id is taken fresh, since id_wfa is already used by the first row.
                    statement.setInt(1, Utils.getNextID(conDB, "workflow_action"));
                    statement.setInt(2, irt);
                    statement.setInt(3, id_act);
                    statement.setInt(4, nextID_wfag);
                    statement.setInt(5, we.getWorkerID());
                    statement.setInt(6, 1);
                    statement.setInt(7, we.getWorkerID());
                    statement.setString(8, "");
                    statement.setInt(9, 29);
                    statement.setInt(10, 3);
                    statement.execute();
                }

                // Root row: no action_id, action_next_id pointing at the new action, the fixed
                // root note and step type 1.
                statement.setInt(1, Utils.getNextID(conDB, "workflow_action"));
                statement.setNull(2, java.sql.Types.NULL);
                statement.setInt(3, id_act);
                statement.setInt(4, nextID_wfag);
                statement.setInt(5, we.getWorkerID());
                statement.setInt(6, 1);
                statement.setInt(7, we.getWorkerID());
                statement.setString(8, "Root nowego procesu.");
                statement.setInt(9, 29);
                statement.setInt(10, 1);
                statement.execute();
            }

        } catch (SQLException ex) {
            // All statements ran on the caller's connection, so the caller decides on rollback; it
            // does so when it gets 0.
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas tworzenia akcji:\n" + Logger.stack2string(ex));
            return 0;
        }
        // Reached only when every statement succeeded; for outgoing mail that is just the action
        // insert.
        return id_act;
    }


    /**
    * Kasuje maile przeznaczone do usunięcia (DELETED=-1)
    */
   public  void deleteQueuedMails() throws MessagingException{
        final String methodName = "deleteQueuedMails";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName, "call");
      
        // Transaction connection: every database step below commits together at the end or is
        // rolled back in the catch.
        Connection dbConn = ConnectionManager.getConnectionForTransaction();
        
        String sql = null;
        try{
            dbConn.setAutoCommit(false);
            
            // Check only, across all accounts: actions tied to removable emails whose action type
            // status is not 10, 29 or 7 are logged as a warning and not touched.
            sql = "/*POCZATEK USUWANIE*/ select array( select act.id from email em inner join action act ON act.email_id=em.id inner join action_type actt ON actt.id=act.action_type_id " +
                  "where (em.deleted=-1 or display=0) AND actt.status not in (10,29,7) ) as act_ids";
            PreparedStatement psExtra = dbConn.prepareStatement(sql,
                                                                ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                ResultSet.CONCUR_READ_ONLY);

            ResultSet rsExtra = psExtra.executeQuery();
            rsExtra.next();
            
            // PostgreSQL returns the array in text form, so '{}' means no such actions.
            if(rsExtra.getString("act_ids").compareTo("{}")!=0){
                Logger.log(we.getID(), Logger.LogLevel.WARNING, "MailReciver", "deleteQueuedMails", "Niespójna baza danych(złe połączenie z tabela email) dla zdarzeń: "+ rsExtra.getString("act_ids"));
            }
            rsExtra.close();
            
            // With this account option, emails hidden by display=0 are picked up as well as those
            // marked deleted=-1.
            String deleteNotVisibleEmail = "";
                if(we.isDeleteNotVisibleEmail()){
                deleteNotVisibleEmail = " OR display=0";
            }
            // At most 50 rows per call, so a large backlog is worked off over several runs;
            // ascending order puts deleted=-1 rows before rows with larger deleted values.
            sql = "SELECT id, message_uid, get_email_folder_path(email_folder_id) as folderpath, imap_path, deleted, display FROM email WHERE (deleted = -1 " + deleteNotVisibleEmail + ") " +
                  "AND worker_email_id="+this.we.getID() +
                  " order by deleted asc LIMIT 50";
            
            psExtra = dbConn.prepareStatement(sql,
                                                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                        ResultSet.CONCUR_UPDATABLE);

            rsExtra = psExtra.executeQuery();
            
            String deletedMails = "";
            int deletedMailCounter = 0;
            
            // The result of connectStore is not checked; a failed connect shows up as per-row
            // exceptions, which the inner catch logs.
            if(!store.isConnected()) connectStore();
            
            while(rsExtra.next()){
                try{
                    // POP3 rows are only collected for the database delete; nothing is removed
                    // from the POP3 server here.
                    if (we.getProtocol() == 0) {
                        if(rsExtra.getInt("deleted")==-1) {
                            deletedMails += ", " + rsExtra.getString("id");
                            deletedMailCounter++;
                        }
                    } else {
                        // The id list takes only deleted=-1 rows, but the counter and the server
                        // removal cover every row, so display-only rows leave the server while
                        // their database rows stay.
                        if(rsExtra.getInt("deleted")==-1) {
                            deletedMails += ", " + rsExtra.getString("id");
                        }                        
                        deletedMailCounter++;
                        
                        Folder removeFrom = null;
                        Message message = null;
                        //pobieram folder, z którego mam wiadomość usunąć
                        if(rsExtra.getString("imap_path")!=null){
                            // imap_path is the server folder's full name saved with the email;
                            // without it there is no folder to remove the message from.
                            removeFrom =  this.imap_FindMessageFolder(rsExtra.getString("imap_path"));
                        }
                        //jeśli folder istnieje
                        if(removeFrom!=null && !removeFrom.getFullName().isEmpty() && removeFrom.exists()){
                            // Opened read-write because setting DELETED and expunging need write
                            // access.
                            if(removeFrom.exists()){
                                if(!removeFrom.isOpen()) removeFrom.open(Folder.READ_WRITE);
                            }
                            //pobieram wiadomosc z serwera, parametr UID z bazy
                            try{
                                // Looked up by the UID stored in message_uid; a failed lookup
                                // skips just this row.
                                message = ((IMAPFolder) removeFrom).getMessageByUID(rsExtra.getLong("message_uid"));
                            }catch (Exception ex){
                                Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver", methodName, "Błąd podczas pobierania maila z serwerze: "+rsExtra.getInt("id") + " Bład: "+Logger.stack2string(ex));
                                continue;
                            }   

                            if (message != null) {
                                // Expunging right after flagging removes the message at once; the
                                // expunge also removes any other message already flagged DELETED
                                // in that folder.
                                message.setFlag(Flags.Flag.DELETED, true);
                                
                                if(!message.isSet(Flags.Flag.DELETED)) Logger.log(we.getID(), Logger.LogLevel.ERROR, methodName + "(): ustawienie flagi DELETED dla wiadomości nie powiodło się , UID: "+rsExtra.getLong("message_uid"));
                                
                                if(message.getFolder().expunge().length<=0 ) Logger.log(we.getID(), Logger.LogLevel.NOTIFY, methodName + "(): 0 wiadomości wykreślonych na serwerze z folderu " + message.getFolder().getName());
                            }
                            // close(false): the expunge above already did the removal.
                            removeFrom.close(false);
                        }
                    }
                } catch(Exception e){
                    Logger.log(this.we.getID(), Logger.LogLevel.ERROR, "MailReciver", methodName, "Błąd podczas usuwania maila z serwera: "+Logger.stack2string(e));
                }                    
            }
            rsExtra.close();
            // Nothing marked deleted=-1: the empty transaction is committed and the method
            // returns, with the finally still disconnecting.
            if(deletedMails.equals("")){
                Logger.log(this.we.getID(), Logger.LogLevel.INFO, "MailReciver", methodName, "Brak wiadomości do usunięcia.");
                dbConn.commit();
                return;
            }
            // Turns ", 12, 15" into "(12, 15)" for the IN lists below.
            deletedMails = "("+deletedMails.replaceFirst(", ", "")+")";
            
            Logger.log(this.we.getID(), Logger.LogLevel.INFO, "MailReciver", methodName, "Usuwanie "+deletedMailCounter+" skolejkowanych wiadomości...");
            
            // Actions of the collected emails whose action type status is 10, 29 or 7; these are
            // removed together with the emails.
            sql = "select array( select act.id from email em inner join action act ON act.email_id=em.id inner join action_type actt ON actt.id=act.action_type_id " +
                  "where (em.deleted=-1 or display=0) AND actt.status in (10,29,7) AND act.email_id in "+ deletedMails +") as act_ids";
            psExtra = dbConn.prepareStatement(sql,
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            rsExtra = psExtra.executeQuery();
            rsExtra.next();
            // Strips the braces: '{4,7}' becomes '4,7'; an empty array gives '' and is replaced by
            // -111 so the IN lists below are never empty.
            String actionIDList = rsExtra.getString("act_ids").substring(1, rsExtra.getString("act_ids").length()-1);
            if (actionIDList.length()==0) actionIDList = "-111";
            
            // Rows that refer to these actions or emails are deleted before the actions and emails
            // themselves, ending with the email rows.
            dbConn.prepareStatement("DELETE FROM workflow_action WHERE action_id in ("+  actionIDList +")"
            ).execute();
                            
            // Workflow rows that have their own action only lose the link to a removed action; the
            // next statement deletes rows whose only link was that action.
            dbConn.prepareStatement("UPDATE workflow_action SET action_next_id = null WHERE action_next_id in("+ actionIDList +")" +
                                    " AND action_id IS NOT NULL "
                                    ).execute();
              
            dbConn.prepareStatement("DELETE FROM workflow_action WHERE action_next_id in ("+ actionIDList +")" +
                                    " AND action_id IS NULL "
                                   ).execute();
            
            dbConn.prepareStatement("DELETE FROM attribute_action WHERE action_id in ("+  actionIDList +")"
            ).execute();
              
            // Runs of discount details go before the details, which go before the emails they
            // refer to.
            dbConn.prepareStatement("DELETE FROM discount_rule_detail_run WHERE discount_rule_detail_id in (SELECT id from discount_rule_detail where email_id in "+ deletedMails +") "
            ).execute();
            
            dbConn.prepareStatement("DELETE FROM discount_rule_detail WHERE email_id in "+  deletedMails +""
            ).execute();
            
            dbConn.prepareStatement("DELETE FROM action WHERE id in ("+  actionIDList +")"
            ).execute();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Usunięto zdarzenia maili z action.");
            
            // Attachments of the removed actions are deleted by action id after the actions.
            dbConn.prepareStatement("DELETE FROM attach WHERE action_id IN ("+  actionIDList +")"
            ).execute();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Usunięto załączniki powiązane z action.");
            
            dbConn.prepareStatement("DELETE FROM email_detail WHERE email_id in "+  deletedMails +""
            ).execute();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Usunięto maile z email_detail.");
            
            dbConn.prepareStatement("DELETE FROM email_client WHERE email_id in "+  deletedMails +""
            ).execute();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Usunięto maile z email_client.");
            
            // The logged statement below copies message id, account, UID and create date of each
            // email into email_deleted before the email rows go, so isPopMessageInDB and
            // checkOldDeletedEmail still find the UID and POP3 mail is not fetched again.
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "INSERT INTO email_deleted(id, message_id, worker_email_id, message_uid,date_received) " +
                "SELECT nextval('email_deleted_id_key'), message_id, worker_email_id, message_uid ,date_create FROM email WHERE not (worker_email_id IS NULL) and id in "+  deletedMails);
            //insert into table email_deleted deleted emails
            int del = dbConn.prepareStatement("INSERT INTO email_deleted(id, message_id, worker_email_id, message_uid,date_received) " +
                "SELECT nextval('email_deleted_id_key'), message_id, worker_email_id, message_uid ,date_create FROM email WHERE not (worker_email_id IS NULL) and id in "+  deletedMails
            ).executeUpdate();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Dodano usunięte maile do email_deleted: "+ del);
            
            // Last delete of the transaction; everything above becomes visible at the commit
            // below.
            dbConn.prepareStatement("/*KONIEC USUWANIE*/ DELETE FROM email WHERE id in "+  deletedMails 
            ).execute();
            
            dbConn.commit();
            
            Logger.log(this.we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", methodName, "Zakończenie procedury usuwania wiadomości.");
        } catch(Exception e){
            // Rollback undoes every database step, but server expunges already done in the loop
            // stay done.
            try{ dbConn.rollback(); } catch(SQLException err){};
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver", methodName,"Błąd podczas usuwania maili: "                +Logger.stack2string(e));
        } finally{
            ConnectionManager.returnConnection(dbConn);
            // Always disconnects, so callers must connect again before further folder work.
            this.Disconnect();
        }
        
   }
    
    /**
     * Public entry to connectStore; false when connecting, its retry or reading the separator
     * fails.
     */
    public boolean Connect() {
        final String methodName = "Connect";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName, "call");
        
        return connectStore();
    }
    
    /**
     * Returns false only when closing throws; a store that is already closed gives true.
     */
    public boolean Disconnect() {
        final String methodName = "Disconnect";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName,"call");
        try {

            if(this.store.isConnected()) {
                store.close();
            }
            // A second close is tried when the store still reports connected after the first.
            if (this.store.isConnected()) {
                store.close();
            }
        } catch (MessagingException ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, this.tagClass, methodName, 
                    "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(ex));
            return false;
        }
        return true;
    }
    
    /**
     * Works for both protocols: imap_GetFolder reads only INBOX for POP3. Returns the number of
     * messages saved, 0 when connecting fails.
     */
    public int fetchNewMessages() throws Exception {
        final String methodName = "fetchNewMessages";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName,"call");
        int fetchedMessages = 0;
        
        // Connect leaves the store open; this method does not disconnect afterwards.
        if ( this.Connect() ) {
            fetchedMessages = imap_FetchMessagesFromAllFolders();
        }
        
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, this.tagClass, methodName, "Return: " + fetchedMessages);
        return fetchedMessages ;
    }
    
    
    /**
     * Only POP3 accounts do work here, since imap_GetFolderToDeleteFromEmailDeleted returns 0 for
     * IMAP.
     */
    public int fetchDeleteFromEmailDeleted() throws Exception {
        Logger.log(this.we.getID(), Logger.LogLevel.DEBUG, this.tagClass, "fetchDeleteFromEmailDeleted", "call");
        
        int fetchedDeletedMessages = 0;
        
        // The connection is used and committed inside pop_DeleteFromEmailDeleted but returned to
        // the pool only here.
        Connection dbConn = ConnectionManager.getConnectionForTransaction();
        try {
            if ( this.Connect() ) fetchedDeletedMessages = imap_DeleteFromEmailDeleted(dbConn);
        } finally {
            ConnectionManager.returnConnection(dbConn);
        }
        
        return fetchedDeletedMessages;
    }
    
    // ------------- SQL Query --------------------------------------------------------------------
    
    /**
     * Szuka aktywnej grupy zdarzeń firmy, a gdy nie znajdzie tworzy ją i wstawia do bazy.
     * @return ID znalezionej badź utworzonej grupy zdarzeń firmy.
     */
   
    static int findOrCreateActionGroup(Connection dbConn) throws SQLException {
        // Takes the first group with status 4 belonging to a company with status 2. Runs on the
        // caller's connection, so a new group commits or rolls back with the caller's transaction.
        String sql = "SELECT action_group.id FROM action_group, company WHERE action_group.company_id = company.id and action_group.status = 4 and company.status = 2";
        ResultSet rs = dbConn.prepareStatement(sql,
                                                                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                        ResultSet.CONCUR_UPDATABLE).executeQuery();
        // Any matching row will do; when several exist, which one first returns depends on the
        // database.
        if (rs.first()) {
            int actionGroupId = rs.getInt("id");
            rs.close();
            return actionGroupId;
        } else {
            // The new group is named 'E-mail' and its references are the lowest ids of rows with
            // fixed status values; the lowest administrator worker (administrator = -1) is both
            // owner and principal.
            int actionGroupId = Utils.getNextID(dbConn, "action_group");
            dbConn.prepareStatement("INSERT INTO action_group(id, name, company_id, date_open, status, priority_id, action_group_status_id, " +
                          "worker_id, principal_id, action_group_type_id) " +
                          "VALUES("+actionGroupId+", 'E-mail', (SELECT min(id) FROM company WHERE status = 2), now(), 4, " +
                          "(SELECT min(id) FROM priority WHERE status = 1), (SELECT min(id) FROM action_group_status WHERE status = 1), " +
                          "(SELECT min(id) FROM worker WHERE administrator = -1), (SELECT min(id) FROM worker WHERE administrator = -1), " +
                          "(SELECT min(id) FROM action_group_type WHERE status = 1))"
            ).execute();
            return actionGroupId;
        }
    }
       
    
    
    
    
    /**
     * Finds the email whose message_id equals the In-Reply-To header, then the action tied to it.
     * Returns that action id; the email id when no action is tied to it; 0 when nothing matches or
     * the header is missing; -1 on an SQLException.
     */
    private static int getReplyToID(Message message, WorkerEmail we, Connection dbConn) {
        final String methodName = "imap_CreateFolderOnIMAPServer";
        final String tagClass = "MainReceiver";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call");
        
        // 0 stays the result for no match and for non-SQL errors, which are only logged.
        int replyToID = 0;
        String replyToMessageID = null;
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "Pobieram identyfikator wiadomości (Reply)...");
        
        try {
            // The message is cast by the account's protocol, so it must come from a folder of that
            // protocol.
            if (we.getProtocol() == 0) {
                // getHeader with a delimiter joins repeated headers with a space, and returns null
                // when the header is absent.
                replyToMessageID = ((POP3Message) message).getHeader("In-Reply-To"," ");
            } else {
                replyToMessageID = ((IMAPMessage)message).getHeader("In-Reply-To"," ");
            }
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "Szukam dla In-Reply-To: " + replyToMessageID);
            // A null header binds as NULL, which equals nothing, so no row is found.
            PreparedStatement ps = dbConn.prepareStatement("SELECT id FROM email WHERE message_id = ?");
            
            ps.setString(1, replyToMessageID);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                replyToID = rs.getInt("id");
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "Znaleziony identyfikator wiadomości (Reply): " + replyToMessageID + " (id: " + rs.getString("id") + ")");
            }
            // Searched even when the first query found nothing, with replyToID still 0.
            ps = dbConn.prepareStatement("SELECT id FROM action WHERE email_id = ?");
            ps.setInt(1, replyToID);
             rs = ps.executeQuery();
            if(rs.next()) {
                // zwracane jest ID zdarzenia powiązanego z mailem
                replyToID = rs.getInt("id");
            }
            
        } catch (SQLException ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName, "Błąd SQL podczas pobierania ReplyToID:\n" + Logger.stack2string(ex));
            replyToID = -1;
        } catch (Exception ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName, "Błąd podczas pobierania ReplyToID:\n" + Logger.stack2string(ex));
        }
        return replyToID;
    }
        
    
    /**
     * Updates one email on a separate pooled connection and commits it there, independent of any
     * transaction the caller holds; oldUID is only logged. Failures are logged and not thrown.
     */
    private void imap_ChangeDBMailUID(int emailID, long oldUID, long newUID, String imapPath, String imapHost) {
        final String methodName = "imap_ChangeDBMailUID";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call, emailID=" + emailID + ", oldUID=" + oldUID + ", newUID=" + newUID + ", imapPath=" + imapPath + ", imapHost=" + imapHost);
        // imap_host receives the folder's UIDVALIDITY as text, the value imap_DeleteNonExistEmails
        // later compares with the server.
        String sql = "UPDATE email SET message_uid=?, imap_path=?, imap_host=? WHERE id=?";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "SQL: " + sql);
        Connection dbConn = ConnectionManager.getConnectionForTransaction();
        try{
            this.psUpdateEmailUID = dbConn.prepareStatement(sql);
            this.psUpdateEmailUID.setLong(1, newUID);
            this.psUpdateEmailUID.setString(2, imapPath);
            this.psUpdateEmailUID.setString(3, imapHost);
            this.psUpdateEmailUID.setInt(4, emailID);
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "execute...");
            this.psUpdateEmailUID.execute();
            // Committed at once, so the new UID is stored even if the caller's own transaction
            // later rolls back.
            dbConn.commit();
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "commited");
        } catch(Exception e){
             Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
                     "Błąd podczas zmiany email.message_uid wiadomosci: " + Logger.stack2string(e));
        } finally{
            ConnectionManager.returnConnection(dbConn);
        }
    }
    
    /**
     * Waits one second, creates the folder able to hold both subfolders and messages, then
     * subscribes it. A failure is only logged; the caller goes on as if the folder existed.
     */
    private void imap_CreateFolderOnIMAPServer(Folder newFolder) {
        final String methodName = "imap_CreateFolderOnIMAPServer";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call, newFolder=" + newFolder.getFullName());
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        try {
            // The two flags are distinct bits, so adding them gives the same value as OR-ing them.
            newFolder.create(Folder.HOLDS_FOLDERS + Folder.HOLDS_MESSAGES);
            newFolder.setSubscribed(true);
        } catch (MessagingException ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
                    "Błąd podczas tworzenia folderu: " + newFolder.getFullName() + ", " + Logger.stack2string(ex));
        }
        // Logged after the try, whether or not create succeeded.
        Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono folder " + newFolder.getFullName() + " na serwerze IMAP");
    }
   
    
    
    /**
     * Creates on the server each database folder of this account with status 0, no UIDVALIDITY and
     * deleted=0, then stores the new folder's UIDVALIDITY so the row is not picked again next
     * time.
     */
    private void imap_CreateNewFolders(Connection dbConn) throws SQLException, MessagingException {
        final String methodName = "imap_CreateNewFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName,"call");
       
        String sql = null;
        PreparedStatement psTmp = null;
        
        try{
            // Ordered by path, so a parent like 'A' comes before its child 'A.B' and exists when
            // the child is created.
            sql = "select ef.id, get_email_folder_path(ef.id) as fpath from email_folder ef "+
                  "inner join worker_email we ON we.worker_id=ef.worker_id "+
                  "where we.id=? and ef.status=? and ef.uidvalidity is null and ef.deleted=0 order by fpath asc";

            psTmp = dbConn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            psTmp.setInt(1, this.we.getID());
            // Only status 0 folders are created here; other statuses hold the mapped role folders.
            psTmp.setInt(2, 0);
            psTmp.execute();

            ResultSet rsTmp = psTmp.getResultSet();
            rsTmp.beforeFirst();

            while(rsTmp.next()){
                try{
                    // Database folder names are translated to server role names and dots turned
                    // into the server separator: with '/' as separator, the database inbox name
                    // followed by '.Work' becomes 'INBOX/Work'.
                    String newFolderPath = imap_replaceWithIMAPDelimiter(imap_TranslateFoldersNamesToIMAP(rsTmp.getString("fpath")), this.store.getDefaultFolder().getSeparator());
                    Folder newFolder = this.store.getFolder(newFolderPath);

                    // Only the last segment of the path is checked here.
                    if (!folderNameIsValid(newFolder.getName())) {
                        Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, methodName, "Nazwa folderu zawiera NIEPRAWIDŁOWY ZNAK: " + getUnsupportedCharsForMessage());
                        Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, methodName, "Na tym folderze nie będą wykonywane operacje.");
                        continue;
                    }

                    // An existing server folder is left alone and its row keeps a null
                    // UIDVALIDITY.
                    if (!newFolder.exists()) {
                        imap_CreateFolderOnIMAPServer(newFolder);
                        // The cast needs an IMAP folder; this runs only from Synchronize, which
                        // returns early for POP3.
                        imap_updateUIDValidity(rsTmp.getInt("id"), ((IMAPFolder)newFolder).getUIDValidity(), dbConn);
                    }
                } catch(Exception e){
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
                     "imap_CreateNewFolders błąd odczytu folderu z bazy email_folder_id = "+ rsTmp.getString("id") +":" +
                     Logger.stack2string(e));
                }
            }
        }catch(SQLException sqle) {
           // Wrapped and rethrown, so Synchronize's catch stops the remaining sync steps.
           Logger.log(Logger.LogLevel.ERROR, tagClass, methodName,
                  "Błąd przy odczycie wszystkich folderów z bazy dla email_worker.id "+this.we.getWorkerID());
           throw new SQLException(sqle);
        }
    }

    /**
     * Joins the forbidden characters with single spaces: '+ % $'.
     */
    private String getUnsupportedCharsForMessage() {
        String message = "";
        for (int idx=0; idx<imapFolderUnsupportedChars.length; idx++) {
            if (idx==0) message = imapFolderUnsupportedChars[idx]; 
            else {
                message += " " + imapFolderUnsupportedChars[idx];
            }
        }
        
        return message;
    }

    /**
     * A contains test, so the character counts anywhere in the name.
     */
    private boolean folderNameIsValid(String folderName){
        for (String s: imapFolderUnsupportedChars){
            if (folderName.contains(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrites any stored value, unlike imap_setUIDValidity; zero updated rows, meaning no
     * folder with that id, is logged as an error.
     */
    private void imap_updateUIDValidity(int folder_id, long uidvalidity, Connection conn){
        String tag = "imap_updateUIDValidity";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call, folder_id=" + folder_id + ", uidvalidity=" + uidvalidity );
        
        try{
            
            PreparedStatement pst = conn.prepareStatement("UPDATE email_folder SET uidvalidity=? where id=?");
            pst.setLong(1, uidvalidity);
            pst.setInt(2, folder_id);
            int i = pst.executeUpdate();
            
            // An SQLException is logged; in neither case is the caller told.
            if (i==0){
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd przy aktualizacji uidvalidity: funkcja imap_updateUIDValidity");
            }
            
        } catch (SQLException s) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd przy aktualizacji uidvalidity: funkcja imap_updateUIDValidity: " + Logger.stack2string(s));
        }
    }    
    
    /**
     * Writes only when no value is stored yet, so the first UIDVALIDITY seen for a folder is kept.
     */
    private void imap_setUIDValidity(int folder_id, long uidvalidity, Connection conn){
        String tag = "imap_setUIDValidity";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call, folder_id=" + folder_id + ", uidvalidity=" + uidvalidity );
        
        try{
            
            PreparedStatement pst = conn.prepareStatement("UPDATE email_folder SET uidvalidity=? where id=? and uidvalidity is null");
            pst.setLong(1, uidvalidity);
            pst.setInt(2, folder_id);
            pst.executeUpdate();
            
        } catch (SQLException s) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd przy aktualizacji uidvalidity: " + Logger.stack2string(s));
        }
    }     
    
    /**
     * Unsubscribes first, then deletes the folder without recursing into subfolders
     * (delete(false)). Returns whether the server accepted the delete, false on any
     * MessagingException.
     */
    private boolean imap_deleteIMAPFolder(Folder f){
        
        String tag = "imap_deleteIMAPFolder";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call, folder=" + f.getFullName() );
        
        try{

            boolean is_ok = false;
            
            if (f.isSubscribed()){
                
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "unsubscribe folder, f=" + f.getFullName() );
                
                
                f.setSubscribed(false);
            } 
            
            // With recursion off, a folder that still has subfolders may be refused by the server;
            // the false result is only logged.
            is_ok = f.delete(false); 
            
            if (is_ok){
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "deleted folder, f=" + f.getFullName() );
            
            } else {
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "cannot deleted folder, f=" + f.getFullName() );
            
            }
            
            return is_ok;
            
        } catch (MessagingException m) {

            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd podczas kasowania folderu IMAP: " + Logger.stack2string(m));        
        }    
        
        return false;
    }

    /**
     * Unboxes into the primitive array that IMAPFolder.getMessagesByUID takes, keeping element
     * order.
     */
    private long[] VectorToArray(Vector<Long> v) {
        long[] result = new long[v.size()];

        for (int i = 0; i < v.size(); i++) {
            result[i] = v.elementAt(i);
        }

        return result;
    }
    // @param path  ścieżka wiadomości na serwerze
    // @return ścieżka bez folderu nadrzędnego i separatora

    private String imap_cutFolderPath(String path, String delimiter){
        // Drops delimiter.length() + 1 leading chars, i.e. the parent name and one separator: path
        // 'INBOX/Work' with 'INBOX' gives 'Work'.
        return (path.substring(delimiter.length() + 1, path.length()));
    }
    
    /**
     * Removes from the database every folder of this worker with status 0 and a stored UIDVALIDITY
     * that no longer exists on the server, together with its emails. Errors are logged; conn ends
     * in autocommit in any case.
     */
    public void imap_DeleteNonExistFolders(Connection conn){
        String tag = "imap_DeleteNonExistFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call");
        
        try {
            
            // Connects if needed; the result is not checked and a failure surfaces as a
            // MessagingException below.
            connectStore();

            // Only folders already known to the server have a UIDVALIDITY, so folders never
            // created there are not treated as missing.
            PreparedStatement ps = conn.prepareStatement("select ef.id as id, get_email_folder_path(ef.id) as folderpath from email_folder ef where worker_id = ? and ef.status = 0 and ef.uidvalidity is not null;",
                        ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, we.getWorkerID());
            ps.execute();

            ResultSet rs = ps.getResultSet();
            rs.beforeFirst();
            // Starts at '-1' so the IN lists are never empty: missing folders 5 and 8 give
            // '-1,5,8'.
            String fds = "-1";
            int num = 0;
            
            while (rs.next()){
                
                // Same translation as in imap_CreateNewFolders, so a path matches the name the
                // folder was created with.
                String folderPath = imap_replaceWithIMAPDelimiter(imap_TranslateFoldersNamesToIMAP(rs.getString("folderpath")), store.getDefaultFolder().getSeparator());
                
                Folder f = store.getFolder(folderPath);

                if (!f.exists()){
                    
                    //brak folderu na serwerze - folder i jego maile zostaną usunięte z bazy
                    Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "Brak folderu na serwerze: "+ folderPath +" - folder zostanie usuniety z bazy danych");
                    Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, tag, "Brak folderu na serwerze: " + f.getFullName() + " - folder zostanie usuniety z bazy danych");
                    
                    fds = fds + "," + rs.getInt("id");
                    num++;
                }
            }

            Vector<Integer> idsToDelete = new Vector<Integer>();

            // Collects the emails of every missing folder in one query.
            PreparedStatement ps2 = conn.prepareStatement("select id from email where email_folder_id in (" + fds + ");",
                                                        ResultSet.TYPE_SCROLL_SENSITIVE,
                                                        ResultSet.CONCUR_READ_ONLY);

            ps2.execute();
            ResultSet rs2 = ps2.getResultSet();
            rs2.beforeFirst();

            while (rs2.next()){
                    idsToDelete.add(rs2.getInt("id"));
            }
            // Emails go in batches of 200, each on its own connection and transaction, before the
            // folder rows are deleted on conn.
            imap_DeleteEmailsFromDatabase(idsToDelete);

            // The worker filter keeps the delete to this worker's folders.
            PreparedStatement ps3 = conn.prepareStatement("DELETE FROM email_folder WHERE worker_id=? AND id in(" + fds + ")");
            ps3.setInt(1, we.getWorkerID());
            ps3.execute();
            
            Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, tag, "Liczba folderów nieodnalezionych na serwerze IMAP: " + num);
            

        } catch (SQLException s) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd podczas usuwania folderów: " + Logger.stack2string(s));
        } catch (MessagingException m) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd podczas usuwania folderów: " + Logger.stack2string(m));
            
        } finally {
            if (store.isConnected()){ 
            } 
                    
            try{
                // Turning autocommit on also commits anything the caller left pending on conn, per
                // JDBC.
                conn.setAutoCommit(true);
            } catch (SQLException s){
                Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(s));
            }            
            
        }
        
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "end" );
        
    }    

    /**
     * Checks emails of this account that have a server location against the server, one distinct
     * folder path at a time, for rows with no company or a company with status 2 and display not
     * 0. Rows in a vanished folder, rows with a changed UIDVALIDITY and rows whose message is gone
     * are reset or deleted.
     */
    void imap_DeleteNonExistEmails(Connection conn, String folderName) {
        String tag = "imap_DeleteNonExistEmails";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call, folderName=" + folderName );
        
        PreparedStatement pst = null;
        
        
        try {
            
            
            // An empty folderName checks every path of the account; otherwise only rows whose
            // imap_path equals it.
            if (folderName.equals("")){
                pst = conn.prepareStatement(
                        "select em.id, em.message_uid, get_email_folder_path(em.email_folder_id) as folderpath, em.imap_path, em.imap_host, em.email_folder_id as email_folder_id "
                                + "from email em "
                                + "left join action ac ON ac.email_id=em.id "
                                + "left join client cl ON cl.id=ac.client_id "
                                + "left join department dp ON dp.id=cl.department_id "
                                + "left join company cp ON cp.id=dp.company_id "
                                + "WHERE (cp.status=? OR cp.status is null) and em.worker_email_id=? and imap_host is not null and imap_path is not null "
                                + " AND em.display<>0 order by em.imap_path", 
                                ResultSet.TYPE_SCROLL_SENSITIVE,
                                ResultSet.CONCUR_READ_ONLY);            
            } else {
                pst = conn.prepareStatement(
                        "select em.id, em.message_uid, get_email_folder_path(em.email_folder_id) as folderpath, em.imap_path, em.imap_host, em.email_folder_id as email_folder_id "
                                + "from email em "
                                + "left join action ac ON ac.email_id=em.id "
                                + "left join client cl ON cl.id=ac.client_id "
                                + "left join department dp ON dp.id=cl.department_id "
                                + "left join company cp ON cp.id=dp.company_id "
                                + "WHERE (cp.status=? OR cp.status is null) and em.worker_email_id=? and imap_host is not null and imap_path =?"
                                + "  AND em.display<>0 "
                                + "order by em.imap_path", 
                                ResultSet.TYPE_SCROLL_SENSITIVE,
                                ResultSet.CONCUR_READ_ONLY);            
            }
            
        } catch (SQLException s)
        {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "ERROR: Błąd przygotowania zapytania w imap_DeleteNonExistEmails - " + Logger.stack2string(s));
        }
        
        try
        {                
            // Parameter 1 is the company status 2, parameter 2 the account id, parameter 3 the
            // path when one was given.
            pst.setInt(1, 2);
            pst.setInt(2, we.getID());
            if (!folderName.equals("")){
                pst.setString(3, folderName);
            }
            
            pst.execute();
        } catch (SQLException s){
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "ERROR: Błąd wypełniania parametrów zapytania w imap_DeleteNonExistEmails - " + Logger.stack2string(s));
        }

        
        try {
            ResultSet rs = pst.getResultSet();

            //najpierw pobieram wszystkie unikalne nazwy folderów
            int rowCount = 500;

            // 500 is only the starting capacity; the vectors grow as needed.
            Vector<String> imappaths2 = new Vector<String>(rowCount);
            
            rs.beforeFirst();

            while (rs.next()) {
                imappaths2.add(rs.getString("imap_path"));
            }

            // LinkedHashSet drops repeated paths while keeping the query's order by imap_path.
            Vector<String> imappaths = new Vector<String>(new LinkedHashSet<String>(imappaths2));
            Iterator<String> iter = imappaths.iterator();
            
            Vector<Integer> toDelFolder = new Vector<Integer>(rowCount);

            while (iter.hasNext()) {

                Vector<Long> m_uid = new Vector<Long>(rowCount);
                Vector<Folder> m_folder = new Vector<Folder>(rowCount);
                Vector<String> m_host = new Vector<String>(rowCount);
                Vector<Integer> emailid = new Vector<Integer>(rowCount);

                String folder = iter.next();
                System.out.println(folder);

                // Rows with an empty imap_path, as left by imap_UpdateOldMessages, are skipped.
                if (folder.isEmpty()) {
                    continue;
                }                

                // getFolder only builds a handle; whether the folder exists is asked per row
                // below.
                IMAPFolder ff = (IMAPFolder)store.getFolder(folder);
                
                // The whole result set is rescanned for each distinct path, so the work grows with
                // paths times rows.
                rs.beforeFirst();
                while (rs.next()) {
                    if (rs.getString("imap_path").compareTo(folder) == 0) {
                        
                        try{
                            // All rows of one path share ff, so they all land either in the UID
                            // check or in toDelFolder.
                            if (ff.exists()) {
                                m_uid.add(rs.getLong("message_uid"));
                                m_folder.add(ff);
                                m_host.add(rs.getString("imap_host"));
                                emailid.add(rs.getInt("id"));
                            }
                            else {
                                //folder nie istnieje na serwerze - zbieram id maili
                                toDelFolder.add(rs.getInt("id"));
                            }
                        } catch (Exception e){
                            // One retry after reconnecting; a second failure goes to the outer
                            // catch and ends the whole check.
                            connectStore();

                            if (ff.exists()) {
                                m_uid.add(rs.getLong("message_uid"));
                                m_folder.add(ff);
                                m_host.add(rs.getString("imap_host"));
                                emailid.add(rs.getInt("id"));
                            }
                            else {
                                //folder nie istnieje na serwerze - zbieram id maili
                                toDelFolder.add(rs.getInt("id"));
                            }
                        }
                    }
                }

                // A folder gone from the server cannot be opened. All its emails are in
                // toDelFolder, which is updated before the next folder is checked.
                if (m_uid.isEmpty()) {
                    // Autocommit on makes each reset commit at once and commits anything pending
                    // on conn.
                    conn.setAutoCommit(true);
                    this.imap_UpdateOldMessages(toDelFolder, "", conn);
                    continue;
                }

                // Read-only is enough to look messages up by UID.
                if (!ff.isOpen()) {
                    ff.open(Folder.READ_ONLY);
                }
                
                // m_uid, m_folder, m_host and emailid share one index, which the loop below relies
                // on.
                long[] uids = VectorToArray(m_uid);

                Message[] msg = null;
                
                try{
                    // getMessagesByUID returns an array aligned with the UIDs, with null where no
                    // message has that UID.
                    msg = ff.getMessagesByUID(uids);
                }
                catch (MessagingException m){
                    
                    Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, tag, "błąd przy próbie pobrania uid " + Logger.stack2string(m));
                    
                    // One retry after reconnecting and reopening; a second failure leaves through
                    // the outer catch.
                    connectStore();
                    
                    if (ff.isOpen() == false){
                        ff.open(Folder.READ_ONLY);
                    }
                    
                    msg = ff.getMessagesByUID(uids);
                
                }
                

                // Read while the folder is still open, before it is closed below.
                String uidvalidity = String.valueOf(ff.getUIDValidity());
                
                Vector<Integer> toDelMsg = new Vector<Integer>(rowCount);
                
                Vector<Integer> emailsToUpdate = new Vector<Integer>(rowCount);

                if (ff != null) {
                    if (ff.isOpen()) {
                        ff.close(false);
                    }
                }

                
                for (int i = 0; i < m_host.size(); i++) {
                    // imap_host holds the UIDVALIDITY stored with the email. Equal: the UID is
                    // still valid, so a null slot means the message is gone and the row is
                    // deleted. Different: the UIDs belong to an older mailbox state and the row is
                    // reset. Example: stored '7', current '7', no message for UID 42 gives a
                    // delete; stored '6' gives a reset.
                    if (uidvalidity.compareTo(m_host.elementAt(i)) == 0) {
                        if (msg[i] == null) {
                            Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, tag, "Email do usuniecia ktorego nie ma na serwerze: email_id: " + emailid.elementAt(i));
                            toDelMsg.add(emailid.elementAt(i));
                        }
                    } else {
                        emailsToUpdate.add(emailid.elementAt(i));
                    }
                }

                // Deletes run in their own transactions; the resets after them go through conn
                // with autocommit on.
                imap_DeleteEmailsFromDatabase(toDelMsg);
                conn.setAutoCommit(true);
                // The reset rows get the folder's current UIDVALIDITY and a null UID, so
                // imap_CreateNewMessages uploads them again.
                this.imap_UpdateOldMessages(emailsToUpdate, uidvalidity, conn);
                this.imap_UpdateOldMessages(toDelFolder, "", conn);
            }            

        } catch (FolderClosedException f){
            Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, tag, "folder IMAP zamknięty " + Logger.stack2string(f));
            
        } catch (SQLException s) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd SQL przy kasowaniu maili  - " + Logger.stack2string(s));
        } catch (MessagingException m) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, tag, "Błąd przy kasowaniu maili - " + Logger.stack2string(m)); 

        }
    }


    
    
    /**
     * Uploads emails that exist only in the database (message_uid null, display not 0, folder
     * status not 5) to the server folder matching their database path, creating the folder if
     * needed; it then copies the SEEN state and stores the new UID, path and UIDVALIDITY. Each
     * email has its own commit or rollback.
     */
    void imap_CreateNewMessages(){
        String tag = "imap_CreateNewMessages";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, tag, "call");
        
        PreparedStatement pst = null;
        // One transaction connection for the whole run, returned in the finally.
        Connection conn = ConnectionManager.getConnectionForTransaction();
        
        try{
            conn.setAutoCommit(false);
            
            // Only rows with no company or a company with status 2 are taken, the same filter as
            // imap_DeleteNonExistEmails.
            String sql = "select cp.status, em.id as email_id, em.message_uid as msg_uid,  get_email_folder_path(em.email_folder_id) as msg_folder_path, "
                    + " em.email_folder_id, em.seen, em.imap_path, em.imap_host"
                    + " FROM worker_email we "+                
                        " INNER JOIN email em ON em.worker_email_id=we.id "+
                        " left join action ac ON ac.email_id=em.id "+
                        " left join email_folder ef ON ef.id=em.email_folder_id "+
                        " left join client cl ON cl.id=ac.client_id "+
                        " left join department dp ON dp.id=cl.department_id "+
                        " left join company cp ON cp.id=dp.company_id "+
                    " WHERE we.id=? and (cp.status=? OR cp.status is null)and ef.status<> 5"+
                    " and em.message_uid is null and display<>0";
            
            pst = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

            pst.setInt(1, we.getID());
            pst.setInt(2, 2);
            

            pst.execute();

            ResultSet rs = pst.getResultSet();
            rs.beforeFirst();
            
            // A failure in one row is rolled back and logged, and the loop continues with the next
            // row.
            while (rs.next()) {
                
                try{
                
                    int emailFolderId = rs.getInt("email_folder_id");
                    // Set again per row, since setAutoCommit(true) is only called after the loop.
                    conn.setAutoCommit(false);
                    
                    Message f = null;
                    
                    try{
                        
                        // Gets a Message for the stored email; a failure leaves f null and the row
                        // is skipped, keeping message_uid null so it is tried again next run.
                        f = MailSender.fetchMessageFromDB(session, rs.getInt("email_id"), false, conn);
                    
                    } catch (Exception e){
                        Logger.log(we.getID(), Logger.LogLevel.ERROR, "ERROR: imap_CreateNewMessages email_id " + rs.getInt("email_id") + "- fetchMessageFromDB"+ Logger.stack2string(e));
                    
                    }
                    

                    
                    if (f != null) {

                        IMAPFolder tmpFolder = null;

                        try {
                            
                            // The translation already puts the server separator in place of dots.
                            String translatedPath = imap_TranslateFoldersNamesToIMAP(rs.getString("msg_folder_path"));
                            tmpFolder = (IMAPFolder) store.getFolder(translatedPath);
                            
                            if (!tmpFolder.exists()) {

                                // Both create's result and a fresh exists check must pass, else
                                // the row is skipped and stays pending for the next run.
                                boolean created = tmpFolder.create(javax.mail.Folder.HOLDS_MESSAGES | javax.mail.Folder.HOLDS_FOLDERS);

                                if (created == false){
                                    
                                    Logger.log(we.getID(), Logger.LogLevel.ERROR, "imap_CreateNewMessages: nie udało się utworzyć folderu (1): " + tmpFolder.getFullName());
                                    
                                    continue;
                                    
                                } else {
                                    if (!tmpFolder.exists()) {
                                        
                                        Logger.log(we.getID(), Logger.LogLevel.ERROR, "imap_CreateNewMessages: nie udało się utworzyć folderu (2): " + tmpFolder.getFullName());
                                        
                                        continue;
                                        
                                    } else {

                                        // A new folder is subscribed and its UIDVALIDITY stored on
                                        // its email_folder row.
                                        tmpFolder.setSubscribed(true);

                                        long newuid = tmpFolder.getUIDValidity();
                                        this.imap_updateUIDValidity(emailFolderId, newuid, conn);

                                    }
                                }

                            }
                        } catch (MessagingException m){
                        
                        
                            Logger.log(we.getID(), Logger.LogLevel.ERROR, "imap_CreateNewMessages: " + Logger.stack2string(m));
                        }

                        Message[] msgs = {f};
                        AppendUID[] auid = null;

                        // Appending needs content; without it auid stays null, the auid[0] reads
                        // below throw, and the row's transaction is rolled back.
                        if (f != null && f.getContent() != null){
                            // appendUIDMessages returns the UID the server assigned to each
                            // appended message when it reports one.
                            auid = tmpFolder.appendUIDMessages(msgs);
                        }

                        try{
                            if (tmpFolder.isOpen() == false){
                                tmpFolder.open(Folder.READ_WRITE);
                            }

                            // The folder must be open to look the appended copy up by UID.
                            Message msg = tmpFolder.getMessageByUID(auid[0].uid);
                            // A seen value of 0 gives an unread message; any other value gives a
                            // read one.
                            msg.setFlag(Flags.Flag.SEEN, (rs.getInt("seen") == 0) ? false : true);

                        } catch (Exception e){
                            Logger.log(we.getID(), Logger.LogLevel.ERROR, tag + ": Błąd podczas ustawiania flagi SEEN na serwerze " + Logger.stack2string(e));
                        } finally {
                            if (tmpFolder.isOpen() == true){
                                tmpFolder.close(false);
                            }
                        }
                    

                        // Full server name of the folder the copy went to, stored as imap_path.
                        String imapPath1 = tmpFolder.getFullName();

                        // -1 is passed as oldUID, which is only logged; imap_host gets the
                        // folder's UIDVALIDITY. This update commits on its own connection.
                        this.imap_ChangeDBMailUID(rs.getInt("email_id"), -1, auid[0].uid, imapPath1, String.valueOf(tmpFolder.getUIDValidity()));

                        // Commits conn, holding the folder UIDVALIDITY update made above if a
                        // folder was created.
                        conn.commit();
                    }


                } catch (Exception e){
                    // Rolls back this row's work on conn; the UID update, if already done, was
                    // committed elsewhere.
                    conn.rollback();
                    
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
                }
            }
            // Reached after all rows; turning autocommit on also commits anything pending.
            conn.setAutoCommit(true);
            
        } catch (SQLException s){
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(s));
        } finally {
            ConnectionManager.returnConnection(conn);
        }

    }    


    /*
     * Klasa MailReciver obsluguje pobieranie poczty dla POP3/IMAP.<br />
     */
    /**
     * usuwa maile, ktore sa w bazie, ale nie na serwerze.
     */
    private void imap_DeleteEmailsFromDatabase_query(List<Integer> email_id) {
        // Deletes one batch of emails in a single transaction, on its own pooled connection. The
        // caller passes only non-empty slices, since the trailing-comma removal needs at least one
        // id.
        String at = "imap_DeleteEmailsFromDatabase_query";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call, email_id.size=" + email_id.size());
        Connection db = ConnectionManager.getConnectionForTransaction();
        try {
            StringBuilder query = new StringBuilder(200);
            // Joins the ids with commas: [3, 8] gives '3,8' once the trailing comma is removed.
            for (int i = 0; i < email_id.size(); i++) {
                query.append(email_id.get(i));
                query.append(",");
            }
            query.deleteCharAt(query.length() - 1);
            String emails = query.toString();

            PreparedStatement pst = null;
            try {
                // Everything below is one transaction, committed after the last delete. Any SQLException rolls back
                // all the deletes for this batch, so a batch is either removed completely or not
                // at all.
                pst = db.prepareStatement("SELECT email_delete('" + emails + "', true)");
                db.setAutoCommit(false);
                pst.execute();

                // Rows in email_detail and email_client keyed by these email_id values are removed
                // before the email rows with the same ids.
                pst = db.prepareStatement("DELETE FROM email_detail WHERE email_id in(" + emails + ")");
                pst.execute();

                pst = db.prepareStatement("DELETE FROM email_client WHERE email_id in(" + emails + ")");
                pst.execute();

                // wpisy sa tylko dodawane do paczki, paczka nie jest wykonywana
                PreparedStatement pstDeleted = db.prepareStatement("INSERT INTO email_deleted(id, message_id, worker_email_id, message_uid,date_received) SELECT nextval('email_deleted_id_key'), message_id, worker_email_id, message_uid ,date_create FROM email WHERE not (worker_email_id IS NULL) and id = ?");
                for (int i = 0; i < email_id.size(); i++) {
                    pstDeleted.clearParameters();
                    pstDeleted.setInt(1, email_id.get(i));
                    pstDeleted.addBatch();
                }

                // Email rows go last, after the functions and tables that refer to them.
                pst = db.prepareStatement("DELETE FROM email WHERE id in(" + emails + ")");
                pst.execute();
                db.commit();
                // Closed without being executed.
                pstDeleted.close();
                db.setAutoCommit(true);
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at,
                        "Skasowano z bazy mail ktorego nie było na serwerze imap - email.id: " + emails);
            } catch (SQLException e) {
                try {
                    // A rollback failure is logged with the original exception.
                    db.rollback();
                } catch (SQLException e1) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, Logger.stack2string(e));
                }
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, Logger.stack2string(e));
                // PostgreSQL chains further causes with getNextException, so the next one is
                // logged too.
                SQLException e2 = e.getNextException();
                if (e2 != null) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, Logger.stack2string(e2));
                }
            }
        } finally {
            ConnectionManager.returnConnection(db);
        }
    }

    /**
     * Bulkow zapytania usuwajace maile z bazy na podstawie ich email.id, ktore
     * sa bazie, przesyla je w paczkach 200 sztuk, zabezpiecza tez przed
     * problemem z IN
     */
    private void imap_DeleteEmailsFromDatabase(Vector<Integer> for_delete) {
        // Cuts the vector into slices of 200: 450 ids give [0,200), [200,400) and [400,450). Each
        // slice is its own transaction, so earlier slices stay deleted when a later one fails. An
        // empty vector makes no call.
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, "imap_DeleteEmailsFromDatabase",
                "call, for_delete.size=" + for_delete.size());
        int a = 0;
        int b = 200;
        // b is clamped before each call, so the last slice may be shorter.
        while (a < for_delete.size()) {
            if (b > for_delete.size()) {
                b = for_delete.size();
            }

            imap_DeleteEmailsFromDatabase_query(for_delete.subList(a, b));
            a = b;
            b += 200;
            if (b > for_delete.size()) {
                b = for_delete.size();
            }
        }
    }

    /**
     * usuwa z serwera/bazy foldery, ktore sa oznaczone jako do usuniecia
     */
    public void imap_deleteQueuedFolders() {
        // Deletes from the server and then from the database every folder of this worker marked
        // deleted=-1, highest id first. Emails still in them with deleted=0 and display=0 are
        // moved first to the worker's status 3 folder.
        String at = "imap_deleteQueuedFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        Connection db = ConnectionManager.getConnectionForTransaction();
        try {
            // The result is not checked; a failed connect surfaces as a MessagingException and
            // rolls back.
            connectStore();
            String ids = "";
            try {
                db.setAutoCommit(false);
                // Highest id first, so when children have higher ids than their parent, they are
                // handled before it.
                PreparedStatement pst = db.prepareStatement(
                        "SELECT id, get_old_email_folder_path_name(id) as folderpath "
                        + " FROM email_folder WHERE deleted=-1 AND worker_id=? ORDER BY id desc", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                pst.setInt(1, we.getWorkerID());
                pst.execute();

                ResultSet rs = pst.getResultSet();
                rs.beforeFirst();
                int ilosc_folderow = 0;
                while (rs.next()) {
                    // The path is built under the folder's old name, which is what the server
                    // still uses.
                    String folderFullName = this.imap_replaceWithIMAPDelimiter(this.imap_TranslateFoldersNamesToIMAP(rs.getString("folderpath")), this.store.getDefaultFolder().getSeparator());

                    Folder folder = this.store.getFolder(folderFullName);
                    Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "Usuwam folder: " + folder.getFullName());

                    // A folder missing on the server is still removed from the database.
                    if (folder.exists()) {
                        this.imap_deleteIMAPFolder(folder);
                    } else {
                        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at,
                                "Folder: " + folder.getFullName() + " not exists() ");
                    }
                    // The id is collected whether or not the server delete succeeded.
                    ids += rs.getInt("id") + ",";
                    ilosc_folderow++;
                }
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at,
                        ilosc_folderow + " folder/ow do usuniecia");

                // No marked folders: commit the empty transaction and stop; the finally still
                // restores autocommit.
                if (ids.length() == 0) {
                    db.commit();
                    return;
                }

                // '4,9,' loses its trailing comma and becomes '4,9'.
                if (ids.trim().endsWith(",")) {
                    ids = ids.trim().substring(0, ids.length() - 1);
                }

                // The subquery must yield at most one status 3 folder for the worker, or the
                // update fails and everything is rolled back.
                pst = db.prepareStatement("UPDATE email SET email_folder_id = " 
		                + "(SELECT id FROM email_folder WHERE status = 3 and worker_id = ?) WHERE deleted=0 and display = 0 "
                        + " AND email_folder_id in(" + ids + ")");
                pst.setInt(1, we.getWorkerID());
                pst.execute();
		        
                // Same filters as the select, so only the rows read above are removed.
                pst = db.prepareStatement("DELETE FROM email_folder WHERE deleted=-1 AND worker_id=? AND id in(" + ids + ")");
                pst.setInt(1, we.getWorkerID());
                pst.execute();
                db.commit();
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at, "Usunięto foldery z bazy.");
            } catch (SQLException e) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, "DELETE FROM email_folder WHERE deleted=-1 AND worker_id=" + we.getWorkerID() + " AND id in(" + ids + ")");
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, "Błąd podczas usuwania folderów: " + Logger.stack2string(e));
                try {
                    db.rollback();
                } catch (SQLException e1) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, e1.getMessage());
                }
            } catch (MessagingException e) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, "Błąd podczas usuwania folderów: " + Logger.stack2string(e));
                try {
                    db.rollback();
                } catch (SQLException e1) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, e1.getMessage());
                }
            } finally {
                try {
                    if (this.store.isConnected()) {
                    }
                    // Restores autocommit on the pooled connection before it is returned.
                    db.setAutoCommit(true);
                } catch (SQLException e) {
                    Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
                }
            }
        } finally {
            ConnectionManager.returnConnection(db);
        }
    }

    /**
     * Oznacza jako do usuniecia (deleted=-1) przeniesione foldery (deleted=-2),
     * w ktorych nie ma juz wiadomosci.
     */
    public void imap_deleteMovedFolders() {
        // Marks moved folders (deleted=-2) with no emails as deleted=-1, so a later
        // imap_deleteQueuedFolders call removes them.
        String at = "imap_deleteMovedFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        Connection db = ConnectionManager.getConnectionForTransaction();
        try {
            // The left join gives folders without any email a count of 0, so they qualify.
            PreparedStatement pst = db.prepareStatement(
                    "UPDATE email_folder SET deleted=-1 WHERE id IN (("
                    + "select ef.id from (select ef.id, count(e.id) as email_count from email_folder ef"
                    + " left join email e on e.email_folder_id = ef.id where ef.deleted=-2"
                    + " and ef.worker_id=? group by ef.id) as ef where ef.email_count = 0));", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            pst.setInt(1, we.getWorkerID());
            pst.execute();

            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "Foldery przeniesione zostały oznaczone do usuniecia");
        } catch (SQLException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at, "Błąd: " + Logger.stack2string(e));
        } finally {
            ConnectionManager.returnConnection(db);
        }
    }

    /**
     * Rozpoczyna proces przegladania folderow, oraz pobierania z nich wiadomosci
     */
    private int imap_FetchMessagesFromAllFolders() {
        // Starts the recursive walk at the store's root folder; any error gives 0.
        String at = "imap_FetchMessagesFromAllFolders";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        try {
            return this.imap_GetFolder(this.store.getDefaultFolder());
        } catch (MessagingException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }
        return 0;
    }

    /**
     * Rozpoczyna od folderu domyslnego czyszczenie tabeli email_deleted.
     *
     * @param db polaczenie z baza
     */
    private int imap_DeleteFromEmailDeleted(Connection db) {
        // Starts from the root folder; only POP3 accounts delete anything.
        String at = "imap_DeleteFromEmailDeleted";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        try {
            return this.imap_GetFolderToDeleteFromEmailDeleted(this.store.getDefaultFolder(), db);
        } catch (MessagingException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }
        return 0;
    }

    /**
     * Usuwa z tabeli email_deleted wpisy wiadomosci, ktorych nie ma juz w folderze na serwerze
     *
     * @param folder folder z ktorego maja pobrane zostac wiadomosci
     * @param db polaczenie z baza; oddaje je do puli wywolujacy (fetchDeleteFromEmailDeleted)
     * @return zawsze 0
     */
    private int pop_DeleteFromEmailDeleted(Folder folder, Connection db) throws MessagingException {
        // Deletes every email_deleted row of this account whose message_id is not among the ids of
        // the messages now on the server. A folder that cannot be opened or read returns 0, and
        // the return is 0 in all cases.
        String at = "pop_DeleteFromEmailDeleted";
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, "call");
        Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at, "Pobrano folder " + folder.getFullName() + ".");
        try {
            // Closed and opened again, read-only, so the message list reflects the server's
            // current state.
            if (folder.isOpen()) {
                folder.close(false);
            }
            if (!folder.isOpen()) {
                folder.open(Folder.READ_ONLY);
            }

        } catch (MessagingException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver", "pop_DeleteFromEmailDeleted",
                    "Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)" + folder.getFullName()
                    + ", serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ", protocol"
                    + we.getProtocol() + "):\n" + Logger.stack2string(e));
            // Returns without closing, since the folder could not be opened.
            return 0;
        }

        //pobiera wszystkie wiadomosci z folderu
        Logger.log(we.getID(), Logger.LogLevel.NOTIFY, "MailReciver", "pop_DeleteFromEmailDeleted", "Usuwanie z bazy usunietych wiadomosci nie znajdujacych sie na serwerze.");
        Message[] messages = null;
        try {
            // Exceptions leave messages null; the next block then throws and logs, and nothing is
            // deleted.
            messages = this.getMessagesFromFolder(folder);
        } catch (Exception e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver", "pop_DeleteFromEmailDeleted",
                    "Błąd podczas pobierania wiadomości z folderu, serwer (Nazwa: "
                    + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e));
        }

        try {
            // Builds ",?,?,?," for three messages and cuts the last comma to ",?,?,?", which
            // follows the fixed literal in the IN list. No messages give "", leaving only the
            // literal, so every row of the account is deleted.
            StringBuilder q = new StringBuilder(messages.length * 2);
            if (messages.length > 0) {
                q.append(",");
            }
            for (int i = 0; i < messages.length; i++) {
                q.append("?,");
            }
            String w = q.toString();
            if (w.contains(",")) {
                w = String.copyValueOf(w.toCharArray(), 0, w.length() - 1);
            }

            // Parameters line up with messages in order; each binds that message's id as read by
            // EmailInserter.getMessageID.
            PreparedStatement pst = db
                    .prepareStatement("DELETE FROM email_deleted WHERE worker_email_id=" + we.getID() + " and (message_id not in ('takiego na pewno nie ma'" + w.trim() + "))");
            for (int i = 0; i < messages.length; i++) {
                pst.setString(i + 1, EmailInserter.getMessageID(messages[i]));
            }
            int usuniete = pst.executeUpdate();
            // Committed here; fetchDeleteFromEmailDeleted only returns the connection.
            db.commit();
            Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at,
                    "Usunieto z bazy usunietych wiadomosci:" + usuniete);
        } catch (Exception e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, at,
                    "Błąd podczas usuwania z bazy usunietych wiadomosci:\n" + Logger.stack2string(e));
        }
        //zamyka folder

        folder.close(false);
        return 0;
    }

    /**
     * @return Message[] - maile z folderu; dla konta IMAP z wlaczona data graniczna tylko nowsze od niej
     */
    private Message[] getMessagesFromFolder(Folder folder) throws MessagingException {
        // For an IMAP account with a cutoff date, the server searches for messages received
        // strictly after it (GT); in every other case the whole folder is returned.
        String at = "getMessagesFromFolder";
        boolean getAfterDateEnabled = we.isGetAfterDateEnabled();
        boolean imapAccount = we.isImapAccount();
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at, String.format("call, folder=%s, getAfterDate.isEnabled=%s", folder.getFullName(), getAfterDateEnabled));
        // Both switches are needed; POP3 accounts always get the whole folder.
        if (getAfterDateEnabled && imapAccount) {
            Date getAfterDate = we.getGetAfterDate();
            ReceivedDateTerm newerThan = new ReceivedDateTerm(ComparisonTerm.GT, getAfterDate);
            Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, at,
                    "Pobieram wiadomości nowsze niż: " + Utils.dateToString(getAfterDate));
            return folder.search(newerThan);

        } else {
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, at,
                    "Pobieram wszystkie wiadomości z folderu ... ");
            return folder.getMessages();
        }
    }



    /**
     * Per-folder fetch: skips contact folders and the drafts slot, opens read-write, reads
     * candidate messages, keeps the new ones for the protocol, saves them and closes the folder.
     * Returns the number saved, 0 on any early exit.
     */
    public int imap_FetchMessagesFromFolder(Folder folder) {
    	
		String methodName = "imap_FetchMessagesFromFolder";
		Logger.log(we.getID(), DEBUG, tagClass, methodName, "call, " + "folder=" + folder.getFullName());
		
		int countSavedMessages = 0;
		boolean isFolderCorect=true;
		try {
			
			/**sprawdzanie czy folder nie zawiera niedozwolonych znaków*/
			isFolderCorect=folderNameIsValid(folder.getName());
			/** GetName - Returns the name of this folder.*/
						
			// foldery kontaktów i folder o indeksie 2 są pomijane
			if 	(
				folder.getName().equals("Emailed Contacts") ||
				folder.getName().equals("Contacts") ||
				folder.getName().equals(imap_folders[2]) ||
				folder.getName().equals(imap_foldersUpper[2]) ||
				folder.getName().equals(db_folders[2])
				)
			{
				// Returns before opening, so there is nothing to close.
				return 0;
			}
			if(isFolderCorect==false)
			{
				Logger.log(we.getID(), WARNING, tagClass, methodName, "Nazwa folderu zawiera NIEPRAWIDŁOWY ZNAK: " +getUnsupportedCharsForMessage());
				Logger.log(we.getID(), WARNING, tagClass, methodName, "Na tym folderze nie będą wykonywane operacje.");
				return 0;
			}
			 
				// Opened read-write so DELETED flags set while saving can be expunged when
				// closing.
				try {
			/*    
			    READ_WRITE- allows both read/write operation on the messages
			    in this folder. 
				*/
				
					folder.open(Folder.READ_WRITE);
					
				} catch (MessagingException e) {
					Logger.log(we.getID(), ERROR, tagClass, methodName, "Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)" + folder.getFullName() + ", serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ", protocol"+we.getProtocol()+"):\n" + stack2string(e));
					return 0;
				} 
				

				Logger.log(we.getID(), DEBUG, tagClass, methodName, "Otworzono folder " + folder.getFullName() + ".");
			
			
				
			/* IMPORT MESSAGES */
				Message messages[];
			/* Fetch messages from folder */
				try{
					long start=System.currentTimeMillis();
					// Only messages after the cutoff date for IMAP with the option on; all
					// messages otherwise.
					messages = getMessagesFromFolder(folder);
					long stop=System.currentTimeMillis();
					Logger.log(we.getID(), DEBUG, tagClass, methodName, "Czas pobierania wiadomosci z serwera:"+(stop-start)+" ms");
				}catch(MessagingException e) {
					Logger.log(we.getID(), ERROR, tagClass, methodName, "Błąd podczas pobierania wiadomości z folderu, " + "serwer (Nazwa: " + we.getServer() + ", " + "login: " + we.getLogin() +  "):" + "\n" + stack2string(e));
					return 0;
				}
				
				Logger.log(we.getID(), INFO, tagClass, methodName, "Pobrano wiadomości z folderu " + folder.getFullName() + ".");
				
				Vector<Message> newMessages=null;
				
				// For IMAP the folder is queued for imap_DeleteNonExistEmails when messages
				// vanished or new ones are to be saved. Example: 3 new arrivals give
				// lastDeletedEmailCount -3 and 3 to save, sum 0, not queued; 2 gone and none new
				// gives 2, queued.
				if(we.getProtocol()!=0){
					newMessages = selectNewIMAPMessages(folder, messages);
					int folderToSaveEmails=0;
					if(newMessages!=null){
						folderToSaveEmails=newMessages.size();
					}
					if(lastDeletedEmailCount+folderToSaveEmails>0)
						we.foldersToCheckDeletedEmail.add(folder.getFullName());
				}
				else{ // jeśli jest pop3 folderów brak -> jest tylko jeden
					// POP3 has only INBOX, so it is the only folder.
					newMessages = selectNewPOP3Messages(folder, messages);
				}
			
			// null means no new mail; the method then returns 0 and the finally closes the folder.
			if (newMessages != null){
				Logger.log(we.getID(), NOTIFY, "________________________ Do pobrania jest " + newMessages.size() + " wiadomości.");
				
				try {
					/* Save messages to database */
					countSavedMessages = this.saveToDbMsg(newMessages, folder, countSavedMessages);
				} catch (Exception e) {
					// Clears the account-level markers used by selectNewPOP3Messages, so the next
					// run scans the mailbox again.
					we.setLastEmailUID("");
					we.setFirstEmailUID("");//zresetowanie
					/* Log error */
					Logger.log(we.getID(), ERROR, "Błąd podczas zapisu wiadmości " + folder.getFullName() + ", login: " + we.getLogin() + "):\n" + stack2string(e));
					
					/* CLOSE FOLDER */
					if (folder.isOpen()) folder.close(we.isDeleteMsg());
					Logger.log(we.getID(), INFO, tagClass, methodName, "Zamykanie folderu");
					// The finally also runs, but the isOpen check keeps it from closing twice.
					return 0;
				}
			} else {
				return 0;
			}
			
			// close(we.isDeleteMsg()) expunges the messages flagged DELETED during saving only
			// when the account removes fetched mail from the server.
			try {
				/* CLOSE FOLDER */
				if (folder.isOpen()) folder.close(we.isDeleteMsg());
				Logger.log(we.getID(), INFO, tagClass, methodName, "Zamykanie folderu");
			} catch (MessagingException e) {
				Logger.log(we.getID(), ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", " + "login: " + we.getLogin() +  "):" + "\n" + stack2string(e));
				return 0;
			}
			
		} catch (Exception e) {
			/* Log error */
			Logger.log(we.getID(), ERROR, "Błąd podczas pobierania wiadomości:\n" + stack2string(e));
			try {
				/* CLOSE FOLDER */
				if (folder.isOpen()) {
					folder.close(we.isDeleteMsg());
					Logger.log(we.getID(), INFO, tagClass, methodName, "Zamykanie folderu");
				}
			} catch (MessagingException e1) {
				/* Log error */
				Logger.log(we.getID(), ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", " + "login: " + we.getLogin() +  "):" + "\n" + stack2string(e1));
				return 0;
			}
		} finally {
			// Runs after every return above; the isOpen check keeps it harmless when the folder is
			// already closed.
			try {
				/* CLOSE FOLDER */
				if (folder.isOpen()) {
					folder.close(we.isDeleteMsg());
					Logger.log(we.getID(), INFO, tagClass, methodName, "Zamykanie folderu");
				}
			} catch (MessagingException e) {
				/* Log error */
				Logger.log(we.getID(), ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", " + "login: " + we.getLogin() +  "):" + "\n" + stack2string(e));
			}
		}
		
		// Reached only through the normal path or the generic catch; in the latter the count stays
		// at its last value.
		return countSavedMessages;
	}

	/**
	 * Saves each message in its own transaction while holding semaphoreSaveEmail. The savedCount
	 * argument is a running count: it grows by one for each message whose parts were saved, and it
	 * comes back unchanged when newMsgs is empty. It returns 0 when the action group cannot be
	 * found or created.
	 */
	public int saveToDbMsg(Vector<Message> newMsgs, Folder folder, int savedCount) throws SQLException {
		final String methodName = "saveToDbMsg";
		Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName,"call, newMsgs=" +newMsgs.size() +", folder=" + folder.getFullName() +", count=" + savedCount);
		// An empty vector skips everything: no connection, no semaphore, savedCount returned
		// unchanged.
		if (!newMsgs.isEmpty()) {
			Connection localConnection = ConnectionManager.getConnectionForTransaction() ;
			boolean acquired = false;
				try {
					Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"Oczekuje na semafor semaphoreSaveEmail");
					// Waits on the account's semaphore, so save runs sharing this WorkerEmail do
					// not overlap; acquired records whether the finally owes a release.
					we.semaphoreSaveEmail.acquire();
					acquired = true;
					localConnection.setAutoCommit(false);
					// The folder is closed without expunge and reopened read-write before saving
					// starts; failures are only logged.
					if (folder.isOpen()) {
						try {
							folder.close(false);
						}catch (Exception e){
							Logger.log(we.getID(),Logger.LogLevel.ERROR, Logger.stack2string(e));
						}
					}
					if (!folder.isOpen()){
							try{
						folder.open(Folder.READ_WRITE);
							}
							catch (MessagingException  e) {
								Logger.log(we.getID(),Logger.LogLevel.ERROR, Logger.stack2string(e));
							}
					}
					try {
						// Runs on localConnection, inside its transaction; on failure the folder
						// is closed, the transaction rolled back and 0 returned.
						actionGroupID = findOrCreateActionGroup(localConnection);
					} catch (SQLException e) {
						Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"Nie uda\u0142o si\u0119 znale\u017a\u0107 ani utworzy\u0107 sprawy 'E-mail':\n"
							+ Logger.stack2string(e));
							try {
								folder.close(we.isDeleteMsg());
								localConnection.rollback();
							} catch (MessagingException e1) {
								Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName, "B\u0142\u0105d podczas ko\u0144czenia po\u0142\u0105czenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n"
								+ Logger.stack2string(e1));
							}
							return 0;
					}
					Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono grup\u0119 akcji dla E-maili");
					Message msg = null ;
					// loop for new msgs
					for (int i = 0; i < newMsgs.size(); i++) {
						// Each message has its own try, so one failure never stops the loop.
						try {
							String msgUID;
							if (!folder.exists())
							{
								System.out.println("folder  does not exist");
								Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "folder  does not exist");
							}
							// Reopened read-only if an earlier step closed it.
							if (!folder.isOpen())
							{
								folder.open(Folder.READ_ONLY);
							}

						msg = newMsgs.get(i);
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "flaga SEEN : "
								+ msg.isSet(Flags.Flag.SEEN) + ", temat wiadomosci : " + msg.getSubject());
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "msg.getMessageNumber() = " + msg.getMessageNumber());
	
							// POP3 gives a string UID; IMAP gives a numeric UID stored as text.
							if (we.getProtocol()==0)
								msgUID = ((POP3Folder)folder).getUID(msg);
							else
								msgUID = String.valueOf(((IMAPFolder)folder).getUID(msg));
							Logger.log(we.getID(),Logger.LogLevel.NOTIFY, tagClass, methodName, "szukam workers dla email.message_uid "
								+ msgUID+ "(" + (i + 1) + " z " + newMsgs.size() +")");
	
							// add new msg to DB if not exist
						localConnection.setAutoCommit(false);
							// Autocommit is set off again for each message, so each starts a new
							// transaction on the same connection.
							int worker_id = we.getWorkerID();
		
							int worker_folder_id = 0;
							// POP3 always files mail into the account's inbox folder id; IMAP
							// resolves or creates the database folder from the server's full name.
							if (we.getProtocol()==0)
								worker_folder_id = we.inboxFolderId;
							else
								worker_folder_id = imap_FindFolder(worker_id, folder.getFullName(),folder);
	
	
							// 0 means the database folder could not be resolved; the message goes
							// on the error list, which fetchNewMessagesWithError retries for POP3.
							if (worker_folder_id == 0){
								localConnection.rollback();
								this.AddToEmailsRecivedInError(msg);
								Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas sekwencji zapisu maila do bazy - mail pomini\u0119ty :1");
								continue;
							}
					// A new inserter per message, bound to the shared transaction connection.
					EmailInserter emailInserter= new EmailInserter(localConnection, utils, we.getID());
					// The id is taken before the insert and used both for the email row and for
					// CreateAction.
					int email_id = Utils.getNextID(localConnection,"email");
					Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName,"Utworzono akcj\u0119 dla maila.");
					// Client matches found from the message are stored with the email row.
					Vector bokClients = utils.FindClientForMail(msg);
					// imap_host is 'pop3' for POP3 and the folder's UIDVALIDITY for IMAP;
					// imap_DeleteNonExistEmails and isPopMessageInDB compare it later.
					String imapHost = "pop3";
					if (we.getProtocol()==1) {
						imapHost = String.valueOf(((IMAPFolder)folder).getUIDValidity());
						// Records UIDVALIDITY on the folder row only when none is stored yet.
						imap_setUIDValidity(worker_folder_id, ((IMAPFolder) folder).getUIDValidity(), localConnection);
					}
							Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass, methodName, "imap_FetchMessagesFromFolder localConnection "
								+ localConnection.getAutoCommit());
					// false means the email row was not written; the else branch below rolls back
					// and queues the message.
					if (emailInserter.saveEmailToDB(msgUID, email_id, msg, worker_folder_id, we.getID(), bokClients, folder.getFullName(), imapHost))
					{
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono wpis w tabeli email dla wiadomo\u015bci email_id:" + email_id);
							// Action and workflow rows use the same connection, so the rollback on
							// 0 also removes the email row written just before.
							int actionID = CreateAction(actionGroupID, we, email_id, msg, localConnection);
								if (actionID == 0){
									localConnection.rollback();
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas sekwencji zapisu maila do bazy - mail pomini\u0119ty :3");
									continue;
								}
						try{
							emailInserter.level = 0;
	      	
							// Fallback sender text used only for log lines.
							String sender ="<brak adresu>" ;
							if (msg.getFrom() != null && msg.getFrom().length>0)
							sender = msg.getFrom()[0].toString();
	
							Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,methodName, "Zapisywanie wiadomo\u015bci email.message_uid"
								+ msgUID + " - " + msg.getSentDate()
								+ ":" + msg.getSubject()
								+ ":" + sender
								+ " do bazy");
	
								// Reopened read-write if closed since, because the flag changes
								// below need write access.
								if (!folder.isOpen()) {
									try {
										folder.open(Folder.READ_WRITE);
									} catch (MessagingException e) {
										Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"Nie uda\u0142o sie ponowne otworzenie folderu " + folder.getFullName()
											+ ", serwer " + "(Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ", protocol"
											+ we.getProtocol() + "):\n" + Logger.stack2string(e));
									}
								}
								// zapis czesci wiadomosci nie moze zmienic flagi SEEN
								boolean isSEENMail = msg.isSet(Flags.Flag.SEEN);
								emailInserter.saveMailPart(msg, 0, email_id);
								msg.setFlag(Flags.Flag.SEEN, isSEENMail);
								savedCount = savedCount + 1;
	
									// reguly: dla pop3 gdy flaga SEEN ustawiona, dla imap tylko w INBOX i gdy wiadomosc nie jest SEEN
							boolean popSEENMail = msg.isSet(Flags.Flag.SEEN);
							// For POP3 the value is inverted, so popSEENMail holds "not SEEN"
							// there. The rule check then runs for POP3 mail without SEEN and for
							// IMAP mail without SEEN that sits in the worker's inbox folder.
							if (we.getProtocol()==0)
								popSEENMail = !popSEENMail;
									// findOrCreateInboxFolder is called for every message that
									// reaches this check, to compare folder ids.
									if ((worker_folder_id == Utils.findOrCreateInboxFolder(we.getWorkerID())
											&& we.getProtocol() != 0 && popSEENMail == false)
											|| (we.getProtocol() == 0 && popSEENMail == true)) {
										Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Regu\u0142y dla wiadomo\u015bci email.message_uid "
											+ msgUID);
										RuleEmailProxy emailProxy = RulesUtils.getEmailData(msg,
												email_id, worker_folder_id);
	
										if (emailProxy == null) {
											Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
												"B\u0142\u0105d podczas odczytu danych maila dla regu\u0142 wiadomo\u015bci (emailProxy==null) - regu\u0142ki pomini\u0119te dla tej wiadomo\u015bci");
										} else {
											// Rules run on localConnection, inside this message's
											// transaction, so a rule failure rolls back the saved
											// email too.
											RulesUtils ru = new RulesUtils(session, we, store, utils);
											ru.ExecInRules(emailProxy, msg.getFolder(), msg, localConnection);
										}
									}
								// Writes popSEENMail back: for IMAP the flag is unchanged; for
								// POP3 the inverted value is written, so an unread message ends
								// with SEEN set and a read one without it.
								msg.setFlag(Flags.Flag.SEEN, popSEENMail);
								}
								catch (Exception e) {
							String sender ="<brak adresu>" ;
							if (msg.getFrom() != null && msg.getFrom().length>0)
							sender = msg.getFrom()[0].toString();
	
							Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass,
								methodName,"B\u0142\u0105d podczas zapisywania wiadomo\u015bci: "
									+ msg.getSentDate() + ":"
									+ msg.getSubject() + ":"
									+ sender + " (serwer: "
									+ we.getServer() + ", login: "
									+ we.getLogin() + "):\n"
									+ Logger.stack2string(e));
							// Undoes the email, action and parts of this message; earlier
							// committed messages are untouched.
							localConnection.rollback();
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas sekwencji zapisu maila do bazy - mail pomini\u0119ty :4");
									continue;
										}
								// Adds the attachment note to the action as the last write before
								// this message's commit.
								emailInserter.updateActionDesc(actionID);
								localConnection.commit();
								// DELETED is set only after the message and its parts were committed,
								// so a failed save never marks the message for removal. The folder was
								// reopened above, so the flag goes to its own copy of the message.
								if (we.isDeleteMsg()){
									folder.getMessage(msg.getMessageNumber()).setFlag(Flags.Flag.DELETED, true);
								}
								Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Zapisano wiadomo\u015b\u0107 email.message_uid "
									+ msgUID + " do bazy dla worker ID=" + worker_id);
								Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Zapisano wiadomo\u015b\u0107 email.message_uid "
									+ msgUID + " do bazy");
	
								} // if moze utworzyc EMAIL'a
								else {
									// Email row not written: roll back and queue the message for
									// retry.
									localConnection.rollback();
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas sekwencji zapisu maila do bazy - mail pomini\u0119ty :2");
									continue;
								}
								} // catch dla wewn. pętli
								catch (MessagingException e) {
									// rows already written for this message are not committed with the next one
									localConnection.rollback();
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName, "Failure on getting message UID:" + "\n" + Logger.stack2string(e));
									System.out.println("Failure on getting message UID:" + "\n" + Logger.stack2string(e));
							}
								catch (Exception e) {
									// Any other failure for this message is rolled back and the
									// message queued; the loop continues.
									localConnection.rollback();
									this.AddToEmailsRecivedInError(msg);
									Logger.log(we.getID(),Logger.LogLevel.ERROR, tagClass, methodName, "B\u0142\u0105d podczas pobierania wiadomo\u015bci:" + "\n" + Logger.stack2string(e));
								}
						// Asks for a garbage collection after every message.
						System.gc();
					}// for mainLoop on msgs
				}// catch po try zewn
				catch (Exception e) {
					// Errors outside the per-message handling end the loop; messages already
					// committed stay saved.
					Logger.log(we.getID(),Logger.LogLevel.ERROR, tagClass, methodName, "B\u0142\u0105d podczas pobierania wiadomo\u015bci:" + "\n" + Logger.stack2string(e));
				}
				finally {
					// Closes with expunge only when saved mail is to leave the server, releases the
					// semaphore if it was taken and returns the connection, whatever happened in the loop.
					if (folder.isOpen()) {
						try {
							folder.close(we.isDeleteMsg());
						} catch (MessagingException e) {
						}
					}
					// Released only if acquired, so an interrupted wait does not release a permit
					// it never got.
					if (acquired) we.semaphoreSaveEmail.release();
					Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Zwolnilem semafor semaphoreSaveEmail");
				ConnectionManager.returnConnection(localConnection);
			}// finally
		}
		return savedCount;
	}
	private int imap_FindFolder(int worker_id, String FullName, Folder folder) {

		// The server full name is passed as the path that imap_FindOrCreateFolder translates.
		return imap_FindOrCreateFolder(worker_id, FullName, folder);

	}

	/**
	 * Picks the messages of an IMAP folder that need saving. The folder's markers (last UID, first
	 * UID, count) come from the account's per-folder map. A backward pass from the newest and a
	 * forward pass from the oldest collect candidates not flagged DELETED; isPopMessageInDB then
	 * drops those already stored.
	 */
	private Vector<Message> selectNewIMAPMessages(Folder folder, Message[] msgs) throws MessagingException, SQLException {
		final String methodName = "selectNewIMAPMessages";
		Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName,"call, folder=" +folder.getFullName() +", msgs.length=" + msgs.length);
		// Index 0 is the last UID seen, 1 the first UID seen, 2 the message count as text.
		String[] uids = we.getMapUid(folder.getFullName());
		String LastEmailUID = uids[0];// Id ostatnio pobranego maila
		String FirstEmailUID = uids[1];// Id najstarszego maila
		int previousEmailCountOnServer = 0;
		try {
			// A missing or unparsable count counts as 0.
			previousEmailCountOnServer = Integer .parseInt(uids[2]);
		} catch (Exception e) {
			previousEmailCountOnServer = 0;
		}
		// msgs.length - liczba wiadomosci aktualnie na serwerze
		this.lastDeletedEmailCount = (previousEmailCountOnServer - msgs.length);
		// An empty folder returns null before any marker is touched, so its markers stay as they
		// were.
		if (msgs.length == 0) {
			Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"Brak wiadomosci w folderze :" + folder.getFullName());
			return null;
		}
		long start = System.currentTimeMillis();
		Map<String, Message> imapNewMsgs = new HashMap<String, Message>();
		// msgs is in folder order, so the last element is the newest by position and the first the
		// oldest.
		String msgUID = getMessageUID(folder, msgs[msgs.length - 1]);
		String firstMsgUID = getMessageUID(folder, msgs[0]);
		// jesli lastUID i FirstUID jest taki sam na serverze jak w bazie
		// oraz ilosc maili na serwerze jest wieksza niz zapamietane w bazie
		if (msgUID.equals(LastEmailUID) & firstMsgUID.equals(FirstEmailUID)
			& previousEmailCountOnServer < msgs.length) {
			// to znaczy ze ktos dodal maile w srodek listy
			this.we.setFirstEmailUID("");
			// Same newest and oldest UIDs with more messages than before: mail was added in
			// between. The account-level first-UID marker is cleared; that marker is separate from
			// the per-folder map read above.
			Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, methodName, "Wykryto dodanie mail w \u015brodek tablicy na serwerze");
		}

		// Both ends match the markers: nothing new, even if messages in between were removed.
		if (msgUID.equals(LastEmailUID) & firstMsgUID.equals(FirstEmailUID)) {
			Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "nie ma nowych mail w folderze '"+ folder.getFullName()+ "' [null]");
			return null;
		}
		int i = 0;
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"lastMessage_uid =" + msgUID);
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"LastEmailUID =" + LastEmailUID);
		// Backward pass from the newest until the remembered last UID; that message itself is also
		// put in the map and later filtered out by the database check. Example: markers at 105,
		// server ends 104, 105, 106, 107: 107, 106 and 105 are collected.
		if (!msgUID.equals(LastEmailUID)) {

			// petla od konca do i = 0
			// msg.length-1 jest ostatnim rekordem
			for (int k = msgs.length - 1; k != -1; k--) {
				i++;
				try {
					msgUID = getMessageUID(folder, msgs[k]);
					// Messages already flagged DELETED are not collected.
					if (msgs[k].isSet(Flags.Flag.DELETED)==false)
						imapNewMsgs.put(msgUID, msgs[k]);
					else Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Wiadomo\u015b\u0107 nie zostanie pobrana ma ustawion\u0105 flag\u0119 DELETED, uid = "+msgUID);
				}
				catch (MessagingException e) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas pobierania identyfikatora wiadomo\u015bci pr\u00f3buje ponownie, serwer (Nazwa: "
							+ we.getServer() + ", login: " + we.getLogin()+ "):\n" + Logger.stack2string(e));
					// A UID read failure is retried once; a second failure skips this message
					// only.
					try {
						msgUID = getMessageUID(folder, msgs[k]);
						if (msgs[k].isSet(Flags.Flag.DELETED)==false)
							imapNewMsgs.put(msgUID, msgs[k]);
						else Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "wiadomo\u015b\u0107 nie zostanie pobrana ma ustawion\u0105 flag\u0119 DELETED, uid = "+msgUID);
					}
					catch (MessagingException e1) {
						Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
								"B\u0142\u0105d podczas pobierania identyfikatora wiadomo\u015bci, serwer (Nazwa: "
								+ we.getServer() + ", login: "
								+ we.getLogin() + "):\n"
								+ Logger.stack2string(e1));
					} // catch MEssage exception
				} // catch dla wewnetrznej petli
				// przy pierwszym obrocie (ostatni rekord) zapamietaj uid ostatniej wiadomosci

				if (((msgs.length - 1) == k) &
					((we.isDeleteMsg() == false) || LastEmailUID.equals(""))) {
					// On the first step the newest UID becomes the folder's last marker, with the
					// old first marker and the current count, only when mail stays on the server
					// or no marker existed.
					uids = new String[] { msgUID, FirstEmailUID,String.valueOf(msgs.length) };
						we.setMapUid(folder.getFullName(), uids);
				}
				// Stops as soon as the remembered last message is reached.
				if (LastEmailUID.equals(msgUID)) {
					// znaleziono maila, ktory juz zostal pobrany
					break;
				}
			} // for - glowna petla przegladania new msgs na serwerze
		} // if czy cos nowego
		// ****************************************************************
		//    DRUGA ITERACJA PRZEGLADANIA MASYWU OD POCZATKU
		// ****************************************************************
		i = 0;

		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"firstMessage_uid =" + firstMsgUID);
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"firstEmailUID =" + FirstEmailUID);
		// No first marker yet: store the current oldest UID, keeping the last UID already in the
		// map, and skip the forward pass.
		if (FirstEmailUID.equals(""))
		{
			String oldLastEmailUID = we.getMapUid(folder.getFullName())[0];
			msgUID = getMessageUID(folder, msgs[0]);
			uids = new String[] { oldLastEmailUID, firstMsgUID, String.valueOf(msgs.length) };
			we.setMapUid(folder.getFullName(), uids);
		}
		else {
			if (firstMsgUID.equals(FirstEmailUID)) {
			} // pierwszy mail na serwerze jest tym zapamietanym
			else {
				// Forward pass from the oldest until the remembered first UID, collecting messages
				// that now come before it.
				for (int k = 0; k != msgs.length; k++) {
					i++;

					try {
						firstMsgUID = getMessageUID(folder, msgs[k]);
						if (msgs[k].isSet(Flags.Flag.DELETED)==false)
							imapNewMsgs.put(firstMsgUID, msgs[k]);
						else Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "wiadomo\u015b\u0107 nie zostanie pobrana ma ustawion\u0105 flag\u0119 DELETED, uid = "+firstMsgUID);
					}
						catch (MessagingException e) {
							Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,"B\u0142\u0105d podczas pobierania identyfikatora wiadomo\u015bci pr\u00f3buje ponownie, serwer (Nazwa: "
								+ we.getServer() + ", login: " + we.getLogin()+ "):\n" + Logger.stack2string(e));
						try {
							firstMsgUID = getMessageUID(folder, msgs[k]);
							if (msgs[k].isSet(Flags.Flag.DELETED)==false)
								imapNewMsgs.put(firstMsgUID, msgs[k]);
							else Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "wiadomo\u015b\u0107 nie zostanie pobrana ma ustawion\u0105 flag\u0119 DELETED, uid = "+firstMsgUID);
						}
						catch (MessagingException e1) {
							Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
									"B\u0142\u0105d podczas pobierania identyfikatora wiadomo\u015bci, serwer (Nazwa: "
									+ we.getServer() + ", login: "
									+ we.getLogin() + "):\n"
									+ Logger.stack2string(e1));
						} // catch MEssage exception
					} // catch wewnetrzny petli
				// przy pierwszym obrocie zapamietaj uid pierwszej wiadomosci
					if ((0 == k) & ((we.isDeleteMsg() == false || FirstEmailUID.equals("")))) {
						// On step 0 the first UID, the count and the last marker read at the start
						// of the method are written to the folder map.
						Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName, "Set drugiej petli = " + firstMsgUID);
						uids = new String[] {LastEmailUID, firstMsgUID, String.valueOf(msgs.length)};
						we.setMapUid(folder.getFullName(), uids);
					}
					// Stops as soon as the remembered first message is reached.
					if (FirstEmailUID.equals(firstMsgUID)) {
						// znaleziono maila, ktory juz zostal pobrany
						break;
					}

				}// glowna petla dla nowych maili
			}
		}
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName," przejsc drugiej petli = " + i);
		long end = System.currentTimeMillis();
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"Czas trwania petli dla folderu:" + folder.getFullName() + " to :"
			+ (end - start) + " ms");
		long start1 = System.currentTimeMillis();

		// Drops candidates whose UID is already stored for this folder path and current
		// UIDVALIDITY; the result may be empty but is not null.
		Vector<Message> verNew = isPopMessageInDB(we.getID(), imapNewMsgs, folder, false);

		long end1 = System.currentTimeMillis();
		Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,"Czas wykonania dla folderu:" + folder.getFullName() + " to :"
			+ (end1 - start1) + " ms");
		return verNew;
	}

         private String getMessageUID( Folder folder, Message msg) throws MessagingException {	
             // Compares exact classes, so a subclass of either folder type falls through to the
             // exception.
             Class cFolder  = folder.getClass(); 

            if( cFolder == POP3Folder.class ){
                
                return ((POP3Folder)folder).getUID(msg);            
                
            } else if( cFolder == IMAPFolder.class ){
                
              return String.valueOf(((IMAPFolder)folder).getUID(msg));
            }
            
            // Only POP3 and IMAP folders are expected here.
            throw new IllegalArgumentException( "Unsupported type" );
                
            }
	

    private Vector<Message> selectNewPOP3Messages(Folder folder, Message[] msgs) throws MessagingException {        
          
        
        // No messages on the server: null, meaning nothing to save; the stored count is left as it
        // was.
        if(msgs.length == 0) return null;
        
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "getMessageUID(folder, msgs[0]) "+getMessageUID(folder, msgs[0]));
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "LastEmailUID "+ we.getLastEmailUID());  
        
        int l = 0;         
        Map<String,Message> messagesToCheckInDB = new HashMap<String, Message>();
        // Markers compared here are account-level fields (getLastEmailUID, getFirstEmailUID,
        // getLastEmailLength), not the per-folder map used for IMAP.
        String lastMessage_uid = getMessageUID(folder, msgs[msgs.length-1]);
        String firstMessage_uid =  getMessageUID(folder, msgs[0]);
          
        long start = System.currentTimeMillis();
        // Same two-pass scheme as selectNewIMAPMessages, except that DELETED flags are not checked
        // here.
        String lastEmail_uid =  we.getLastEmailUID();
        String firstEmail_uid =  we.getFirstEmailUID();
        
        
        /*
         * Ta sama pierwsza i ostatnia wiadomość przy większej liczbie maili na serwerze
         * oznacza, że maile zostały dopisane w środku tablicy - zerujemy wtedy firstEmailUID.
         */
        if((lastMessage_uid.equals(lastEmail_uid)  & firstMessage_uid.equals(firstEmail_uid) &  we.getLastEmailLength() < msgs.length)){
             we.setFirstEmailUID("");
             System.out.println("Wykryto dodanie mail w środku tablicy na serwerze");
             Logger.log(we.getID(), Logger.LogLevel.INFO, "Wykryto dodanie mail w środku tablicy na serwerze");
        }
        // The count is stored before the no-change return, so the next run compares with this one.
        we.setLastEmailLength(msgs.length);
        
        // Both ends unchanged: no new mail.
        if(lastMessage_uid.equals(lastEmail_uid) & firstMessage_uid.equals(firstEmail_uid)){            
            Logger.log(we.getID(), Logger.LogLevel.INFO, "nie ma nowych mail" );
            return null;                  
        }
        
        Logger.log(we.getID(), Logger.LogLevel.INFO,"lastMessage_uid ="+ lastMessage_uid );     
        Logger.log(we.getID(), Logger.LogLevel.INFO,"LastEmailUID ="+ lastEmail_uid );              

        // Backward pass from the newest until the remembered last UID.
        if(!lastMessage_uid.equals(lastEmail_uid)){

           for (int i = msgs.length-1; i != -1 ; i--) {                  
                l++;                  
                  try{                      
                      lastMessage_uid = getMessageUID(folder, msgs[i]);
                      messagesToCheckInDB.put(lastMessage_uid, msgs[i]);
                  }catch(MessagingException e){
                      Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas pobierania identyfikatora wiadomości próbuje ponownie, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e));
                      
                      try{
                          lastMessage_uid = getMessageUID(folder, msgs[i]);
                          messagesToCheckInDB.put(lastMessage_uid, msgs[i]);
                      }catch(MessagingException e1){
                              Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas pobierania identyfikatora wiadomości, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e1));                                                                      
                      }
                    }        
                  
                if(msgs.length-1 == i){
                       // The newest UID becomes the last marker only when mail stays on the server
                       // or no marker existed; with deletion on, an existing marker is kept.
                       if(!we.isDeleteMsg() || lastEmail_uid.equals("")){
                           Logger.log(we.getID(), Logger.LogLevel.DEBUG, "Set pierwszej petli = "+ lastMessage_uid);
                           we.setLastEmailUID(lastMessage_uid);
                       }
                }
                 
                  // Stops at the remembered last message.
                  if(lastEmail_uid.equals(lastMessage_uid)) break;                         
            }
        }

         l=0;    
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, "firstMessage_uid =" + firstMessage_uid);
         Logger.log(we.getID(), Logger.LogLevel.DEBUG, "firstEmailUID =" + firstEmail_uid);
         // Forward pass from the oldest until the remembered first UID.
         if(!firstMessage_uid.equals(firstEmail_uid)){

           for (int i = 0; i != msgs.length; i++) {                  
                l++;                  
                  try{
                      firstMessage_uid = getMessageUID(folder, msgs[i]);
                      messagesToCheckInDB.put(firstMessage_uid, msgs[i]);
                  }catch(MessagingException e){
                      Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas pobierania identyfikatora wiadomości próbuje ponownie, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e));                      
                      try{
                          firstMessage_uid = getMessageUID(folder, msgs[i]);
                          messagesToCheckInDB.put(firstMessage_uid, msgs[i]);
                      }catch(MessagingException e1){
                              Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas pobierania identyfikatora wiadomości, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e1));                                                                      
                      }
                    }                     
                if(0 == i){                    
                      // Same rule as above for the first marker.
                      if(!we.isDeleteMsg() || firstEmail_uid.equals("")){
                          Logger.log(we.getID(), Logger.LogLevel.INFO, "Set drugiej petli = "+ firstMessage_uid);
                            we.setFirstEmailUID(firstMessage_uid);
                      } 
                }
                  if((firstEmail_uid).equals(firstMessage_uid)) break;                                     
            }        
     }
         
        Logger.log(we.getID(), Logger.LogLevel.INFO, " przejsc drugiej petli = "+l); 
        System.out.println("FOR dla folderu:" + folder.getFullName() + " to :" + (System.currentTimeMillis()-start));
        long end = System.currentTimeMillis(); 
        // true makes isPopMessageInDB match the UIDs against both email and email_deleted for this
        // account, not per folder.
        Vector<Message> msg = isPopMessageInDB(we.getID(), messagesToCheckInDB, folder, true);
        long endt =  System.currentTimeMillis();
        System.out.println("Czas wykonania dla folderu:" + folder.getFullName() + " to :" + (endt - end));
         

return msg;
    }

    private Folder imap_FindMessageFolder(String imapPath)
    {
        String functionName = "imap_FindMessageFolder";

        Folder result = null;

        try
        {
            // Store.getFolder only builds a handle without asking the server, so a non-null result
            // does not mean the folder exists; callers check exists() themselves.
            result = store.getFolder(imapPath);

            if (result == null)
            {
                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "Folder '" + imapPath + "': Brak folderu na serwerze IMAP");
            }

        }catch (MessagingException e){
            Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "Wystapil wyjatek! " + Logger.stack2string(e));
            result = null;
        }

        return result;

    }

    public int imap_FindOrCreateFolder(int worker_id, String imap_path, Folder folder)
    {	
        String functionName = "imap_FindOrCreateFolder";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call, worker_id=" + worker_id + ", fullFolderPath=" + imap_path + ", folder=" + folder.getFullName());

        // The server path becomes a database path: role names are swapped for database names, then
        // '\', '/' and '%' become dots. With '/', 'INBOX/Work' turns into the database inbox name
        // followed by '.Work'.
        String TempImapPath = imap_TranslateFoldersNamesToDB(imap_path);
        String correctImappath = imap_replaceWithDBDelimiter(TempImapPath);

        Connection connection = ConnectionManager.getConnection();

        // Stays 0, which callers take as an unresolved folder, on SQLException or when the query
        // returns no row.
        int result = 0;

        try
        {
            // The database function create_email_folder_tree takes the path and worker and returns
            // lastFolderId.
            String sql = "SELECT create_email_folder_tree(?, ?) as lastFolderId";

            PreparedStatement statement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // Parameter 1 is the path, parameter 2 the worker, matching the argument order in the
            // SQL.
            statement.setInt(2, worker_id);
            statement.setString(1, correctImappath);
            statement.execute();

            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "SQL: " + sql + " $2=" + worker_id + ", $1='" + correctImappath + "'");

            ResultSet rs = statement.getResultSet();
            rs.beforeFirst();

            // The folder tree is still created for this name, but the caller gets 0 as for a
            // failure.
            if (TempImapPath.equals("Kopie robocze")) result=0;
            else if (rs.first()) result = rs.getInt("lastFolderId");
        }
        catch (SQLException e)
        {
            Logger.log(Logger.LogLevel.ERROR, tagClass, functionName, "Błąd podczas tworzenia folderu: " + worker_id + ":" + correctImappath);
        }
        finally
        {
            ConnectionManager.returnConnection(connection);
        }

        return result;

    }


    private int imap_GetFolder(Folder folder)
    {	

        String functionName = "imap_GetFolder";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call, folder=" + folder.getFullName());

        int mailesCount = 0;

        try
        {
            // For IMAP the walk is recursive; POP3 reads only INBOX in the else branch.
            if(we.getProtocol() != 0){

                String imap_path = folder.getFullName();

                // The whole path, translated to database names, is checked; a forbidden character
                // skips this folder and every folder below it.
                if (!folderNameIsValid(imap_TranslateFoldersNamesToDB(imap_path)))
                {
                    Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, functionName, "Nazwa folderu zawiera NIEPRAWIDŁOWY ZNAK: " + this.getUnsupportedCharsForMessage());
                    Logger.log(we.getID(), Logger.LogLevel.WARNING, tagClass, functionName, "Na tym folderze nie będą wykonywane operacje.");
                    return 0;
                }


                // The root (empty name), folders that cannot hold messages and the account's main
                // IMAP path are only descended into, never fetched.
                if (folder.getName().compareTo("")!=0   && ((folder.getType() & Folder.HOLDS_MESSAGES)==Folder.HOLDS_MESSAGES) &&  imap_path.compareTo(we.getIMAPMainPath())!=0){
                    // Makes sure a database folder exists before messages are saved into it; the
                    // returned id is not used here.
                    imap_FindOrCreateFolder(we.getWorkerID(), imap_path , folder);
                    // Connect is a no-op when the store is still connected.
                    Connect();
                    mailesCount = imap_FetchMessagesFromFolder(folder);
                    Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, functionName, "Zapisano " + mailesCount + " wiadomości z folderu " + imap_path);
                }


                // Reconnected before listing, since the fetch above opens and closes folders.
                Connect();
                Folder[] subFolders = folder.list();  

                for (Folder subfolder: subFolders ){  
                    mailesCount = mailesCount + imap_GetFolder(subfolder);
                }
            } else {
                long start = System.currentTimeMillis();
                Folder fd = folder.getFolder("INBOX");
                mailesCount = imap_FetchMessagesFromFolder(fd);
                // Closed without expunge; the fetch already closed it with the account's expunge
                // setting.
                if (fd.isOpen()) fd.close(false); 
                long end = System.currentTimeMillis();
                System.out.println("Czas Pobierania folderu POP :"+ (end - start));
            }

        }catch (FolderNotFoundException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }catch (MessagingException e) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }

        return mailesCount;

    }

    private int imap_GetFolderToDeleteFromEmailDeleted(Folder folder, Connection connection)
    {

        String functionName = "imap_GetFolderToDeleteFromEmailDeleted";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call, folder=" + folder.getFullName());


        int mailesCount = 0;

        // Only POP3 does work; IMAP accounts get 0.
        if(we.getProtocol() == 0){

            try
            {

                Folder fd = folder.getFolder("INBOX");
                mailesCount=pop_DeleteFromEmailDeleted(fd,connection); 

            }catch (MessagingException e) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
            }

        } 

        return mailesCount;

    }

    private Vector<Message> imap_GetFoldersChanged(Vector<Message> messages) throws MessagingException
    {

        String functionName = "imap_GetFoldersChanged";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call, msg.size=" + messages.size());

        long uid;
        Folder fold = null;
        Vector<Message> result = new Vector<Message>();


        // For each modified message, finds its header row by UID and current server path and keeps
        // the message when the row's database folder, translated to a server name, differs from
        // where it sits now. The result is the list of messages to move.
        for (int j=0; j < messages.size(); j++)	{						
            fold = messages.elementAt(j).getFolder();			

            // Opened read-only because getUID needs an open folder.
            if (fold.isOpen() == false) fold.open(Folder.READ_ONLY);    

            uid = ((IMAPFolder)fold).getUID(messages.elementAt(j));				



            try
            {

                // The scan starts from the first row for every message.
                rsDBMessageHeaders.beforeFirst(); 

                // szukamy w bazie wiersza odpowiadającego wiadomości (ten sam UID i ścieżka IMAP)
                while(rsDBMessageHeaders.next())
                {

                    String imapPath = rsDBMessageHeaders.getString("imap_path");

                    if ( (rsDBMessageHeaders.getLong("msg_uid") == uid) && (imapPath.compareTo(((IMAPFolder)messages.elementAt(j).getFolder()).getFullName()) == 0) ) break;


                }

                // If no row matched, the cursor is after the last row, this read throws
                // SQLException, and the message is only logged, not returned.
                String folderPath = rsDBMessageHeaders.getString("msg_folder_path");
                String folderPathIMAP = imap_replaceWithIMAPDelimiter(folderPath, FolderSeparator);				


                // The database folder path is turned into the server name and compared with the
                // folder the message is in.
                if (fold.getFullName().compareTo(imap_TranslateFoldersNamesToIMAP(folderPathIMAP)) != 0)							
                {				
                    Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, functionName,
                               "Dla wiadomości o message_uid " + uid + ", id:" + rsDBMessageHeaders.getLong("email_id") + " zmienił się folder na "  +	imap_TranslateFoldersNamesToIMAP(folderPathIMAP) +
                               " (poprzednio: " + fold.getFullName() + ")");

                    result.add(messages.elementAt(j));	
                }

            }catch(SQLException e) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, Logger.stack2string(e));
            }


            // Closed again; imap_MoveMessage and Synchronize reopen folders before use.
            if (fold.isOpen() == true) fold.close(false);

        }


        return result;

    }

    // zwraca UIDVALIDITY folderu IMAP
    private String imap_GetHostAndEMail(Folder folder){

        // Returns the folder's UIDVALIDITY as text, or an empty string when the server cannot give
        // it.
        String hostIDEmailID = "";

        try{

            hostIDEmailID = String.valueOf(((IMAPFolder)folder).getUIDValidity());				

        }catch (MessagingException e) {
            hostIDEmailID = "";
        }

        return hostIDEmailID;

    }


    private void imap_GetModifiedMailHeaders()
    {

        String functionName = "imap_GetModifiedMailHeaders";



        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call");

        // Pooled connection; the rows are copied out before it is returned.
        Connection connection = ConnectionManager.getConnection();

        try    {	
            // Picks emails of this account whose date_modify_cols is later than the account's
            // last_sync_date, set by UpdateLastSyncDate at the end of the previous Synchronize.
            PreparedStatement statement = connection.prepareStatement("select em.id as email_id, em.message_uid as msg_uid, " +
                                                                      "get_email_folder_path(em.email_folder_id) as msg_folder_path, " +
                                                                      "em.email_folder_id, em.seen, em.imap_path, em.imap_host " + 
                                                                      "FROM worker_email we " +
                                                                      "INNER JOIN email em ON em.worker_email_id=we.id " +
                                                                      "WHERE we.last_sync_date<em.date_modify_cols AND we.id=?", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);

            statement.setInt(1, we.getID());

            statement.execute();
            // The rows are copied out and the statement closed, so the headers stay readable
            // after the connection goes back to the pool.
            CachedRowSet headers = RowSetProvider.newFactory().createCachedRowSet();
            headers.populate(statement.getResultSet());
            statement.close();
            rsDBMessageHeaders = headers;

            // last() then getRow() gives the row count: 12 rows put the cursor on row 12.
            rsDBMessageHeaders.last();
            Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, functionName, "Znaleziono " + rsDBMessageHeaders.getRow()  + " maili zmodyfikowanych");
            rsDBMessageHeaders.first();
        }
        catch(SQLException e){
            Logger.log(we.getID(), Logger.LogLevel.ERROR, Logger.stack2string(e));
        }
        finally
        {
            ConnectionManager.returnConnection(connection);
        }


        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "end");

    }

    private Vector<Message> imap_GetModifiedMessages() throws SQLException, MessagingException 
    {

        String functionName = "imap_GetModifiedMessages";

        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "call");

        // Any SQLException leaves rsDBMessageHeaders as before; on a first call it stays null.
        Connection connection = ConnectionManager.getConnectionForTransaction();

        try
        {


            long lastUID; 	 
            Folder fold = null;
            Vector<Message> result = new Vector<Message>();

            // Reconnects if needed; every row below needs the store.
            if (!store.isConnected()) connectStore();
            // Each row ends with a commit on connection, although the loop itself only changes
            // server flags.
            connection.setAutoCommit(false);

            rsDBMessageHeaders.last();
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "rsDBMessageHeaders.count="+ rsDBMessageHeaders.getRow() );
            rsDBMessageHeaders.beforeFirst();



            while(rsDBMessageHeaders.next())
            {

                Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "START IN LOOP.");

                // getInt returns 0 for SQL NULL, so rows without a UID are skipped along with UID
                // 0.
                if (rsDBMessageHeaders.getInt("msg_uid")==0)
                {
                    int id = rsDBMessageHeaders.getInt("email_id");
                    Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "Pomijam poniewaz: email.message_uid=0 dla email.id: " + id);
                    continue;
                }

                String imapPath = rsDBMessageHeaders.getString("imap_path");
                // A row without a server path cannot be located and is only logged.
                if (imapPath == null){
                     Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "??? imap_path jest null");
                    fold = null;
                } else {
                    fold = imap_FindMessageFolder(imapPath);
                }
                
                lastUID = rsDBMessageHeaders.getLong("msg_uid");
                String folderPath = rsDBMessageHeaders.getString("msg_folder_path");


                if(fold == null)
                {
                    Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, functionName, "Wiadomość UID='" +  lastUID + "': Brak folderu IMAP" + " (folder:'" + folderPath + "')");
                } 
                else
			if( !fold.exists())
                {                    
				Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "Wiadomość UID='" + lastUID + "': folder zdalny IMAP nie istnieje!" + " (folder:'" + fold.getFullName() + "')");
                } 
                else
                {
                    // Read-write because SEEN is set on the server.
                    if (fold.isOpen() == false) fold.open(Folder.READ_WRITE);

                    Message temp;
                    // Looked up by the UID stored in the database; null when the server no longer
                    // has it.
                    temp = ((IMAPFolder)fold).getMessageByUID(lastUID);				

                    if (temp != null)
                    {
                        int seen = rsDBMessageHeaders.getInt("seen");
                        // The database seen value wins over the server flag: 0 gives unread,
                        // anything else read.
                        temp.setFlag(Flags.Flag.SEEN, (seen == 0) ? false : true);					
                        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "Wiadomość UID='" + lastUID +"', SUBJECT='" + temp.getSubject() + "' została zmodyfikowana! (folder:'" + fold.getFullName() + "')"); 
                        result.add(temp);
                    }
                    else
                    {
                        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "DDD. Brak wiadomosci ???"); 
                    }

                    // The folder is closed again, so the returned messages belong to closed
                    // folders and callers must reopen them.
                    if (fold.isOpen() == true) fold.close(false);
                }

                try
                {
                    connection.commit();
                }
                catch (SQLException e)
                {
                    try
                    {
                        Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "przy commit " +   Logger.stack2string(e) );
                        connection.rollback();	
                    }
                    catch(Exception e2)
                    {
                        Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, functionName, "przy rollback " +   Logger.stack2string(e2) );
                    }					
                }

            }

            // Reached only when the loop finishes; an exception leaves through the finally with
            // autocommit as it was.
            connection.setAutoCommit(true);

            return result;
        }
        finally
        {
            ConnectionManager.returnConnection(connection);
            Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, functionName, "end");
        }

    }


	/**
	 * Moves a message to the server folder its database row now points to: append a copy, set SEEN
	 * from the row, store the new UID, path and UIDVALIDITY in the database, then flag the
	 * original DELETED. The expunge is left to the caller; Synchronize does it after all moves.
	 */
	private void imap_MoveMessage(Message msg) throws MessagingException
	{
		String methodName = "imap_MoveMessage";

		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call");

		Message au[] = new Message[1];
		au[0] = msg;

		ResultSet rs = null;
		long DBUid = 0;
		long IMAPUid = 0;
		IMAPFolder newFolder = null;
		Folder curFolder = null;
		try
		{
			// The source folder is opened read-write so the original can be flagged DELETED.
			curFolder = msg.getFolder();
			if (curFolder.isOpen() == false)
			{
				curFolder.open(Folder.READ_WRITE);
			}
			// A read-only folder only logs a warning; flagging the original may then fail.
			if (curFolder.getMode() == Folder.READ_ONLY)
			{
				Logger.log(we.getID(), LogLevel.WARNING, tagClass, methodName, "folder '" + curFolder.getFullName() + "' jest otwarty w trybie read-only");
			}
			
			IMAPUid = ((IMAPFolder) curFolder).getUID(msg);
			

			// Finds the header row by UID and current server path; no match leaves the cursor
			// after the last row and the method returns without moving.
			rsDBMessageHeaders.beforeFirst();
			while (rsDBMessageHeaders.next())
			{
				String fullName = ((IMAPFolder) msg.getFolder()).getFullName();
				
				if ((rsDBMessageHeaders.getLong("msg_uid") == IMAPUid)
						&& (rsDBMessageHeaders.getString("imap_path").compareTo(fullName) == 0))
					break;
			}

			if (rsDBMessageHeaders.isAfterLast())
			{
				Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Blad na locate rsDBMessageHeaders");

				return;
			}

			// lokalizacja folderu na serwerze IMAP
			String whereTo = imap_replaceWithIMAPDelimiter(rsDBMessageHeaders.getString("msg_folder_path"), store.getDefaultFolder().getSeparator());
			// The database path is tried first after translating its folder names, which works on
			// the dotted database path; the untranslated path is the fallback. If neither exists,
			// the message is not moved.
			newFolder = (IMAPFolder) store.getFolder(imap_TranslateFoldersNamesToIMAP(rsDBMessageHeaders.getString("msg_folder_path")));
			// The target must already exist on the server; creating it is left to
			// imap_CreateNewFolders.
			if (newFolder.exists() == false)
			{
				newFolder = (IMAPFolder) store.getFolder(whereTo);
				if (newFolder.exists() == false)
				{
					Logger.log(this.we.getID(), Logger.LogLevel.ERROR, this.tagClass, methodName, "folder '" + newFolder.getFullName()
							+ "' nie istnieje na serwerze czekam na stworzenie folderu jeśli bład wystąpi raz nie trzeba się tym przejmować ");
					return;
				}
			}

			long nextUid = 0;

			// UIDNEXT before appending is the fallback for the new UID when the server does not
			// report one.
			nextUid = newFolder.getUIDNext();

			AppendUID[] u = null;
			// Copies the message into the target; the original stays until it is flagged and
			// expunged.
			u = newFolder.appendUIDMessages(au);

			long newUid = 0;
			try
			{
				// A null entry or array throws here and falls back to nextUid.
				newUid = u[0].uid;
			}
			catch (Exception ex)
			{

				Logger.log(this.we.getID(), Logger.LogLevel.ERROR, this.tagClass, methodName, "Server didn't return UID information for the appended message");
				newUid = nextUid;

			}

			try
			{
				if (newFolder.isOpen() == false)
				{
					newFolder.open(Folder.READ_WRITE);
				}
				Logger.log(this.we.getID(), LogLevel.DEBUG, "CopyMessage from newuid=" + newUid);
				// The target is opened to look up the copy by UID and set its SEEN flag.
				Message newMsg = newFolder.getMessageByUID(newUid);

				// Same rule as elsewhere: seen 0 gives unread.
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
				if (newFolder.isOpen())
				{
					newFolder.close(false);
				}
			}

			// The database row moves to the copy before the original is flagged, committed on its
			// own connection.
			imap_ChangeDBMailUID(rsDBMessageHeaders.getInt("email_id"), IMAPUid, newUid, newFolder.getFullName(), String.valueOf(newFolder.getUIDValidity()));

			// Only flagged here; the caller's expunge removes it.
			msg.setFlag(javax.mail.Flags.Flag.DELETED, true);

			// Read back by UID to check the flag took effect.
			Message msgx = ((IMAPFolder) curFolder).getMessageByUID(IMAPUid);
			if (msgx == null || msgx.isSet(Flags.Flag.DELETED) == false)
			{
				Logger.log(this.we.getID(), LogLevel.ERROR, this.tagClass, methodName,
						"Błąd podczas usuwania emaila z serwera - flaga DELETED nie została poprawnie ustawiona, uid=" + IMAPUid + ", folder='"
								+ msg.getFolder().getFullName() + "'");
			}

			Logger.log(this.we.getID(), LogLevel.DEBUG, this.tagClass, methodName, "CopyMessage from '" + msg.getFolder().getFullName() + "' to '"
					+ newFolder.getFullName() + "' uid=" + IMAPUid + " newuid=" + newUid);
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
		// Turns any of the three separators into dots: 'INBOX/Work\Old' becomes 'INBOX.Work.Old'.
		return imap_path_or_eMailFolderPath.replace('\\', '.').replace('/', '.').replace('%', '.');
	}

	/**
	 * Zmienia w imap_path (w bazie danych) separator - kropki, na podany w
	 * params
	 * 
	 * @param imap_path_or_eMailFolderPath
	 * @param replaceDelimiter
	 * @return
	 */
	private String imap_replaceWithIMAPDelimiter(String imap_path_or_eMailFolderPath, char replaceDelimiter)
	{
		// Turns every dot into the given separator: 'INBOX.Work' with '/' gives 'INBOX/Work'; dots
		// inside a single name are converted too.
		return imap_path_or_eMailFolderPath.replace('.', replaceDelimiter);
	}

	private String imap_ReversePath(String path, char delim)
	{

		// Reverses dot-separated segments: 'a.b.c' becomes 'c.b.a'; the result always uses dots.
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

			// A leading database role name is replaced by the server name, so the database sent
			// name followed by '.x' becomes 'Sent.x'. The names are used as regular expressions
			// anchored at the start.
			for (int i = 0; i < imap_folders.length; i++)
			{
				fullFolderPath = fullFolderPath.replaceAll("^" + db_folders[i], imap_folders[i]);
			}

			// Runs on text the first loop already changed, so it only alters a prefix left
			// untouched there.
			for (int i = 0; i < imap_foldersUpper.length; i++)
			{
				fullFolderPath = fullFolderPath.replaceAll("^" + db_folders[i], imap_foldersUpper[i]);
			}

			// Role folders nested directly under the inbox are mapped too: 'INBOX.' + database
			// sent name + '.x' becomes 'INBOX.Sent.x'.
			String rootFolder = imap_folders[0];

			for (int i = 1; i < imap_folders.length; i++)
			{
				String regularSearchString = "^" + rootFolder + "\\." + db_folders[i] + "\\.";
				String fakeSearchString = rootFolder + "." + db_folders[i];
				fullFolderPath = fullFolderPath.replaceAll(regularSearchString, rootFolder + "." + imap_folders[i] + "\\.");

				// The exact path 'INBOX.' + database name, with nothing after it, is mapped
				// separately, since the pattern above needs a trailing dot.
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
			// Dots become the server separator last; with '.' as separator the path is unchanged.
			return imap_replaceWithIMAPDelimiter(fullFolderPath, FolderSeparator);

		}
		catch (Exception ex)
		{
			Logger.log(we.getID(), LogLevel.ERROR, "Błąd przy " + methodName + "  " + Logger.stack2string(ex));
		}
		// Returned only when the replacement itself throws.
		return "";
	}

	private String imap_TranslateFoldersNamesToDB(String fullFolderPath)
	{
		String methodName = "imap_TranslateFoldersNamesToDB";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "called, fullFolderPath=" + fullFolderPath);

		try
		{

			// Reverse of imap_TranslateFoldersNamesToIMAP, but the server separator is kept: only
			// leading role names are swapped, 'Sent' or 'SENT' giving the database sent name.
			for (int i = 0; i < imap_folders.length; i++)
			{
				fullFolderPath = fullFolderPath.replaceAll("^" + imap_folders[i], db_folders[i]);
			}
			for (int i = 0; i < imap_foldersUpper.length; i++)
			{
				fullFolderPath = fullFolderPath.replaceAll("^" + imap_foldersUpper[i], db_folders[i]);
			}

			// The nested patterns below use dots, so they match only paths whose separator is a
			// dot.
			String rootFolder = db_folders[0];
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
		// The result still carries server separators; imap_FindOrCreateFolder turns them into dots
		// afterwards.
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

		// An empty vector returns at once, without any statement.
		if (email_ids.isEmpty())
			return;
		// Joins ids with commas: [5, 9] gives 'id in (5,9)'.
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
			// Clearing message_uid makes imap_CreateNewMessages treat these rows as database-only
			// and upload them again.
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

			// Single-row form of imap_UpdateOldMessages with the same effect.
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
		// Returns the messages whose UID is not yet stored. POP3 checks email and email_deleted
		// for this account; IMAP checks email for this folder path and current UIDVALIDITY. Any
		// error returns an empty vector, so nothing is saved that run.
		String methodName = "isPopMessageInDB";

		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, accountID=" + worker_email_id + ", folderPath=" + folderobj.getFullName() + ", isPop="
				+ isPop);

		// One placeholder per UID: three keys give '?,?,?' once the trailing comma is cut.
		String messagesUIDsForDB = "";
		Object[] uids = msgs.keySet().toArray();
		for (int i = 0; i < uids.length; i++)
		{
			// UID-y sa przekazywane jako parametry zapytania
			messagesUIDsForDB += "?";
			messagesUIDsForDB += ",";
		}
		if (messagesUIDsForDB.contains(","))
			messagesUIDsForDB = String.copyValueOf(messagesUIDsForDB.toCharArray(), 0, messagesUIDsForDB.length() - 1);
		// No keys: a fixed quoted literal keeps the IN list from being empty.
		if (messagesUIDsForDB.length() == 0)
			messagesUIDsForDB = "'takiego nie ma'";

		Connection conn = ConnectionManager.getConnection();
		ResultSet rs = null;
		PreparedStatement ps = null;

		try
		{
			// POP3 query lists the UIDs twice, once for email and once for email_deleted.
			if (isPop.booleanValue() == true)
			{

				ps = conn
						.prepareStatement(
								"SELECT email.id, email.message_uid FROM email, worker_email WHERE email.worker_email_id = worker_email.id and email.message_uid in ("
										+ messagesUIDsForDB + ")" + " and worker_email.id = ? " + "UNION "
										+ "SELECT email_deleted.id, email_deleted.message_uid FROM email_deleted, worker_email "
										+ " WHERE email_deleted.worker_email_id = worker_email.id and email_deleted.message_uid in (" + messagesUIDsForDB
										+ ") and worker_email.id = ? ", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

				// Binding order follows the SQL: UIDs, account id, UIDs again, account id. With 2
				// UIDs: 1-2 UIDs, 3 account, 4-5 UIDs, 6 account.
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
				// IMAP loads every stored UID of this folder path under the current UIDVALIDITY,
				// so rows stored under an older UIDVALIDITY do not count as downloaded.
				String query = "SELECT DISTINCT  email.message_uid FROM email, worker_email WHERE email.worker_email_id = worker_email.id and worker_email.id = ? and email.imap_host=? and imap_path=?";
				ps = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ps.setInt(1, this.we.getID());
				// The cast requires an IMAP folder on this branch.
				ps.setString(2, String.valueOf(((IMAPFolder) folderobj).getUIDValidity()));

				ps.setString(3, folderobj.getFullName());
			}

			rs = ps.executeQuery();
			rs.beforeFirst();
			// Filled with every message that has no matching row.
			Vector<Message> NonDownloaded = new Vector<Message>();
			for (Map.Entry<String, Message> entry : msgs.entrySet())
			{
				// Zabezpiecznie przed błednym pobraniem świeżego headera od
				// servera IMAP
				String message_id = null;
				try
				{
					// The message id is only read for the log lines below.
					message_id = ((MimeMessage) entry.getValue()).getMessageID();
				}
				catch (MessagingException de)
				{
					Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName,
							"ERROR: problem z pobraniem getMessageID - odświerzam folder próbuje ponownie " + Logger.stack2string(de));
					// refreschFolder closes the folder with expunge when the account deletes
					// fetched mail, then reopens it before the retry.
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

				// Rescans the result set for every message, so the work grows with messages times
				// rows.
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
			// An error yields an empty list, so nothing is saved from this folder in this run.
			return new Vector<Message>();
		}
		finally
		{
			// The statement, and its result set with it, is closed before the connection goes back.
			try
			{
				if (ps != null)
					ps.close();
			}
			catch (SQLException e)
			{
				Logger.log(this.we.getID(), LogLevel.ERROR, this.tagClass, methodName, "Błąd zamknięcia PreparedStatement: " + e);
			}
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

		// The stored UID is trimmed before an exact comparison with the key; the cursor is reset
		// for every call.
		rs.beforeFirst();

		while (rs.next())
		{
			if (rs.getString("message_uid").trim().compareTo(entry.getKey()) == 0)
				return true;
		}
		return false;
	}

	public void Synchronize() {
		String methodName = "Synchronize";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call");
		
		/** otworz Connection */
		Connection con = ConnectionManager
				.getConnectionForTransaction();
		try {
			/**  Jezeli nie jest to konto IMAP */
			if (we.getProtocol() == 0) {
				// POP3 accounts have nothing to sync; the finally still returns the connection.
				return;
			}

			// Reconnects if needed before any server step.
			if (!store.isConnected()) {
				this.connectStore();
			}
			try {

				con.setAutoCommit(false);
				// Headers are loaded before ts is taken from the database clock, and
				// UpdateLastSyncDate stores ts at the end, so rows changed while this run works
				// are newer than ts and are loaded next time.
				this.imap_GetModifiedMailHeaders();
				this.ts = Utils.getCurrentTimeStampFromDB();
				
				con.commit();
				con.setAutoCommit(true);
				// Folders are renamed and created before messages are moved, because
				// imap_MoveMessage returns without moving when its target folder is missing.
				this.imap_renameFoldersOnIMAP();
				// Autocommit is on again here, so the folder UIDVALIDITY updates commit one by
				// one.
				this.imap_CreateNewFolders(con);

				// imap_GetModifiedMessages also pushes the database SEEN state for every modified
				// row; imap_GetFoldersChanged keeps only messages whose database folder differs.
				Vector<Message> folders_modified = imap_GetFoldersChanged(imap_GetModifiedMessages());

				/** Moduł poruszania wiadomosciami */

				Vector<Folder> listModifiedFoldersList;

				listModifiedFoldersList = new Vector<Folder>();
				Vector<String> folders_mod = new Vector<String>();
				// With no moved messages, the folder handling below is skipped.
				if (folders_modified.size() > 0) {

					/* Szukamy folderów które zostały zmodyfikowane */
					for (int i = 0; i < folders_modified.size(); i++) {
						Message msg = folders_modified.elementAt(i);
						Folder msgFolder = msg.getFolder();
						// One Folder object per full name is kept, the first one met.
						if (folders_mod.indexOf(msgFolder.getFullName()) == -1) {
							folders_mod.add(msgFolder.getFullName());
							listModifiedFoldersList.add(msg.getFolder());
						}
					}

					/** Otwieramy wszystkie zmodyfilowane foldery */

					for (int i = 0; i < listModifiedFoldersList.size(); i++) {
						// Each folder is closed and reopened read-write so the moves can flag
						// originals DELETED; an open failure gets one retry.
						Folder f = listModifiedFoldersList.get(i);
						if (f.isOpen()) {
							f.close(false);
						}
						try {
						if (!f.isOpen()) {
							f.open(Folder.READ_WRITE);
						}
						}catch (Exception e) {
							if (!f.isOpen()) {
								f.open(Folder.READ_WRITE);
							}
						}
					}

					/* Przerzucam miedzy katalogami */

					for (int i = 0; i < folders_modified.size(); i++) {
						// Each move commits its own database update, so moves already done stay
						// even if a later one fails.
						imap_MoveMessage(folders_modified.elementAt(i));
					}

					/* Zamykam foldery */

					for (int i = 0; i < listModifiedFoldersList.size(); i++) {
						Folder f = listModifiedFoldersList.get(i);
						if (f.isOpen()) {
							// The expunge removes the originals flagged by imap_MoveMessage;
							// close(false) then skips a second expunge.
							Message[] nm = f.expunge();
							Logger.log(we.getID(), LogLevel.DEBUG, "MailReciver", methodName,
									"zostało usuniętych " + nm.length
											+ " wiadomości z folderu "
											+ f.getName());

							f.close(false);
						}
					}
				}
				/* Czyścimy foldery które zostały usunięte */
				long st = System.currentTimeMillis();
				// Cleanup after the moves: vanished folders first, then a full email check when
				// the account asks for it, then the folders queued during fetching.
				imap_DeleteNonExistFolders(con);
				// The flag is cleared only after the full check ran.
				if (we.refreschAllFolderTodlete) {
					this.imap_DeleteNonExistEmails(con,"");
					we.refreschAllFolderTodlete = false;
				}
				for (String s :we.foldersToCheckDeletedEmail) {
					this.imap_DeleteNonExistEmails(con,s);
				}
				// The queue is replaced by an empty one, so folders queued during later fetches
				// start a new list.
				we.foldersToCheckDeletedEmail = new Vector<String>();
				long stopCheckDeletedTime = System.currentTimeMillis();
				Logger.log(we.getID(), LogLevel.INFO, tagClass, methodName, "Czas wykonywania imap_DeleteNonExistEmails dla wszystkich folderow: "+(stopCheckDeletedTime-st)+" ms");
			

				// Uploads database-only emails, including rows reset by the checks above.
				this.imap_CreateNewMessages();
				
				// Stored only when every step above returned; an exception skips it, so the same
				// rows are loaded again next run.
				this.UpdateLastSyncDate();
			} catch (SQLException e) {
				
				Logger.log(we.getID(), LogLevel.ERROR,	Logger.stack2string(e));
			} catch (MessagingException e) {
				

				Logger.log(we.getID(), LogLevel.ERROR,	Logger.stack2string(e));
			} catch (Exception e) {
				
				Logger.log(we.getID(), LogLevel.ERROR,	Logger.stack2string(e));
			} finally {
				
				if (store.isConnected()) {
				}			
			}
		} finally {
			ConnectionManager.returnConnection(con);	
		}
	}


	public void UpdateLastSyncDate() {
		Connection con = ConnectionManager
				.getConnectionForTransaction();
		try {
			// ts is the database time taken in Synchronize, or the local time from construction if
			// Synchronize has not set it.
			con.setAutoCommit(false);
			PreparedStatement ps = con.prepareStatement("UPDATE worker_email SET last_sync_date=? WHERE id=?");
			ps.setTimestamp(1, ts);
			ps.setInt(2, we.getID());
			ps.execute();
			con.commit();
			Logger.log(we.getID(), LogLevel.INFO, "MailReciver", "UpdateLastSyncDate",
					"Uaktualnenie daty synchronizacji dla konta usera (worker_email.last_sync_date)");
		} catch (SQLException e) {
			try {
				con.rollback();	
			} catch (SQLException e1) {
				Logger.log(we.getID(), LogLevel.ERROR, "MailReciver", "UpdateLastSyncDate",
						Logger.stack2string(e1));
			}
			Logger.log(we.getID(), LogLevel.ERROR, "MailReciver", "UpdateLastSyncDate",
					Logger.stack2string(e));
		
		} finally {
			ConnectionManager.returnConnection(con);
		}
			
	}
	public void imap_renameFoldersOnIMAP() {
		String methodName = "imap_renameFoldersOnIMAP";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call");
		// Each row is committed on its own, so renames already done stay recorded when a later one
		// fails.
		Connection con = ConnectionManager.getConnectionForTransaction();
		try {
			con.setAutoCommit(false);
			// Picks folders with a stored UIDVALIDITY whose name differs from old_name, with their
			// paths under the new and the old names.
			PreparedStatement ps = con.prepareStatement("select id, get_old_email_folder_path_name(id) as msg_folder_path, get_old_email_folder_path_old_name(id) as old_msg_folder_path, uidvalidity from email_folder where worker_id = ? and uidvalidity is not null and name<>old_name ",
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setInt(1, we.getWorkerID());
			ps.execute();
			
			ResultSet rs = ps.getResultSet();
			rs.beforeFirst();
			// Connects before searching the server; the result is not checked.
			this.connectStore();
			while (rs.next()) {
				//zmieniajac nazwe strukturka sie nie zgadza wiec nie mozna miec updatable resultset musimy go uzywac do updatowania danych.
				long uid = rs.getLong("uidvalidity");
				// The old path is only logged; the search matches by UIDVALIDITY.
				String old_dbFull_pathname = imap_TranslateFoldersNamesToIMAP(rs.getString("old_msg_folder_path"));
				// The server folder is found by UIDVALIDITY, through a recursive search from the
				// root, not by name.
				Folder imapFolder = this.imap_findFolderByOldName(uid,old_dbFull_pathname);
				if (imapFolder !=null && imapFolder.exists()) {
					Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "Odnaleziony folder na serwerze: " + old_dbFull_pathname );
					
					// The new database path, translated to server names and separator, is the
					// target name.
					String new_dbFull_pathname = imap_replaceWithIMAPDelimiter(imap_TranslateFoldersNamesToIMAP(rs.getString("msg_folder_path")), this.FolderSeparator);
					String currentImapFolderFullname = imapFolder.getFullName();
					// Already at the target name: nothing to rename, but the row is still
					// committed and stays selected next time, since old_name is not updated.
					if (new_dbFull_pathname.compareTo(currentImapFolderFullname)!=0) {
						
						Folder f = this.store.getFolder(new_dbFull_pathname);
						
						// Subscriptions of the folder and its subtree are removed before the
						// rename and set again on the renamed tree.
						this.imap_subscribeFolderAndChilds(imapFolder, false);
						// renameTo returns false when the server refuses; the database is then
						// left unchanged.
						if (imapFolder.renameTo(f)) {
							this.imap_subscribeFolderAndChilds(f, true);
							// Both statements run in one call. Email paths of the folder and of its
							// subfolders get the new full name in place of the old one. Setting
							// old_name to name drops the row from the next rename query.
							PreparedStatement ps2 = con.prepareStatement(
									"UPDATE email SET imap_path=? || substr(imap_path, ?) WHERE imap_host=? and worker_email_id=? and (imap_path=? or starts_with(imap_path, ?)) ;" +
									"UPDATE email_folder SET old_name=name WHERE id=?");
							
							ps2.setString(1, f.getFullName());
							// substr is 1-based, so length + 1 starts right after the old name:
							// old 'Work' (4 chars) and path 'Work/Old' give substr from 5, '/Old',
							// and with new name 'Jobs' the result is 'Jobs/Old'.
							ps2.setInt(2, currentImapFolderFullname.length() + 1);
							ps2.setString(3, String.valueOf(((IMAPFolder) f).getUIDValidity()));
							ps2.setInt(4, this.we.getID());
							// The old name itself, and with the separator after it its subfolders:
							// "Work" matches "Work" and "Work/Old", but not "Workshop".
							ps2.setString(5, currentImapFolderFullname);
							ps2.setString(6, currentImapFolderFullname + this.FolderSeparator);
							ps2.setInt(7, rs.getInt("id"));
							ps2.executeUpdate();
							
							Logger.log(we.getID(), LogLevel.NOTIFY, tagClass, methodName, "Zmieniono nazwe folderu "+ imapFolder.getFullName() + " na " + f.getFullName()+" (serwer IMAP)");
						} else {
							Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Nieudana próba zmiany nazwy folderu na serwerze IMAP. Obecna nazwa folderu na serwerze : "+ imapFolder.getFullName() + ", nazwa docelowa folderu : "+f.getFullName());
						}
					}
				}
				// Commits this row, including the two updates above when the rename succeeded.
				con.commit();
			}
			
			
		} catch (MessagingException e) {
			
			Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Błąd podczas synchronizacji nazw folderów " + Logger.stack2string(e));
			try {
				con.rollback();
			} catch (SQLException e1) {
				
				Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Błąd podczas próby wycofania transakcji " + Logger.stack2string(e1));
			}
		} catch (SQLException e) {
			
			Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Błąd SQL podczas synchronizacji nazw folderów " + Logger.stack2string(e));
			try {
				con.rollback();
			} catch (SQLException e1) {
				
				Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Błąd podczas próby wycofania transakcji " + Logger.stack2string(e1));
			}
		}
		finally {
			if (store.isConnected() != true) {
			}
			try {
				con.setAutoCommit(true);
			} catch (SQLException e) {
				Logger.log(we.getID(), LogLevel.ERROR, Logger.stack2string(e));
			}
			ConnectionManager.returnConnection(con);	
			
		}
	}
	private void imap_subscribeFolderAndChilds(Folder root, boolean subscribe) {
		String methodName = "imap_subscribeFolderAndChilds";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, folder="+root.getFullName());
		try {
			// Sets the folder first and then each child listed by the server, recursively; an
			// error stops that branch only, after logging.
			root.setSubscribed(subscribe);
			Folder []  children = root.list();
			for (int i=0; i< children.length; i++) {
				imap_subscribeFolderAndChilds(children[i], subscribe);
			}
		} catch (MessagingException e) {
			Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "imap_subscribeFolderAndChilds: "+Logger.stack2string(e));
		}
	}
	private Folder imap_getFolders(Folder root, long uid, String path) {
		String methodName = "imap_getFolders";
		try {
			// Only folders that can hold messages and have a name are compared; the root has an
			// empty name.
			if ((root.getType() & Folder.HOLDS_MESSAGES) ==  Folder.HOLDS_MESSAGES){
				// Matches by UIDVALIDITY alone; path is passed along but not compared.
				if(root.getName().compareTo("")!=0 && ((IMAPFolder)root).getUIDValidity() == uid){
					
					return root;
				}
			}
		} catch (MessagingException e1) {
		}
		

		// Depth-first: the first match in the subtree is returned, null when none matches; a
		// folder whose UIDVALIDITY cannot be read is not matched but still searched below.
		try {
			Folder [] children = root.list();
			for (int i=0; i < children.length; i++) {
				Folder foundSubfolder = imap_getFolders(children[i],uid,path);
				if (foundSubfolder != null) return foundSubfolder;
			}
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	private Folder imap_findFolderByOldName(long uid, String path) throws MessagingException {
		String methodName = "imap_findFolderByOldName";
		Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, uidvalidity="+uid+", path="+path);
		
		// Starts the search at the store's root folder.
		Folder folder = imap_getFolders(this.store.getDefaultFolder(),uid,path);
		
			if (folder ==null) {
				Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "Folderu nie odnaleziono");	
			} else {
				Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "Folder znaleziony");
			}
		return folder;
		
	}
	
	  public void fetchDeleteOldMail() {
		  
		  
		  String methodName = "fetchDeleteOldMail";
		  Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call");
		  
		  // 0 days turns the feature off.
		  if (0 == we.getDeleteAfterDay()) { return; } 
		  // Only POP3 accounts remove old mail here.
		  if (we.getProtocol()!=0) { 
			  return; 
		  } 
		  if (Connect()) { 
			  /**
			   * Pobieram INBOX
			   */ 
			  Folder inboxFolder = null; 
			  
			  try {
				  
				  // INBOX is opened read-write so that DELETED flags can be expunged on close; a
				  // failed open gets one retry.
				  inboxFolder = store.getDefaultFolder().getFolder("INBOX"); 
				  
				  inboxFolder.open(Folder.READ_WRITE);
				  
			  } catch (MessagingException e) {
			  
				  Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)" + inboxFolder.getFullName() + ", serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin()+", protocol" +  we.getProtocol()+"):\n" + Logger.stack2string(e));
				  // One retry: close without expunge if it was opened, then open READ_WRITE again.
				  try {
					  if (inboxFolder.isOpen()) inboxFolder.close(false);
					  inboxFolder.open(Folder.READ_WRITE);
				  } catch (MessagingException e1) {
					  
					  Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)" + inboxFolder.getFullName() + ", serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin()+", protocol" +  we.getProtocol()+"):\n" + Logger.stack2string(e));
				  }
				  
			  }
			  
			  Message[] messagesNI = null;
			  try { 
				  
				  messagesNI = getMessagesFromFolder(inboxFolder);
			  } catch (Exception e) {
				  
				  Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "Błąd podczas pobierania wiadomości z folderu, serwer (Nazwa: " + we.getServer() + ", login: " + we.getLogin()+"):\n" + Logger.stack2string(e)); 
				  // without the messages nothing can be checked or deleted
				  return;
			  }
			  /**
			   * Mapowanie UID => MsgObject
			   */ 
			  Map<String, Message> messages = new HashMap<String, Message>();
			  
			  // Keyed by POP3 UID; a message whose UID cannot be read is left out and so never
			  // deleted here.
			  for (int i =0 ; i < messagesNI.length; ++i) {
				  Message msg = null;
				  try {
					  
					  msg = messagesNI[i];	
					  messages.put(getMessageUID(inboxFolder,msg), msg);
					  
				  } catch(MessagingException e) {
					  
					  Logger.log(we.getID(), LogLevel.ERROR, Logger.stack2string(e));
					  
					  continue;
				  }
				  
			  }
			  
			  //Usuwanie nadmiarowych wiadomosci
			  Vector<Message> outdatedMessages = checkOldDeletedEmail(we.getID(), messages, inboxFolder);
			  
			  // Messages older than the cutoff are flagged DELETED; the server removes them when
			  // INBOX is closed below.
			  for (Message msg : outdatedMessages) {
				  try {
					  msg.setFlag(Flag.DELETED, true);
					  if (msg.isSet(Flag.DELETED)) {
					  
					  Logger.log(we.getID(), LogLevel.INFO, tagClass, methodName, "Usuwam wiadomość, temat " + msg.getSubject());
					  }else
					  {
						  Logger.log(we.getID(), LogLevel.INFO, tagClass, methodName, "Błąd podczas usuwania emaila z serwera - flaga DELETED nie została poprawnie ustawiona, temat maila: " + msg.getSubject());
					  }
				  }catch (MessagingException e) {
					  Logger.log(we.getID(), LogLevel.ERROR, Logger.stack2string(e));
					  }
				  
				  
			  }
			  
			  /**
			   * Usuwamy wiadomości - głównie dla POP3 
			   */ 
			  
			  try {
				  
				  // close(true) expunges, which removes the flagged messages on the POP3 server.
				  inboxFolder.close(true);
				  
				  
				  
				  Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "folder " + inboxFolder.getName() + " expunged");
				  
			  } catch (MessagingException e) {
				  
				  
				  
				  Logger.log(we.getID(), LogLevel.ERROR, Logger.stack2string(e));
				  
			  }  
			  
		  }
		  
	  }
	  
	  
	  private Vector<Message> checkOldDeletedEmail(int accountID, Map<String, Message> messages, Folder mailFolder) {
		  String methodName = "checkOldDeletedEmail";
		  Logger.log(we.getID(), LogLevel.DEBUG, tagClass, methodName, "call, accountID=" + accountID + ", folder=" + mailFolder.getFullName());
		  
		  // Finds the server messages whose stored create date (email) or received date
		  // (email_deleted) is before now minus getDeleteAfterDay days. Any SQLException yields an
		  // empty list, so nothing is deleted.
		  String uidToQuery = "";
		  Object[] messageUIDs = messages.keySet().toArray();
		  for (int i = 0; i < messageUIDs.length; i++){
			  // quotes in server-supplied UIDs are escaped for the SQL literal
			  uidToQuery += "'" + String.valueOf(messageUIDs[i]).replace("'", "''") + "'";
			  uidToQuery += ",";
		  }
		  
		  if (uidToQuery.contains(",")){
			  uidToQuery = String.copyValueOf(uidToQuery.toCharArray(), 0, uidToQuery.length()-1);
		  }
		  
		  // No UIDs: a fixed quoted literal keeps the IN list valid.
		  if (uidToQuery.length() == 0) uidToQuery = "'takiego nie ma'";
		  
		  Connection con = ConnectionManager.getConnection();
		  try{
			  // The union takes the date from either table, so mail already removed from the
			  // database still ages out.
			  String query = "SELECT email.id, email.message_uid ,email.date_create FROM email, worker_email WHERE email.worker_email_id = worker_email.id" +
					  " and email.message_uid in (" + uidToQuery + ")" +
							  " and worker_email.id = ?" +
									  " " +
									  "UNION " +
									  "SELECT email_deleted.id, email_deleted.message_uid ,email_deleted.date_received as date_create FROM email_deleted, worker_email" +
									  " WHERE email_deleted.worker_email_id = worker_email.id" +
									  " and email_deleted.message_uid in (" + uidToQuery + ")" +
									  " and worker_email.id = ? ";
			  
			  PreparedStatement ps1 = con.prepareStatement(query,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			  ps1.setInt(1, accountID);
			  ps1.setInt(2, accountID);
			  
			  long start = System.currentTimeMillis();
			  ResultSet rs = ps1.executeQuery();
			  long stop = System.currentTimeMillis();
			  System.out.println("SQL to :"+(stop-start));
			  rs.beforeFirst();
			  Vector<Message> outOfDate = new Vector<Message>();
			  
			  Iterator<Entry<String, Message>> iter = messages.entrySet().iterator();
			  // A day is 86,400,000 ms; the cast to long keeps the product from overflowing int:
			  // 30 days is 2,592,000,000 ms, above the int maximum.
			  Date dateBefore = new Date(new Date().getTime() - (long)we.getDeleteAfterDay() * 1000L * 60L *60L *24L);
			  while (iter.hasNext()) {
				  Entry<String,Message> l = iter.next();
				  Date d;
				  String mi2=null;
				  try {
					  mi2 = ((MimeMessage)l.getValue()).getMessageID();
				  } catch (MessagingException e) {
					  
					mi2 = "(wystapil problem z pobraniem message-id)";
					Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName, "ERROR: problem z pobraniem getMessageID - " + Logger.stack2string(e));
				  }
				  // Messages without any stored row get the current time from GetDateFromDataset
				  // and are never before the cutoff, so they are kept.
				  d = GetDateFromDataset(rs, l);
				  if (d.before(dateBefore)){
					  outOfDate.add(messages.get(l.getKey()));
				  }
			  }
			  
			  rs.close();
			  rs = null;
			  return outOfDate;
		  }catch(SQLException s){
			  Logger.log(we.getID(), LogLevel.ERROR, tagClass, methodName,"Błąd podczas odczytu bazy danych:\n" + Logger.stack2string(s));
			  return new Vector<Message>();
		  }finally{
			  ConnectionManager.returnConnection(con);
		  }
	  }
	  
	  private Date GetDateFromDataset(ResultSet rs, Entry<String,Message> l) throws SQLException{
		  // Returns the date of the first row with the same trimmed UID, rescanning from the start
		  // each time; with no such row, the current time.
		  rs.beforeFirst();
		  while (rs.next()){
			  if (rs.getString("message_uid").trim().compareTo(l.getKey()) == 0){
				  return rs.getDate("date_create");
			  }
		  }
		  return new Date();
	  }
	

	private void AddToEmailsRecivedInError(Message message) {
		// Appends to the error list on the shared WorkerEmail; fetchNewMessagesWithError retries
		// that list for POP3.
		we.getEmailsReceivedInError().add(message);

	}


	private void refreschFolder(Folder folder) {
		String methodName = "refreschFolder";
		Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call, folder=" + folder.getFullName());

		// Closes the folder, expunging when the account deletes fetched mail, then reopens it
		// read-write; the pair is retried once.
		try {
			if (folder.isOpen())
				folder.close(we.isDeleteMsg());
			if (!folder.isOpen())
				folder.open(Folder.READ_WRITE);
			Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,
					"Otworzono folder " + folder.getFullName()
							+ ", serwer (Nazwa: " + we.getServer() + ", login: "
							+ we.getLogin() + ", protocol" + we.getProtocol()
							+ "):\n");
		} catch (MessagingException e) {
			Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
					"Nie udało sie otworzyć folderu próbuje ponownie "
							+ folder.getFullName() + ", serwer (Nazwa: "
							+ we.getServer() + ", login: " + we.getLogin()
							+ ", protocol" + we.getProtocol() + "):\n"
							+ Logger.stack2string(e));

			try {
				if (folder.isOpen())
					folder.close(we.isDeleteMsg());
				if (!folder.isOpen())
					folder.open(Folder.READ_WRITE);
				Logger.log(we.getID(), Logger.LogLevel.INFO, tagClass, methodName,
						"Otworzono folder " + folder.getFullName()
								+ ", serwer (Nazwa: " + we.getServer()
								+ ", login: " + we.getLogin() + ", protocol"
								+ we.getProtocol() + "):\n");
			} catch (MessagingException e2) {
				Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
						"Nie udało sie otworzyć folderu "
								+ folder.getFullName() + ", serwer (Nazwa: "
								+ we.getServer() + ", login: " + we.getLogin()
								+ ", protocol" + we.getProtocol() + "):\n"
								+ Logger.stack2string(e2));
			}
		}
	}

	public int fetchNewMessagesWithError() {
		String methodName = "fetchNewMessagesWithError";
		Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, methodName, "call");		
		
		// Retries POP3 messages that failed to save. After the action group is found or created,
		// messages already in email or email_deleted leave the queue and the rest are saved, one
		// transaction each; saved messages are removed and failures stay for the next run.
		Connection connection = ConnectionManager.getConnectionForTransaction();
		try {
			int retVal = 0;
			Folder folder = null;
			// ponowne zapisywanie dotyczy tylko protokołu POP3 (0)
			if (we.getProtocol() != 0) {
				return retVal;
			}
			// Nothing queued: return before connecting.
			if (we.getEmailsReceivedInError().isEmpty()) {
				return retVal;
			}
			try {
				// The result is not checked; a failure surfaces when opening INBOX.
				connectStore();
				folder = store.getDefaultFolder().getFolder("INBOX");				
				try {
					folder.open(Folder.READ_WRITE);
				} catch (MessagingException e) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
							"Nie udało sie otworzyć folderu (może pop3 nie obsługuje folderów do zapisu)"
									+ folder.getFullName() + ", serwer (Nazwa: "
									+ we.getServer() + ", login: "
									+ we.getLogin() + ", protocol"
									+ we.getProtocol() + "):\n"
									+ Logger.stack2string(e));				
					retVal = 0;
					return retVal;
				}

				connection.setAutoCommit(false);
				try {
					// Runs in the connection's transaction and is committed below before any
					// message work.
					actionGroupID = findOrCreateActionGroup(connection);					
				} catch (SQLException e) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, "Nie udało się znaleźć ani utworzyć sprawy 'E-mail':\n" + Logger.stack2string(e));
					try {
						folder.close(we.isDeleteMsg());
						connection.rollback();
					} catch (MessagingException e1) {
						Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer()
								+ ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e1));
					}
					return retVal;
				}
				Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName,
						"Utworzono grupę akcji dla E-maili");
				connection.commit();
				// This INBOX handle is closed; each queued message is then handled through its own
				// folder object.
				folder.close(false);
				
				// wiadomosci sa kluczowane po uid POP3, a nastepnie
				// pozostawione zostaja tylko te, ktore nie znajduja sie
				// w bazie danych
				Map<String, Message> mapKeysForMessage = new HashMap<String, Message>();				
				Vector<Message> messagesWithoutUid = new Vector<Message>();
				for (Iterator<Message> iterator = we.getEmailsReceivedInError()
						.iterator(); iterator.hasNext();) {
					// A message whose UID cannot be read is left out of the map but stays queued. A
					// repeated UID keeps only the last message with it.
					Message message = iterator.next();
					try {
						// The message's folder is closed, expunging if deletion is on, and
						// reopened read-write so getUID can be read.
						folder = message.getFolder();
						try {
							if (folder.isOpen())
								folder.close(we.isDeleteMsg());
							if (!folder.isOpen())
								folder.open(Folder.READ_WRITE);
						} catch (Exception e) {
							Logger.log(we.getID(), Logger.LogLevel.ERROR,
									Logger.stack2string(e));
						}
						// A message whose UID cannot be read leaves the map but stays queued
						// through messagesWithoutUid; a repeated UID keeps only the last message.
						String key = ((POP3Folder)folder).getUID(message);
						mapKeysForMessage.put(key, message);
					} catch (Exception e) {
						messagesWithoutUid.add(message);
						Logger.log(we.getID(), Logger.LogLevel.ERROR,
								Logger.stack2string(e));
					}
				}
				// true makes the check cover email and email_deleted, so messages saved or deleted
				// since the failure leave the queue.
				Vector<Message> messagesNotInDb = isPopMessageInDB(
						we.getID(), mapKeysForMessage, folder, true);
				// Messages without a readable UID are kept for another attempt.
				messagesNotInDb.addAll(messagesWithoutUid);

				// The queue is replaced by a new list; iterator.remove below takes out each
				// message once it is saved.
				we.setEmailsReceivedInError(new ArrayList<>(messagesNotInDb));
				for (Iterator<Message> iterator = we.getEmailsReceivedInError()
						.iterator(); iterator.hasNext();) {
					try {
						Message message = iterator.next();
						String uid = "";
						folder = message.getFolder();
						
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY,
							tagClass,
							methodName,
							"ustawienie flagi SEEN : " +
						message.isSet(Flags.Flag.SEEN)
						+", temat wiadomosci : " +  message.getSubject());
						try {
							if (folder.isOpen())
								folder.close(we.isDeleteMsg());
							if (!folder.isOpen())
								folder.open(Folder.READ_WRITE);
						} catch (Exception e) {
							Logger.log(we.getID(), Logger.LogLevel.ERROR,
									Logger.stack2string(e));
						}
						// Read after reopening its folder; a failure goes to the catch and the
						// message stays queued.
						uid = ((POP3Folder)folder).getUID(message);

						Logger.log(
								we.getID(),
								Logger.LogLevel.NOTIFY,
								tagClass,
								methodName,
								"Utworzono grupę akcji dla E-maili "
										+ message.getMessageNumber());

						int worker_id = we.getWorkerID();
						// Unlike saveToDbMsg, which files POP3 mail under the inbox folder id, the
						// database folder here comes from the server folder name.
						int folderID = imap_FindOrCreateFolder(worker_id,
								folder.getFullName(), folder);

						// Skipped messages stay queued, because only a full save reaches
						// iterator.remove.
						if (folderID == 0) {
							connection.rollback();
							Logger.log(
									we.getID(),
									Logger.LogLevel.ERROR,
									tagClass,
									methodName,
									"Błąd podczas sekwencji zapisu maila do bazy - mail pominięty :2,5s");
							continue;
						}
						// Same saving steps as saveToDbMsg, with 'pop3' stored as imap_host.
						EmailInserter emailInserter = new EmailInserter(connection, utils, we.getID());
						int emailId = Utils.getNextID(connection, "email");
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono akcję dla maila.");
						
						Vector clientIds = utils.FindClientForMail(message);
						if (!emailInserter.saveEmailToDB(uid, emailId, message,
								folderID, we.getID(), clientIds, folder.getFullName(), "pop3")) {
							connection.rollback();
							Logger.log(
									we.getID(),
									Logger.LogLevel.ERROR,
									tagClass,
									methodName,
									"Błąd podczas sekwencji zapisu maila do bazy - mail pominięty :2");
							continue;
						}
						Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, "Utworzono wpis w tabeli email dla wiadomości email_id:"+emailId);
						//utworzenie wlasciwej akcji
						int actionId = CreateAction(actionGroupID, we, emailId, message, connection);
						
						// Rolls back the email row written on the same connection.
						if ( actionId == 0) {
							// jeśli nie udało się utworzyć akcji, to trzeba zrobić rollback aby zachować transakcyjność			
							connection.rollback();
							Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
									"Błąd podczas sekwencji zapisu maila do bazy - mail pominięty :3");
							continue;
						}

						try {
							emailInserter.level = 0;
							String fromAddress = "<brak adresu>";//zmienna robocza zawierająca nadawcę
							if (message.getFrom() != null && message.getFrom().length > 0)
								fromAddress = message.getFrom()[0].toString();
							
							Logger.log(
									this.we.getID(),
									Logger.LogLevel.INFO,
									this.tagClass,
									methodName,
									"Zapisywanie wiadomości email."
											+ "message_uid" + uid
											+ " - " + message.getSentDate() + ":"
											+ message.getSubject()
											+ ":" + fromAddress + " do bazy");

							// Saving the parts must not change SEEN, so the flag is restored
							// afterwards.
							boolean tmpSeenFlag = message.isSet(Flags.Flag.SEEN);
							emailInserter.saveMailPart(message,
									emailInserter.level, emailId);
							message.setFlag(Flags.Flag.SEEN, tmpSeenFlag);
							// Counted once the parts are saved, before the commit.
							retVal++;
							boolean seenFlag = message.isSet(Flags.Flag.SEEN);
							
							// dla POP3 flaga jest odwracana, zeby warunek ponizej
							// byl spelniony dla wiadomosci bez flagi SEEN
							if (we.getProtocol() == 0) {
								seenFlag = !seenFlag;
							}
							// reguly uruchamiamy dla nieprzeczytanej wiadomosci
							// z Inboxa (IMAP) lub dla wiadomosci bez flagi SEEN (POP3)
							if ((folderID == Utils.findOrCreateInboxFolder(we.getWorkerID())
									&& we.getProtocol() != 0 && !seenFlag)
									|| (we.getProtocol() == 0 && seenFlag)) {
								// Rules run on the same connection, so a rule failure rolls back
								// this message too.
								Logger.log(
										we.getID(),
										Logger.LogLevel.INFO,
										tagClass,
										methodName,
										"Reguły dla wiadomości email."
												+ "message_uid " + uid);
								RuleEmailProxy emailData = null;
								emailData = RulesUtils.getEmailData(message,
										emailId, folderID);
								if (emailData == null) {
									Logger.log(
											we.getID(),
											Logger.LogLevel.ERROR,
											tagClass,
											methodName,
											"Błąd podczas odczytu danych maila dla reguł wiadomości (emailProxy==null) - regułki pominięte dla tej wiadomości");
								} else {
									RulesUtils rulesUtils = new RulesUtils(
											session, we, store, utils);
									rulesUtils.ExecInRules(emailData,
											message.getFolder(), message, connection);
								}
							}
						} catch (Exception e) {
							String fromAddress2 = "<brak adresu>";
							if (message.getFrom() != null && message.getFrom().length > 0)
								fromAddress2 = message.getFrom()[0].toString();
							Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, 
									"Błąd podczas zapisywania wiadomości: " + message.getSentDate()
									+ ":"+  message.getSubject() + ":"+  fromAddress2
									+" (serwer: " + we.getServer() + ", login: " + we.getLogin()
									+ "):\n" + Logger.stack2string(e));
							connection.rollback();
							Logger.log(
									we.getID(),
									Logger.LogLevel.ERROR,
									tagClass,
									methodName,
									"Błąd podczas sekwencji zapisu maila do bazy - mail pominięty :4");
							continue;
						}
						
	
						//Uaktualnienie akcji poprzez dodanie informacji o załączniku typu E-mail
						emailInserter.updateActionDesc(actionId);
						
						// One commit per message, so messages committed earlier stay saved if a
						// later one fails. The message is marked for removal only after it.
						connection.commit();

						// jezeli ustawienie usuwania z serwera jest prawdziwe,
						// uzywamy metody setFlag z ustawieniem flagi DELETED
						// jako wartosc true
						if (we.isDeleteMsg()) {
							// Flagged only after the commit, so a failed save never marks the
							// message for removal.
							message.setFlag(Flags.Flag.DELETED, true);
							if (!message.isSet(Flags.Flag.DELETED)) {
								Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName,
										"Błąd podczas usuwania emaila z serwera - flaga DELETED nie została"
												+ " poprawnie ustawiona");
							} else {
								Logger.log(we.getID(), Logger.LogLevel.INFO, "Usuwam email");
							}
						}

						Logger.log(we.getID(), Logger.LogLevel.INFO,
								tagClass, methodName, "Zapisano wiadomość "
										+ "email.message_uid " + uid
										+ " do bazy dla worker ID="
										+ worker_id);

						Logger.log(we.getID(), Logger.LogLevel.INFO,
								tagClass, methodName, "Zapisano wiadomość "
										+ "email.message_uid " + uid
										+ " do bazy");
						// Removes the saved message from the queue.
						iterator.remove();

					} catch (Exception e) {
						// Rolls back this message's work; the message stays queued for the next
						// call.
						connection.rollback();
						Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
								"Błąd podczas pobierania wiadomości:\n"
										+ Logger.stack2string(e));
					}
					System.gc();
				}
				// The folder used last is expunged when deletion is on, which removes the flagged
				// messages from the POP3 server.
				try {
					if (folder.isOpen()) {
						if (we.isDeleteMsg()) {
							Message[] deletedMessages = folder.expunge();
							Logger.log(we.getID(), Logger.LogLevel.NOTIFY, tagClass, methodName, 
									"Zostało usuniętych na serwerze " + deletedMessages.length 
									+ " wiadomości z folderu : " + folder.getName());
						}
						folder.close(false);
						Logger.log(we.getID(), Logger.LogLevel.INFO,
								tagClass, methodName, "Zamykanie folderu "
										+ folder.getName());
					}
				} catch (MessagingException e) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
							"Błąd podczas zamykania folderu " + folder.getName());
					retVal = 0;
				}

			} catch (Exception e) {
				Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
						"Błąd podczas pobierania wiadomości:\n"
								+ Logger.stack2string(e));

				try {
					// folder may still be null when the failure came before INBOX was fetched.
					if (folder != null && folder.isOpen()) {
						folder.close(we.isDeleteMsg());
						Logger.log(we.getID(), Logger.LogLevel.INFO,
								tagClass, methodName, "Zamykanie folderu");
					}
				} catch (MessagingException e2) {
					Logger.log(we.getID(), Logger.LogLevel.ERROR, tagClass, methodName,
							"Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer()
									+ ", login: " + we.getLogin() + "):\n"
									+ Logger.stack2string(e2));
					retVal = 0;
				}
			}
			return retVal;
		}finally {
			ConnectionManager.returnConnection(connection);
		}
	}

	/**
	 * Removes database rows for emails that no longer exist in the given folder.
	 * imap_DeleteNonExistEmails turns autocommit back on itself; whatever is still open is
	 * committed when the connection goes back to the pool, which happens even on failure.
	 */
	public void deleteEmailFromDb(Folder currentFolder) {
		Connection connection = ConnectionManager.getConnectionForTransaction();
		try {
			connection.setAutoCommit(false);
			// The folder's full name is compared with email.imap_path, so only emails stored for
			// this server folder are checked.
			imap_DeleteNonExistEmails(connection, currentFolder.getFullName());
		} catch (SQLException e) {
			Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd " + Logger.stack2string(e));
		} catch (Exception e) {
			Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd " + Logger.stack2string(e));
		} finally {
			ConnectionManager.returnConnection(connection);
		}
		
	}
}
