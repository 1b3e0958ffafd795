package ru.pellatec.impl.mapobjectinfocard;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pellatec.system.ViewMarginAnimator;

/**
 * Owns the vertical position of the info card. The card view fills its parent and is moved by its
 * top margin: the visible height is the parent height less the margin. Listeners learn each move.
 */
public class MovementBehaviorController {

	public enum Expansion {
		CONTRACTED, MINIMUM, MEDIUM, MAXIMUM
	}

	public interface Expander {
		void expandTo(Expansion expansion, boolean animate);
	}

	private static final int ANIMATION_DURATION = 300;

	private MapObjectInfoCard card;
	private final Interpolator interpolator;
	private final List<BehaviorControllerListener> listeners = new CopyOnWriteArrayList<>();
	private Expansion expansion = Expansion.CONTRACTED;
	private boolean dragging;
	private boolean flung;

	public MovementBehaviorController(MapObjectInfoCard card, Interpolator interpolator) {
		this.card = card;
		this.interpolator = interpolator;
	}

	public void addListener(BehaviorControllerListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(BehaviorControllerListener listener) {
		listeners.remove(listener);
	}

	public Expansion getExpansion() {
		return expansion;
	}

	/**
	 * The same moves as expandCardTo.
	 */
	public Expander getExpander() {
		return new Expander() {
			@Override
			public void expandTo(Expansion expansion, boolean animate) {
				expandCardTo(expansion, animate);
			}
		};
	}

	/**
	 * A new card fragment instance is taken and put at the current expansion.
	 */
	public void resetInfoCard(MapObjectInfoCard card) {
		this.card = card;
		expandCardTo(expansion, false);
	}

	public void expandCardTo(final Expansion expansion, boolean animate) {
		this.expansion = expansion;
		final int height = heightOf(expansion);
		for (BehaviorControllerListener listener : listeners) {
			switch (expansion) {
				case CONTRACTED:
					listener.onGeoobjectInfoCardContractingStarted();
					break;
				case MINIMUM:
					listener.onGeoobjectInfoCardMinimumExpandingStarted(height);
					break;
				case MEDIUM:
					listener.onGeoobjectInfoCardMediumExpandingStarted(height);
					break;
				case MAXIMUM:
					listener.onGeoobjectInfoCardMaximumExpandingStarted(height);
					break;
			}
		}
		Runnable end = new Runnable() {
			@Override
			public void run() {
				for (BehaviorControllerListener listener : listeners) {
					if (expansion == Expansion.CONTRACTED) listener.onGeoobjectInfoCardContracted();
					else if (expansion == Expansion.MINIMUM) listener.onGeoobjectInfoCardMinimumExpandingEnded(height);
					else if (expansion == Expansion.MEDIUM) listener.onGeoobjectInfoCardMediumExpandingEnded(height);
				}
			}
		};
		View view = card.getView();
		if (view == null) return;
		int margin = parentHeight() - height;
		if (animate) new ViewMarginAnimator(view, ANIMATION_DURATION, interpolator).marginTop(margin, null, end);
		else {
			setTopMargin(margin);
			end.run();
		}
	}

	/**
	 * The visible height of the card at an expansion: nothing, its header, half of the screen
	 * (at least the header) or all of it.
	 */
	private int heightOf(Expansion expansion) {
		switch (expansion) {
			case MINIMUM:
				return card.getHeaderHeight();
			case MEDIUM:
				return Math.max(card.getHeaderHeight(), parentHeight() / 2);
			case MAXIMUM:
				return parentHeight();
			default:
				return 0;
		}
	}

	void startDrag() {
		dragging = true;
		flung = false;
	}

	/**
	 * Moves the card up by dy pixels (down when negative), within the parent.
	 */
	void dragBy(int dy) {
		if (!dragging) return;
		int visible = parentHeight() - topMargin();
		int newVisible = Math.max(0, Math.min(parentHeight(), visible + dy));
		if (dy > 0 && visible == heightOf(expansion))
			for (BehaviorControllerListener listener : listeners) listener.onGeoobjectInfoCardStartedScrollUp();
		setTopMargin(parentHeight() - newVisible);
		for (BehaviorControllerListener listener : listeners) listener.onGeoobjectInfoCardScroll(newVisible);
	}

	void fling(boolean up) {
		if (!dragging) return;
		flung = true;
		int next = expansion.ordinal() + (up ? 1 : -1);
		next = Math.max(0, Math.min(Expansion.values().length - 1, next));
		expandCardTo(Expansion.values()[next], true);
	}

	/**
	 * Ends a drag: unless it was flung, the card goes to the expansion nearest to where it was left.
	 */
	public void endDrag() {
		if (dragging && !flung) {
			int visible = parentHeight() - topMargin();
			Expansion nearest = expansion;
			for (Expansion candidate : Expansion.values())
				if (Math.abs(heightOf(candidate) - visible) < Math.abs(heightOf(nearest) - visible)) nearest = candidate;
			expandCardTo(nearest, true);
		}
		dragging = false;
	}

	private int parentHeight() {
		return ((View) card.getView().getParent()).getHeight();
	}

	private int topMargin() {
		return ((ViewGroup.MarginLayoutParams) card.getView().getLayoutParams()).topMargin;
	}

	private void setTopMargin(int margin) {
		View view = card.getView();
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.topMargin = margin;
		view.setLayoutParams(params);
	}
}
