package ru.pellatec.motorcarroute;

import android.os.Bundle;

import ru.pellatec.impl.CommonActivity;

/**
 * The route search form: start, finish and transport type, then MapActivity with
 * Actions.RUN_FIND_ROUTE_ASYNC_TASK.
 */
public class RouteSearchActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("route search form (end point and transport type editing) is missing");
	}
}
