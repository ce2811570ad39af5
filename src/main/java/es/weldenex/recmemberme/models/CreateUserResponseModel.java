/*
 * Answer to user creation: the new user's id plus the inherited error fields.
 */
package es.weldenex.recmemberme.models;

public class CreateUserResponseModel extends AbstractResponseModel {

	private Integer userId;

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

}
