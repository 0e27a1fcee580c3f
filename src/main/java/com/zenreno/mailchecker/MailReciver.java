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

/**
 * Klasa odpowiedzialna za odbieranie poczty i obsługe w zwiazku z ną.
 */
public class MailReciver {

    /**
     * nazwa klasy
     */
    private String tagClass = "MailReceiver";

    private PreparedStatement psUpdateEmailUID;

    private ResultSet rsEmails;
    private ResultSet rsDBMessageHeaders;

    /**
     * Sklep Java Mail (pop3 lub imap) skrzynki pocztowej.
     */
    public volatile Store store;
    private int actionGroupID;
    private int lastDeletedEmailCount;
    private Session session;
    private Properties props;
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

    private String[] imapFolderUnsupportedChars = {"+", "%", "$"};

    /**
     * Fixed when the receiver is constructed, not on each use.
     */
    private Timestamp ts = new Timestamp(new Date().getTime());
    /**
     * Set by connectStore from the store's default folder.
     */
    private char FolderSeparator;
    private Utils utils;

    /**
     * @param we WorkerEmail object contains connection data and mailbox credentials.
     */
    public MailReciver(WorkerEmail we) {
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
        // Must be assigned before fetchUserDefaultFolders, which reads we for logging and for the
        // worker id.
        this.we = we;
        utils = new Utils();
        fetchUserDefaultFolders();
        // rp becomes the defaults of a new Properties object, so the puts below stay local to this
        // mailbox and never reach rp or the JVM system properties.
        props = new Properties(rp);
        MailSSLSocketFactory sf = null;

        // Only the exact lowercase "ssl" and "starttls" select encryption, and any other value
        // gives a plain connection. The value must not be null.
        if (we.getCryptographic_protocols().equals("ssl")) {

            try {

                sf = new MailSSLSocketFactory();
            } catch (GeneralSecurityException ex) {

                Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver | Błąd podczas przygotowywania MailSSLSocketFactory" + Logger.stack2string(ex));
            }

            // Protocol 0 means pop3 and 1 means imap, matching the store chosen below. Any other
            // value sets no port or timeouts and leaves store null.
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
            if (we.getCryptographic_protocols().equals("starttls")) {
                switch (we.getProtocol()) {
                    case 0:
                        props.put("mail.pop3.port", String.valueOf(we.getServer_port()));
                        props.put("mail.pop3.ssl.enable", "false");
                        props.put("mail.pop3.starttls.enable", "true");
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

        // The same lTimeout value, in milliseconds, limits connect, read and write.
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

        session = javax.mail.Session.getInstance(props, null);

        session.getProperties().setProperty("mail.mime.address.strict", "false");
        session.getProperties().setProperty("mail.mime.decodetext.strict", "false");
        session.getProperties().setProperty("mail.mime.charset", "UTF-8");
        session.getProperties().setProperty("mail.mime.encodeeol.strict", "false");

        // Unlike the session properties above, these change the whole JVM, so they affect every
        // mail session in the process and not just this mailbox.
        System.setProperty("mail.mime.decodetext.strict", "false");
        System.setProperty("mail.mime.multipart.allowempty", "true");
        System.setProperty("mail.mime.decodeparameters", "true");
        System.setProperty("mail.mime.encodefilename", "true");

        try {
            Connection con = ConnectionManager.getConnection();
            try {
                // Every known address paired with its worker id. UNION removes duplicate (id,
                // email) pairs, and the 'Nieznany' filter applies only to the worker table.
                rsEmails = con.prepareStatement("SELECT id, email FROM worker WHERE email <> 'Nieznany' UNION SELECT worker_id as id, email FROM worker_email", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)
                        .executeQuery();
            } catch (SQLException ex) {
                Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver | Błąd podczas przygotowywania zapytania:\n" + Logger.stack2string(ex));
            } finally {
                ConnectionManager.returnConnection(con);
            }

            //Pobieranie sklepu
            try {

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
        // Every new receiver starts with action group 0.
        actionGroupID = 0;
    }


    /**
     * Ustawnia defaultowe wartosci folderow imap (inbox, sent, drafts, trash)
     * i pobiera z bazy danych foldery docelowe workera.
     */
    private void fetchUserDefaultFolders() {
        Logger.log(we.getID(), Logger.LogLevel.DEBUG, tagClass, "fetchUserDefaultFolders", "call");
        this.imap_folders = new String[4];
        this.imap_folders[0] = "INBOX";
        this.imap_folders[1] = "Sent";
        this.imap_folders[2] = "Drafts";
        this.imap_folders[3] = "Trash";

        // Upper-case twins of imap_folders at the same indexes, for case-insensitive name
        // matching.
        this.imap_foldersUpper = new String[4];
        this.imap_foldersUpper[0] = "INBOX";
        this.imap_foldersUpper[1] = "SENT";
        this.imap_foldersUpper[2] = "DRAFTS";
        this.imap_foldersUpper[3] = "TRASH";

        this.db_folders = new String[4];
        Connection trnDB = ConnectionManager.getConnection();
        PreparedStatement selectF;
        try {
            // Rows with status 0 or 4 are excluded. Of the rest, only statuses 1, 2, 5 and 3 are
            // used, filling slots 0 to 3 in the same order as imap_folders: inbox, sent, drafts,
            // trash.
            selectF = trnDB.prepareStatement("select name,status from email_folder  where worker_id=? and status<>0 and status<>4", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            selectF.setInt(1, we.getWorkerID());


            ResultSet srtmp = selectF.executeQuery();
            srtmp.beforeFirst();
            // If several rows share a status, the last one read wins. Slots with no matching row
            // stay null, and on an SQLException the whole array stays null.
            while (srtmp.next()) {
                switch (srtmp.getInt("status")) {
                    case 1:
                        this.db_folders[0] = srtmp.getString("name");
                        break;
                    case 2:
                        this.db_folders[1] = srtmp.getString("name");
                        break;
                    case 3:
                        this.db_folders[3] = srtmp.getString("name");
                        break;
                    case 5:
                        this.db_folders[2] = srtmp.getString("name");
                        break;
                }
            }
        } catch (SQLException ex) {
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "MailReciver | fetchUserDefaultFolders : " + Logger.stack2string(ex));
        } finally {
            ConnectionManager.returnConnection(trnDB);
        }

    }

    /**
     * Nawiązuje połączenie ze Sklepem Java Mail i pobiera separator folderow.
     * @return boolean Czy polaczyl sie z serwerem.
     */
    private synchronized boolean connectStore() {
        try {
            if (!this.store.isConnected()) {
                this.store.connect(we.getServer(), we.getLogin(), we.getPassword());
                Logger.log(we.getID(), Logger.LogLevel.INFO, "Połączono z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + ")");
            }

        } catch (IllegalStateException iE) {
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
            // AuthenticationFailedException is a subclass of MessagingException, so this catch
            // must stay above the general one or it becomes unreachable and the code no longer
            // compiles.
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
            // The separator is read on every call, even when the store was already connected. The
            // method returns true only once the separator has been read.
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
        Connection trnDB = ConnectionManager.getConnection();
        try {
            // max() always yields exactly one row, which is NULL when no active address matches.
            // The getObject check keeps that from being read as 0, so the result is then -1. When
            // several addresses are active, the highest id is returned.
            String query = "select max(id) as idd from worker_email where worker_id=? and active=-1 LIMIT 1";
            PreparedStatement ps = trnDB.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iWorkerID);
            ps.execute();
            int id_email = -1;
            ps.getResultSet().beforeFirst();
            while (ps.getResultSet().next()) {
                if (ps.getResultSet().getObject("idd") != null) {
                    id_email = ps.getResultSet().getInt("idd");
                }
            }
            return id_email;
        } catch (SQLException ex) {
            // Database errors also give -1, the same as when no address is found.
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
     * @param iActionInputType wartosc zapisywana w action.email_id.
     * @param m email message.
     * @param conDB The database connection.
     * @return int ID nowej akcji lub 0 w razie bledu.
     */
    static int CreateAction(final int iIdActionGroup, WorkerEmail we, int iActionInputType, Message m, Connection conDB) {
        // Only messages in a folder named INBOX, in any case, count as incoming. For any other
        // folder only the action row is inserted.
        boolean bIncomming = m.getFolder().getName().equalsIgnoreCase("INBOX");

        int id_act = Utils.getNextID(conDB, "action");
        int id_wfa = Utils.getNextID(conDB, "workflow_action");
        // Reserved up front, but this id is used only on the incoming path.
        int nextID_wfag = Utils.getNextID(conDB, "workflow_action_group");
        String sodsequence = "";

        try {
            // Builds the sequence name from the lowest matching doc_counter id and the database's
            // current year. For example, id 7 gives doc_counter_7_ followed by the four-digit
            // year. The aggregate always returns one row, so rs.first() always finds one.
            String query = "select ('doc_counter_' || min(doc_counter.id) || '_' || to_char(now(), 'yyyy')) as docSeq FROM doc_counter, action_group ag INNER JOIN company c "
                    + "ON c.id=ag.company_id  "
                    + "WHERE doc_type=29 and doc_counter.active=-1 and doc_counter.status=1 and doc_counter.meta_setting_id=(CASE WHEN c.meta_setting_id IS NULL then (SELECT min(id) FROM meta_setting)"
                    + " ELSE c.meta_setting_id END)  AND ag.id=" + iIdActionGroup;

            ResultSet rs = conDB.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery();
            rs.first();
            sodsequence = rs.getString("docSeq");
            rs.close();

            ResultSet tmp_doc_sequence = conDB.prepareStatement("select * FROM pg_class where "
                    + "relname='" + sodsequence + "'", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE).executeQuery();

            // A missing sequence is created before the workflow group insert below, because
            // nextval on it would fail otherwise. The year comes from the database clock so that
            // it matches the year inside sodsequence.
            if (!tmp_doc_sequence.first()) {
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, "Nie znaleziono sekwencji: " + sodsequence);
                tmp_doc_sequence.close();
                ResultSet tmp2 = conDB.prepareStatement("select to_char(now(), 'yyyy')as dateYear",
                        ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_UPDATABLE).executeQuery();
                tmp2.first();
                String year = tmp2.getString("dateYear");
                tmp2.close();
                conDB.prepareStatement("select create_seq(29, '" + year + "')").executeQuery();
                Logger.log(we.getID(), Logger.LogLevel.NOTIFY, "Utworzono sekwencję: " + sodsequence);
            }

            //grupe workflow tworzymy tylko dla przychodzących
            if (bIncomming) {
                // The group number is prefix + next sequence value + '/' + year + suffix. For
                // example, prefix "WF", value 12 and an empty suffix give "WF12/" followed by the
                // year.
                PreparedStatement statement = conDB.prepareStatement("INSERT INTO workflow_action_group "
                        + "select ?, now(), null,  num_prefix||nextval( ? )||'/'||to_char(now(), 'yyyy')||num_suffix,  doc_counter.meta_setting_id, doc_counter.id "
                        + " FROM doc_counter, action_group ag INNER JOIN company c ON c.id=ag.company_id  "
                        + "WHERE  doc_type=29 and doc_counter.active=-1 and doc_counter.status=1  and doc_counter.meta_setting_id=(CASE WHEN c.meta_setting_id IS NULL then (SELECT min(id) FROM meta_setting)"
                        + " ELSE c.meta_setting_id END)  "
                        + "AND ag.id=?");
                statement.setInt(1, nextID_wfag);
                statement.setString(2, sodsequence);
                statement.setInt(3, iIdActionGroup);
                statement.execute();
            }

            query = "INSERT INTO action (id, action_group_id, author_id, client_id, date_op, date_in, action_type_id, priority_id, currency_id, email_id,input) VALUES(?, ?, ?, "
                    + "(SELECT MIN(cl.id) FROM client cl, department d, company cmp WHERE cl.department_id = d.id and d.company_id = cmp.id and cmp.status = 2 and d.status = 0 and cl.status = abs(cmp.company)), "
                    + "?, ?, (SELECT Min(id) FROM action_type WHERE status = 29), (SELECT Min(id) FROM priority WHERE status=1), (SELECT id FROM currency WHERE status=1), ?, 1)";
            PreparedStatement statement = conDB.prepareStatement(query);

            java.sql.Timestamp dateIn = null;
            try {
                // When the message has no received date, the NullPointerException is caught and
                // the current time is used. The same value fills both date_op and date_in.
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
            statement.setInt(6, iActionInputType);
            statement.execute();

            // This one statement is reused for up to three rows. JDBC keeps parameter values
            // between executions, so every execution sets all ten placeholders again.
            statement = conDB.prepareStatement("INSERT INTO workflow_action (id, action_id, action_next_id, workflow_action_group_id, level, worker_id, action_status_id, date_remember,"
                    + " author_id, next, action_type_id, next_step_type, date_exec_plan, date_exec_end) VALUES (?, ?, ?, ?, 0, ?, (SELECT Min(id) FROM action_status WHERE status = ?), "
                    + "to_timestamp(now(), 'YYYY-MM-DD HH24-MI-SS'), ?, ?, (SELECT id FROM action_type WHERE status = ?), ?, to_timestamp(now(), 'YYYY-MM-DD HH24-MI-SS'),"
                    + " to_timestamp(now()+ interval '15 minute', 'YYYY-MM-DD HH24-MI-SS'))");

            if (bIncomming) {
                // First row: the incoming action itself, with no next action and no action type,
                // in the new workflow group.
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
                // Only a positive id from getReplyToID adds a row. That row links the earlier
                // action irt to the new action id_act.
                if ((irt = MailReciver.getReplyToID(m, we, conDB)) > 0) {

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

                // Last row: the process root, with no action of its own, pointing to the new
                // action as its next step.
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
            Logger.log(we.getID(), Logger.LogLevel.ERROR, "Błąd podczas tworzenia akcji:\n" + Logger.stack2string(ex));
            // 0 signals failure to callers, and id_act is returned for both incoming and other
            // messages.
            return 0;
        }
        return id_act;
    }

}
