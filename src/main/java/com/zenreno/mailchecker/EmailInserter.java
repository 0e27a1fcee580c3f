/*
 * Stores mail messages read over IMAP in a PostgreSQL database through one shared JDBC connection.
 * saveEmailToDB reads the header fields, skips a message already stored for the same uid, worker
 * and folder, inserts the email row and links it to clients. saveMailPart then walks the MIME tree
 * recursively and writes one email_detail row per part: leaf bodies go into large objects, and
 * each row points at its parent part's row. During that walk, text bodies near the top are
 * gathered into actionDescList, and saveEmailToDB sets actionNext. updateActionDesc later writes
 * both into the action and workflow_action rows and commits. The level, lastCharset and
 * actionDescList fields carry over between calls, and nothing in this class resets lastCharset or
 * clears actionDescList.
 */
package com.zenreno.mailchecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.postgresql.largeobject.BlobOutputStream;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

import com.zenreno.mailchecker.Logger.LogLevel;

public class EmailInserter {
 

	/**
	 * Shared connection. Only updateActionDesc commits or rolls back, so rows inserted by
	 * saveEmailToDB and insertMailPart stay pending on it until then when auto-commit is off.
	 */
	private Connection conn;

	/**
	 * Nesting depth in saveMailPart. It is raised before recursing into a container's children and
	 * lowered afterwards. insertMailPart never flags a part at depth 0 as an attachment, and it
	 * only collects description text at depths 0 to 2.
	 */
	int level;
	/**
	 * Most recent charset taken from a part's Content-Type by setLastCharset. insertMailPart uses
	 * it to re-decode attachment names of parts that declare us-ascii.
	 */
	String lastCharset;
	private Utils mUtils;

    
     /**
      * Lines for the action description: "Od:" and "Temat:" from saveEmailToDB and body text from
      * insertMailPart. updateActionDesc joins them with newlines.
      */
     ArrayList<String> actionDescList;	 
	 /**
	  * Set by saveEmailToDB after a successful insert. updateActionDesc calls replaceAll on it
	  * before its try block, so it must be set before that call or a NullPointerException escapes.
	  */
	 String actionNext;
	 

	/**
	 * Static, so the value passed by the most recently constructed instance is the one every
	 * instance and static method uses for logging.
	 */
	static int weId;
	
	public EmailInserter(Connection conn, Utils utils, int weId ){
		this.conn = conn;	
        this.mUtils = utils;
        EmailInserter.weId = weId;
        
        actionDescList=new ArrayList<String>();	
        
	}
	


