package ru.pellatec.view;

/**
 * A user preference that an activity loads and applies.
 */
public interface ActivityPreference<T> {
    void loadPreference();

    void updatePreference(T newPreferenceValue);
}
