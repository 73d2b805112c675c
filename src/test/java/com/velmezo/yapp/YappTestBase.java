package com.velmezo.yapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.velmezo.yapp.controllers.Profile;
import com.velmezo.yapp.models.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.Backend;
import server.Gateway;
import server.Store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server afresh for each test and forgets the app's process-wide state. */
@RunWith(RobolectricTestRunner.class)
public abstract class YappTestBase {

    @Before
    public void startServer() throws Exception {
        Backend.start();
        forget(User.class, "instance");
        forget(Profile.class, "instance");
        // The local database: each test gets a new data directory, so no helper may keep the last one open.
        forget(com.j256.ormlite.android.apptools.OpenHelperManager.class, "helper");
    }

    @After
    public void declineAgain() {
        Gateway.paid = false;
    }

    private static void forget(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
    }

    /** Stores the server's user row as the logged-in user, as a log in does. */
    protected static JSONObject logIn(String email) throws Exception {
        JSONObject user = Store.find("users", "Email_Primario", email);
        prefs().edit().putString(app().getString(R.string.userData), user.toString()).commit();
        forget(User.class, "instance");
        return user;
    }

    /** Runs the main looper until the condition holds (background work answers meanwhile). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }
}
