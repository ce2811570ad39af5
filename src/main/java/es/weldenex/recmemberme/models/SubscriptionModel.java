/*
 * Describes one subscription product: its id, length in days, store ids and name. It does not
 * extend AbstractResponseModel and carries no error fields. Every field is a String, including the
 * duration, so callers convert it themselves.
 */
package es.weldenex.recmemberme.models;

public class SubscriptionModel {

	private String idSubscription;
	private String durationInDays;
	private String idgplay;
	private String idItunes;
	private String name;

	public String getIdSubscription() {
		return idSubscription;
	}

	public void setIdSubscription(String idSubscription) {
		this.idSubscription = idSubscription;
	}

	public String getDurationInDays() {
		return durationInDays;
	}

	public void setDurationInDays(String durationInDays) {
		this.durationInDays = durationInDays;
	}

	public String getIdgplay() {
		return idgplay;
	}

	public void setIdgplay(String idgplay) {
		this.idgplay = idgplay;
	}

	public String getIdItunes() {
		return idItunes;
	}

	public void setIdItunes(String idItunes) {
		this.idItunes = idItunes;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
