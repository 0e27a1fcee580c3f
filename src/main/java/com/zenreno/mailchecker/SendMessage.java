/*
 * Plain holder of one outgoing message's identifiers and SMTP settings, filled by setters and read
 * through getters by the sending code. The only logic is in setCryptographic_protocols, which
 * stores a numeric status and derives from it the protocol name that getCryptographic_protocols
 * later returns.
 */
package com.zenreno.mailchecker;

public class SendMessage
{

    /**
     * Message ID; SendMessageThread passes it to MailSender.updateError when sending fails.
     */
    private int msgID;
    private int workerID;
    private String smtpServer;
    private String smtpLogin;
    private String smtpPassword;
    private boolean smtpAuthorization;
    /**
     * Derived protocol name, set only through setCryptographic_protocols together with the status
     * below.
     */
    private String cryptographic_protocols;
    private int cryptographic_protocols_status;
    private int server_port;
    private int folderID;
    private int workerEmailID;

    public int getMsgID()
    {
        return this.msgID;
    }
    public void setMsgID(int msgID)
    {
        this.msgID = msgID;
    }

    public boolean  isSmtpAuthorization()
    {
        return smtpAuthorization;
    }
    public void setSmtpAuthorization(boolean smtpAuthorization)
    {
        this.smtpAuthorization = smtpAuthorization;
    }

    public String getSmtpLogin()
    {
        return smtpLogin;
    }
    public void setSmtpLogin(String smtpLogin)
    {
        this.smtpLogin = smtpLogin;
    }

    public String getSmtpPassword()
    {
        return smtpPassword;
    }
    public void setSmtpPassword(String smtpPassword)
    {
        this.smtpPassword = smtpPassword;
    }

    public String getSmtpServer()
    {
        return smtpServer;
    }
    public void setSmtpServer(String smtpServer)
    {
        this.smtpServer = smtpServer;
    }

    public int getWorkerID()
    {
        return workerID;
    }
    public void setWorkerID(int workerID)
    {
        this.workerID = workerID;
    }

    /**
     * Keeps the raw status and maps it to a protocol name: 2 gives "tls1.2", 3 gives "ssl", 4
     * gives "starttls", and 0, 1 or any other value gives an empty string. For example, passing 4
     * makes getCryptographic_protocols return "starttls" and getCryptographic_protocols_status
     * return 4.
     */
    public void setCryptographic_protocols( int cryptographic_protocols_status )
    {
        this.cryptographic_protocols_status = cryptographic_protocols_status;
        switch ( cryptographic_protocols_status )
        {
            case 0: {
                this.cryptographic_protocols = "";
            } break;
            case 1: {
                this.cryptographic_protocols = "";
            } break;
            case 2: { //TLS 1.2
                this.cryptographic_protocols = "tls1.2";
            } break;
            case 3: { //SSL
                this.cryptographic_protocols = "ssl";
            } break;
            case 4: { //Start TLS
                this.cryptographic_protocols = "starttls";
            } break;
            default: {
                this.cryptographic_protocols = "";
            }
        }
    }

    public String getCryptographic_protocols()
    {
        return cryptographic_protocols;
    }

    public void setServer_port( int server_port )
    {
        this.server_port = server_port;
    }

    public int getServer_port()
    {
        return server_port;
    }

    /**
     * Returns the number last passed to setCryptographic_protocols, not the derived protocol name.
     */
    public int getCryptographic_protocols_status()
    {
        return this.cryptographic_protocols_status;
    }

    public int getFolderID()
    {
        return folderID;
    }

    public void SetFolderID( int folderID )
    {
        this.folderID = folderID;
    }

    public void setWorkerEmailID(int workerEmailID) {
        this.workerEmailID = workerEmailID;
    }

    public int getWorkerEmailID() {
        return workerEmailID;
    }
}
