/*
 * Collects the fields of an OrganizationInfoElement through chained setters, each returning the
 * builder, and makes the element in build.
 */
package ru.pellatec.impl;

public class OrganizationInfoElementBuilder {

	private String id;
	private String img;
	private String title;
	private String href;
	private String comment;
	private int imgResource;

	public OrganizationInfoElementBuilder id(String id) {
		this.id = id;
		return this;
	}

	public OrganizationInfoElementBuilder img(String img) {
		this.img = img;
		return this;
	}

	public OrganizationInfoElementBuilder title(String title) {
		this.title = title;
		return this;
	}

	public OrganizationInfoElementBuilder href(String href) {
		this.href = href;
		return this;
	}

	public OrganizationInfoElementBuilder comment(String comment) {
		this.comment = comment;
		return this;
	}

	public OrganizationInfoElementBuilder imgResource(int imgResource) {
		this.imgResource = imgResource;
		return this;
	}

	/**
	 * Each call makes a new element from the current values. A setter that was never called leaves
	 * null, or 0 for imgResource, and the builder can be changed and built again.
	 */
	public OrganizationInfoElement build() {
		return new OrganizationInfoElement(id, img, title, href, comment, imgResource);
	}
}
