/*
 * Runs the MailChecker service: it reads one XML configuration section chosen on the command line,
 * sets up logging and the connection pool, then loops forever with a five-second pause between
 * passes. Each pass starts per-account receive, synchronize and cleanup threads, and starts the
 * outgoing-mail threads once their intervals have passed. main reads the configuration before it
 * creates the logger, the connection manager and the account list, in that order. The static
 * fields hold the sender threads and the vector of messages being sent, which worker threads
 * share, and getActualSendMessageSql turns that vector into an SQL id list.
 */
package com.zenreno.mailchecker;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Main executable class for MailChecker
 */
public class mailchecker {
    // Single configuration object for all application components
    public static Config config;

    // Worker threads
    static volatile GetMessageForSendThread getMessageForSendThread = new GetMessageForSendThread(true);
    /**
     * The thread built with false serves the error-retry path on the ErrSendInterval minute
     * schedule, while the one built with true serves the path logged as sending only messages
     * without send errors.
     */
    static volatile GetMessageForSendThread getMessageForSendThreadError = new GetMessageForSendThread(false);
    /**
     * Stays null until the first statement of main assigns it, and the loop calls isAlive on it,
     * so that assignment must come first.
     */
    static volatile GetMimeMessageForSendThread getMimeMessageForSendThread;

    /**
     * Vector holding all outgoing messages that are currently being processed and sent.
     */
    public static volatile Vector<SendMessage> actualSendMessage = new Vector<SendMessage>();

    public static Vector<Integer> emailIdsAfterSendReport;

    /**
     * MailChecker entry point
     *
     * @param args command-line arguments specifying the configuration file and section
     */
    public static void main(String[] args) {

        // Initialize mail-sending threads
        getMimeMessageForSendThread = new GetMimeMessageForSendThread();

        System.out.println("STARTN");
        
        // Install global uncaught-exception handler
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());

        // Validate command-line arguments
        if ((args.length != 1) && (args.length != 2)) {
            // Only one or two arguments are accepted. Anything else prints usage and exits with
            // status 1, so args[0] below always exists.
            System.out.println("Nieprawidłowe wywołanie!");
            System.out.println("Użycie: mailchecker <plik_konfiguracyjny> [<nazwa_sekcji_konfiguracyjnej>] | -v");
            System.exit(1);
        }

        // If the argument is "-v", print the version and exit
        if (args[0].equals("-v")) {
            // Only the first argument is checked for -v, so a second argument after -v is ignored.
            System.out.println("MailChecker wersja: " + Version.version + " " + Version.dateCompile);
            System.exit(0);
        }

        String configPath = args[0];
        // With only a file path given, the section named default is looked for.
        String configSection = "default";

        if (args.length > 1) {
            configSection = args[1];
        }

