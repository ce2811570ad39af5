/*
 * Answer to a login with user and password: id, name, validation flag and premium end, plus the
 * inherited error fields. Numbers are wrapper types, so absent values stay null.
 */
package es.weldenex.recmemberme.models;

public class LogInUserPasswordResponseModel extends AbstractResponseModel {

	private Integer userId;
	private String userName;
	private Integer userValidated;
	private Long premiumUntil;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getUserValidated() {
		return userValidated;
	}

	public void setUserValidated(Integer userValidated) {
		this.userValidated = userValidated;
	}

	public Long getPremiumUntil() {
		return premiumUntil;
	}

	public void setPremiumUntil(Long premiumUntil) {
		this.premiumUntil = premiumUntil;
	}

}
