/*
 * Sends one serial message on its own thread. The constructor stores the message and recipient
 * data, and run passes them to a new MailSender's sendMimeMessage, logging the start, the finish
 * and the elapsed time.
 */
package com.zenreno.mailchecker;

/**
 * Thread odpowiedzialny za wysyłanie wiadomości MimeMessage.
 */
public class SendMimeMessageThread extends Thread
{
          public int id;
          int email_id;
          String address_to;
          int status;
          String email_serial_uuid;
          String message_id;

          public SendMimeMessageThread( int id, int email_id, String address_to, int status, String email_serial_uuid, String message_id)
          {
              this.id = id;
              this.email_id = email_id;
              this.address_to = address_to;
              this.status = status;
              this.email_serial_uuid = email_serial_uuid;
              this.message_id = message_id;
          }

          /**
           * Uruchomienie Wątku.
           */
          public void run()
          {
              Logger.log( Logger.LogLevel.NOTIFY , "Wysyłanie Wiaomości seryjnej id = "  + this.id + " email_id=" + this.email_id);
              
              int sek = 0;
              // Start time for the duration log; elapsed whole seconds come from integer division,
              // so 1999 ms gives 1 and 999 ms gives 0, which picks the below-one-second message.
              long Now = System.currentTimeMillis();
              MailSender ms = new MailSender();
              // Not wrapped in try, so an exception from sendMimeMessage ends the thread before
              // the finish and timing logs.
              ms.sendMimeMessage( this.id, this.email_id, this.address_to, this.status,  this.email_serial_uuid,  this.message_id );
              
              Logger.log( Logger.LogLevel.NOTIFY , "Wysłałem wiadomość seryjną id = "  + this.id +" email_id=" + this.email_id );
              sek = (int)((System.currentTimeMillis() - Now) / 1000L);
              if( sek == 0)
              {
                  Logger.log( Logger.LogLevel.NOTIFY , "Czas wysyłania wiadomości seryjnej id = "  + this.id + " czas poniżej sekundy " );
              }else
              {
                  Logger.log( Logger.LogLevel.NOTIFY , "Czas wysyłania wiadomości seryjnej id = "  + this.id + " czas = "+ sek +" sek." );
              }
          }

}