	/**
	 * Builds one text from every collected line, each followed by a newline. It writes that text
	 * to action.description and actionNext to workflow_action.next for the same id, then commits.
	 * On an SQLException it logs and rolls back, and a failing rollback is ignored.
	 */
	void updateActionDesc(int id){
			 
		String desc = "";			
		for(int i=0;i< actionDescList.size(); i++){
			 desc = desc + actionDescList.get(i) + "\n";
		}
		 
		// Long text is cut at the first space at or after index 200000, or at exactly 200000 when
		// no such space exists, and "..." is appended. For example, 250000 characters with a space
		// at 200012 keep 200012 characters plus "...".
		if (desc.length() > 200000)
		{
			int i = desc.indexOf(" ", 200000);						

			if (i < 0)
			{
				i = 200000;
			}
			desc = desc.substring(0, i) + "...";
		}


		// Single quotes become double quotes and NUL characters are removed, since PostgreSQL text
		// values cannot hold a zero byte.
		desc = desc.replaceAll("'", "\"");
		desc = desc.replaceAll("\0", "");
		actionNext = actionNext.replaceAll("'", "\"");
		actionNext = actionNext.replaceAll("\0", "");

		String query = "";

		try {		
			PreparedStatement statement = this.conn.prepareStatement("UPDATE action SET description = ? WHERE id=?");
			
			
			statement.setString(1, desc);
			statement.setInt(2, id);
			statement.executeUpdate();
	
				
			statement = this.conn.prepareStatement( "UPDATE workflow_action SET next = ? WHERE action_id=?");
			statement.setString(1, actionNext);
			statement.setInt(2, id);
			statement.executeUpdate();	    

			// With auto-commit off, this commit also covers every email, email_client and
			// email_detail row inserted on this connection since the last commit.
			this.conn.commit();

		} catch (SQLException e) { 
			Logger.log(EmailInserter.weId, LogLevel.ERROR, "Błąd podczas zapisywania opisu zdarzenia:\n" + query + "\n" + Logger.stack2string(e));
			try {
				this.conn.rollback();
			} catch (SQLException e1) {
				
			}
		} 
		
	}


    
	/**
	 * The bytes come from the platform default charset. Signum 1 keeps the digest non-negative,
	 * and %032X left-pads to 32 uppercase hex digits, so a digest whose first byte is 0x0A still
	 * prints as "0A…".
	 */
	private static String getMd5Digest(String str) throws NoSuchAlgorithmException {
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    md.update(str.getBytes());
	    BigInteger bigInt = new BigInteger(1,md.digest());
	    return String.format("%1$032X", bigInt);
	}
	
	
	/**
	 * Fallback key: the MD5 of the first From address, the subject, and the digits of the sent and
	 * received dates. A null subject enters the text as "null", and a missing date adds nothing.
	 */
	private static String generateMessageID(Message message) throws MessagingException, NoSuchAlgorithmException {
	 
		
		MimeMessage msg = (MimeMessage) message;
		String messageId = "";
		Date dataWys = null;
		
		String wyslalS = "";
		String odbS = "";
		
		Address[] adres = message.getFrom();
		
		// Only the first From address is used, and it is cast to InternetAddress.
		if (adres != null) messageId += ((InternetAddress)adres[0]).getAddress();
	
		
		String subject = msg.getSubject();
		
		
		
		dataWys = msg.getSentDate();
		
		if (dataWys != null) 	{ 
			// The deprecated getters are concatenated without separators: getYear counts from
			// 1900, getMonth is 0-based and getDay is the day of the week.
			wyslalS = "" + dataWys.getYear() + dataWys.getMonth() + dataWys.getDay() + dataWys.getHours() + dataWys.getMinutes() + dataWys.getSeconds();	 		
		}
		
		dataWys = msg.getReceivedDate();
		
		if (dataWys != null) 	{ 
			odbS = "" + dataWys.getYear() + dataWys.getMonth() + dataWys.getDay() + dataWys.getHours() + dataWys.getMinutes() + dataWys.getSeconds();	 		
		}
		
		
			
		
        String hash = getMd5Digest(messageId+subject+wyslalS+odbS);
		

		return hash;
	}
	
	
	/**
	 * Returns the Message-ID header. When that is null or empty, or reading it throws, it builds
	 * "<" + date digits + first sender + ">" from the sent date, or else the received date. When
	 * both dates are missing, it uses the generateMessageID hash plus the sender instead. If
	 * building fails before messageId is assigned, the result is null, which saveEmailToDB treats
	 * as failure.
	 */
	static String getMessageID(Message message)
	{
		
		String messageId = null;
		
		Logger.log(weId, LogLevel.DEBUG, "Pobieram identyfikator wiadomości...");
		
		try {
			messageId = ((MimeMessage) message).getMessageID();
		} catch (MessagingException e) {
			
			try {
				Logger.log(weId, LogLevel.ERROR, "ERROR: problem z pobraniem getMessageID - " + Logger.stack2string(e) + " o temacie " + message.getSubject());
			} catch (MessagingException e1) {
				Logger.log(weId, LogLevel.ERROR, "ERROR: problem z pobraniem getMessageID - " + Logger.stack2string(e));
			}
		}
		
		
		try
		{
			if (messageId == null || messageId.equals(""))
			{
				
				Logger.log(weId, LogLevel.DEBUG, "Tworze identyfikator widomości...");
		
				Date dataWys = message.getSentDate();								
		
						
				if (dataWys == null) dataWys = message.getReceivedDate();
						
				String mejlNad = "";
			
				Address[] adres = message.getFrom();
		
				if (adres != null) mejlNad = ((InternetAddress)adres[0]).getAddress();
				
				if(dataWys == null) {
					messageId = "<" + generateMessageID(message) + mejlNad +">";
				}
				else {			
					// Date parts are appended as plain numbers: hours 9, minutes 5 and seconds 7
					// give "957".
					messageId  = "<" + dataWys.getYear() + dataWys.getMonth() + dataWys.getDay() + dataWys.getHours() + dataWys.getMinutes() + dataWys.getSeconds();					
					messageId  += mejlNad;
					messageId  += ">";
				}
						
				
				Logger.log(weId, LogLevel.DEBUG, "Utworzono identyfikator widomości...");		
			}
			else
			{
				Logger.log(weId, LogLevel.DEBUG, "Pobrano identyfikator wiadomości...");
						
			}
		}
		catch(Exception e)
		{
			Logger.log(weId, LogLevel.ERROR, "ERROR: getMessageID - " + Logger.stack2string(e));
			
		}
		
		
		return messageId;
		
	}
	 
	
	/**
	 * Returns false when the headers cannot be read, when the message is already stored, or on any
	 * SQL error. It returns true once the email row and one email_client row per entry in
	 * clientIDs are inserted. An emailID of 0 asks for a new id from Utils.getNextID.
	 */
	public boolean saveEmailToDB(String messageUid, int emailID, Message message,  int emailFolderId, int workerEmailID, Vector<java.lang.Integer> clientIDs, String imapPath, String imapHost)
	{	
		
		String mejlDo = "";
		String mejlNad = "";
		String mejlDW = "";
		String messageId = "";
		String subject;
		String inReplyTo = "";
		String DispositionNotificationTo = "";
		String References = "";
		Timestamp mejlDate = null;
		boolean flagaSeen = false;
		
		try{
		// The SEEN flag is read first. If reading fails, it stays false and processing continues.
		flagaSeen = message.isSet(Flags.Flag.SEEN);
		Logger.log(weId, LogLevel.DEBUG, "EmailInserter", "saveEmailToDB", "test flagi SEEN, message subject : " + message.getSubject() + ", Flag.SEEN = " + flagaSeen );
		}
		catch (MessagingException e)
		{
			Logger.log(weId, LogLevel.ERROR, "EmailInserter", "saveEmailToDB", "Błąd podczas pobierania flagi seen");
		}
		
		try {
			
			
			messageId = getMessageID(message);
			
			if (messageId == null)
			{
				Logger.log(weId, LogLevel.ERROR, "Błąd podczas zapisu E-mail - messageID=null.\n");
				return false;
			}
				
			String[] recipienTo;
			if((recipienTo = ((MimeMessage)message).getHeader("To")) != null)
			{
				for(int j=0;j<recipienTo.length;j++)
				{
					// != compares references. mejlDo is the "" literal only before the first
					// entry, so the ", " separator goes only between entries. The same holds for
					// mejlNad and mejlDW below.
					if(mejlDo != "") mejlDo = mejlDo + ", ";
					                        					
					// Each raw To header value, not the parsed address, is passed to
					// Encoder.decodeAdd.
					mejlDo = mejlDo + Encoder.decodeAdd(recipienTo[j]);
					
				}
				
			}
			
			Logger.log(LogLevel.NOTIFY, "cały adres TO po rozkodowaniu \"" + mejlDo + "\"");
			
			Address[] adres = message.getFrom();
			
			if (adres != null)
			{
				for(int j=0;j<adres.length;j++)
				{
					
					if(mejlNad != "") mejlNad = mejlNad + ", ";
					
					mejlNad = mejlNad + Encoder.decodeAdd(adres[j].toString());
					
					 
					
				}
		
				
			}
			
			// Without From, the Sender header is used, and "(brak)" is stored when that is also
			// absent.
			if (adres == null)
			{
				Address adresRep = ((MimeMessage)message).getSender();
				if (adresRep != null)
				{
					mejlNad = adresRep.toString();
				}
				else		
				{
					mejlNad = "(brak)";			
				}
			}
			
			
			try
			{
				// Any exception while reading CC leaves the CC field empty.
				Address cc[] = message.getRecipients(Message.RecipientType.CC);
				
				if(cc != null)
				{
					for(int j=0;j<cc.length;j++)
					{

						if(mejlDW != "") mejlDW = mejlDW + ", ";
						
						mejlDW = mejlDW + Encoder.decodeAdd(cc[j].toString());
					}
				}
			}
			catch (Exception e) {                        
			mejlDW = "";
			}
	
			
			// When no Subject line holds an encoded word, the raw header bytes are re-read in the
			// message charset by decodeCrashedSubject and then MIME-decoded. When that yields
			// null, getSubject is used as usual.
			if (isMailSubjectCoded(message) == false ) {
				String crashedSubject = decodeCrashedSubject(message);				
				
				if (crashedSubject !=null) {
					subject  = MimeUtility.decodeText(crashedSubject);	
				} 
				else {	
					subject = message.getSubject();
				}		
			} 
			else {
				subject = message.getSubject();
			}
			
			if (subject == null) subject = "(Bez tematu)";
			
			

			try
			{
				// A missing sent date throws a NullPointerException here, and the current time is
				// stored instead.
				mejlDate = new Timestamp(message.getSentDate().getTime());
			}
			catch (Exception e)
			{
				mejlDate = new Timestamp(new Date().getTime());				
			}
						
			
			String[] headerIRT;
			String[] headerDNT;
			String[] headerReferences;
			
			// Only the first value of In-Reply-To, Disposition-Notification-To and References is
			// kept. An absent header leaves "".
			headerIRT =((MimeMessage)message).getHeader("In-Reply-To");
			
			if ( headerIRT != null ) {
				
				if (headerIRT.length > 0)
				{
					inReplyTo=headerIRT[0];
					headerIRT=null;
				}
			} 
			
			
			headerDNT=((MimeMessage)message).getHeader("Disposition-Notification-To");
			
			if(	headerDNT != null ){
				
				if (headerDNT.length > 0) {
					
					DispositionNotificationTo=headerDNT[0];
					headerDNT=null;
				}
			} 
	
			
			headerReferences =((MimeMessage)message).getHeader("References");
			
			if(headerReferences != null ) {
				
				if(headerReferences.length > 0) {
				   
				   References=headerReferences[0];
				}
			} 

		}
		catch (Exception e)
		{
			Logger.log(weId, LogLevel.ERROR, "Błąd podczas pobiarania informacji o E-mail." + "\n" + Logger.stack2string(e));
			return false;
		}
		
		try {	

			// The duplicate check uses uid, worker and folder only, not message_id. The folder id
			// is an int placed directly into the SQL text.
			PreparedStatement statement = this.conn.prepareStatement("SELECT message_id FROM email WHERE message_uid = ? and worker_email_id = ? and email_folder_id = " + emailFolderId, ResultSet.TYPE_SCROLL_INSENSITIVE , ResultSet.CONCUR_READ_ONLY);
			statement.setString(1, messageUid);
			statement.setInt(2, workerEmailID);
			ResultSet resultSet = statement.executeQuery();
			   
			if(resultSet.next()) {
				Logger.log(weId, LogLevel.INFO, "Mail został juz pobrany :" + mejlDate + ":" + subject + ":" + mejlNad);
				return false;
			}
			else {
				Logger.log(weId, LogLevel.INFO, "Mail nie został juz pobrany f:" + emailFolderId + ":u:" + messageUid  );
				
				

				statement = this.conn.prepareStatement("INSERT INTO email (id, message_id, subject, address_to, address_from, address_cc, date_send, email_folder_id, worker_email_id, display, message_uid, seen, in_reply_to, disposition_notification_to, references_mail, imap_path, imap_host ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, -1,?,?,?,?,?,?,?)" );   
			
				
				// The new id replaces the parameter, so the email_client rows below use the same
				// id.
				if (emailID == 0)
				{	
					// the new id is kept for the client links below
					emailID = Utils.getNextID(conn, "email");
					statement.setInt(1, emailID);
				}
				else
				{
					statement.setInt(1, emailID);
				}
				
				if(messageId != null) messageId = messageId.replaceAll("\0", "");
				// NUL characters are stripped, then the message id is cut to 250 characters and
				// the subject and sender to 8000. A 300-character id keeps its first 250. To and
				// CC are not cut.
				statement.setString(2, messageId.substring(0, messageId.length()<250?messageId.length():250));
				
				if(subject != null) subject = subject.replaceAll("\0", "");
				statement.setString(3, subject.substring(0,subject.length()<8000?subject.length():8000));
					
				if(mejlDo != null) mejlDo = mejlDo.replaceAll("\0", "");			
				statement.setString(4, mejlDo);
				
				if(mejlNad != null) mejlNad = mejlNad.replaceAll("\0", "");
				statement.setString(5, mejlNad.substring(0,mejlNad.length()<8000?mejlNad.length():8000));
				
				if(mejlDW != null) mejlDW = mejlDW.replaceAll("\0", "");			
				statement.setString(6, mejlDW);
				
				statement.setTimestamp(7, mejlDate);
				statement.setInt(8, emailFolderId);
				statement.setInt(9, workerEmailID);
					
				if(messageUid != null) messageUid = messageUid.replaceAll("\0", "");			
				statement.setString(10, messageUid);
				// Seen is stored as -1 for true and 0 for false. The display column is fixed at -1
				// in the SQL.
				statement.setInt(11, flagaSeen?-1:0);
				
				if(inReplyTo != null) inReplyTo = inReplyTo.replaceAll("\0", "");			
				statement.setString(12, inReplyTo);
				
				if(DispositionNotificationTo != null) DispositionNotificationTo = DispositionNotificationTo.replaceAll("\0", "");			
				statement.setString(13, DispositionNotificationTo);
				
				if(References != null) References = References.replaceAll("\0", "");			
				statement.setString(14, References);
				
				if(imapPath != null) imapPath = imapPath.replaceAll("\0", "");			
				statement.setString(15, imapPath);
				
				
				if(imapHost != null) imapHost = imapHost.replaceAll("\0", "");			
				statement.setString(16, imapHost);
				
										
				statement.execute();
			}
			
			// Reached only after a new row was inserted, because an existing row returns earlier.
			actionDescList.add("Od: " + mejlNad);
			
			try {
				// The subject is passed through decodeText again. If the charset is unsupported,
				// it is used as it stands.
				actionDescList.add("Temat: " + MimeUtility.decodeText(subject));
			} catch (UnsupportedEncodingException e) {
				
				actionDescList.add("Temat: "+ subject);
			}			
			actionNext = "Email: " + mejlNad;
			
		
		} catch (SQLException e) { 
			Logger.log(weId, LogLevel.ERROR, "Błąd podczas zapisywania wiadomości do bazy: " + mejlDate + ":" + subject + ":" + mejlNad +"\n" + Logger.stack2string(e));
			return false;
		} 
		
		 try {
				
			 
			 // Ids come from the sequence email_client_id_key. One statement is reused for every
			 // client, and an empty vector inserts nothing. A failure midway leaves the earlier
			 // links pending and returns false.
			 PreparedStatement statement = conn.prepareStatement("INSERT INTO email_client (id, email_id, client_id) VALUES ((SELECT nextval('email_client_id_key')), ?, ?)");
			 
			 	for (int i=0; i < clientIDs.size(); i++)
			 	{
			 		statement.setInt(1, emailID);
			 		statement.setInt(2, clientIDs.get(i));
			 		statement.execute();
			 	}
			 
				
			} 
			catch (SQLException e) { 
				Logger.log(weId, LogLevel.ERROR, "Błąd podczas przypisywania maila do klienta:\n" + Logger.stack2string(e));
                return false;
			}
		
		return true;
		
	}

	
	 /**
	  * Takes the text after the first "charset=" up to any ";" and removes quotes. For example,
	  * text/plain; charset="UTF-8"; format=flowed gives UTF-8. It returns null when "charset" is
	  * absent or on any exception, such as "charset" with no "=" after it.
	  */
	 private static String getCharsetFromPart(Part p){
		    try {
		        String ct = p.getContentType();
		        if (!ct.contains("charset")) {
		            return null;
		        }
		        String charset = ct.split("charset=")[1];
		        if(charset.contains(";")){
		            charset = charset.split(";")[0];
		        }
		        charset = charset.replace("\"", "");
		        return charset;
		    }catch (Exception e) {
		        return null;
		    }
		    
		
		}
		
