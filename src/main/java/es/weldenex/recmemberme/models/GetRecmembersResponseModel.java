/*
 * Carries a list of RecmemberModel items on top of the AbstractResponseModel fields, and the
 * constructor starts that list empty rather than null.
 */
package es.weldenex.recmemberme.models;

import java.util.ArrayList;
import java.util.List;

public class GetRecmembersResponseModel extends AbstractResponseModel {

	private List<RecmemberModel> recmembers;

	public GetRecmembersResponseModel() {
		super();
		this.recmembers = new ArrayList<RecmemberModel>();
	}

	public List<RecmemberModel> getRecmembers() {
		return recmembers;
	}

	public void setRecmembers(List<RecmemberModel> recmembers) {
		this.recmembers = recmembers;
	}
	
	
	
}
