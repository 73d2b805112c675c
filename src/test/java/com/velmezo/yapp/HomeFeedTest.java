/*
 * Robolectric tests of the home feed, its date, category and place filters, the search screen and
 * bottom navigation. Before each test ana logs in and four events' start dates are reset relative
 * to now, so the filters give the same result on any day. shown binds every adapter row into a
 * fresh view holder to read the event names, including rows off screen. ok presses the latest
 * dialog's positive button and drains the main looper. Two tests swap a search client's completion
 * executor for a list so that they decide when, and in what order, answers are delivered.
 */
package com.velmezo.yapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.algolia.search.saas.Index;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.velmezo.yapp.fragments.HomeFragment;
import com.velmezo.yapp.fragments.ProfileFragment;
import com.velmezo.yapp.models.Event;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFeedTest extends YappTestBase {

    @Before
    public void datesFromToday() throws Exception {
        logIn("ana@yapp.test");
        // Relative to now, so the date filters mean the same whenever the tests run.
        startIn(1, 0);  // Festival de Jazz (Entretenimiento, San José)
        startIn(3, 1);  // Yoga al Amanecer (Bienestar y Deportes, San José), tomorrow
        startIn(4, 0);  // Exposición de Arte Precolombino (Arte y Cultura, San José)
        startIn(7, 0);  // Noche de Salsa en Tamarindo (about 200 km away)
    }

    private static void startIn(int id, int days) throws Exception {
        // Local time without a zone, formatted with Locale.ROOT; the L keeps the product in long,
        // e.g. days 1 adds 86,400,000 ms.
        Store.find("events", "Id_Evento", id).put("Fecha_Inicio", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
                .format(System.currentTimeMillis() + days * 86400000L));
    }

    private static HomeBottomNavActivity home() throws Exception {
        HomeBottomNavActivity a = Robolectric.buildActivity(HomeBottomNavActivity.class).setup().get();
        // The feed loads asynchronously, so the screen is returned only once it lists something.
        waitFor(() -> !shown(a).isEmpty());
        return a;
    }

    /** The event names the feed shows, row by row as it scrolls. */
    @SuppressWarnings("unchecked")
    private static List<String> shown(Activity a) {
        RecyclerView rv = a.findViewById(R.id.lista_eventos);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        List<String> names = new ArrayList<>();
        // Visibility is checked on every step, so a hidden list gives no names instead of its
        // adapter's old rows.
        for (int i = 0; rv.getVisibility() == View.VISIBLE && i < ad.getItemCount(); i++) {
            // A new holder bound per position reads each row whether or not it is on screen.
            RecyclerView.ViewHolder row = ad.createViewHolder(rv, 0);
            ad.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.txt_nombre_evento)).getText().toString());
        }
        return names;
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedListsNearbyEventsAndOpensThem() throws Exception {
        HomeBottomNavActivity a = home();
        List<String> names = shown(a);
        // names.toString() is the failure message, so a failure shows the whole list.
        assertTrue(names.toString(), names.contains("Festival de Jazz en La Sabana") && names.contains("Exposición de Arte Precolombino"));
        // The Tamarindo event, about 200 km away, is outside the default search area.
        assertTrue(names.toString(), !names.contains("Noche de Salsa en Tamarindo"));

        RecyclerView rv = a.findViewById(R.id.lista_eventos);
        // Assumes child 0 shows row 0, which the intent's event name is compared with.
        rv.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EventoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(names.get(0), ((Event) next.getSerializableExtra(a.getString(R.string.evento_extra))).getNombre());
    }

    @Test
    public void dateAndTwoCategoryFiltersNarrowTheFeed() throws Exception {
        HomeBottomNavActivity a = home();
        assertTrue(shown(a).contains("Yoga al Amanecer"));

        a.findViewById(R.id.btn_fechas).performClick();
        // "Today" keeps the festival but drops Yoga, which starts tomorrow.
        ShadowDialog.getLatestDialog().findViewById(R.id.rbHoy).performClick();
        ok();
        waitFor(() -> shown(a).contains("Festival de Jazz en La Sabana"));
        assertTrue(!shown(a).contains("Yoga al Amanecer"));

        a.findViewById(R.id.btn_categorias).performClick();
        LinearLayout boxes = ShadowDialog.getLatestDialog().findViewById(R.id.ll_categorias);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            // Checks exactly the two named categories and unchecks every other box; the labels are
            // the English ones.
            box.setChecked(box.getText().equals("Art & Culture") || box.getText().equals("Wellness and Sports"));
        }
        ok();
        // Yoga is a Wellness event but starts tomorrow: the date filter still holds for it.
        waitFor(() -> !shown(a).isEmpty());
        // Only the art exhibition meets both filters: today and one of the two categories.
        assertEquals("[Exposición de Arte Precolombino]", shown(a).toString());
    }

    @Test
    public void anotherPlaceFromThePickerMovesTheSearch() throws Exception {
        HomeBottomNavActivity a = home();
        a.findViewById(R.id.btn_ubicacion).performClick();
        // "Another place" starts the place picker for a result after OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_otro_lugar).performClick();
        ok();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PlaceAutocomplete.ACTION, picker.getAction());
        // Answers the picker with Tamarindo and its coordinates as the chosen place.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                PlaceAutocomplete.resultIntent("Tamarindo", new LatLng(10.3, -85.84)));

        waitFor(() -> shown(a).contains("Noche de Salsa en Tamarindo"));
        // The feed then shows only the Tamarindo event, the button shows the place name, and the
        // latitude is stored as a float.
        assertEquals("[Noche de Salsa en Tamarindo]", shown(a).toString());
        assertEquals("Tamarindo", ((TextView) a.findViewById(R.id.btn_ubicacion)).getText().toString());
        assertEquals(10.3f, prefs().getFloat(a.getString(R.string.latitude), 0), 1e-4);
    }

    @Test
    public void leavingThePlacePickerClosesItsWaitDialog() throws Exception {
        HomeBottomNavActivity a = home();
        a.findViewById(R.id.btn_ubicacion).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_otro_lugar).performClick();
        ok();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled picker returns no data; the wait dialog must still close.
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchingANameShowsMatchingEventsHighlighted() throws Exception {
        HomeBottomNavActivity a = home();
        // This button opens the search screen, which is built from the started intent.
        a.findViewById(R.id.btn_view).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        SearchableActivity s = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();

        ((SearchView) s.findViewById(R.id.search_text)).setQuery("jazz", false);
        ListView list = s.findViewById(R.id.listview_eventos);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(1, list.getCount());
        TextView title = list.getChildAt(0).findViewById(R.id.textview_title);
        Spanned text = (Spanned) title.getText();
        assertEquals("Festival de Jazz en La Sabana", text.toString());
        // The lowercase query bolds one span, which covers "Jazz" as written in the title.
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("Jazz", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        // A row that showed an event without a date is reused for this dated one.
        View row = list.getChildAt(0);
        // Hiding the year imitates a reused row; getView must make it visible again for this dated
        // event.
        row.findViewById(R.id.textview_year).setVisibility(View.GONE);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, row, list).findViewById(R.id.textview_year).getVisibility());

        shadowOf(list).performItemClick(0);
        assertEquals(EventoActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOlderSearchAnsweringLateLeavesTheNewerEmptyList() throws Exception {
        SearchableActivity s = Robolectric.buildActivity(SearchableActivity.class).setup().get();
        List<Runnable> answers = new CopyOnWriteArrayList<>();
        Field index = SearchableActivity.class.getDeclaredField("index");
        index.setAccessible(true);
        ((Index) index.get(s)).getClient().setCompletionExecutor(answers::add);

        SearchView search = s.findViewById(R.id.search_text);
        search.setQuery("jazz", false);
        waitFor(() -> answers.size() == 1);
        search.setQuery("jazzzz", false);
        waitFor(() -> answers.size() == 2);
        // The newer search's answer (no hits) comes first, the older one's after it.
        answers.get(1).run();
        answers.get(0).run();
        // The older answer, delivered last, must not replace the newer empty result.
        assertEquals(0, ((ListView) s.findViewById(R.id.listview_eventos)).getCount());
    }

    @Test
    public void aFeedAnswerArrivingAfterLeavingIsHarmless() throws Exception {
        ActivityController<HomeBottomNavActivity> c = Robolectric.buildActivity(HomeBottomNavActivity.class).setup();
        HomeFragment f = (HomeFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        List<Runnable> answers = new CopyOnWriteArrayList<>();
        Field index = HomeFragment.class.getDeclaredField("index");
        index.setAccessible(true);
        ((Index) index.get(f)).getClient().setCompletionExecutor(answers::add);

        // A refresh sends one search, whose answer is held in the list.
        f.onRefresh();
        waitFor(() -> answers.size() == 1);
        // The refresh's answer comes once the screen is gone.
        c.pause().stop().destroy();
        // The test passes if delivering the answer to the destroyed screen throws nothing.
        answers.get(0).run();
    }

    @Test
    public void bottomNavigationOpensThePageInCurrentSlide() throws Exception {
        ActivityController<HomeBottomNavActivity> c = Robolectric.buildActivity(HomeBottomNavActivity.class).setup();
        HomeBottomNavActivity a = c.get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);

        // Another screen sets current_slide 1 and comes back through CLEAR_TOP|SINGLE_TOP.
        c.pause();
        // current_slide 1 is written while the screen is paused, before the new intent arrives.
        prefs().edit().putInt(a.getString(R.string.current_slide), 1).commit();
        c.newIntent(new Intent(a, HomeBottomNavActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)).resume();
        // On resume the screen switches to the profile page because of that slide.
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProfileFragment);

        // A new home screen also opens on the profile page, since the stored slide is still 1.
        HomeBottomNavActivity b = Robolectric.buildActivity(HomeBottomNavActivity.class).setup().get();
        assertTrue(b.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProfileFragment);
    }
}