		/**
		 * A charset other than us-ascii always replaces lastCharset, while us-ascii is stored only
		 * when nothing is stored yet. Parts in UTF-8 and then us-ascii leave UTF-8, and us-ascii
		 * followed by ISO-8859-2 leaves ISO-8859-2.
		 */
		void setLastCharset(Part part){
		    
		    String charset = null;
		    charset = getCharsetFromPart(part);
		    if(charset!=null){
		        if(!charset.equalsIgnoreCase("us-ascii")){
		            this.lastCharset=charset;
		        }
		        
		        if(this.lastCharset==null || this.lastCharset.isEmpty()){
		            this.lastCharset=charset;
		        }
		    }
		}

	
	/**
	 * id is the email row id, and head_id is the parent part's email_detail id, with 0 meaning
	 * none. Containers get a row without content, and their children are saved with that row's id
	 * as head_id. Every other part is a leaf stored with its content as a large object. Exceptions
	 * from getContent are logged and rethrown.
	 */
	public void saveMailPart(Part part, int head_id, int id) throws Exception
	{
		
		setLastCharset(part);
		
		
		if (part.isMimeType("multipart/*")) {
			
			
			head_id = insertMailPart(part, head_id, id, false);
			Logger.log(weId, LogLevel.NOTIFY, "Pobieram zawartość wiadomości email.id=" + id + " (multipart/*) z servera...");
			Multipart mp;
			
			try {				
				mp = (Multipart) part.getContent();	
			} catch (Exception ex) {
				Logger.log(weId, LogLevel.ERROR, "Blad z kodowaniem, metoda saveMailPart\n" + Logger.stack2string(ex));
				throw ex;
			}
			
			// Raised after the container's own row is inserted, so the container is recorded at
			// its parent's depth and only its children see the deeper level.
			level++;
			
			int count = mp.getCount();
			
			for (int i = 0; i < count; i++) {
    			
    			Part apart = mp.getBodyPart(i);
    			saveMailPart(apart, head_id, id); 
    		}
    		
			mp = null;
    		level--;
    	}
    	else if (part.isMimeType("message/rfc822")) 
    	{
    		
    		// An embedded message gets its own row, and its content, read as a Part, is then
    		// walked with that row as parent.
    		head_id = insertMailPart(part, head_id, id, false);
    		
    		level++;
    		Logger.log(weId, LogLevel.NOTIFY, "Pobieram zawartość wiadomości email.id=" + id + " (message/rfc822) z servera...");
    		
    		Part mpart;
    		
    		try {				
    			mpart = (Part) part.getContent();
			} catch (Exception ex) {
				Logger.log(weId, LogLevel.ERROR, 	"Blad z kodowaniem, metoda saveMailPart\n" + Logger.stack2string(ex));
				throw ex;
			}
				
    					
    		
			saveMailPart(mpart, head_id, id); 
    		
			mpart = null;
    		level--;
    	}    		
    	else  {
    			insertMailPart(part, head_id, id, true);
    	}
    		
    	part = null;
		
	}
	
