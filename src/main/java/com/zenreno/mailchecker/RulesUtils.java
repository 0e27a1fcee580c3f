/*
 * Evaluates a mail worker's stored rules against one message and applies their actions.
 * getEmailData turns a message into a RuleEmailProxy holding decoded addresses, subject and body
 * text. ExecInRules and ExecOutRules load the worker's active rules for direction 0 or 1, ordered
 * by priority, and hand them to ExecRules. ExecRules loads each rule's conditions, compares them
 * with proxy fields and, when the rule qualifies, calls ExecAction. Actions update the email row,
 * copy the mail through a separate transactional connection, add recipients to an outgoing
 * message, or store an autoresponder reply. Per-rule condition and action results live in instance
 * fields, so one instance should run one rule pass at a time.
 */
package com.zenreno.mailchecker;

import com.sun.mail.smtp.SMTPMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class RulesUtils {

	/**
	 * Used as the class tag in the Logger calls that take a worker id.
	 */
	private static String tagClass = "RulesUtils";
	/**
	 * Used to build the autoresponder message and to re-read stored mails in the copy actions.
	 */
	private Session session;

	private WorkerEmail we;
	/**
	 * Closed, together with the caller's folder, when a copy action cannot find or create its
	 * action group.
	 */
	private Store store;
	/**
	 * Statement behind rsConditionsForRule. GetConditions closes it before preparing the next
	 * rule's query, and ExecRules closes it once all rules are done.
	 */
	private PreparedStatement AllConditionsForRuleSQL;
	/**
	 * rsAllRules is set only by GetAllRules. rsConditionsForRule and rsActionsForRule hold the
	 * current rule's conditions and actions from the moment GetConditions or GetActions fills them
	 * until the rule's loop finishes.
	 */
	private ResultSet rsAllRules,rsConditionsForRule,rsActionsForRule;
	private Utils utils;
	/**
	 * Static, so every instance shares it. Keys have the form responderId_address and map to the
	 * time of the last stored reply. This class only adds or replaces entries.
	 */
	private static Map<String, Date> responder_last = new HashMap<String, Date>();


    /**
     * Stores the collaborators without any I/O. The worker, store and utils are read later by the
     * rule actions.
     */
    public RulesUtils( Session session,WorkerEmail we,Store store,Utils utils) {
		this.session=session;
		this.we=we;
		this.store=store;
		this.utils=utils;
    }
    

    /**
     * Any failure outside the CC block is logged and makes the method return null instead of a
     * proxy. Each address list is joined with ", ". The proxy always carries deleted = -1 and the
     * given email and folder ids.
     */
    public static RuleEmailProxy getEmailData(Message message, int emailId, int folderId) {
    	String  To_list="",From="",Cc="",Bcc="",Reply="";
    	String Subject="",content="";
    	
		try {
			String[] To;
	    	// The cast requires a MimeMessage; any other Message type throws and leads to the null
	    	// return. When there is no To header, To_list stays empty.
	    	if((To = ((MimeMessage) message).getHeader("To"))!=null){
		    	for(int i=0;i<To.length;i++){
		    	    // The separator goes in front of the second and later entries, so the list has
		    	    // no leading comma.
		    	    if(To_list != "")
		    	    	To_list = To_list + ", ";
		        	
		            To_list = To_list + Encoder.decodeAdd(To[i]);
		    	}
	    	}
	    	Logger.log(Logger.LogLevel.NOTIFY, "cały adres TO po rozkodowaniu \"" + To_list + "\"");

	        Address[] from;
			// getFrom may return several addresses. Each one is decoded and appended in the same
			// way as the To entries.
			if ((from = message.getFrom()) != null){
	            for (int i = 0; i < from.length; i++) {
	                if(From != "")
	            	    From = From + ", ";
	                
	                From = From + Encoder.decodeAdd(from[i].toString());
	            }
			}
			
			// With no From, the Sender address is used as-is, without decoding. With no Sender
			// either, the placeholder "(brak)" is used.
			if(from==null){
				Address f =((MimeMessage) message).getSender();
				if(f!=null)From = f.toString();
				else From="(brak)";				
			}
           
           // CC has its own try block, so a bad CC header only blanks the CC field and does not
           // drop the whole message.
           try{ 
	            Address[] cc;
				if ((cc = message.getRecipients(Message.RecipientType.CC)) != null){
		            for (int i = 0; i < cc.length; i++) {
		            	if(Cc != "")
		            		Cc = Cc + ", ";
	
		        		Cc = Cc + Encoder.decodeAdd(cc[i].toString());
		    	    }
				}
           }catch (Exception e) { Cc=""; }
			
			Subject = message.getSubject();
			// decodeWord throws for text that is not an RFC 2047 encoded word, and also for a null
			// subject. The empty catch then keeps the raw subject.
			try{
				Subject = MimeUtility.decodeWord(Subject);
			}catch(Exception e){}
			// The null check comes after the decode attempt, so a message without a subject gets
			// the placeholder "(Bez tematu)".
			if(Subject == null)Subject = "(Bez tematu)";
			Subject = Utils.removeDenied(Subject);
			// The content can be null when getText finds no text part.
			content = MessageContentToString(message);
		} catch (Exception e) {
			Logger.log(Logger.LogLevel.ERROR, "Błąd podczas pobiarania informacji o E-mail.\n" + Logger.stack2string(e));
			return null;
		}
        RuleEmailProxy ree = new RuleEmailProxy();
        ree.setAddress_cc(Cc);
        ree.setAddress_from(From);  
        ree.setAddress_to(To_list);
        ree.setDeleted(-1);
        ree.setEmail_id(emailId);
        ree.setFolder_id(folderId);
        ree.setSubject(Subject);
        ree.setContent(content);

        return ree;
	}
    
	
	
	/**
	 * Loads every active rule of the worker, in both directions, into rsAllRules. The previous
	 * result set is closed first. SQL errors are only logged, which can leave rsAllRules closed or
	 * unchanged.
	 */
	private void GetAllRules(Connection conn) 
	{	
		try {
			PreparedStatement sql2 = conn.prepareStatement("select * from email_rule where worker_id=? and active is true order by priority"
					,java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		
			if(sql2!=null)
			sql2.clearParameters();
			
			if(rsAllRules!=null)
			rsAllRules.close();
			
			sql2.setInt(1, we.getWorkerID());
			sql2.execute();
			
			rsAllRules = sql2.getResultSet();	

		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.ERROR, "Blad sql, metoda GetAllRules\n"
					+ Logger.stack2string(e));
		}

	}
    
    
    
	/**
	 * Runs the outgoing rules (direction_type=1). It passes a null folder, because the outgoing
	 * branch of ExecAction never reads it. The statement is closed after the pass so that each
	 * call prepares its own.
	 */
	public void ExecOutRules(RuleEmailProxy ree, Message message,Connection conn) throws SQLException
	{
		ResultSet rs = GetOutRules(conn);
		ExecRules(rs, ree, null, message,conn);
		
		rs.getStatement().close();
		rs = null;
	}
	/**
	 * Returns a scrollable result of the outgoing rules in priority order. On an SQL error it logs
	 * and returns null.
	 */
	private ResultSet GetOutRules(Connection conn) 
	{	
		
		ResultSet result = null;

		try {
			PreparedStatement sql2 = conn.prepareStatement("select * from email_rule where worker_id=? and active is true and direction_type=1 order by priority"
					,java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		
			sql2.setInt(1, we.getWorkerID());
			sql2.execute();
			result = sql2.getResultSet();	

		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.ERROR, "Blad sql, metoda GetAllRules\n"
					+ Logger.stack2string(e));
		}

		return result;
	}
    
	
	
	
	
	
	/**
	 * Runs the incoming rules (direction_type=0) for a mail already saved under ree's email id.
	 * The folder is needed because copy actions close it when they fail.
	 */
	public void ExecInRules(RuleEmailProxy ree, Folder folder, Message message,Connection conn) throws SQLException
	{
		ResultSet rs = GetInRules(conn);
		ExecRules(rs, ree, folder, message,conn);
		
		rs.getStatement().close();
		rs = null;
	}
	/**
	 * Same query as GetOutRules but for direction_type=0. It also returns null after logging an
	 * SQL error.
	 */
	private ResultSet GetInRules(Connection conn) 
	{	
		ResultSet result = null;
		try {
			PreparedStatement sql2 = conn.prepareStatement("select * from email_rule where worker_id=? and active is true and direction_type=0 order by priority"
					,java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		
			sql2.setInt(1, we.getWorkerID());
			sql2.execute();
			
			result = sql2.getResultSet();	

		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.ERROR, "Blad sql, metoda GetAllRules\n"
					+ Logger.stack2string(e));
		}
		return result;
	}
	
	
	
	
	
	
	/**
	 * Maps the direction_type column: 0 is INCOMING and 1 is OUTGOING.
	 */
	enum RuleType
    {
        OUTGOING, INCOMING
    }
    
    /**
     * Conditions are combined by the rule's logic_condition. With 100000 (AND), for example,
     * conditions [match, miss] give true and then false, so the loop breaks and no action runs.
     * With 100001 (OR), [miss, match] gives false and then true, and the loop breaks. With any
     * other value, only the last condition decides.
     */
    private void ExecRules(ResultSet rs, RuleEmailProxy ree, Folder folder,Message message,Connection conn) throws SQLException
	{
        String method="ExecRules";
        Logger.log(we.getID(),Logger.LogLevel.DEBUG,tagClass,method,"call");
		boolean perform=false;
		
		// rs is null when the rule query failed, and then no rule runs.
		if(rs==null)return;
		
		// beforeFirst only works on a scrollable result, which is why every rule query is prepared
		// as TYPE_SCROLL_SENSITIVE.
		rs.beforeFirst();
		while(rs.next()) 
		{
            // A direction_type other than 0 or 1 leaves this null, so ExecAction matches no branch
            // for that rule.
            RuleType direction_type=null;
            if(rs.getInt("direction_type")==0)
                direction_type = RuleType.INCOMING;
            if(rs.getInt("direction_type")==1)
                direction_type = RuleType.OUTGOING;
            
            
            if(rs.getBoolean("active")){
            	//sprawdz warunki wywolania
            	
            	// a rule without conditions does nothing, whatever the previous rule decided
            	perform=false;
            	// If this query fails, the rewind below throws on the closed or null result. The
            	// catch then logs the error with the rule id and moves on to the next rule.
            	GetConditions(rs.getInt("id"), conn);
            	  
            	  try{
                	  //sprawdzenie warunkow wywolania
                	  rsConditionsForRule.beforeFirst();
                	  while(rsConditionsForRule.next()){
                          // perform is reset for each condition, so after the loop it holds the
                          // outcome of the last condition that was checked.
                          perform=false;
                          // The condition's logic_condition is the comparison operator code for
                          // Compare. type_status chooses which email field GetEmailValue returns.
                          int logic_condition = rsConditionsForRule.getInt("logic_condition");
                          int type_status = rsConditionsForRule.getInt("type_status");
                          String value_txt = rsConditionsForRule.getString("value");
                          
                          //logika elementu: 100001 = OR, 100000 = AND
                          int logic_of_rule = rs.getInt("logic_condition");
                          String email_value = GetEmailValue(type_status, ree);
                          
                          //zerknij na warunek, sprawdz czy zgadza sie z regula
                          if(Compare(logic_condition, email_value, value_txt)){
                        	  
                              //zgadza sie warunek, to sprawdz co ma zrobic
                              String direction = "direction_type="+rs.getInt("direction_type");
                              String rule = "rule_id="+rsConditionsForRule.getInt("rule_id");
                              Logger.log(we.getID(),Logger.LogLevel.NOTIFY,tagClass,method,"stosowanie reguły " + direction + ", " + rule);
                              perform=true;
                              if(logic_of_rule == 100001){
                                  //operacja OR, dla jednego spelnionego warunku dopelnij wykonanie
                                  break;}
                              
                          }else{
                        	  //nie zgadza sie warunek.
                        	  if(logic_of_rule == 100000){
                                  //operacja AND, nie wszystkie warunki sa spelnione, przerwij sprawdzanie warunkow
                                  perform=false;
                                  break;}
                          }
                      }
                	  //czy do reguly powinnismy wejsc
                	  if(perform==true){
                            // Runs every action of the rule in order. Exceptions from the actions
                            // also end up in the per-rule catch.
                            ExecAction(direction_type,rs.getInt("id"), ree, folder, message,conn);
                		}
            		}catch(Exception e){
            			Logger.log(we.getID(),Logger.LogLevel.ERROR,tagClass,method,"W regule o id:" + rs.getInt("id") + Logger.stack2string(e));
            		}
			}//active
		}
		// the last rule's condition and action statements are closed with their results
		if(AllConditionsForRuleSQL!=null)
		AllConditionsForRuleSQL.close();
		if(rsActionsForRule!=null && !rsActionsForRule.isClosed())
		rsActionsForRule.getStatement().close();
    }
	
	/**
	 * Closes the previous rule's action statement through its result set, then loads the actions
	 * of rule_id in ascending id order. On an SQL error the old, already closed result stays in
	 * place, and the beforeFirst in ExecAction then throws.
	 */
	private void GetActions(int rule_id,Connection conn) 
	{	
		try {
			PreparedStatement sql2 = conn.prepareStatement("select * from email_rule_action where rule_id=? order by id"
					,java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		
			if(sql2!=null)
			sql2.clearParameters();
			
			if(rsActionsForRule!=null && !rsActionsForRule.isClosed())
			rsActionsForRule.getStatement().close();
			
			sql2.setInt(1, rule_id);
			sql2.execute();

			rsActionsForRule = sql2.getResultSet();	

		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.ERROR, "Blad sql, metoda GetActions\n"
					+ Logger.stack2string(e));
		}

	}    
    
    /*---------------------------------------------------*/
	//Akcje dla oryginalnych maili
	private void ExecAction(RuleType direction_type,int rule_id, RuleEmailProxy ree, Folder folder, Message message,Connection conn) throws Exception
	{
        // The type_status codes 10000–10005 and 10020 act only in incoming rules, and 10006–10008
        // only in outgoing rules. Any other code, or a code in the wrong direction, is skipped.
        // value_txt is read as an int for folder, worker and label codes, and as a string for
        // responder ids and address lists.
        String method = "ExecAction";
        
        //pobieramy liste akcji dla reguly
        GetActions(rule_id,conn);
        
      //wykonanie akcji
		rsActionsForRule.beforeFirst();
  		  // Actions run one after another. An exception in one of them stops the remaining actions
  		  // of this rule, because it propagates to the catch in ExecRules.
  		  while(rsActionsForRule.next()){
             int type_status = rsActionsForRule.getInt("type_status");
             
             if(direction_type == RuleType.INCOMING){
              if(type_status == 10000){
            	  // The move is an UPDATE on the rules connection. It therefore becomes part of
            	  // the caller's transaction on that connection.
            	  this.MoveMailToFolder(ree, rsActionsForRule.getInt("value_txt") ,conn);
              }
              else if(type_status == 10001){
                 // A copy needs the original row, which is read through conn. This is why conn is
                 // passed on as the receiving connection.
                 this.CopyMailToFolder(ree, rsActionsForRule.getInt("value_txt"), folder, message, conn);
              }
              else if(type_status == 10002){
                 this.DeleteMail(ree,conn);
              }
              else if(type_status == 10003){
            	 Logger.log(we.getID(),Logger.LogLevel.INFO,tagClass,method,"type_status=10003, value_txt=" + rsActionsForRule.getInt("value_txt") + ", email_id=" + ree.getEmail_id());
                 
            	 // Label codes map to email_label values: 100100 to 4, 100101 to 3, 100102 to 2
            	 // and 100103 to 1. Any other value changes nothing.
            	 switch(rsActionsForRule.getInt("value_txt")){
            	 case 100100:this.SetMailStatus(ree,4,conn);break;
            	 case 100101:this.SetMailStatus(ree,3,conn);break;
            	 case 100102:this.SetMailStatus(ree,2,conn);break;
            	 case 100103:this.SetMailStatus(ree,1,conn);break;
            	 }
              }
              else if(type_status == 10004){
            	  this.MoveMailToWorker(ree,rsActionsForRule.getInt("value_txt"),conn);
              }
              else if(type_status == 10005){
            	  this.CopyMailToWorker(ree,rsActionsForRule.getInt("value_txt"),folder,message,conn);
              }
              
              else if(type_status == 10020){
            	  // value_txt holds the autoresponder id as text. SendRespond parses it.
            	  this.SendRespond(rsActionsForRule.getString("value_txt"), ree, message);
              }
              
             }/*end of incoming mode*/
             
             
             if(direction_type == RuleType.OUTGOING)
             {
 	            if(type_status == 10006){
 	            	// value_txt is a comma-separated address list. The TO, CC and BCC variants
 	            	// differ only in the recipient type.
 	            	AddAddressTo(Message.RecipientType.TO,rsActionsForRule.getString("value_txt"), message, ree,conn);
	            }
	            if(type_status == 10007){
	            	AddAddressTo(Message.RecipientType.CC,rsActionsForRule.getString("value_txt"), message, ree,conn);
	            }
	            if(type_status == 10008){
	            	AddAddressTo(Message.RecipientType.BCC,rsActionsForRule.getString("value_txt"), message, ree,conn);
	            }
            }
		}
	}
    
	
	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss in the JVM default time zone.
	 */
	private String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }
	
	private void SendRespond(String strid,RuleEmailProxy ree,Message message) throws Exception
	{ Logger.log(Logger.LogLevel.NOTIFY,"Reguły wiadomości: wysłanie odpowiedzi ");

		// This time is taken once and used both for the interval check and as the stored
		// last-reply time.
		Date currentDate = new Date();
		// This parse runs before the connection is taken, so a non-numeric id throws
		// NumberFormatException out of the method without opening anything.
		int respId = Integer.parseInt(strid);
		PreparedStatement st = null;
		PreparedStatement st2 = null;

        // The reply is saved on a separate transactional connection. The finally block returns it
        // to the pool on every path.
        Connection connbody = ConnectionManager.getConnectionForTransaction(); 
        
        try {

            st = connbody.prepareStatement("SELECT id, subject, body, min_interval FROM email_autoresponder WHERE id = ?"
            		,java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, respId);

            ResultSet body_rs = st.executeQuery();
            // When the responder row is missing, the result is closed. The beforeFirst that
            // follows then throws, and the catch below logs the error and rolls back.
            if (body_rs.first() == false) {
                // nie ma pozycji o id == responder
                body_rs.close();
            }
            // Places the cursor on the single responder row. FillMessageHeader, FillMessageParts
            // and the min_interval read below all use that row.
            body_rs.beforeFirst();
            body_rs.next();

        	// Only attachments with a non-null size are included, in id order. Columns are aliased
        	// to a fixed shape (id, name, content_type, attachment, header, content,
        	// email_detail_id) before each row goes to MailSender.createBodyPart.
        	st2 = connbody.prepareStatement("SELECT id, name, '' as content_type, -1 as attachment,'' as header, attachment as content, 0 as email_detail_id FROM email_autoresponder_attach WHERE autoresponder_id = ? AND attach_size is not null  order by id"
        			,java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        	st2.setInt(1, respId);
        	st2.execute();
        	ResultSet attach_rs = st2.getResultSet();

        	MimeMessage newMessage = new SMTPMessage(session);

        	this.FillMessageHeader(newMessage, body_rs,message);
        	this.FillMessageParts(newMessage, attach_rs, body_rs);

        	// saveChanges updates the message headers before the recipients are read and the
        	// message is stored.
        	newMessage.saveChanges();
        	
            int interval = body_rs.getInt("min_interval");
            // The first TO recipient comes from the original message's reply address, set in
            // FillMessageHeader. It keys the throttle.
            InternetAddress receiver = ((InternetAddress) newMessage.getRecipients(Message.RecipientType.TO)[0]); 
            String resp_address = receiver.getAddress();
            // For example, responder 7 and address addr give the key "7_addr". The same sender
            // therefore gets separate throttles from different responders.
            String respmessageid = "" + respId + "_" + resp_address;
            //jesli od ostatniej odpowiedzi minelo co najmniej interval sekund -> wyslij, else pomin
            Date respLast = responder_last.get(respmessageid);
            // Elapsed milliseconds are divided by 1000 in integer arithmetic. With min_interval
            // 60, for example, 59999 ms gives 59 and the reply is skipped, while 60000 ms gives 60
            // and it is sent. A first reply to a key always goes out.
            if (respLast == null || (currentDate.getTime() - respLast.getTime()) / 1000 >= interval)
            {
                //zapisywanie maila
            	connbody.setAutoCommit(false);
            	EmailInserter mailInserter = new EmailInserter(connbody, utils, we.getID());
        		int newEmailId = Utils.getNextID(connbody, "email");

        			// tworzenie rekordu dla maila autoresponder
       				mailInserter.saveEmailToDB(
       					null,
       					newEmailId,
       					newMessage,
       					GetFolderID_ForSent(we.getWorkerID(), connbody),
       					GetWorkerEmail_ForSent(we.getWorkerID(), connbody),
       					utils.FindClientForMail(newMessage),
       					"",
       					""
       				);
    				mailInserter.saveMailPart(newMessage, 0, newEmailId);
    				
            		connbody.commit(); // autoresponder saved successfully

            		
            		// The throttle time is recorded only after the commit, so a failed save does
            		// not suppress the next reply.
            		responder_last.put(respmessageid, currentDate);
            		Logger.log(Logger.LogLevel.NOTIFY, "Email autorespondera został dodany do kolejki(bazy) wysyłania.");

            } //liczenie timera odpowiedzi
            else {
            	 Logger.log(Logger.LogLevel.NOTIFY, "Reguły wiadomości: responder pominie odpowiedz.");
            	 body_rs.close();
            }
            // Returning here still runs the finally block, which gives the connection back.
            return;
          
        }
        catch (Exception ex) {
        	Logger.log(Logger.LogLevel.ERROR, " przy zapisie maila autorespondera do bazy: " + Logger.stack2string(ex));
        	// If the rollback itself fails, its SQLException propagates out of the method after
        	// the finally block has returned the connection.
        	connbody.rollback();
        }
        finally {
        	ConnectionManager.returnConnection(connbody);
        }

	}
	
	/**
	 * Returns the id of the first status-4 folder of the worker. When the worker has no such
	 * folder, next() moves past the end and getInt throws SQLException.
	 */
	private int GetFolderID_ForSent(int worker_id, Connection conn) throws SQLException
	{
		// wyszukiwanie folderu wyslanych (status=4) danego worker'a
		final String sql = "select id from email_folder WHERE status=4 and worker_id=?";
		PreparedStatement st = conn.prepareStatement(sql,java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
		st.setInt(1, worker_id);
		ResultSet rs = st.executeQuery();
		rs.beforeFirst();
		rs.next();
		int folder_id = rs.getInt("id");
		rs.close();
		return folder_id;
	}
	/**
	 * The choice is made in three steps. First, the first row with smtp_default -2 wins. Failing
	 * that, this worker's own account id is used if it is in the result. Failing that too, the
	 * first row with smtp_default -1 is used. For example, rows (5,-1),(8,0),(9,-2) give 9.
	 * Without row 9 and with own id 8 the result is 8, and with own id 3 it is 5.
	 */
	private int GetWorkerEmail_ForSent(int worker_id, Connection conn) throws SQLException
	{
		int searched = this.we.getID();
		
		// zwracamy pierwszy wpis, ktory ma smtp_default == -2, w przeciwnym wypadku ten, z ktorego pobierano maile,
		// a jesli go nie ma - pierwszy z smtp_default == -1
		ResultSet rs = conn.prepareStatement("SELECT id, smtp_default FROM worker_email WHERE active = -1 and smtp_direction <> 1 ",
				java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY).executeQuery();
		// -1 means nothing has been chosen yet. If no -2 row exists, it is replaced by the
		// worker's own id.
		int writeTo = -1;
		
		rs.beforeFirst();
		while(rs.next()){
			if(rs.getInt("smtp_default")==-2){
				writeTo=rs.getInt("id");
				break;
			}
		}
		
		if(writeTo==-1){
			writeTo = searched;
			boolean fromIdOK=false;
			rs.beforeFirst();
			while(rs.next()){
				if(rs.getInt("id")==writeTo){
					fromIdOK=true;
					break;
				}
			}
			
			// If neither the own id nor any -1 row is found, writeTo stays at the worker's own id.
			if(!fromIdOK){
				rs.beforeFirst();
	    		while(rs.next()){
	    			if(rs.getInt("smtp_default")==-1){
	    				writeTo=rs.getInt("id");
	    				break;
	    			}
	    		}
			}
		}
		
		return writeTo;
	}
	
	
    /**
     * Builds a multipart/related whose first part wraps a multipart/alternative holding the HTML
     * body. Each attachment row is added after it as an inline part.
     */
    private void FillMessageParts(MimeMessage message, ResultSet rs, ResultSet body_rs) throws Exception {
        MimeMultipart mpp1 = new MimeMultipart("related");
        MimeMultipart mp = new MimeMultipart("alternative");
        BodyPart bpp1 = new MimeBodyPart();
        bpp1.setContent(mp);
        mpp1.addBodyPart(bpp1);
        BodyPart bp = new MimeBodyPart();
        // The responder body is always sent as UTF-8 HTML. No plain-text alternative is added.
        bp.setContent(body_rs.getString("body"), "text/html; charset=UTF-8");
        mp.addBodyPart(bp, 0);
 
        rs.beforeFirst();
        while (rs.next()) {
            MimeBodyPart bp2 = MailSender.createBodyPart(rs);
            bp2.setFileName(rs.getString("name")); 
            // Each Content-ID is the attachment row id in angle brackets. This lets the HTML body
            // refer to an image as cid:id.
            bp2.setContentID('<' + rs.getString("id") + '>');
            bp2.setDisposition("inline"); 
            mpp1.addBodyPart(bp2);
        }
        message.setContent(mpp1);

        
    }


    /**
     * The subject is the responder subject, a space, and the original subject. The sender is the
     * worker's name and SMTP address. The reply goes to the first Reply-To address of the
     * original, which JavaMail's MimeMessage takes from From when there is no Reply-To.
     */
    private void FillMessageHeader(MimeMessage message, ResultSet body_rs,Message msg) throws MessagingException, SQLException, UnsupportedEncodingException {

        message.setSubject(body_rs.getString("subject") + " " + msg.getSubject(), "utf-8");
        String personal = we.getFirst_name() + " " + we.getLast_name();
        // Encodes the display name as a base64 RFC 2047 word, so non-ASCII names survive in the
        // From header.
        personal = MimeUtility.encodeText(personal, "UTF-8", "B");
        String full_sender = personal + " <" + we.getSmtp_mail() + ">";

        message.setFrom(new InternetAddress(full_sender));
        Address[] receiver = msg.getReplyTo();
        message.setRecipient(Message.RecipientType.TO, receiver[0]);
        
    }

	
	
	
	
	
	
	/**
	 * Each comma-separated entry is added on its own. Entries that fail to parse are logged and
	 * skipped. After that, the matching email column is rewritten with every recipient of that
	 * type now on the message, not only the new ones.
	 */
	private void AddAddressTo(Message.RecipientType to,String txt_new_recipients,Message message,RuleEmailProxy ree,Connection conn) 
	{
		Logger.log(Logger.LogLevel.NOTIFY, "Reguły wiadomości: dopisanie adresów Do: " + txt_new_recipients);

		String[] recipients = txt_new_recipients.split(",");
		for(String recipient : recipients){
			try {
				message.addRecipient(to, new InternetAddress(recipient));
			} catch (MessagingException e) {
				Logger.log(Logger.LogLevel.NOTIFY,"Problem z dopisaniem adresu: " + recipient + " do wiadomości. Pomijam." + Logger.stack2string(e));
			}
		}
		
		
		// aktualizacja adresatow maila w DB na podstawie message.getRecipients(to)
		String db_type = null;
		// db_type can only be one of three fixed column names, and it is concatenated into the
		// UPDATE text.
		if(to == Message.RecipientType.TO)
			db_type = "address_to";
		if(to == Message.RecipientType.CC)
			db_type = "address_cc";
		if(to == Message.RecipientType.BCC)
			db_type = "address_bcc";

		String db_destination="";
		try {
			for (Address addresses : message.getRecipients(to)) {
		    	// Every address is followed by ", ", and the last two characters are cut off
		    	// afterwards. For example, a and b give "a, b, ", which becomes "a, b".
		    	db_destination = db_destination + addresses.toString()+", ";
			}
			// obrób db_destination - przetnij ", ", bo na końcu jest po tym przecinku spacja zbędna
			db_destination =  db_destination.substring(0,db_destination.length()-2);
			PreparedStatement st;
			// The UPDATE runs on the rules connection, so it takes part in the caller's
			// transaction.
			st = conn.prepareStatement("UPDATE email SET "+db_type+"=? WHERE id=?");
			st.setString(1, db_destination);
			st.setInt(2, ree.getEmail_id());
			st.executeUpdate();
			
		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.ERROR, "Regułki AddAddressTo: " + Logger.stack2string(e));
		} catch (MessagingException e) {
			Logger.log(Logger.LogLevel.ERROR, "Regułki AddAddressTo: " + Logger.stack2string(e));
		}
	}
	
	
	
	
	/**
	 * Stores a copy of the email, re-read from the database through the receiving transaction
	 * (receivingConn, not yet committed), in folder_id_to. It runs in its own transaction on a
	 * separate connection. It commits only when CreateAction returns a non-zero id and rolls back
	 * otherwise.
	 */
	private void CopyMailToFolder(RuleEmailProxy ree,int folder_id_to,Folder folder,Message message,Connection receivingConn) 
	{
		
		// This connection is separate from receivingConn. The finally block returns it even after
		// the early returns.
		Connection conn=ConnectionManager.getConnectionForTransaction();
		
		try {	
			int emailId;
			
			EmailInserter mailInserter = new EmailInserter(conn, utils, we.getID());
	   		
			int actionGroupId = 0,newActionId = 0;
			
			try {
				// Autocommit is turned off before the action group lookup, so any row created
				// there rolls back with the rest of the copy.
				conn.setAutoCommit(false);
	
		   		actionGroupId = MailReciver.findOrCreateActionGroup(conn);
				
			} catch (SQLException e) {
				// reakcja na nieznalezienie sprawy "mail"
				Logger.log(Logger.LogLevel.ERROR, "Nie udało się znaleźć ani utworzyć sprawy 'E-mail':\n" + e);
				// When there is no action group, the mail server folder and store are closed as
				// well. The folder is expunged if the worker is set to delete messages.
				try {
					folder.close(we.isDeleteMsg());
					store.close();
					conn.rollback();
					return;
				} catch (MessagingException e1) {
					Logger.log(Logger.LogLevel.ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + e);
					return;
				} catch (SQLException e1) {
					Logger.log(Logger.LogLevel.ERROR, "Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e));
					return;
				}
			}
			
			
				
				MimeMessage newMessage = null;
				
	    		try {	    				    			

	    			/* pobierz maila "MimeMessage" z bazy */
	    			newMessage = MailSender.fetchMessageFromDB(session, ree.getEmail_id(), false,receivingConn); 
	    		
	    			
	    			/* zapisz kopie maila do bazy */
	    			{
	    				emailId = Utils.getNextID(conn, "email");
	    				// The copy keeps the current worker account (we.getID()) and goes into
	    				// folder_id_to with a new email id.
	    				mailInserter.saveEmailToDB(null, emailId, newMessage, folder_id_to, we.getID(), this.utils.FindClientForMail(newMessage), "", "");
	    				
	    				newActionId = MailReciver.CreateAction(actionGroupId, we, emailId, message, conn);
	    				
	    				if (newActionId != 0){
	    					//utworz wpisy w bazie
	    					mailInserter.saveMailPart(newMessage, 0, emailId);
	    					
	    					//aktualizacja opisu
	    					mailInserter.updateActionDesc(newActionId);
	    					
	    					//zapisz transakcje
	    					conn.commit();
	    			        Logger.log(Logger.LogLevel.NOTIFY,"Reguły wiadomości: skopiowano mail" + ree.getEmail_id() + " do folderu o id " + folder_id_to);

	    				}else
	    					conn.rollback();
	    			}
	    		}catch (Exception e) {    				
	    			// Any failure while fetching or saving rolls back the whole copy. The original
	    			// mail is not affected.
	    			try {
						conn.rollback();
					} catch (SQLException e1) {
						Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości CopyMailToFolder - rollback: " + Logger.stack2string(e));						
					}
	    			Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości CopyMailToFolder: " + Logger.stack2string(e));
		            return;
	    		} 	   
		       	        
		} finally {
			ConnectionManager.returnConnection(conn);
		}

	}
	
	/**
	 * Changes only the folder id of the email row, on the rules connection. Zero updated rows and
	 * SQL errors are logged, not thrown.
	 */
	private void MoveMailToFolder(RuleEmailProxy ree, int folder_id_to, Connection conn) {
		
        try {
			PreparedStatement st = conn.prepareStatement("update email set email_folder_id=? where id=?");

			   st.setInt(1,folder_id_to);
			   st.setInt(2,ree.getEmail_id());
			   
			   int result = st.executeUpdate();
			   
			   if(result!=0){
					Logger.log(Logger.LogLevel.NOTIFY,"Reguły wiadomości: przeniesiono mail o id:" + ree.getEmail_id() + " do folderu o id " + folder_id_to);
			   }
			   else
			   {
					Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości MoveMailToFolder - zapytanie aktualizujace nie powiodło się ");
			   }
			   

			   
		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości MoveMailToFolder " + Logger.stack2string(e));
		}
		
		

	}
	
	
	
	
	private void DeleteMail(RuleEmailProxy ree,Connection conn) 
	{

		try {
			// Moves the mail to the status-3 folder of the worker who owns the mail's account. The
			// subquery is correlated through email.worker_email_id. Without such a folder the
			// subquery yields NULL.
			PreparedStatement st = conn.prepareStatement("update email set email_folder_id=(select ef.id from email_folder ef inner join worker_email we ON we.id=email.worker_email_id  where ef.status=3 and ef.worker_id=we.worker_id) where id=?");

			   st.setInt(1,ree.getEmail_id());
			   
			   int result = st.executeUpdate();
			   
			   if(result!=0){
					Logger.log(Logger.LogLevel.NOTIFY,"Reguły wiadomości: przeniesiono mail do kosza(skasowano)" + ree.getEmail_id());
			   }
			   else
			   {
					Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości DeleteMail - zapytanie aktualizujace nie powiodło się ");
			   }
			   

			   
		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości DeleteMail " + Logger.stack2string(e) + " " + e.getSQLState());
		}
		

	}
	
	
	
	

	/**
	 * Returns the first text it finds, depth first. In multipart/alternative, HTML is preferred
	 * over plain text. For example, [text/plain, text/html] returns the HTML, and [text/plain]
	 * alone returns the plain text. Types that are neither text nor multipart give null.
	 */
	private static String getText(Part p) throws
			MessagingException, IOException {
		if (p.isMimeType("text/*")) {
			return (String)p.getContent();
		}
		if (p.isMimeType("multipart/alternative")) {
			// prefer html over plain text
			Multipart mp = (Multipart)p.getContent();
			String text = null;
			for (int i = 0; i < mp.getCount(); i++) {
				Part bp = mp.getBodyPart(i);
				if (bp.isMimeType("text/plain")) {
					if (text == null)
						text = getText(bp);
					continue;
				} else if (bp.isMimeType("text/html")) {
					String s = getText(bp);
					if (s != null)
						return s;
				} else {
					// A non-text alternative, such as a nested multipart, is returned at once,
					// even when it yields null.
					return getText(bp);
				}
			}
			return text;
		} else if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart)p.getContent();
			// For any other multipart, such as mixed or related, the first part that yields text
			// wins. Attachments give null and are skipped.
			for (int i = 0; i < mp.getCount(); i++) {
				String s = getText(mp.getBodyPart(i));
				if (s != null)
					return s;
			}
		}
		return null;
	}
	
	
	
	
	private static String MessageContentToString(Message message) throws MessagingException, IOException
	{
		// Delegates to getText, which walks nested multiparts of any depth.
		return getText(message);
	}
	
	/*
	 * Zwraca treść tekstową wiadomości (rozumianej jako plik MIME z odseparowanymi załącznikami).
	 */
	private static String MessageContentToString_(Message message) throws IOException, MessagingException 
	{
			
		// Scans only the top level and one nested level, and a later text part overwrites an
		// earlier one. For example, [text/plain, text/html] ends with the HTML only because the
		// HTML comes last.
		Object o = message.getContent();
		String text = null;
		if (message.isMimeType("text/*")) {
			text = (String) o;
			
		}else if (message.isMimeType("multipart/*")) {
			
			Multipart mp = (Multipart)message.getContent();
			int count = mp.getCount();
			for (int i = 0; i < count; i++){
				if (mp.getBodyPart(i).isMimeType("text/*")){
					Object content = mp.getBodyPart(i).getContent();
					if(content instanceof String)
						text = (String)content;
					Logger.log(Logger.LogLevel.NOTIFY, "Przetwarzanie parametrow");
				}else if(mp.getBodyPart(i).isMimeType("multipart/*")){						//Jedna zagniezdzona warstwa multipart
						MimeMultipart mp2 = (MimeMultipart)mp.getBodyPart(i).getContent();
						int count2 = mp2.getCount();
						for (int j = 0; j < count2; j++){
							if (mp2.getBodyPart(j).isMimeType("text/*")){
									// Unlike the top level, this cast has no instanceof check.
									text = (String) mp2.getBodyPart(j).getContent();
									Logger.log(Logger.LogLevel.NOTIFY, "Przetwarzanie parametrow");
							}
						}	
					}
			}
		}
		return text;
	}
	
	
	/* Zamienia typ warunku na odpowiedni element tresci z maila do pozniejszego porownania */
	private static String GetEmailValue(int type_status,RuleEmailProxy ree){
		
		// The condition type picks a field: 100 is from, 101 to, 102 cc, 103 subject, 104 content,
		// 105 always empty, and 110 today's date as yyyy-MM-dd for the date operators. Any other
		// code returns a fixed placeholder text. The content can be null, and then the string
		// operators throw.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		
		switch(type_status){
		case 100:
			return ree.getAddress_from();
		case 101:
			return ree.getAddress_to();
		case 102:
			return ree.getAddress_cc();
		case 103:
			return ree.getSubject();
		case 104:
			return ree.getContent();
		case 105:
			return "";
		case 110:
			return dateFormat.format(today); 
		
		}
		return "brak tresci maila";
	}
	
	private boolean Compare(int operator_type,String email_arg,String rule_arg) throws ParseException {
		String method = "Compare";
		// Logs the operator and both arguments at INFO for every condition checked.
		Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"call operator="+operator_type+ ", email_arg="+email_arg+", rule_arg="+rule_arg + ".");
		// The operator codes are: 1000 contains, 1009 does not contain, 1002 begins with, 1003
		// ends with, 1001 equals, 1007 on or after, 1008 on or before, and 1005 always matches.
		// Unknown codes never match.
		switch(operator_type){
			case 1000:
				Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"do Operator_contain");
				return Operator_contain(email_arg,rule_arg);
			
			case 1009:
				Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"do Operator_not_contain");
				return Operator_not_contain(email_arg,rule_arg);
			
			case 1002:
				Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"do Operator_beginWith");
				return Operator_beginWith(email_arg,rule_arg);
			
			case 1003:
				Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"do Operator_endWith");
				return Operator_endWith(email_arg,rule_arg);
			
			case 1001:
				Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"do Operator_equal");
				return Operator_equal(email_arg,rule_arg);

			case 1007:
				Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"do Operator_greaterThen");
				return Operator_greaterThen(email_arg,rule_arg);
			
			case 1008:
				Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"do Operator_lessThen");
				return Operator_lessThen(email_arg,rule_arg);
						
			case 1005:
				Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"return true");
				return true;
		}
		return false;
	}
	
	/**
	 * The comparison includes equality, so the same day counts as a match. DateFormat.parse reads
	 * from the start of the text and can ignore trailing characters. A parse error is logged and
	 * rethrown.
	 */
	private boolean Operator_lessThen(String emailVal, String ruleVal) throws ParseException
	{
		try {
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date emDate = formatter.parse(emailVal);
			Date ruleDate = formatter.parse(ruleVal);
			return (emDate.compareTo(ruleDate)<=0);
		} catch (ParseException e) {
			Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości Operator_lessThen " + Logger.stack2string(e));
			throw e;
		}
	}
	/**
	 * Matches when the email date is on or after the rule date. A parse error is logged and
	 * rethrown to ExecRules.
	 */
	private boolean Operator_greaterThen(String emailVal, String ruleVal) throws ParseException
	{
		try {
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date emDate = formatter.parse(emailVal);
			Date ruleDate = formatter.parse(ruleVal);
			return (emDate.compareTo(ruleDate)>=0);
		} catch (ParseException e) {
			Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości Operator_lessThen " + Logger.stack2string(e));
			throw e;
		}

	}
	
	
	/**
	 * Both sides are lower-cased first, so the match ignores case. An empty rule value matches any
	 * email value.
	 */
	private static boolean Operator_beginWith(String emailVal, String ruleVal)
	{
		return emailVal.toLowerCase().startsWith(ruleVal.toLowerCase());
	}
	/**
	 * Case-insensitive. An empty rule value is contained in every string, so it always matches.
	 */
	private static boolean Operator_contain(String emailVal, String ruleVal)
	{
		if(emailVal.toLowerCase().contains(ruleVal.toLowerCase())) 
		{
			return true;
		} else {
			return false;
		}
	}
	/**
	 * The exact negation of Operator_contain, so an empty rule value never matches.
	 */
	private static boolean Operator_not_contain(String emailVal, String ruleVal)
	{
		if(!emailVal.toLowerCase().contains(ruleVal.toLowerCase())) 
		{
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Case-insensitive suffix test. An empty rule value always matches.
	 */
	private static boolean Operator_endWith(String emailVal, String ruleVal)
	{
		return emailVal.toLowerCase().endsWith(ruleVal.toLowerCase());
	}
	/**
	 * compareToIgnoreCase returns 0 only for strings that are equal apart from case.
	 */
	private static boolean Operator_equal(String emailVal, String ruleVal)
	{
		return (emailVal.compareToIgnoreCase(ruleVal)==0);
	}
	
	/**
	 * Writes the given label value to email_label on the rules connection. Success, zero updated
	 * rows and SQL errors are all logged at INFO.
	 */
	private void SetMailStatus(RuleEmailProxy ree,int status,Connection conn)
	{
        String method = "SetMailStatus";
		
		try {
			PreparedStatement st = conn.prepareStatement("update email set email_label=? where id=?");
			
			st.setInt(1,status);
			st.setInt(2, ree.getEmail_id());
			Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"email.iid="+ree.getEmail_id() + " zmiana statusu na " + status);
			   
			   int result = st.executeUpdate();
			   
			   if(result!=0){
				   Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"Reguły wiadomości: zmieniono status maila:" + ree.getEmail_id() + " na " +status);
			   }
			   else
			   {
				   Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"Bład w regułach wiadomości SetMailStatus - zapytanie aktualizujace nie powiodło się ");
			   }
			   

			   
		} catch (SQLException e) {
			Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"Bład w regułach wiadomości SetMailStatus " + Logger.stack2string(e));
		}
	}
	
	
	/**
	 * Stores a new copy of the mail in the target worker's INBOX, under that worker's account. It
	 * follows the same transaction steps as CopyMailToFolder. The original row is read through
	 * receivingConn.
	 */
	private void CopyMailToWorker(RuleEmailProxy ree,int worker_id,Folder folder,Message message,Connection receivingConn) 
	{
		Connection conn=ConnectionManager.getConnectionForTransaction();
	    String method = "CopyMailToWorker";
	    
		try {
			
			// -1 means the target worker has no mail account. The copy is then skipped, and the
			// finally block still returns the connection.
			int worker_emailId = MailReciver.getWorkerEmail(worker_id);
			
			//Jesli user worker_id nie ma konta e-mail
			if(worker_emailId==-1){
				Logger.log(we.getID(),Logger.LogLevel.INFO, tagClass,method,"Nie można skopiować emaila email.id: " + ree.getEmail_id() + "dla użytkownika o worker.id:" + worker_id + " ponieważ nie posiada on konta pocztowego.");
				return;
			}
			
			EmailInserter mailInserter = new EmailInserter(conn, utils, we.getID());
	   		
			int actionGroupId = 0,newActionId = 0,emailId;
			
			try {
				conn.setAutoCommit(false);
	
		   		actionGroupId = MailReciver.findOrCreateActionGroup(conn);
				
			} catch (SQLException e) {
				// reakcja na nieznalezienie sprawy "mail"
				Logger.log(we.getID(),Logger.LogLevel.ERROR,tagClass,method,"Nie udało się znaleźć ani utworzyć sprawy 'E-mail':\n" + Logger.stack2string(e));
				try {
					folder.close(we.isDeleteMsg());
					store.close();
					conn.rollback();
					return;
				} catch (MessagingException e1) {
					Logger.log(we.getID(),Logger.LogLevel.ERROR,tagClass,method,"Błąd podczas kończenia połączenia z serwerem (Nazwa: " + we.getServer() + ", login: " + we.getLogin() + "):\n" + Logger.stack2string(e));
					return;
				} catch (SQLException e1) {
					e1.printStackTrace();
					return;
				}
			}
			

			
			MimeMessage newMessage = null;
			
    		try {	    				    			
    			/* pobierz maila "MimeMessage" z bazy */
    			newMessage = MailSender.fetchMessageFromDB(session, ree.getEmail_id(), false,receivingConn); 
    		
    			
    			/* zapisz kopie maila do bazy (do skrzynki INBOX workera docelowego) */
    			{
    				emailId = Utils.getNextID(conn, "email");
    				// The inbox id comes from Utils.findOrCreateInboxFolder and is resolved before
    				// the row is saved.
    				mailInserter.saveEmailToDB(null, emailId, newMessage, Utils.findOrCreateInboxFolder(worker_id), worker_emailId, this.utils.FindClientForMail(newMessage), "", "");
    				
    				// The action is created with the current worker, not the target worker. A zero
    				// id rolls back the copy.
    				newActionId = MailReciver.CreateAction(actionGroupId, we, emailId, message, conn);
    				
    				if (newActionId != 0){
    					//utworz wpisy w bazie
    					mailInserter.saveMailPart(newMessage, 0, emailId);
    					
    					//aktualizacja opisu
    					mailInserter.updateActionDesc(newActionId);
    					
    					//zapisz transakcje
    					conn.commit();
    					Logger.log(we.getID(),Logger.LogLevel.INFO,tagClass,method,"Reguły wiadomości: skopiowano mail email.id" + ree.getEmail_id() + " do folderu o id " + worker_id);

    				}else
    					conn.rollback();
    			}
    		}catch (Exception e) {    				
    			try {
					conn.rollback();
				} catch (SQLException e1) {
					Logger.log(we.getID(),Logger.LogLevel.ERROR,tagClass,method,"Bład w regułach wiadomości CopyMailToFolder - rollback: " + Logger.stack2string(e));						
				}
    			Logger.log(we.getID(),Logger.LogLevel.ERROR,tagClass,method,"Bład w regułach wiadomości CopyMailToFolder: " + Logger.stack2string(e));
	            return;
    		} 	   
	       	        
		} finally {
			ConnectionManager.returnConnection(conn);
		}

	}
	
	
	
	
	/*---------------------------------------------------*/
	private void GetConditions(int rule_id,Connection conn) 
	{	
		// Prepared on the connection the rules run on. The previous rule's statement is closed
		// with its result first, so only one rule's conditions are open at a time. It is
		// scroll-sensitive because ExecRules rewinds the result with beforeFirst.
		try {
			if(AllConditionsForRuleSQL!=null)
			AllConditionsForRuleSQL.close();
			
			AllConditionsForRuleSQL = conn.prepareStatement("select * from email_rule_condition where rule_id=? order by id"
				,java.sql.ResultSet.TYPE_SCROLL_SENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
			AllConditionsForRuleSQL.setInt(1, rule_id);
			AllConditionsForRuleSQL.execute();
			
			rsConditionsForRule = AllConditionsForRuleSQL.getResultSet();	

		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.ERROR, "Blad sql, metoda GetConditions\n"
					+ Logger.stack2string(e));
		}
	}
	
	
	
	
	private void MoveMailToWorker(RuleEmailProxy ree,int worker_id,Connection conn) 
	{
        try {
			// Moves the mail to the target worker's inbox and reassigns it to that worker's
			// highest active account id. If the worker has no active account, the subquery yields
			// NULL.
			PreparedStatement st = conn.prepareStatement("update email set email_folder_id=?, worker_email_id=(select max(id) from worker_email where worker_id=? and active=-1 LIMIT 1) where id=?");

			// The inbox id is resolved before the UPDATE runs, so it does not depend on whether
			// any row is then updated.
			st.setInt(1, Utils.findOrCreateInboxFolder(worker_id));
			st.setInt(2, worker_id);
			st.setInt(3,ree.getEmail_id());
			   
			   int result = st.executeUpdate();
			   
			   if(result!=0){
					Logger.log(Logger.LogLevel.NOTIFY,"Reguły wiadomości: przeniesiono mail o email.id:" + ree.getEmail_id() + " do katalogu INBOX worker.id: " + worker_id);
			   }
			   else
			   {
					Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości MoveMailToFolder - zapytanie aktualizujace nie powiodło się ");
			   }
			   

			   
		} catch (SQLException e) {
			Logger.log(Logger.LogLevel.ERROR,"Bład w regułach wiadomości MoveMailToFolder " + Logger.stack2string(e));
		}
		
		
	}
}
