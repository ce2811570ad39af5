/*
 * Answer with the template categories plus the inherited error fields.
 */
package es.weldenex.recmemberme.models;

import java.util.ArrayList;
import java.util.List;

public class GetTemplatesResponseModel extends AbstractResponseModel {

	private List<CategoriaModel> categorias;

	public GetTemplatesResponseModel() {
		super();
		// Starts empty, so the list is non-null until setCategorias replaces it.
		categorias = new ArrayList<CategoriaModel>();
	}

	public List<CategoriaModel> getCategorias() {
		return categorias;
	}

	public void setCategorias(List<CategoriaModel> categorias) {
		this.categorias = categorias;
	}

}