	/**
	 * Allocates the detail id, optionally copies the decoded body into a new large object, and
	 * works out the file name and attachment flag. It also collects description text and joins the
	 * headers, then inserts one row. It returns the detail id so saveMailPart can pass it to child
	 * parts.
	 */
	private int insertMailPart(Part part, int head_id, int id, boolean saveAsBlob) throws Exception {
		
		
		int attachment = 0;
		
		
		int detailId = Utils.getNextID(conn, "email_detail");
		
		int oid = 0;
		
		Logger.log(weId, LogLevel.NOTIFY, "Zapisuje part email_detail.id " + detailId + " do bazy. saveAsBlob=" + saveAsBlob);
		
		if (saveAsBlob){	
			
			Logger.log(weId, LogLevel.INFO, "insertMailPart con.getAutoCommit()=" + conn.getAutoCommit()); 
            LargeObjectManager lobj = mUtils.getLom(conn) ;
			
			// The large object's oid goes into the content column below. The body is copied one
			// byte at a time, and an IOException midway keeps the bytes already written and only
			// logs.
			oid = lobj.create();
			LargeObject obj = lobj.open(oid);
			BlobOutputStream bos;                               
			bos = new BlobOutputStream(obj);
			
			InputStream is = null;
			
			try {
				is = getInputStream(part);				
			}
			catch (Exception e) {
				// When no stream can be obtained, the blob stream is closed and a wrapped
				// exception is thrown, so no row is inserted for this part.
				bos.close();				
				obj = null;
				lobj = null;				
				throw new Exception("Blad podczas pobierania strumienia(insertMailPart):\n" + e);
			}
	
			
			int oneByte = -1;
			
			try {
				while((oneByte = is.read()) != -1) {						
	                bos.write(oneByte);
					
				}
				
				
			} catch (IOException e) {
				Logger.log(LogLevel.ERROR, "Blad kodowania strumienia, nie odczytano calej wiadomosci." + Logger.stack2string(e));
			}
			
			try {
				
				bos.close();
				
			} catch (Exception e) {
				Logger.log(weId, LogLevel.ERROR, "Blad podczas bos.close()" + Logger.stack2string(e));				
			}
			
			obj = null;			
			is = null;
			lobj = null;	
			
			Logger.log(weId, LogLevel.NOTIFY, "Blob odczytany.");
		}
		
		

		String att ;
		try
		{
			att = part.getFileName();
			if(att != null){
				
				try
				{
				    // For a part declaring us-ascii, the name is turned back into ISO-8859-1 bytes
				    // and decoded with lastCharset. This way, UTF-8 bytes that were read as
				    // single-byte characters become proper text when lastCharset is UTF-8.
				    if(part.getContentType().indexOf("charset")>0 && getCharsetFromPart(part).equalsIgnoreCase("us-ascii")) {
				        
				        String encoding = this.lastCharset;
				        byte[] bytes = att.getBytes("ISO-8859-1");
				        if(encoding==null){
				            Logger.log(weId, LogLevel.NOTIFY, "Nie znaleziono nazwy kodowania dla nazwy załącznika. Nazwa załącznika nie będzie przekodowana.");
				        }
				        else
				        {
				            Logger.log(weId, LogLevel.NOTIFY, "Znaleziono zastępczą nazwe kodowania dla nazwy załącznika.");
				            att = new String(bytes, encoding);
				        }				        
				    }
				}
			  	catch(Exception e){
			  	    Logger.log(weId, LogLevel.ERROR, "Błąd podczas konwersji znakow w nazwie załącznika" + "\n" +  Logger.stack2string(e));
			  	}
			}
		}
		catch (Exception e)
		{
			
			// When getFileName throws, the first quoted run of word characters and hyphens in each
			// Content-Disposition value is switched to single quotes, so filename="a-b" becomes
			// filename='a-b'. setHeader replaces the header each time, so only the last value
			// remains before the retry.
			att = null;
			
			String[] headerCD=part.getHeader("Content-Disposition");

			for(int j=0;j<headerCD.length;j++)
			{
				
				headerCD[j] = headerCD[j].replaceFirst("\"([\\w-_0-9]*?)\"", "'$1'");
				part.setHeader("Content-Disposition", headerCD[j]);				
			}
			
			try
			{
				att = part.getFileName();
			}
			catch(Exception ex)
			{
				att = null;
			}
		}
		
		if (att == null) att="";
		
		String type = part.getContentType();
		 
		
		
		// Only non-multipart parts below the top level can be attachments. Such a part is flagged
		// -1 when its disposition is attachment or its type is neither text/plain nor text/html,
		// so an inline text/plain part at depth 1 stays 0.
		if ((this.level != 0) && !(part.isMimeType("multipart/*")))
		{
		
			String dispozycja;
			
			try
			{
				dispozycja = part.getDisposition();
			}
			catch(Exception ex)
			{
				Logger.log(weId, LogLevel.ERROR, "Content-Disposition jest puste.\n" + Logger.stack2string(ex));
				dispozycja = null;
				// A failing getDisposition also replaces the name with "bez_nazwy".
				att ="bez_nazwy";
			}
						
				
			if ((dispozycja != null && dispozycja.equalsIgnoreCase("attachment"))  || !(part.isMimeType("text/plain")) && !(part.isMimeType("text/html"))) 
			
			{
				
				attachment = -1;
				
							
				
				
				// A blank name is generated from the Tika extension and the detail id. If Tika
				// returns ".png" for id 57, the name is "Załącznik bez tytułu 57.png".
				if (att.trim().isEmpty())
				{
					att = EmailInserter.getUniqueFileName(this.contentTypeToFileExtension(part.getContentType()), detailId);
					Logger.log(weId, LogLevel.NOTIFY, "Nazwa załącznika jest pusta. Wygenerowana nazwa to:" + att);
				}
				
				
				Logger.log(weId, LogLevel.NOTIFY, "Nazwa załącznika przed rozkodowaniem: \"" + att + "\"");
				
				// Each space-separated word is MIME-decoded on its own, a word that fails is kept
				// as it is, and the words are rejoined with single spaces.
				String[] aa = att.split(" ");
				
				String nazwaZalacznika = "";
				
				for(int i=0; i<aa.length; i++)
				{
					try
					{
						aa[i] = MimeUtility.decodeText(aa[i]);
					}
					catch(Exception ex)
					{
					
					}
					nazwaZalacznika = nazwaZalacznika + aa[i]  + " ";
				}
				
				att = nazwaZalacznika.trim();
				
				
				Logger.log(weId, LogLevel.NOTIFY, "Nazwa załącznika po rozkodowaniu: \"" + att + "\"");
				
			}
		}
		else 
		{
			attachment = 0;
		}
		
		// Only non-attachment parts at depths 0 to 2 feed the description. Plain text is added as
		// it is, and HTML is first reduced to its body text by Jsoup. In both cases an entry equal
		// to an existing one is skipped.
		if ((attachment == 0) && ((level == 0) || (level == 1) || (level == 2)))
		{
		
	        try
	        {
	        
	        	if(part.isMimeType("text/plain"))
	        	{	        		
	        		
	        			int ok = 0;
	        			
	        			for(int i=0;i< actionDescList.size(); i++){
	        				if( actionDescList.get(i). equals( ((String)(part.getContent()) ))){
	        					ok=1;
	        				}
	        			}
	        			if (ok ==0)  actionDescList.add((String)(part.getContent()));	
	        	}	        	
		        else if (part.isMimeType("text/html"))
		        {    				
		        		
		        		Document doc = Jsoup.parse((String)(part.getContent()));
		        		
		        		String bodyText = doc.body().text();
		        		
		        		
		        		int ok = 0;
        			
					for(int i=0;i< actionDescList.size(); i++){
						if( actionDescList.get(i). equals( bodyText)){
							ok=1;
						}
					}
					if (ok ==0)  actionDescList.add(bodyText);		        			
		        		
		        }
	        }
		    catch (IOException  e)
		    {
		    	try
		        {
		        
	        			// When getContent throws an IOException, the decoded bytes are appended
	        			// one char per byte, without the duplicate check.
	        			InputStream ss = getInputStream(part);
	        			
	        			StringBuffer b = new StringBuffer();
	        			
	        			int oneByte;
					
						while((oneByte = ss.read()) != -1) {
					        	
							b.append((char) oneByte);							
							
						}
	        		
	        			actionDescList.add(b.toString());
		         
		        }
		        catch(Exception ex){
		        	Logger.log(weId, LogLevel.ERROR, "Błąd podczas tworzenia opisu akcji\n" + Logger.stack2string(ex));
		        }
		    }
	       
		}
		
		
		String head = "";
				

		// Headers are joined as "Name: value" lines with no trailing newline. A non-empty
		// Content-Type header value that differs from getContentType replaces the stored type.
		Enumeration allHeaders = part.getAllHeaders();
							
		while (allHeaders.hasMoreElements()) 
		{	
			Header header = (Header) allHeaders.nextElement();
			
			
			head = head + header.getName() + ": " + header.getValue();
						
			if (header.getName().equals("Content-Type"))
			{
				if( !type.equals(header.getValue()) && !(header.getValue().equals("")) && header.getValue()!= null){				
					 type = header.getValue();
					 Logger.log(weId, LogLevel.INFO, "Niejednoznaczny Content-Type biore dane z Headers");				
				}
			}
			
			if (allHeaders.hasMoreElements()) head = head + "\n";				
			
		}
		
		// The content column gets the oid cast to lo, or SQL null when no blob was written. A
		// head_id of 0 stores a null parent. These numeric values are written into the SQL text,
		// while name, type and header are bound.
		String blob = oid == 0 ? "null" : "cast(\'" + oid + "\' as lo)";
		String head_id_str = head_id == 0 ?  "null" : "" + head_id;
	     
		
		
			String query = "INSERT INTO email_detail(id, email_id, name, content_type, attachment, header, content, email_detail_id) " +
										"VALUES (" + detailId + ", " + id + ", ?, ?, " + 
										attachment + ", ?, " + blob + ", " + head_id_str + ")";
										
			PreparedStatement statement = conn.prepareStatement(query);
			// After Utils.removeDenied, the characters : * < > " | ? \ / become "_", a leading dot
			// becomes "_" and single quotes become double quotes. A name that removeDenied leaves
			// as ".a:b" ends as "_a_b".
			statement.setString(1, Utils.removeDenied(att).replaceAll("[\\:\\*<>\\\"|\\?\\\\//]", "_").replaceAll("^[.]", "_").replaceAll("'", "\""));
			statement.setString(2, type.replaceAll("'", "\""));
			statement.setString(3, head.replaceAll("'", "\""));
			statement.execute();
	
		
		Logger.log(weId, LogLevel.NOTIFY, "Zapisano part email_detail.id " + detailId + " do bazy.");
		
		
		
		return detailId;
	}
	