        // Only existence is checked here. A directory or unreadable file fails later at
        // FileInputStream, and the catch below turns that into exit status 1.
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            System.out.println("Podany plik konfiguracyjny '" + configPath + "' nie istnieje.");
            System.exit(1);
        }

        // ============================================= //
        // Read configuration parameters for MailChecker //
        // ============================================= //
        try {
            InputSource configSource = new InputSource(new FileInputStream(configFile));
            DomConfigParser configParser = new DomConfigParser();
            DOMParser domParser = new DOMParser();
            domParser.parse(configSource);

            Document configDom = domParser.getDocument();

            // Read configuration from <conf> root if present
            if (configDom.getElementsByTagName("conf").getLength() > 0) {
                // A conf element anywhere in the document takes precedence: the first one is
                // parsed and the section argument is ignored.
                config = configParser.parseConfig(configDom.getElementsByTagName("conf").item(0));
            }
            else {
                // Otherwise search for the MailChecker section matching the section name
                for (int i = 0; i < configDom.getElementsByTagName("MailChecker").getLength(); i++) {
                    // Section names match without regard to case. If several match, the last one
                    // wins, and if none match, the missing section is reported.
                    if (configDom.getElementsByTagName("MailChecker").item(i).getAttributes().getNamedItem("Name").getNodeValue().equalsIgnoreCase(configSection)) {
                        // A MailChecker element without a Name attribute makes getNamedItem return
                        // null, and the resulting exception ends up in the read-error catch below.
                        config = configParser.parseConfig(configDom.getElementsByTagName("MailChecker").item(i));
                    }
                }
                // config starts null and only the loop above assigns it, so null here means no
                // section name matched.
                if (config == null) {
                    System.out.println("W pliku konfiguracyjnym '" + configPath + "' nie ma sekcji '" + configSection + "'.");
                    System.exit(1);
                }
            }

        }
        catch (Exception e) {
            // Any parse, I/O or lookup failure while reading the configuration prints the
            // exception and exits with status 1.
            System.out.println("Błąd podczas odczytu pliku konfiguracyjnego:\n" + e);
            System.exit(1);
        }

        // Initialize logger
        new Logger();

        // Blank lines written through worker 0 separate this run's log output from earlier output.
        Logger.loggerWorkerMap.get(0).savelog("\n\n");

        // Log program startup
        Logger.loggerWorkerMap.get(0).program_log = "Uruchomiono MailChecker wersja: " + Version.version + " " + Version.dateCompile + " MailChecker ID:" + config.getMailcheckerId();
        // The startup text is kept in program_log on worker 0 and also logged at INFO level.
        Logger.log(Logger.LogLevel.INFO, Logger.loggerWorkerMap.get(0).program_log);
        Logger.loggerWorkerMap.get(0).savelog("\n\n");

        // ================================ //
        // MAIL CHECKER MAIN EXECUTION LOOP //
        // ================================ //

        Date actualSendMailTime = new Date(1, 1, 1);
        // The deprecated Date(year, month, day) constructor counts years from 1900, so these three
        // timestamps fall early in 1901. Because they lie far in the past, every send condition is
        // true on the first pass and the senders start at once.
        Date actualSendMimeMailTime = new Date(1, 1, 1);
        Date actualErrorSendMailTime = new Date(1, 1, 1);

        // The loop always sleeps a fixed 5000 ms. This value only appears in the startup log line.
        int actualSleepSec = config.getSendInterval();
        // Created before the loop, whose daily maintenance calls ConnectionManager.getConnection.
        new ConnectionManager(config);

        // Load list of accounts to process
        AccountList alist = new AccountList();

        // getDay returns 0 to 6, so -1 makes the daily block run on the first pass and lets that
        // block skip the mailbox reset on that pass.
        int day = -1;

        // This thread is not started here. On the first pass isAlive is false, so the loop
        // replaces it with a new instance and starts that.
        DeleteNotUseConnectionThread deleteNotUseConnectionThread = new DeleteNotUseConnectionThread();

        // Units differ: receive interval in minutes, send interval in seconds, error-send interval
        // in minutes, and a timeout kept in milliseconds but printed in seconds.
        Logger.log(Logger.LogLevel.INFO, "Opoznienia: RecvI=" + config.getInterval() + "m"
                + ", SendI=" + config.getSendInterval() + "s"
                + ", ESendI=" + config.getErrSendInterval() + "m"
                + ", Sleep=" + actualSleepSec + "s, TimeOut = " + config.getTimeOut() / 1000L + "s");

        // main loop
        while (true) {

            Date actualTime = new Date(System.currentTimeMillis());

            boolean sendInError = false;
            boolean sendInNotError = false;
            boolean sendMimeMail = false;

            // Minutes become milliseconds, so an ErrSendInterval of 30 requires more than
            // 1,800,000 ms since the last error-send start.
            if (actualTime.getTime() > actualErrorSendMailTime.getTime() + config.getErrSendInterval() * 60L * 1000L) {
                sendInError = true;
            }

            // The send interval is in seconds, so a value of 60 requires more than 60,000 ms since
            // the last start.
            if (actualTime.getTime() > actualSendMailTime.getTime() + config.getSendInterval() * 1000L) {
                sendInNotError = true;
            }

            // MIME sending uses the same interval but keeps its own timestamp, so the two senders
            // are timed separately.
            if (actualTime.getTime() > actualSendMimeMailTime.getTime() + config.getSendInterval() * 1000L) {
                sendMimeMail = true;
            }

            try {


                // A thread object can run only once, so a finished deleter is replaced by a new
                // instance on the next pass.
                if (!deleteNotUseConnectionThread.isAlive()) {
                    deleteNotUseConnectionThread = new DeleteNotUseConnectionThread();
                    deleteNotUseConnectionThread.start();
                }

                // Refreshed on every pass before both loops over the accounts below.
                alist.RefreschAccountList();
                // Start IMAP synchronization and POP3 deleter threads
                for (int i = 0; i < alist.getLength(); i++) {

                    if (alist.getAccount(i).isActive() && alist.getAccount(i).getProtocol() == 1) { //jak imap
                        // The list holds one thread at index 0. An unstarted one is added when the
                        // list is empty, so get(0) below always finds an element.
                        if (alist.getAccount(i).downloaderNewMsgThread.isEmpty()) {
                            alist.getAccount(i).downloaderNewMsgThread.add(new DownloaderNewMsgThread(alist.getAccount(i)));
                        }
                        // The synchronize interval is in minutes; 10 means 600,000 ms. A new
                        // thread replaces the old one only after the old one has finished.
                        if (actualTime.getTime() > alist.getAccount(i).lastRunSynchronize.getTime() + (config.getSynchronize_imap_interval() * 1000L * 60L) && !alist.getAccount(i).downloaderNewMsgThread.get(0).isAlive()) {
                            alist.getAccount(i).downloaderNewMsgThread.remove(0);
                            alist.getAccount(i).downloaderNewMsgThread.add(new DownloaderNewMsgThread(alist.getAccount(i)));
                            alist.getAccount(i).downloaderNewMsgThread.get(0).start();
                            // On the first start, the next run is set to now plus a random 0 to
                            // interval*60-1 seconds, for example up to 599 s for an interval of
                            // 10, which spreads accounts apart. An interval of 0 makes nextInt
                            // throw, and the loop's catch logs it.
                            if (alist.getAccount(i).firstLastRunSynchronize) {
                                alist.getAccount(i).firstLastRunSynchronize = false;
                                Random rand = new Random();
                                alist.getAccount(i).lastRunSynchronize = new Date(new Date().getTime() + rand.nextInt(config.getSynchronize_imap_interval() * 60) * 1000L); //losowanie czasu zeby wiadomosci nie uruchomily w tym samym czasie
                                System.out.println(alist.getAccount(i).lastRunSynchronize);
                            } else {
                                alist.getAccount(i).lastRunSynchronize = new Date();
                            }

                        }

                    } else if (alist.getAccount(i).isActive() && alist.getAccount(i).getProtocol() == 0) {
                        if (Utils.isThisHour(5)) {
                            // Creating an unstarted thread when none exists lets isAlive below
                            // work. During the hour this check allows, a finished deleter is
                            // started again on each pass.
                            if (alist.getAccount(i).pop3DeleterThread == null) {
                                alist.getAccount(i).pop3DeleterThread = new Pop3DeleterThread(alist.getAccount(i));
                            }
                            if (!alist.getAccount(i).pop3DeleterThread.isAlive()) {
                                alist.getAccount(i).pop3DeleterThread = new Pop3DeleterThread(alist.getAccount(i));
                                alist.getAccount(i).pop3DeleterThread.start();
                            }
                        }
                    }
                }


                for (int i = 0; i < alist.getLength(); i++) {
                    // MessageCountListenerThread for imap accounts
                    if (alist.getAccount(i).isActive() && alist.getAccount(i).getProtocol() == 1) {
                        for (int j = 0; j != alist.getAccount(i).messageCountListenerThread.size(); j++) {
                            // The entry is replaced by a new thread for the same folderName,
                            // because a Thread object cannot be started twice.
                            if (!alist.getAccount(i).messageCountListenerThread.get(j).afterStart) { //when is not started start thread
                                alist.getAccount(i).messageCountListenerThread.setElementAt(new MessageCountListenerThread(alist.getAccount(i), alist.getAccount(i).messageCountListenerThread.get(j).folderName), j);
                                alist.getAccount(i).messageCountListenerThread.get(j).start();
                            }
                        }
                    }

                    // Start per-folder listeners
                    if (alist.getAccount(i).isActive() && alist.getAccount(i).getProtocol() == 0) {
                        for (int j = 0; j != alist.getAccount(i).messageCountListenerSynchronizerThread.size(); j++) {
                            if (!alist.getAccount(i).messageCountListenerSynchronizerThread.get(j).afterStart) {
                                // This block already requires protocol 0, so this test passes
                                // whatever startAgain holds.
                                if (alist.getAccount(i).messageCountListenerSynchronizerThread.get(j).startAgain || alist.getAccount(i).getProtocol() == 0) {

                                    // getInterval is fractional minutes. An interval of 2.5 gives
                                    // (long)(2500.0) * 60 = 150,000 ms.
                                    if (actualTime.getTime() > alist.getAccount(i).lastRun.getTime() + (long) (config.getInterval() * 1000F) * 60L) {

                                        alist.getAccount(i).messageCountListenerSynchronizerThread.setElementAt(new MessageCountListenerSynchronizerThread(alist.getAccount(i), alist.getAccount(i).messageCountListenerSynchronizerThread.get(j).folderName), j);
                                        alist.getAccount(i).messageCountListenerSynchronizerThread.get(j).start();
                                        // lastRun is shared by all folders of the account. Once
                                        // one folder starts, lastRun moves to now or later, so the
                                        // remaining folders wait for a later pass. The first start
                                        // adds 0 to (1+(int)interval)*60-1 seconds; an interval of
                                        // 2.5 gives up to 179 s.
                                        if (alist.getAccount(i).firstLastRun) {
                                            alist.getAccount(i).firstLastRun = false;
                                            Random rand = new Random();
                                            alist.getAccount(i).lastRun = new Date(new Date().getTime() + rand.nextInt((1 + (int) config.getInterval()) * 60) * 1000L); //losowanie czasu zeby wiadomosci nie uruchomily w tym samym czasie
                                        } else {
                                            alist.getAccount(i).lastRun = new Date();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                // Run once per day: cleanup threads and database maintenance
                if (day != actualTime.getDay()) {


                    // getDay changes at local midnight, so this block runs once per calendar day
                    // and also on the first pass.
                    for (int i = 0; i < alist.getLength(); i++) {
                        // DeleterOldEmailsThread
                        if (alist.getAccount(i).isActive()) {
                            // Same pattern as the POP3 deleter: create the thread if there is
                            // none, then start a fresh one whenever the previous one is not
                            // running.
                            if (alist.getAccount(i).deleterOldEmailsThread == null) {
                                alist.getAccount(i).deleterOldEmailsThread = new DeleterOldEmailsThread(alist.getAccount(i), config.getTimeOut());
                            }
                            if (!alist.getAccount(i).deleterOldEmailsThread.isAlive()) {
                                alist.getAccount(i).deleterOldEmailsThread = new DeleterOldEmailsThread(alist.getAccount(i), config.getTimeOut());
                                alist.getAccount(i).deleterOldEmailsThread.start();
                            }
                        }
                    }

                    // For serial correspondence, mark as not downloaded emails
                    // whose transmission failed because of errors
                    Connection con = ConnectionManager.getConnection();
                    // Serial-mail rows with status above 2 whose email's date_send is older than
                    // SendPeriod days get status -2. A SendPeriod of 3 covers anything sent more
                    // than three days ago.
                    try {
                        PreparedStatement ps = con.prepareStatement("" +
                                "UPDATE email_serial SET status=-2 FROM email " +
                                "WHERE email.id=email_serial.email_id " +
                                "AND email_serial.status > 2 " +
                                "AND date_send  < CAST( now() as timestamp with time zone ) - ? * INTERVAL '1' DAY ");
                        ps.setInt(1, config.getSendPeriod());

                        int x = ps.executeUpdate();
                        ps.close();
                        Logger.log(Logger.LogLevel.NOTIFY, "Korespondencja seryjna: maile nie sciagane " + x);

                        // Must run after the first update, because it selects emails through the
                        // -2 rows that update just set, and it marks them with send_status 4.
                        PreparedStatement ps1 = con.prepareStatement("" +
                                "UPDATE email SET send_status=4 " +
                                "FROM email_serial " +
                                "WHERE email.id=email_serial.email_id " +
                                "AND email_serial.status=-2 " +
                                "and send_status !=4 ");
                        ps1.executeUpdate();
                        ps1.close();
                    } catch (Exception e) {

                        // A failure in either update is only logged. The same connection is still
                        // used for the db_changes cleanup below.
                        Logger.log(Logger.LogLevel.ERROR, "wyłaczanie wysyłania mail seryjnych z errorami " +
                                "" + Logger.stack2string(e));
                    }

                    // Cleanup technical table db_changes
                    Statement stat = null;
                    try {
                        stat = con.createStatement();
                        String wersja = null;

                        String query_db_changes = null;
                        // PostgreSQL 8.4.1 names the backend column procpid, and other versions
                        // call it pid. Rows whose pid is not a live backend of this database are
                        // deleted. If no version row comes back, wersja stays null and the
                        // exception is logged below.
                        ResultSet resultSet = stat.executeQuery("SELECT setting FROM pg_settings WHERE name= 'server_version'");
                        while (resultSet.next()) {
                            wersja = resultSet.getString("setting");
                        }
                        if (wersja.equals("8.4.1")) {
                            query_db_changes = "delete from db_changes where pid not in (select procpid from pg_stat_activity where datname = current_database())";
                        } else {
                            query_db_changes = "delete from db_changes where pid not in (select pid from pg_stat_activity where datname = current_database())";
                        }

                        stat.executeUpdate(query_db_changes);
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "Błąd podczas usuwania starych rekordów z db_changes " + Logger.stack2string(e));
                    } finally {
                        // This finally is the only place the daily connection goes back to
                        // ConnectionManager, and it runs whether the steps above succeeded or not.
                        if (stat != null) {
                            stat.close();
                        }
                        ConnectionManager.returnConnection(con);
                    }

                    //a teraz LastUid i FirstUid ustawiamy na puste żeby od nowa sprawdzić całe skrzynki.
                    if (day != -1) {
                        //jeśli nie pierwszy przebieg programu
                        Logger.log(Logger.LogLevel.INFO, "Odświerzanie całości skrzynek ");
                        // On each day change after the first, clearing the UIDs, the UID map and
                        // the undelivered-email list makes the next checks rescan whole mailboxes.
                        for (int i = 0; i != alist.getLength(); i++) {
                            alist.getAccount(i).setLastEmailUID("");
                            alist.getAccount(i).setFirstEmailUID("");
                            alist.getAccount(i).clearMapUid();
                            alist.getAccount(i).setEmailsReceivedInError(new ArrayList<>());//czyszczenie listy emaili które nie zostały doręczone
                        }

                    }
                    // Recording the day stops the daily block from running again until the weekday
                    // value changes.
                    day = actualTime.getDay();

                }

                if (sendInError) {
                    // At most one error-sender runs at a time. The timestamp moves only when a
                    // thread starts, so while one is busy the flag stays true and the start is
                    // tried again five seconds later.
                    if (!getMessageForSendThreadError.isAlive()) {

                        getMessageForSendThreadError = new GetMessageForSendThread(false);
                        getMessageForSendThreadError.start();
                        actualErrorSendMailTime = new Date();
                    }

                }
                if (sendMimeMail) {
                    // This is logged on every pass where the interval has elapsed, even while the
                    // previous MIME thread is still running and no new one starts.
                    Logger.log(Logger.LogLevel.INFO, "Wysyłanie korespondencji seryjnej...");

                    if (!getMimeMessageForSendThread.isAlive()) {
                        getMimeMessageForSendThread = new GetMimeMessageForSendThread();
                        getMimeMessageForSendThread.start();
                        actualSendMimeMailTime = new Date();
                    }

                }

                if (sendInNotError) {
                    Logger.log(Logger.LogLevel.INFO, "Wysyłanie tylko wiadomości nie zawierających błędów wysłania...");
                    if (!getMessageForSendThread.isAlive()) {
                        getMessageForSendThread = new GetMessageForSendThread(true);
                        getMessageForSendThread.start();
                        actualSendMailTime = new Date();
                    }
                }

            } catch (OutOfMemoryError e) {
                // Handle out-of-memory error
                Logger.log(Logger.LogLevel.ERROR, "Ściąganie lub wysylanie maili przerwane z powodu braku pamięci.");
                // After an out-of-memory error the loop requests garbage collection and
                // finalization, then keeps going rather than exiting.
                System.gc();
                Runtime.getRuntime().runFinalization();
            } catch (Exception e) {
                // Handle other exceptions
                Logger.log(Logger.LogLevel.ERROR, "Ściąganie lub wysylanie maili przerwane z nieokreślonego powodu." + e);
            }

            System.out.println();//log

            try {
                // An interrupt only shortens this pause and is logged. The loop carries on.
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                Logger.log(Logger.LogLevel.ERROR, "Wątek wyrwany ze stanu uśpienia: " + e);
            }
            System.gc();

        } // end while
    }

    /**
     * Build SQL "in (...)" list from currently sending messages
     *
     * @return string representing IDs of emails to be sent
     */
    public static synchronized String getActualSendMessageSql() {
        // Starting with -1 keeps the list from ever being empty in an SQL IN clause. Ids 7 and 9
        // give "-1,7,9," plus "*", and replacing ",*" leaves "-1,7,9". With no messages the result
        // is "-1".
        String ret = "-1,";
        for (SendMessage msg : actualSendMessage) {
            ret += "" + msg.getMsgID() + ",";
        }
        return (ret + "*").replace(",*", "");
    }

}
