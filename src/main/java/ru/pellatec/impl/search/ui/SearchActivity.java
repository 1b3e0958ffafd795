package ru.pellatec.impl.search.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.pellatec.impl.CommonActivity;

/**
 * The full-text search screen.
 */
public class SearchActivity extends CommonActivity {

	public static final String EXTRA_TEMPLATE = "ru.pellatec.impl.search.ui.SearchActivity.TEMPLATE";
	public static final String EXTRA_SPEECH_RECOGNITION =
			"ru.pellatec.impl.search.ui.SearchActivity.SPEECH_RECOGNITION";

	public static void constructFrom(SearchActivityTemplate template, Activity activity) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.putExtra(EXTRA_TEMPLATE, template);
		activity.startActivity(intent);
	}

	/**
	 * Opens the search screen, which starts speech input at once.
	 */
	public static void constructForSpeechRecognition(Activity activity) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.putExtra(EXTRA_SPEECH_RECOGNITION, true);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException(
				"search screen (full-text search over FtsManager data, filters, result list) is missing");
	}
}
