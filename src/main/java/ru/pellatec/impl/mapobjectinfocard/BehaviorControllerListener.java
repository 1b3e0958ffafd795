package ru.pellatec.impl.mapobjectinfocard;

/**
 * Learns how the info card moves. Heights are the visible height of the card in pixels.
 */
public interface BehaviorControllerListener {

	void onGeoobjectInfoCardMinimumExpandingEnded(int viewHeight);

	void onGeoobjectInfoCardMinimumExpandingStarted(int viewHeight);

	void onGeoobjectInfoCardMediumExpandingEnded(int viewHeight);

	void onGeoobjectInfoCardMediumExpandingStarted(int viewHeight);

	void onGeoobjectInfoCardMaximumExpandingStarted(int viewHeight);

	void onGeoobjectInfoCardContractingStarted();

	void onGeoobjectInfoCardContracted();

	void onGeoobjectInfoCardScroll(int newExpandedViewHeight);

	void onGeoobjectInfoCardStartedScrollUp();
}
