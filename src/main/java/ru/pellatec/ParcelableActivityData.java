/*
 * Lets an activity class travel inside an Intent or Bundle. Only the class's fully qualified name
 * is written, and reading it back looks the class up again by that name.
 */
package ru.pellatec;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries an activity class through an Intent, by its name.
 */
public class ParcelableActivityData implements Parcelable {

    private final Class<? extends Activity> activityClass;

    public ParcelableActivityData(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the name goes into the parcel, so createFromParcel must read exactly this one
        // string and nothing else.
        dest.writeString(activityClass.getName());
    }

    public static final Creator<ParcelableActivityData> CREATOR = new Creator<ParcelableActivityData>() {
        @Override
        public ParcelableActivityData createFromParcel(Parcel source) {
            try {
                // asSubclass throws ClassCastException when the named class is not an Activity. A
                // name that cannot be found becomes an IllegalArgumentException below.
                return new ParcelableActivityData(Class.forName(source.readString()).asSubclass(Activity.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public ParcelableActivityData[] newArray(int size) {
            return new ParcelableActivityData[size];
        }
    };
}
