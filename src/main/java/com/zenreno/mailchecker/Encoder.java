/*
 * Converts address lists for mail headers: encodeAdd Q-encodes each display name in the given
 * charset, defaulting to iso-8859-2, and decodeAdd decodes them back. Both drop control
 * whitespace, treat ';' like ',', trim each entry and rejoin the entries with ", ".
 */
package com.zenreno.mailchecker;

import javax.mail.internet.MimeUtility;

public class Encoder {
	/** Lookahead matching only outside a quoted display name, such as "Nowak, Jan". */
	private static final String OUTSIDE_QUOTES = "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

	public static String encodeAdd(String add) {
		/**
		 *  domyslne iso-8859-2
		 */
		return encodeAdd(add, "iso-8859-2");
	}

	public static String encodeAdd(String add, String inCharsetName) {

		add=add.replaceAll("[\\t\\n\\x0B\\f\\r]", "");
		// Separators inside a quoted display name are left alone, so a quoted name containing a
		// comma stays one entry.
		add=add.replaceAll(";" + OUTSIDE_QUOTES, ",");
		String [] email=add.split("," + OUTSIDE_QUOTES);
		String ret="";
		for(int j=0;j<email.length;j++)
		{
			 
			if(j>0)
			{
				ret=ret +", ";
			}
			email[j]=email[j].trim(); 
			// Only the text before the last '<' is encoded, and the test is > 0, so a bare
			// "<addr>" entry passes unchanged; an encoding failure also leaves the entry as it
			// was.
			if (email[j].lastIndexOf('<') > 0) {
				String first = email[j].substring(0,email[j].lastIndexOf('<')).trim();
				try {
					email[j] = MimeUtility.encodeWord(first, inCharsetName, "Q")+ " " + email[j].substring(email[j].lastIndexOf('<'));
				} catch (Exception e) {
				}
			}
			ret=ret + email[j] ;
		}
		return ret;
	}

	public static String decodeAdd(String add) {

		// Quotes are removed before splitting, so here a comma inside a quoted name does split the
		// entry.
		add=add.replaceAll("[\\t\\n\\x0B\\f\\r\"]", "");
		add=add.replaceAll(";", ",");
		String [] email=add.split(",");
		String ret="";
		for(int j=0;j<email.length;j++)
		{
			 
			if(j>0)
			{
				ret=ret +", ";
			}
			email[j]=email[j].trim(); 
			if (email[j].lastIndexOf('<') > 0) {
				String first = email[j].substring(0,email[j].lastIndexOf('<')).trim();
				try {
					email[j] = MimeUtility.decodeWord(first) + " " + email[j].substring(email[j].lastIndexOf('<'));

				} catch (Exception e) {
					// Fallback when the whole name fails to decode: decodes word by word, keeping
					// any word that fails, and follows each word with one space.
					String [] names=first.split(" ");
					String all="";
					for (int i=0;i<names.length;i++)
					{
						try
						{
							names[i] = MimeUtility.decodeWord(names[i]);
						} catch (Exception e2) {
						}
						all=all+names[i]+" ";
					}
					email[j]=all + email[j].substring(email[j].lastIndexOf('<'));
				}
			}
			ret=ret + email[j] ;
		}
		return ret;
	}
}
