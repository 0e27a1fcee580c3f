/*
 * Drives batch mail work across every configured account. The constructor builds one MailReciver
 * per AccountList entry, inactive accounts included, and each public method loops over them, skips
 * the inactive ones and delegates the work to the receiver. Each per-account receiver call is
 * wrapped, so an exception is logged to worker 0 and the loop moves on to the next account. The
 * two fetch methods add up the counts the receivers return and log the totals.
 */
package com.zenreno.mailchecker;

import java.sql.Connection;
import java.util.Properties;

import javax.mail.Session;

public class MailEngine {

//Odbieranie maili z serwera pocztowego
//do bazy
     
    public Session session;            //Sesja polaczenia
    public Properties props;            //Właściwości maila
    public Properties propsSSL;
    /** Połączenie bazodanowe */
    private java.sql.Connection conn = null;
    /**
     * Holds one entry per AccountList index, so array positions match the list.
     */
    private MailReciver[] reciver;      //Tablica odbiorników
    //uwzględniająca nawet nieaktywne konta
    /**
     * Konstruktor MailEngine - pobiera połączenie do bazy
     */
    public MailEngine(Connection c, AccountList al, long milsec) {

        conn = c;
        
        // Both property fields come from the JVM system properties; the session and every receiver
        // are built from props.
        props = System.getProperties();           //Ustawienie wlasciwosci
        propsSSL = System.getProperties();        //Ustawienie wlasciwosci
        // Tworzenie sesji
        session = Session.getInstance(props, null);

        // The length is fixed here, so accounts added to the list later are not handled by this
        // engine.
        reciver = new MailReciver[al.getLength()];

        for (int i = 0; i < al.getLength(); i++) {
            // milsec is passed unchanged to each receiver.
            reciver[i] = new MailReciver(props, al.getAccount(i), milsec);
        }
    }

    /**
     * Usuwanie wiadomosci z poczty i z bazy (wykonywanie kolejki)
     */
    public void deleteQueuedMails() {
        // Unlike the other batch methods, this one also prints the error to standard output.
        for (int i = 0; i < reciver.length; i++) {
            try {
                if (reciver[i].we.isActive()) {
                    reciver[i].deleteQueuedMails();
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "ERROR: MailEngine - deleteQueuedMails" + e.getMessage());
                System.out.println("blad " + e.getMessage());
            }
        }
    }

    public void deleteQueuedFolders() {
        for (int i = 0; i < reciver.length; i++) {
            try {
                if (reciver[i].we.isActive()) {
                    reciver[i].imap_deleteQueuedFolders();
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "ERROR: MailEngine - deleteQueuedFolders" + e.getMessage());
            }

        }
    }
    
    public void renameFolders() {
        for (int i = 0; i < reciver.length; i++) {
            try {
                // Runs only for active accounts whose protocol value is 1.
                if (reciver[i].we.isActive() && reciver[i].we.getProtocol() == 1) {
                    reciver[i].imap_renameFoldersOnIMAP();
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "ERROR: MailEngine - imap_renameFolders" + e.getMessage());
            }

        }
    }

    /**
     * Usuwanie wiadomości z bazy do których nie ma "odpowiednika" na poczcie
     */
    public void Synchronize() {
        for (int i = 0; i < reciver.length; i++) {
            try {
                if (reciver[i].we.isActive()) {
                    reciver[i].Synchronize();
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "ERROR: MailEngine - Synchronize" + e.getMessage());
            }
        }
    }

