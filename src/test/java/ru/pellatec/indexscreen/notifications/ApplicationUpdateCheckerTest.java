/*
 * Checks APK.isNewer, which compares dotted versions number by number: 1.10 is newer than 1.9,
 * 1.0.1 is newer than 1.0, but a trailing zero as in 1.0.0 is not, and a null published version
 * never is.
 */
package ru.pellatec.indexscreen.notifications;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ApplicationUpdateCheckerTest {
    private static boolean newer(String installed, String published) {
        return new ApplicationUpdateChecker.APK(installed, published).isNewer();
    }

    @Test
    public void publishedVersionIsNewerNumberByNumber() {
        assertTrue(newer("1.9", "1.10"));
        assertTrue(newer("1.0", "1.0.1"));
        assertFalse(newer("1.10", "1.9"));
        assertFalse(newer("1.0", "1.0.0"));
        assertFalse(newer("1.0", null));
    }
}
