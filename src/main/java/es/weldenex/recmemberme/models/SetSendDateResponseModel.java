/*
 * Wraps one RecmemberModel in a response; the constructor creates a blank model, so getRecmember
 * returns an object until setRecmember replaces it.
 */
package es.weldenex.recmemberme.models;

public class SetSendDateResponseModel extends AbstractResponseModel {
	
	private RecmemberModel recmember;
	
	public SetSendDateResponseModel() {
		super();
		recmember = new RecmemberModel();
	}

	public RecmemberModel getRecmember() {
		return recmember;
	}

	public void setRecmember(RecmemberModel recmember) {
		this.recmember = recmember;
	}

	
	

}
