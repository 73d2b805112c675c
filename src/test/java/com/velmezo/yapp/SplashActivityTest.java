/*
 * Robolectric tests of SplashActivity's routing. With no stored user, it resets the home slide to
 * 0, drops the date filter from the preferences and opens LoginSignUpActivity. With a logged-in
 * user, it finishes after its connection check, opens HomeBottomNavActivity and keeps the featured
 * events it loaded in the preferences.
 */
package com.velmezo.yapp;

import android.content.Intent;

import com.velmezo.yapp.utils.provider.ApiConnection;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends YappTestBase {

    @Test
    public void newInstallResetsFiltersAndGoesToLoginSignUp() {
        // The slide and the date filter are set first so that their reset can be seen.
        prefs().edit().putInt(app().getString(R.string.current_slide), 1)
                .putString(app().getString(R.string.fechas_key), "hoy").commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(0, prefs().getInt(app().getString(R.string.current_slide), -1));
        assertFalse(prefs().contains(app().getString(R.string.fechas_key)));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginSignUpActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedUserGoesHomeAfterTheConnectionCheck() throws Exception {
        logIn("ana@yapp.test");

        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The check ends asynchronously, so the test waits for the activity to finish.
        waitFor(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeBottomNavActivity.class.getName(), next.getComponent().getClassName());
        // The featured events it loaded meanwhile are kept for the home screen.
        assertEquals(ApiConnection.getPremium(), prefs().getString(app().getString(R.string.premiumJson), ""));
    }
}
