/*
 * Immutable record of one summary entry, built by OrganizationInfoElementBuilder. The info card
 * shows the title and comment, draws imgResource as the row's icon and opens href on a tap.
 */
package ru.pellatec.impl;

/**
 * One entry of an organization's summary info, loaded from the web.
 */
public class OrganizationInfoElement {

	private final String id;
	private final String img;
	private final String title;
	private final String href;
	private final String comment;
	/**
	 * A drawable resource id. When it is passed to setCompoundDrawablesWithIntrinsicBounds, 0
	 * means no icon.
	 */
	private final int imgResource;

	public OrganizationInfoElement(String id, String img, String title, String href, String comment,
			int imgResource) {
		this.id = id;
		this.img = img;
		this.title = title;
		this.href = href;
		this.comment = comment;
		this.imgResource = imgResource;
	}

	public String getId() {
		return id;
	}

	public String getImg() {
		return img;
	}

	public String getTitle() {
		return title;
	}

	public String getHref() {
		return href;
	}

	public String getComment() {
		return comment;
	}

	public int getImgResource() {
		return imgResource;
	}
}
