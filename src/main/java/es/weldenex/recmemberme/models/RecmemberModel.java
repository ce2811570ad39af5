/*
 * Holds the data of one recmember and orders recmembers through compareTo, whose criterion lives
 * in a static field shared by every instance rather than in each object. Callers pick the order
 * with setCriterioComparacion before sorting, and that choice stays in force for all later
 * comparisons until changed; when nothing was set, compareTo falls back to newest creation date
 * first. The remaining members are plain fields with getters and setters, and the constructor
 * gives the email list, the free flag, the template id and the temporal marker their starting
 * values.
 */
package es.weldenex.recmemberme.models;

import java.util.ArrayList;
import java.util.List;

public class RecmemberModel implements Comparable<RecmemberModel> {

	/**
	 * Null until setCriterioComparacion or the first compareTo call stores a value; because it is
	 * static, changing it changes the order of every later sort of any RecmemberModel list.
	 */
	private static Integer criterioComparacion;
	/**
	 * Accepted criterion values; compareTo treats any other number as making all recmembers equal,
	 * so a stable sort such as Collections.sort then keeps the existing order.
	 */
	public static final int CRITERIO_CREATION_DATE_DES = 0;
	public static final int CRITERIO_SEND_DATE_ASC = 1;
	public static final int CRITERIO_SEND_TO_ASC = 2;

	private Long recmemberId;
	private String recmemberTitle;
	private Integer recmemberStatus;
	private Long recmemberCreationDate;
	private Long recmemberSendDate;
	private String recmemberText;
	private Double recmemberLocationLatitude;
	private Double recmemberLocationLongitude;
	private Integer recmemberIsFoto;
	private String recmemberImage;
	private String recmemberVideo;

	private String recmemberImageOriginal;

	private List<EmailModel> emails;

	private boolean isFree;
	private int idTemplate;

	private String markerId;
	private int visualization;
	// Path where the cut image is saved
	private String pathImageRecortada;
	private String pathTemplate;
	private String fontName;
	
	// Temporal Recmember
	private int temporal;

	public RecmemberModel() {
		super();
		// Starting with an empty list lets the send-to comparison call isEmpty on a recmember
		// whose emails were never set.
		emails = new ArrayList<EmailModel>();
		isFree = false;
		idTemplate = 0;
		temporal = 0;
	}

	public static int getCriterioComparacion() {
		// Before any setter or compareTo has set the criterion, the default that compareTo uses
		// is returned.
		return criterioComparacion == null ? CRITERIO_CREATION_DATE_DES : criterioComparacion;
	}

	/**
	 * Takes effect on the next compareTo call for all instances; the value is not checked against
	 * the three criterion constants.
	 */
	public static void setCriterioComparacion(int criterio) {
		RecmemberModel.criterioComparacion = criterio;
	}

	public Long getRecmemberId() {
		return recmemberId;
	}

	public void setRecmemberId(Long recmemberId) {
		this.recmemberId = recmemberId;
	}

	public String getRecmemberTitle() {
		return recmemberTitle;
	}

	public void setRecmemberTitle(String recmemberTitle) {
		this.recmemberTitle = recmemberTitle;
	}

	public Integer getRecmemberStatus() {
		return recmemberStatus;
	}

	public void setRecmemberStatus(Integer recmemberStatus) {
		this.recmemberStatus = recmemberStatus;
	}

	public Long getRecmemberCreationDate() {
		return recmemberCreationDate;
	}

	public void setRecmemberCreationDate(Long recmemberCreationDate) {
		this.recmemberCreationDate = recmemberCreationDate;
	}

	public Long getRecmemberSendDate() {
		return recmemberSendDate;
	}

	public void setRecmemberSendDate(Long recmemberSendDate) {
		this.recmemberSendDate = recmemberSendDate;
	}

	public String getRecmemberText() {
		return recmemberText;
	}

	public void setRecmemberText(String recmemberText) {
		this.recmemberText = recmemberText;
	}

	public Double getRecmemberLocationLatitude() {
		return recmemberLocationLatitude;
	}

	public void setRecmemberLocationLatitude(Double recmemberLocationLatitude) {
		this.recmemberLocationLatitude = recmemberLocationLatitude;
	}

	public Double getRecmemberLocationLongitude() {
		return recmemberLocationLongitude;
	}

