/*
 * Checked exception for send failures whose string form is just its message.
 */
package com.zenreno.mailchecker;

public class SendException extends Exception
{

      public SendException(String message)
      {
            super(message);
      }

      public String toString()
      {      
            return this.getMessage();
      }

}
