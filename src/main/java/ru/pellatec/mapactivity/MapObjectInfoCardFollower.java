/*
 * Listens to the info card's movement and, when the card starts rising to its minimum or medium
 * height, pans the view port so the selection's base point stays visible; the other callbacks do
 * nothing. The point goes from world to screen through WorldTransformation.matrix(), the new
 * centre comes back through its inverse, and RenderControl then redraws.
 */
package ru.pellatec.mapactivity;

import android.view.View;

import ru.pellatec.impl.mapobjectinfocard.BehaviorControllerListener;
import ru.pellatec.impl.mapobjectinfocard.MapObjectInfoCard;
import ru.pellatec.view.impl.render.RenderControl;
import ru.pellatec.view.impl.render.WorldTransformation;
import ru.pellatec.view.impl.selection.SelectionState;
import ru.pellatec.view.viewport.ViewPort;

/**
 * Keeps the selected object in sight when the card rises: if the card would cover its base point,
 * the map moves so the point is in the middle of the part left uncovered.
 */
public class MapObjectInfoCardFollower implements BehaviorControllerListener {

	private final MapObjectInfoCard card;
	private final ViewPort viewPort;

	public MapObjectInfoCardFollower(MapObjectInfoCard card, ViewPort viewPort) {
		this.card = card;
		this.viewPort = viewPort;
	}

	private void keepSelectionAbove(int cardHeight) {
		SelectionState selection = card.getSelection();
		View screen = (View) card.getView().getParent();
		// Without a selection or with either base coordinate unset the map stays where it is.
		if (selection == null || selection.getBasePointX() == null || selection.getBasePointY() == null) return;
		float[] point = WorldTransformation.matrix().map(selection.getBasePointX(), selection.getBasePointY());
		int uncovered = screen.getHeight() - cardHeight;
		// Screen y grows downward, so a point at or above the card's top edge is already in sight.
		if (point[1] <= uncovered) return;
		// Example: screen 1000 px high, card 400, so 600 uncovered; a point at y 800 gives shift
		// 800 - 300 = 500, the new centre is the world point under screen y 1000, and the base
		// point lands at y 300, the middle of the band.
		float shift = point[1] - uncovered / 2f;
		float[] centre = WorldTransformation.inverse().map(screen.getWidth() / 2f, screen.getHeight() / 2f + shift);
		viewPort.moveTo((int) centre[0], (int) centre[1]);
		RenderControl.invalidate();
	}

	@Override
	public void onGeoobjectInfoCardMinimumExpandingEnded(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardMinimumExpandingStarted(int viewHeight) {
		keepSelectionAbove(viewHeight);
	}

	@Override
	public void onGeoobjectInfoCardMediumExpandingEnded(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardMediumExpandingStarted(int viewHeight) {
		keepSelectionAbove(viewHeight);
	}

	@Override
	public void onGeoobjectInfoCardMaximumExpandingStarted(int viewHeight) {}

	@Override
	public void onGeoobjectInfoCardContractingStarted() {}

	@Override
	public void onGeoobjectInfoCardContracted() {}

	@Override
	public void onGeoobjectInfoCardScroll(int newExpandedViewHeight) {}

	@Override
	public void onGeoobjectInfoCardStartedScrollUp() {}
}
