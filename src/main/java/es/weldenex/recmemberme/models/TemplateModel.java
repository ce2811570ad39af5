/*
 * Plain holder for the attributes of one template: its name, id, free flag, type, the paths of the
 * template file, sample image and thumbnail, a visualization value and a font name. No constructor
 * assigns anything, so every field is null until its setter runs.
 */
package es.weldenex.recmemberme.models;

public class TemplateModel {
	
	private String name;
	private Integer idtemplate;
	/**
	 * Kept as a String here, whereas RecmemberModel stores its free flag as a boolean, so moving a
	 * template's value there needs a conversion.
	 */
	private String isFree;
	private Integer templateType;
	// path with the file of template
	private String pathTemplate;
	// path with the sample image
	private String pathSample;
	// path with the image thumbnail
	private String pathThumb;
	/**
	 * An Integer that can be null, while RecmemberModel holds visualization as an int, so passing
	 * a null here into that setter would throw NullPointerException on unboxing.
	 */
	private Integer visualization;
	private String fontName;
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getIdtemplate() {
		return idtemplate;
	}
	public void setIdtemplate(Integer idtemplate) {
		this.idtemplate = idtemplate;
	}
	public String getIsFree() {
		return isFree;
	}
	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}
	
	
	public Integer getTemplateType() {
		return templateType;
	}
	public void setTemplateType(Integer templateType) {
		this.templateType = templateType;
	}
	public String getPathTemplate() {
		return pathTemplate;
	}
	public void setPathTemplate(String pathTemplate) {
		this.pathTemplate = pathTemplate;
	}
	public String getPathSample() {
		return pathSample;
	}
	public void setPathSample(String pathSample) {
		this.pathSample = pathSample;
	}
	
	
	public String getPathThumb() {
		return pathThumb;
	}
	public void setPathThumb(String pathThumb) {
		this.pathThumb = pathThumb;
	}
	public Integer getVisualization() {
		return visualization;
	}
	public void setVisualization(Integer visualization) {
		this.visualization = visualization;
	}
	public String getFontName() {
		return fontName;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	
	
	
		

}