	/**
	 * Returns the decoded stream. When decoding throws an IOException, for example for an
	 * unrecognised transfer encoding, it falls back to the raw stream of the MimeMessage or
	 * MimeBodyPart. That raw stream is wrapped in an 8bit decoder when Content-Transfer-Encoding
	 * is "8-bit".
	 */
	private static InputStream getInputStream(Part part)
			throws MessagingException {
		InputStream is = null;
		try {
			is = part.getInputStream();
		} 
		catch (IOException ex) {

			try {
				is = ((MimeMessage) part).getRawInputStream();
			}
			catch (ClassCastException ex1) {					
				is = ((MimeBodyPart) part).getRawInputStream();
			}
			
			String[] headerCTE=part.getHeader("Content-Transfer-Encoding");

			for(int j=0;j<headerCTE.length;j++)
			{
				if ("8-bit".equals(headerCTE[j])) is = MimeUtility.decode(is, "8bit");		
			}
		}
		return is;
	}
    /**
     * Strips parameters after ";" and looks up the rest in Tika's default registry. It returns
     * that type's extension, or "unknown" (without a dot) when Tika cannot parse the name.
     */
    private static String contentTypeToFileExtension(String _contentType){
    	
        MimeTypes defaultMimeTypes = MimeTypes.getDefaultMimeTypes();      
        
        MimeType mm = null;
        String ret = "";

        try {
            mm = defaultMimeTypes.forName(_contentType.split(";")[0]);
            ret = mm.getExtension();
        } catch (MimeTypeException ex) {
        	Logger.log(weId, LogLevel.ERROR, "Błąd podczas contentTypeToFileExtension\n" + Logger.stack2string(ex));
            ret = "unknown";
        }
        return ret;
    } 
    
