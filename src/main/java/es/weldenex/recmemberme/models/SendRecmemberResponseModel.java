/*
 * Response holding a recmember id and an image string beside the AbstractResponseModel fields; the
 * constructor sets neither, so both stay null until their setters run.
 */
package es.weldenex.recmemberme.models;

public class SendRecmemberResponseModel extends AbstractResponseModel {

	private Long recmemberId;
	private String image;

	public SendRecmemberResponseModel() {
		super();
	}

	public Long getRecmemberId() {
		return recmemberId;
	}

	public void setRecmemberId(Long recmemberId) {
		this.recmemberId = recmemberId;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

}