	public void setRecmemberLocationLongitude(Double recmemberLocationLongitude) {
		this.recmemberLocationLongitude = recmemberLocationLongitude;
	}

	public Integer getRecmemberIsFoto() {
		return recmemberIsFoto;
	}

	public void setRecmemberIsFoto(Integer recmemberIsFoto) {
		this.recmemberIsFoto = recmemberIsFoto;
	}

	public String getRecmemberImage() {
		return recmemberImage;
	}

	public void setRecmemberImage(String recmemberImage) {
		this.recmemberImage = recmemberImage;
	}

	public String getRecmemberVideo() {
		return recmemberVideo;
	}

	public void setRecmemberVideo(String recmemberVideo) {
		this.recmemberVideo = recmemberVideo;
	}

	public List<EmailModel> getEmails() {
		return emails;
	}

	public void setEmails(List<EmailModel> emails) {
		this.emails = emails;
	}

	public boolean isFree() {
		return isFree;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

	public int getIdTemplate() {
		return idTemplate;
	}

	public void setIdTemplate(int idTemplate) {
		this.idTemplate = idTemplate;
	}

	@Override
	public int compareTo(RecmemberModel another) {
		// The start value is always replaced, since each switch branch assigns i before it is
		// returned.
		int i = Integer.MAX_VALUE;

		// The default is written back into the static field, so getCriterioComparacion afterwards
		// returns the stored value.
		if (criterioComparacion == null) {
			criterioComparacion = CRITERIO_CREATION_DATE_DES;
		}

		switch (criterioComparacion) {
		// Newest first, because the operands are swapped: this=100 and another=200 gives Long
		// 200.compareTo(100) = 1, placing this after another. A missing creation date sorts after
		// any present one.
		case CRITERIO_CREATION_DATE_DES:
			if (this.recmemberCreationDate == null && another.getRecmemberCreationDate() == null) {
				i = 0;
			} else if (this.recmemberCreationDate == null) {
				i = Integer.MAX_VALUE;
			} else if (another.getRecmemberCreationDate() == null) {
				i = Integer.MIN_VALUE;
			} else {
				i = another.getRecmemberCreationDate().compareTo(this.recmemberCreationDate);
			}
			break;
		// Oldest send date first: this=100 and another=200 gives -1. Unlike the creation-date
		// case, a missing send date sorts before any present one.
		case CRITERIO_SEND_DATE_ASC:
			if (this.recmemberSendDate == null && another.getRecmemberSendDate() == null) {
				i = 0;
			} else if (this.recmemberSendDate == null) {
				i = Integer.MIN_VALUE;
			} else if (another.getRecmemberSendDate() == null) {
				i = Integer.MAX_VALUE;
			} else {
				i = this.recmemberSendDate.compareTo(another.getRecmemberSendDate());
			}
			break;
		// Orders by the name of the first email only, using case-sensitive String order;
		// recmembers with no emails go after those that have some.
		case CRITERIO_SEND_TO_ASC:
			if (this.getEmails().isEmpty() && another.getEmails().isEmpty()) {
				i = 0;
			} else if (this.getEmails().isEmpty()) {
				i = Integer.MAX_VALUE;
			} else if (another.getEmails().isEmpty()) {
				i = Integer.MIN_VALUE;
			} else {
				i = this.getEmails().get(0).getName().compareTo(another.getEmails().get(0).getName());
			}
			break;
		default:
			i = 0;
			break;
		}

		return i;
	}

	public String getMarkerId() {
		return markerId;
	}

	public void setMarkerId(String markerId) {
		this.markerId = markerId;
	}

	public String getRecmemberImageOriginal() {
		return recmemberImageOriginal;
	}

	public void setRecmemberImageOriginal(String recmemberImageOriginal) {
		this.recmemberImageOriginal = recmemberImageOriginal;
	}

	public int getVisualization() {
		return visualization;
	}

	public void setVisualization(int visualization) {
		this.visualization = visualization;
	}

	public String getPathImageRecortada() {
		return pathImageRecortada;
	}

	public void setPathImageRecortada(String pathImageRecortada) {
		this.pathImageRecortada = pathImageRecortada;
	}

	public String getPathTemplate() {
		return pathTemplate;
	}

	public void setPathTemplate(String pathTemplate) {
		this.pathTemplate = pathTemplate;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getTemporal() {
		return temporal;
	}

	public void setTemporal(int temporal) {
		this.temporal = temporal;
	}

}
