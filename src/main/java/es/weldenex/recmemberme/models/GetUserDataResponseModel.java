/*
 * Holds the server's answer about a user: id, type, name, email, premium end, registration and
 * login times, a social network id, plus the inherited error code and message. Every number is a
 * wrapper type, so a field the answer lacks stays null. Unboxing such a field into an int or a
 * long throws a NullPointerException, so callers should check for null first.
 */
package es.weldenex.recmemberme.models;

public class GetUserDataResponseModel extends AbstractResponseModel {

	private Integer userId;
	private Integer userType;
	private String userName;
	private String userEmail;
	private Long premiumUntil;
	private Long registrationDate;
	private Long loginDate;
	private String socialNetworkId;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Integer getUserType() {
		return userType;
	}

	public void setUserType(Integer userType) {
		this.userType = userType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public Long getPremiumUntil() {
		return premiumUntil;
	}

	public void setPremiumUntil(Long premiumUntil) {
		this.premiumUntil = premiumUntil;
	}

	public Long getRegistrationDate() {
		return registrationDate;
	}

	public void setRegistrationDate(Long registrationDate) {
		this.registrationDate = registrationDate;
	}

	public Long getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(Long loginDate) {
		this.loginDate = loginDate;
	}

	public String getSocialNetworkId() {
		return socialNetworkId;
	}

	public void setSocialNetworkId(String socialNetworkId) {
		this.socialNetworkId = socialNetworkId;
	}

}
