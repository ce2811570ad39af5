/*
 * Holds one recipient as a display name and a mail address.
 */
package es.weldenex.recmemberme.models;

public class EmailModel {

	private String name;
	private String mail;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

}
