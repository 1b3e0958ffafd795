package ru.pellatec.impl.search.ui;

/**
 * Filters for found organizations. WorksAt carries the chosen time as additional data, an
 * org.apache.commons.lang3.tuple.Pair of Integer hours and Integer minutes.
 */
public enum OrganizationsFilter {
	HasWebSite, HasEmail, WorksNow, WorksAt;

	private Object additionalData;

	public Object getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(Object additionalData) {
		this.additionalData = additionalData;
	}
}
