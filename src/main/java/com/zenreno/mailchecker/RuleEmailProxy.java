/*
 * Mutable holder for one mail's addresses, subject, content and ids. It is filled through its
 * setters and read by the rule checks.
 */
package com.zenreno.mailchecker;

/**
 * Dane maila, na ktorych RulesUtils sprawdza warunki regul.
 */
public class RuleEmailProxy {

	/**
	 * The address fields each hold a single string and stay null until their setter runs.
	 */
	private String address_from;
	private String address_to;
	private String address_cc;
	private String subject;
	private String content;
	private int email_id;
	private int folder_id;
	private int deleted;

	public String getAddress_from() {
		return address_from;
	}

	public void setAddress_from(String address_from) {
		this.address_from = address_from;
	}

	public String getAddress_to() {
		return address_to;
	}

	public void setAddress_to(String address_to) {
		this.address_to = address_to;
	}

	public String getAddress_cc() {
		return address_cc;
	}

	public void setAddress_cc(String address_cc) {
		this.address_cc = address_cc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getEmail_id() {
		return email_id;
	}

	public void setEmail_id(int email_id) {
		this.email_id = email_id;
	}

	public void setFolder_id(int folder_id) {
		this.folder_id = folder_id;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
}
