package es.weldenex.recmemberme.models;

/**
 * Common part of every server answer: an error code and message, both null when it went well.
 */
public abstract class AbstractResponseModel {

	/**
	 * Boxed so null can mean no error; success checks compare getErrorCode() with null.
	 */
	private Integer errorCode;
	private String errorMessage;

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