    /**
     * Odbieranie wiadomości ze wszystkich kont
     */
    public void fetchNewMessages() {
        // wAll accumulates across accounts, while w holds the count for the current account.
        int wAll = 0;    //od poczatku 
        int w = 0;    //od poczatku 

        for (int i = 0; i < reciver.length; i++) {
            // Printed for every index, inactive accounts included, because it comes before the
            // active check.
            System.out.println("Pobieranie:" + i);
            if (!reciver[i].we.isActive()) {
                continue;
            }
            try {
                Logger.log(Logger.LogLevel.INFO,
                        "Sprawdzanie serwera '" + reciver[i].we.getServer()
                        + "' dla użytkownika '" + reciver[i].we.getLogin() + " worker_id " + reciver[i].we.getWorkerID() + "'...");

                // If this throws, the account adds nothing to wAll and the saved-count line is
                // skipped.
                w = reciver[i].fetchNewMessages();
                wAll = wAll + w;
                Logger.log(Logger.LogLevel.INFO,
                        "Zapisano " + w + " nowych wiadomości.");
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "fetchNewMessages" + Logger.stack2string(e));
            }//catch               

        }//for reciver        
        // Logged at NOTIFY, so with WARNING or a stricter level configured, the total is only
        // queued as context.
        Logger.log(Logger.LogLevel.NOTIFY,
                "Odbieranie wiadomości zakończone... Pobrano " + wAll + " wiadomości łącznie ze wszystkich kont.");

    }

    /**
     * Odbieranie wiadomości które zostały wcześnie przerwane podczas akcji
     * (ze wszystkich kont)
     */
    public void fetchNewMessagesWithError() {
        int wAll = 0;    //od poczatku 
        int w = 0;    //od poczatku 
        // INFO markers bracket the retry pass, and INFO lines are written at once whatever level
        // is configured.
        Logger.log(Logger.LogLevel.INFO, "Poczatek ponownej próby wysyłki mail");
        for (int i = 0; i < reciver.length; i++) {

            if (!reciver[i].we.isActive()) {
                continue;
            }
            try {


                Logger.log(Logger.LogLevel.INFO,
                        "Sprawdzanie serwera '" + reciver[i].we.getServer()
                        + "' dla użytkownika '" + reciver[i].we.getLogin() + " worker_id " + reciver[i].we.getWorkerID() + "'...");

                // Returns the number of messages saved on this retry, which is added to the
                // running total.
                w = reciver[i].fetchNewMessagesWithError();

                wAll = wAll + w;
                Logger.log(Logger.LogLevel.INFO,
                        "Zapisano " + w + " nowych wiadomości wcześniej nie zapisanych przez błedy .");
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "fetchNewMessagesWithBlad" + Logger.stack2string(e));
            }//catch               

        }//for reciver
        Logger.log(Logger.LogLevel.INFO, "Kniec ponownej próby wysyłki mail");

    }

    public void deleteFromEmailDeleted() {
        for (int i = 0; i < reciver.length; i++) {
            if (!reciver[i].we.isActive()) {
                continue;
            }
            try {

                Logger.log(Logger.LogLevel.INFO,
                        "Usuwanie z email_deleted'" + reciver[i].we.getServer()
                        + "' dla użytkownika '" + reciver[i].we.getLogin() + " worker_id " + reciver[i].we.getWorkerID() + "'...");
                // The INFO line before the call is queued as well, so an error that follows
                // carries it as context.
                reciver[i].fetchDeleteFromEmailDeleted();



            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "deleteFromEmailDeleted" + Logger.stack2string(e));
            }//catch               

        }//for reciver
    }

    public void deleteOldEmail() {
        for (int i = 0; i < reciver.length; i++) {
            if (!reciver[i].we.isActive()) {
                continue;
            }
            try {
                Logger.log(Logger.LogLevel.INFO,
                        "Usuwanie starych mail'" + reciver[i].we.getServer()
                        + "' dla użytkownika '" + reciver[i].we.getLogin() + " worker_id " + reciver[i].we.getWorkerID() + "'...");
                // Each active account's receiver removes old mail, and any failure is logged with
                // its full stack trace.
                reciver[i].fetchDeleteOldMail();
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "deleteFromEmailDeleted" + Logger.stack2string(e));
            }//catch               

        }//for reciver
    }
}
