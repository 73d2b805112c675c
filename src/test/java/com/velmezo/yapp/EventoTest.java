/*
 * Robolectric tests of the event detail screen: opening it shows the name, date, place, organizer
 * and tabs and records one visit; attending, liking, sharing and reporting reach the fake server's
 * tables; a YouTube link in the description turns into a player fragment that survives recreation.
 * abrir logs in as ana, parses the event from Store, starts EventoActivity and waits until the
 * event's like key is in the preferences. pagina finds the EventoFragment page. Tests read the
 * page's private listaEventos by reflection to know which featured events the success dialog will
 * show.
 */
package com.velmezo.yapp;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmezo.yapp.fragments.EventoFragment;
import com.velmezo.yapp.fragments.YoutubeFragment;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.EventoJsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventoTest extends YappTestBase {

    /** Opens the event as My experiences hands it over (EventoJsonParser.parse(JSONObject): start in ms). */
    private static EventoActivity abrir(int idEvento) throws Exception {
        logIn("ana@yapp.test");
        Event evento = new EventoJsonParser().parse(Store.find("events", "Id_Evento", idEvento));
        Intent intent = new Intent(app(), EventoActivity.class).putExtra(app().getString(R.string.evento_extra), evento);
        EventoActivity a = Robolectric.buildActivity(EventoActivity.class, intent).setup().get();
        // The key is the event id followed by "megusta", e.g. "1megusta"; tests act only once it
        // exists.
        waitFor(() -> prefs().contains(idEvento + "megusta"));
        return a;
    }

    private static EventoFragment pagina(EventoActivity a) {
        // Returns the first EventoFragment the activity holds and fails the test when there is
        // none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (f instanceof EventoFragment) return (EventoFragment) f;
        throw new AssertionError("no event page");
    }

    private static String texto(EventoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void abrirMuestraNombreFechaDireccionYCuentaLaVisita() throws Exception {
        EventoActivity a = abrir(1);
        assertEquals("Festival de Jazz en La Sabana", ((CollapsingToolbarLayout) a.findViewById(R.id.collapser)).getTitle().toString());
        // The expected text uses English day and month names, so it depends on the locale the
        // tests run in.
        assertEquals("Sunday, 01 Mar | 7:30 PM", texto(a, R.id.fecha_evento));
        assertEquals("Parque Metropolitano La Sabana, San José", texto(a, R.id.direccion_evento));
        assertEquals("Organizado por eventoscarlos", texto(a, R.id.txt_organizador));
        assertEquals(3, ((TabLayout) a.findViewById(R.id.tabs_evento)).getTabCount());
        a.findViewById(R.id.image_paralax).performClick();
        // Clicking the header image must open a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Opening counts exactly one visit: one visits row and Visitas at 1.
        waitFor(() -> Store.where("visits", "Id_Evento", 1).size() == 1);
        assertEquals(1, Store.find("events", "Id_Evento", 1).getInt("Visitas"));
    }

    @Test
    public void asistirMuestraDestacadosYDejarDeAsistirLoDeshace() throws Exception {
        EventoActivity a = abrir(3);
        EventoFragment f = pagina(a);
        // The success dialog reads the four featured events the page searched for when it opened.
        Field destacados = EventoFragment.class.getDeclaredField("listaEventos");
        destacados.setAccessible(true);
        // The page must have found four featured events before attending, because the success
        // dialog reads them.
        waitFor(() -> ((List<?>) destacados.get(f)).size() == 4);

        Button boton = a.findViewById(R.id.btn_compra);
        assertEquals(a.getString(R.string.asistir), boton.getText().toString());
        boton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog exito = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.pura_vida), ((TextView) exito.findViewById(R.id.txt_titulo)).getText().toString());
        assertEquals(1, Store.where("attendance", "Id_Evento", 3).size());
        // Attendance is cached under the id followed by "asistir", here "3asistir" set to 1.
        assertEquals(1, prefs().getInt("3asistir", 0));
        // One impression row per featured event shown in the dialog; each must point to a featured
        // event with a radius above 25.
        waitFor(() -> Store.table("impressions").length() == 4);
        for (int i = 0; i < 4; i++) {
            JSONObject e = Store.find("events", "Id_Evento", Store.table("impressions").getJSONObject(i).get("Id_Evento"));
            assertTrue(e.getInt("EventoDestacado") == 1 && e.getInt("Radio_Exposicion") > 25);
        }
        exito.findViewById(R.id.img_evento_2).performClick();
        Intent otro = shadowOf(a).getNextStartedActivity();
        // The second image of the dialog opens list entry 1, and this screen finishes.
        assertEquals(((List<Event>) destacados.get(f)).get(1).getIdEvento(), ((Event) otro.getSerializableExtra(a.getString(R.string.evento_extra))).getIdEvento());
        assertTrue(a.isFinishing());

        // After a fresh log in nothing is cached: the page shows the attendance once the server answers.
        prefs().edit().clear().commit();
        Button otra = abrir(3).findViewById(R.id.btn_compra);
        assertEquals(a.getString(R.string.asistire), otra.getText().toString());
        otra.performClick();
        // The default of 1 means a missing key cannot satisfy the wait; only a stored 0 together
        // with no attendance row does.
        waitFor(() -> Store.where("attendance", "Id_Evento", 3).isEmpty() && prefs().getInt("3asistir", 1) == 0);
        assertEquals(a.getString(R.string.asistir), otra.getText().toString());
    }

    @Test
    public void meGustaCompartirYReportarLleganAlServidor() throws Exception {
        EventoActivity a = abrir(1);
        shadowOf(a).clickMenuItem(R.id.action_me_gusta);
        // Each wait's default is the opposite of the awaited value, so an absent key never ends it
        // early.
        waitFor(() -> prefs().getInt("1megusta", 0) == 1);
        assertEquals(1, Store.where("likes", "Id_Evento", 1).size());
        shadowOf(a).clickMenuItem(R.id.action_me_gusta);
        waitFor(() -> prefs().getInt("1megusta", 1) == 0);
        assertTrue(Store.where("likes", "Id_Evento", 1).isEmpty());

        shadowOf(a).clickMenuItem(R.id.action_compartir);
        // Sharing opens a chooser, and the share is still recorded on the server.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        waitFor(() -> Store.where("shares", "Id_Evento", 1).size() == 1);

        shadowOf(a).clickMenuItem(R.id.action_reportar_falso);
        waitFor(() -> a.getString(R.string.evento_reporte_enviado).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Store.where("reports", "Id_Evento", 1).size());
    }

    @Test
    public void enlaceDeYoutubePoneElReproductor() throws Exception {
        EventoActivity a = abrir(1);
        // The player is added to the page's child fragment manager later, so the test waits for
        // it.
        waitFor(() -> pagina(a).getChildFragmentManager().findFragmentById(R.id.youtube_view) != null);
        YoutubeFragment video = (YoutubeFragment) pagina(a).getChildFragmentManager().findFragmentById(R.id.youtube_view);
        // The video id comes from the link, and the link no longer shows in the description text.
        assertEquals("jazzSabana01", video.getVideoId());
        assertTrue(!texto(a, R.id.descripcion_evento).contains("youtube"));
    }

    @Test
    public void asistirConMenosDestacadosOcultaLasImagenesSinEvento() throws Exception {
        // Unfeaturing events 5 and 7 before opening leaves two featured events for the page to
        // find.
        Store.find("events", "Id_Evento", 5).put("EventoDestacado", 0);
        Store.find("events", "Id_Evento", 7).put("EventoDestacado", 0);
        EventoActivity a = abrir(3);
        Field destacados = EventoFragment.class.getDeclaredField("listaEventos");
        destacados.setAccessible(true);
        waitFor(() -> ((List<?>) destacados.get(pagina(a))).size() == 2);
        a.findViewById(R.id.btn_compra).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog exito = ShadowDialog.getLatestDialog();
        // With two events, the dialog keeps image 2 and hides images 3 and 4, and only two
        // impressions are recorded.
        assertEquals(View.VISIBLE, exito.findViewById(R.id.img_evento_2).getVisibility());
        assertEquals(View.GONE, exito.findViewById(R.id.img_evento_3).getVisibility());
        assertEquals(View.GONE, exito.findViewById(R.id.img_evento_4).getVisibility());
        waitFor(() -> Store.table("impressions").length() == 2);
    }

    @Test
    public void elVideoVuelveACargarAlGirarLaPantalla() {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        // A bare FragmentActivity holds the fragment, and commitNow adds it at once under the tag
        // "video".
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, YoutubeFragment.newInstance("jazzSabana01"), "video").commitNow();
        // recreate destroys and rebuilds the activity; the rebuilt fragment, found by the same
        // tag, must still report its video id.
        c.recreate();
        assertEquals("jazzSabana01", ((YoutubeFragment) c.get().getSupportFragmentManager().findFragmentByTag("video")).getVideoId());
    }
}
