/*
 * Builds APIVersion objects from JSON with Gson and checks how the minimum and suggested versions
 * compare, part by part, against the app's own version.
 */
package com.brilarel.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilarel.android.classes.APIVersion;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app is 1.25.0.
 */
@RunWith(RobolectricTestRunner.class)
public class APIVersionTest {

    /**
     * The versions are pasted into the JSON unescaped, so they must hold no quotes; store is left
     * empty.
     */
    private static APIVersion required(String minimum, String suggested) {
        return new Gson().fromJson("{\"data\":{\"android\":{\"minimum\":\"" + minimum + "\",\"suggested\":\""
                + suggested + "\",\"store\":\"\"}}}", APIVersion.class);
    }

    @Test
    public void partsCompareAsNumbersFromTheLeft() {
        // 1.3.0 is not newer, because 25 beats 3 as a number, though it would lose as text.
        assertFalse(required("1.25.0", "1.3.0").isBelowMinimumVersion());
        assertFalse(required("1.25.0", "1.3.0").isBelowSuggestedVersion());
        assertTrue(required("1.100.0", "0").isBelowMinimumVersion());
        assertFalse(required("0.99.99", "0").isBelowMinimumVersion());
        assertTrue(required("2.0.0", "0").isBelowMinimumVersion());
        assertFalse(required("1.24.99", "0").isBelowMinimumVersion());
    }

    @Test
    public void aLongerRequiredVersionIsNewer() {
        assertTrue(required("1.25.0.1", "0").isBelowMinimumVersion());
        assertFalse(required("1.25", "0").isBelowMinimumVersion());
    }
}
