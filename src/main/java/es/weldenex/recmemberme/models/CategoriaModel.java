/*
 * Holds one template category from the server: its id, name and templates.
 */
package es.weldenex.recmemberme.models;

import java.util.ArrayList;
import java.util.List;

public class CategoriaModel {

	private Integer idCategory;
	private String name;
	private List<TemplateModel> templates;

	public CategoriaModel() {
		super();
		// The list starts empty, so getTemplates is non-null until setTemplates replaces it.
		templates = new ArrayList<TemplateModel>();
	}

	public Integer getIdCategory() {
		return idCategory;
	}

	public void setIdCategory(Integer idCategory) {
		this.idCategory = idCategory;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<TemplateModel> getTemplates() {
		return templates;
	}

	public void setTemplates(List<TemplateModel> templates) {
		this.templates = templates;
	}

}
