/*
 * Answer carrying the server's current time, used to build request tokens.
 */
package es.weldenex.recmemberme.models;

public class GetTimeResponseModel extends AbstractResponseModel {

	private Long currentTime;

	public Long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(Long currentTime) {
		this.currentTime = currentTime;
	}

}
