/*
 * Robolectric tests of the web views, the memberships screen, push messages and HomeActivity's
 * home content and cache. The home field keeps the HomeActivity a test built so that the @After
 * method can cancel its swipeTimer. assertShowsFeaturedAndRecommended compares the banner pager
 * and the recommended row with the counts in the server's answers. It runs both after a refresh
 * and after a rebuild that gets no answers.
 */
package com.velmezo.yapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.velmezo.yapp.utils.provider.ApiConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebAndPushTest extends YappTestBase {

    private HomeActivity home;

    @After
    public void stopBanners() {
        if (home != null) home.swipeTimer.cancel();
    }

    private static Intent withUrl(Class<?> c, String url) {
        return new Intent(app(), c).putExtra("url", url);
    }

    private static String url(Intent started) {
        return started.getStringExtra("url");
    }

    @Test
    public void webViewLoadsTheGivenUrl() {
        // Each activity class is built with the same address, and each must load it and enable
        // JavaScript.
        for (Class<? extends WebViewActivity> c : new Class[]{WebViewActivity.class, WebViewPlusActivity.class}) {
            WebViewActivity web = Robolectric.buildActivity(c, withUrl(c, "http://localhost:8089/files/factura1.pdf")).setup().get();
            WebView view = web.findViewById(R.id.webView);
            assertEquals("http://localhost:8089/files/factura1.pdf", shadowOf(view).getLastLoadedUrl());
            assertTrue(view.getSettings().getJavaScriptEnabled());
        }
    }

    @Test
    public void membershipsButtonOpensTheFlipper() throws Exception {
        logIn("ana@yapp.test");
        HomeBottomNavActivity nav = Robolectric.buildActivity(HomeBottomNavActivity.class).setup().get();
        // The button may not exist right after setup, so the test waits for it.
        waitFor(() -> nav.findViewById(R.id.btn_menberships) != null);
        nav.findViewById(R.id.btn_menberships).performClick();

        Intent next = shadowOf(nav).getNextStartedActivity();
        assertEquals(MembresiaActivity.class.getName(), next.getComponent().getClassName());
        MembresiaActivity m = Robolectric.buildActivity(MembresiaActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The flipper must hold three pages once the main looper has run what was posted.
        assertEquals(3, ((ViewFlipper) m.findViewById(R.id.v_flipper)).getChildCount());
    }

    @Test
    public void pushWithUrlOpensHomeDialogAndThePage() throws Exception {
        logIn("ana@yapp.test");
        // A message carrying a url must start HomeActivity from the application context.
        NotificationServiceExtension.handleMessage(app(), new PushMessage(
                new JSONObject().put("title", "Nuevo evento").put("url", "https://events.example/jazz")));
        Intent pushed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), pushed.getComponent().getClassName());

        home = Robolectric.buildActivity(HomeActivity.class, pushed).setup().get();
        // HomeActivity built from that intent shows the message title in a dialog. Confirming the
        // dialog must open the url in WebViewActivity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nuevo evento", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://events.example/jazz", url(next));
    }

    /** One banner page per featured event, and one tile per recommended event. */
    private void assertShowsFeaturedAndRecommended() throws Exception {
        ViewPager pager = home.findViewById(R.id.viewPager);
        assertEquals(new JSONObject(ApiConnection.getPremium()).getJSONArray("value").length(), pager.getAdapter().getCount());
        // The first banner page must have been made with its image view.
        assertTrue(pager.getChildAt(0).findViewById(R.id.imageView) != null);
        ViewGroup recommended = home.findViewById(R.id.vRecommended);
        assertEquals(new JSONObject(ApiConnection.getRecommended()).getJSONArray("value").length(), recommended.getChildCount());
    }

    @Test
    public void homeCachesTheBackendAndShowsTilesAfterRefresh() throws Exception {
        logIn("ana@yapp.test");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup tiles = home.findViewById(R.id.vExperiencesTypes);
        // Nineteen category tiles are expected right after setup.
        assertEquals(19, tiles.getChildCount());
        String recKey = app().getString(R.string.recommendedJson), premKey = app().getString(R.string.premiumJson);
        // The recommended events are saved to the preferences when their answer comes, as the same
        // text the API returns.
        waitFor(() -> prefs().contains(recKey));
        assertEquals(ApiConnection.getRecommended(), prefs().getString(recKey, ""));

        // A refresh, plus three seconds of main-looper time for the work it posts, must store the
        // featured events, at least one of them.
        home.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> prefs().contains(premKey));
        assertEquals(ApiConnection.getPremium(), prefs().getString(premKey, ""));
        assertTrue(new JSONObject(prefs().getString(premKey, "")).getJSONArray("value").length() > 0);
        assertShowsFeaturedAndRecommended();

        // The refresh must not add or remove tiles.
        assertEquals(19, tiles.getChildCount());
        // The tiles let go of their placeholder without spoiling the one the resources share.
        assertFalse(((BitmapDrawable) app().getDrawable(R.drawable.category_placeholder)).getBitmap().isRecycled());
        // The tile whose image tag is the beach drawable id is clicked. It must open the advanced
        // search filtered to its category.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View img = tiles.getChildAt(i).findViewById(R.id.category_img);
            if (img.getTag().equals(R.drawable.playa)) img.performClick();
        }
        assertEquals("https://events.example/busquedaavanzada?simple_category=297", url(shadowOf(home).getNextStartedActivity()));

        // The floating button must show the maintenance message in a snackbar.
        home.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snack = home.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app().getString(R.string.appInMaintenance), snack.getText().toString());

        // Reopened with no answer from the server, the screen shows what it cached.
        home.swipeTimer.cancel();
        // The old timer is cancelled first, and AsyncTask gets an executor that drops every task.
        // The rebuilt screen can then only show what the preferences hold.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertShowsFeaturedAndRecommended();
    }
}
