/*
 * Holds a list of SubscriptionModel entries beside the AbstractResponseModel fields; the
 * constructor starts the list empty, so readers get an empty list until setListaSuscripciones
 * replaces it.
 */
package es.weldenex.recmemberme.models;

import java.util.ArrayList;
import java.util.List;

public class GetSubscriptionTypeResponseModel extends AbstractResponseModel {

	private List<SubscriptionModel> listaSuscripciones;

	public GetSubscriptionTypeResponseModel() {
		super();
		listaSuscripciones = new ArrayList<SubscriptionModel>();
	}

	public List<SubscriptionModel> getListaSuscripciones() {
		return listaSuscripciones;
	}

	public void setListaSuscripciones(List<SubscriptionModel> listaSuscripciones) {
		this.listaSuscripciones = listaSuscripciones;
	}

	
	
	
	
}
