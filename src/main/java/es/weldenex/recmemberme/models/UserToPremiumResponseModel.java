/*
 * Answer to the premium upgrade: user id and premium end date, plus the inherited error fields.
 */
package es.weldenex.recmemberme.models;

public class UserToPremiumResponseModel extends AbstractResponseModel {

	private Integer userId;
	private Long premiumUntil;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Long getPremiumUntil() {
		return premiumUntil;
	}

	public void setPremiumUntil(Long premiumUntil) {
		this.premiumUntil = premiumUntil;
	}

}