    /**
     * The extension is appended directly after the id, so it supplies any dot itself.
     */
    public static String getUniqueFileName(String _extension, int _detailId){
        String ret = "Załącznik bez tytułu " + (_detailId) + (_extension);
        return ret;
    }
    
     
	
	/**
	 * Serialises the whole message and reports whether any Subject line holds the start of an
	 * encoded word such as =?UTF-8?B?. Only the first line of a folded subject is tested. On error
	 * it returns false, which makes saveEmailToDB try decodeCrashedSubject.
	 */
	private boolean isMailSubjectCoded(Message message) {
		
		boolean isCoded = false;				
		MimeMessage mailMsg = (MimeMessage) message;
		ByteArrayOutputStream mailWithSubject = new ByteArrayOutputStream();
				
		try {
			mailMsg.writeTo(mailWithSubject);

			String[] subject = mailWithSubject.toString().split("\\r?\\n");
			for (String line : subject) {				
				 if (line.matches("^[sS]ubject:.+=\\?([a-zA-Z0-9-]+)\\?[BQ]\\?.+")) isCoded = true;
			}
			
		} catch (Exception e) {
			Logger.log(weId, LogLevel.ERROR, "EmailInserter", "checkMailSubjectCoding", "Błąd podczas sprawdzania poprawnosci kodowania tematu maila" + Logger.stack2string(e));
		}		
		
		return isCoded;
	}
	
