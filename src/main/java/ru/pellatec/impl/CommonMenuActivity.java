package ru.pellatec.impl;

import android.os.Bundle;

import ru.pellatec.Actions;

/**
 * An activity whose texts follow the language preference: when the language was changed since the
 * screen was built, localizeView builds it again in the new language.
 */
public class CommonMenuActivity extends CommonActivity {

    private String language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = Actions.getPreferenceLanguage(this);
    }

    protected void localizeView() {
        if (!Actions.getPreferenceLanguage(this).equals(language)) {
            recreate();
        }
    }
}
