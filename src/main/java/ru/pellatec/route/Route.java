package ru.pellatec.route;

import android.graphics.Canvas;

import ru.pellatec.view.MapSelection;
import ru.pellatec.view.impl.render.MatrixEx;

/**
 * A found route. It is its own map selection: getExtra returns the route, so RoutesDecorator
 * draws it when it is selected.
 */
public interface Route extends MapSelection {

	void draw(Canvas canvas, MatrixEx matrix);
}