	/**
	 * The header block is the text before the first blank line. substring(8) drops "Subject:".
	 * Folded continuation lines are appended with their leading whitespace, and the whitespace
	 * before the joined value is dropped. Returns null when no Subject line is found or on error.
	 */
	private String decodeCrashedSubject(Message message) {
		
		MimeMessage mailMsg = (MimeMessage) message;
		ByteArrayOutputStream mailWithSubject = new ByteArrayOutputStream();
		String charset = null;
		String subject = null;
		
		try {
			mailMsg.writeTo(mailWithSubject);
			
			// The first Content-Type line in the header block that mentions charset is used, and
			// only if it is not folded. Whitespace is removed, the text after the last "charset="
			// is taken, and quotes and everything from ";" are dropped before uppercasing.
			// charset="iso-8859-2" gives ISO-8859-2.
			String[] tab = mailWithSubject.toString().split("(\\r?\\n){2}");
			String[] header = tab[0].split("\\r?\\n");
			
			for(String hLine: header) {
				
				if (hLine.matches("^Content-Type:.+$") && hLine.matches(".+charset.+")) {
					
					String tmp = hLine.replaceAll("\\s+","");
					int charsetStartIdx = tmp.lastIndexOf("charset=") + 8;
					if (charsetStartIdx > 0) {
						charset = tmp.substring(charsetStartIdx).replaceAll("\"|;.*", "").toUpperCase();
						break;
					}					
				}
			}
			// UTF-8 is assumed when the top-level header names no charset.
			if (charset == null) charset= "UTF-8";
			
			// All message bytes are decoded again in that charset, so raw 8-bit subject bytes read
			// in the message's own charset. An unsupported name throws here, and null is returned.
			tab = mailWithSubject.toString(charset).split("(\\r?\\n){2}");
	        String[] fullMail = tab[0].split("\\r?\\n");

	        for (int i=0;i<fullMail.length;i++) {
	            if (fullMail[i].matches("^[sS]ubject:.+")) {
	                subject = fullMail[i].substring(8);
	                int j = i+1;
	                
	                while (j<fullMail.length && fullMail[j].matches("^\\s.+")) {
	                    subject += fullMail[j];
	                    j++;
	                }
	                subject = subject.stripLeading();
	                break;
	            }
	        }
			
		} catch (Exception e) {
			Logger.log(weId, LogLevel.ERROR, "EmailInserter", "decodeCrashedSubject", "Błąd podczas rozkodowywania niepoprawnego tematu maila" + Logger.stack2string(e));
		}
		
		return subject; 
	}
}
