/*
 * Robolectric tests of the user's own screens: the profile page with its tickets and current
 * events, the password, name and photo editors, log-out and the user search. abrirPerfil commits
 * the slide and the tab to the preferences before it builds HomeBottomNavActivity, so the home
 * screen opens on the profile page at that tab. lista then waits until the pager has made the page
 * holding the wanted list and that list shows rows. Tests compare what the screens show with the
 * server records read through Store, and with what the app keeps in the preferences and its local
 * database, both online and offline.
 */
package com.velmezo.yapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.velmezo.yapp.controllers.Profile;
import com.velmezo.yapp.fragments.MisTiquetesFragment;
import com.velmezo.yapp.models.User;
import com.velmezo.yapp.utils.DataBaseHelper;
import com.velmezo.yapp.utils.adapters.ProfileAdapter;
import com.velmezo.yapp.utils.provider.ApiConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends YappTestBase {

    /** The profile page of the home screen, on the given tab (0 current events, 2 tickets). */
    private static HomeBottomNavActivity perfil(int tab) {
        return abrirPerfil(tab).get();
    }

    private static ActivityController<HomeBottomNavActivity> abrirPerfil(int tab) {
        // Both values are committed before the build, because setup creates and resumes the
        // activity at once. Slide 1 is the profile page.
        prefs().edit().putInt(app().getString(R.string.current_slide), 1)
                .putInt(app().getString(R.string.mis_experiencias_slider), tab).commit();
        return Robolectric.buildActivity(HomeBottomNavActivity.class).setup();
    }

    /** The list (by id) on the pages the profile's pager has made, once it shows rows. */
    private static RecyclerView lista(Activity a, int id) throws Exception {
        // A one-element array lets the lambda keep what it found, as a lambda may only capture
        // effectively final locals.
        RecyclerView[] r = new RecyclerView[1];
        waitFor(() -> {
            ViewPager pager = a.findViewById(R.id.viewpager_eventos_usuario);
            // Pages are searched in child order and the first match is kept. A missing pager or
            // page only means the wait goes on.
            for (int i = 0; pager != null && i < pager.getChildCount(); i++) r[0] = r[0] != null ? r[0] : pager.getChildAt(i).findViewById(id);
            return r[0] != null && r[0].getChildCount() > 0;
        });
        return r[0];
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void myTicketsShowTheirQrAndOpenTheInvoicePage() throws Exception {
        logIn("maria@yapp.test");
        ActivityController<HomeBottomNavActivity> c = abrirPerfil(2);
        HomeBottomNavActivity home = c.get();

        assertEquals("@mariavargas", text(home.getWindow().getDecorView(), R.id.usernameLbl));
        assertEquals("María Vargas", ((Toolbar) home.findViewById(R.id.profile_toolbar)).getTitle());
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager_eventos_usuario)).getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the list's delayed refresh
        RecyclerView tickets = lista(home, R.id.ticket_list);

        // The list must hold one row for each ticket the server has for user 3.
        assertEquals(Store.where("tickets", "Id_Usuario", 3).size(), tickets.getAdapter().getItemCount());
        View first = tickets.getChildAt(0);
        assertEquals("15/11/2025 - Carrera Nocturna 10K - General", text(first, R.id.ticketTitle));
        assertEquals("Entrada #1", text(first, R.id.ticketNumber));
        assertNotNull(((ImageView) first.findViewById(R.id.qrImage)).getDrawable());
        // The invoice button must open WebViewActivity with the ticket's "Boleto" field as its
        // url.
        first.findViewById(R.id.viewInvoiceBtn).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(Store.find("tickets", "Id_Entrada", 1).getString("Boleto"), web.getStringExtra("url"));

        // A pull to refresh, a return to the profile, then the profile closes before the answers come:
        // the tickets and the user's data are still stored.
        ViewPager pager = home.findViewById(R.id.viewpager_eventos_usuario);
        CountDownLatch cerrado = new CountDownLatch(1); // the tasks' queue waits until the profile has closed
        // The blocking task is queued first on the serial executor, so the refresh queued after it
        // cannot run until countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { cerrado.await(); } catch (InterruptedException e) { } });
        // The refresh is started for the tickets page, the pager's item 2.
        Profile.getInstance().refreshTickets((MisTiquetesFragment) ((ProfileAdapter) pager.getAdapter()).getItem(2));
        // The profile goes through a pause and resume and is then destroyed while the refresh is
        // still held back.
        c.pause().resume().pause().stop().destroy();
        // With the stored tickets removed, any tickets found in the preferences later can only
        // come from the refresh that ran after the close.
        prefs().edit().remove(app().getString(R.string.ticketsJson)).commit();
        cerrado.countDown();
        // The name changed on the server marks the user data that the late refresh stores.
        Store.find("users", "Id_Usuario", 3).put("Nombre_Usuario", "maria.v");
        waitFor(() -> prefs().getString(app().getString(R.string.userData), "").contains("maria.v"));
        // The stored tickets must number as many as the list showed.
        assertEquals(tickets.getAdapter().getItemCount(), new JSONArray(prefs().getString(app().getString(R.string.ticketsJson), "[]")).length());
    }

    @Test
    public void myCurrentEventsComeFromTheServerAndOfflineFromTheLocalDatabase() throws Exception {
        logIn("ana@yapp.test");
        ActivityController<HomeBottomNavActivity> c = abrirPerfil(0);
        HomeBottomNavActivity home = c.get();
        RecyclerView eventos = lista(home, R.id.experiencias_list);

        assertEquals(1, eventos.getAdapter().getItemCount());
        View yoga = eventos.getChildAt(0);
        assertEquals("Yoga al Amanecer", text(yoga, R.id.txt_nombre_evento));
        yoga.findViewById(R.id.btn_admin).performClick(); // ana made it
        assertEquals(AdministracionEventosActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The admin click shows a wait dialog, which must be dismissed once the profile comes back
        // into view.
        Dialog espera = ShadowDialog.getLatestDialog();
        assertTrue(espera.isShowing());
        c.pause().stop().restart().resume(); // the admin screen covered the profile, then the user came back
        assertFalse(espera.isShowing());

        // The server's name is changed and the network cut, so the offline list can only show the
        // name stored locally before.
        Store.find("events", "Id_Evento", 3).put("Nombre", "Renamed on the server");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A profile built anew while offline must read its events from the local database.
        RecyclerView offline = lista(perfil(0), R.id.experiencias_list);

        assertEquals(1, offline.getAdapter().getItemCount());
        assertEquals("Yoga al Amanecer", text(offline.getChildAt(0), R.id.txt_nombre_evento));
    }

    @Test
    public void aReusedRowShowsTheDateAndAdminButtonOfItsOwnEvent() throws Exception {
        logIn("ana@yapp.test");
        Store.table("attendance").put(new JSONObject().put("Id_Evento", 5).put("Id_Usuario", 1)); // open every day, by carlos
        RecyclerView eventos = lista(perfil(0), R.id.experiencias_list);
        // The added attendance makes the user's list hold two events.
        waitFor(() -> eventos.getAdapter().getItemCount() == 2);

        RecyclerView.Adapter adapter = eventos.getAdapter();
        // One holder is bound first to the other user's event and then to the user's own, as a
        // recycled row would be. The second bind must undo the hidden admin button and show the
        // date.
        RecyclerView.ViewHolder fila = adapter.createViewHolder(eventos, 0);
        adapter.bindViewHolder(fila, 1);
        assertEquals(View.GONE, fila.itemView.findViewById(R.id.btn_admin).getVisibility());
        adapter.bindViewHolder(fila, 0);
        assertEquals("Yoga al Amanecer", text(fila.itemView, R.id.txt_nombre_evento));
        assertEquals(View.VISIBLE, fila.itemView.findViewById(R.id.btn_admin).getVisibility());
        assertEquals(View.VISIBLE, fila.itemView.findViewById(R.id.txt_fecha_evento).getVisibility());
    }

    @Test
    public void thePasswordChangesOnlyWithTheRightCurrentOne() throws Exception {
        logIn("ana@yapp.test");
        EditPasswordActivity a = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
        // A new password of 7 characters must be refused with the length toast before any
        // confirmation dialog.
        type(a, R.id.editPasswordTxt, "ana12345");
        type(a, R.id.editPassword2Txt, "nueva12");
        type(a, R.id.editPassword3Txt, "nueva12");
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals("La nueva contraseña debe tener al menos 8 caracteres", ShadowToast.getTextOfLatestToast());

        type(a, R.id.editPassword2Txt, "nueva1234");
        type(a, R.id.editPassword3Txt, "nueva1234");

        // A wrong current password must be refused by the server, leaving the stored password
        // unchanged.
        save(a, "otra12345");
        waitFor(() -> a.getString(R.string.invalidCurrentPassword).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ana12345", Store.find("users", "Id_Usuario", 1).getString("Password"));

        save(a, "ana12345");
        // With the right current password the activity finishes and the server holds the new one.
        waitFor(a::isFinishing);
        assertEquals("nueva1234", Store.find("users", "Id_Usuario", 1).getString("Password"));
    }

    private static void save(EditPasswordActivity a, String current) {
        // Types the current password, taps done and confirms the dialog that follows. A dialog
        // must be showing, or the latest alert dialog is not there.
        type(a, R.id.editPasswordTxt, current);
        shadowOf(a).clickMenuItem(R.id.action_done);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anEditedNameReachesTheServerAndTheHeader() throws Exception {
        logIn("ana@yapp.test");
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The form is prefilled from the logged-in user.
        assertEquals("Ruiz", text(a.getWindow().getDecorView(), R.id.lastNameTxt));
        type(a, R.id.firstNameTxt, "Anabel");

        shadowOf(a).clickMenuItem(R.id.action_done);
        waitFor(a::isFinishing);

        // The full name joins the edited first name and the unchanged last name, and the stored
        // birth date must stay as it was.
        assertEquals("Anabel Ruiz", Store.find("users", "Id_Usuario", 1).getString("Nombre_Completo"));
        assertEquals("1992-04-18T00:00:00", Store.find("users", "Id_Usuario", 1).getString("Fecha_Nacimiento"));
        // After saving, SplashActivity is started, and a new profile page must show the new name
        // in its toolbar.
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Anabel Ruiz", ((Toolbar) perfil(0).findViewById(R.id.profile_toolbar)).getTitle());
    }

    @Test
    public void aNewPhotoIsStoredAndShown() throws Exception {
        logIn("ana@yapp.test");
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG serves as the picked image. Registering it on the content resolver lets
        // the app read it from the picked uri.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        a.findViewById(R.id.changePhotoBtn).performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's result is delivered as if the user had chosen that image.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload counts as done once the user's image path holds the uploaded-file prefix.
        waitFor(() -> User.getInstance().getImagen_Perfil().contains("/files/perfil-"));

        String url = User.getInstance().getImagen_Perfil();
        assertEquals(url, Store.find("users", "Id_Usuario", 1).getString("Imagen_Perfil"));
        // The file at the stored address must hold exactly the bytes that were picked.
        assertTrue(Arrays.equals(png.toByteArray(), readAll(new URL(url))));
        assertEquals(a.getString(R.string.successSavingPhoto), ShadowToast.getTextOfLatestToast());
        waitFor(() -> a.getProfileImg().getDrawable() != null);
    }

    private static byte[] readAll(URL url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (java.io.InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void logOutLeavesNoUserAndLandsOnLoginSignUp() throws Exception {
        Robolectric.setupContentProvider(FacebookInitProvider.class); // as the app's start does
        logIn("ana@yapp.test");
        HomeBottomNavActivity home = perfil(0);
        // Both pages, current and past events, have stored the user's events locally.
        int mios = new JSONObject(ApiConnection.getEventosConVisitas()).getJSONArray("value").length()
                + new JSONObject(ApiConnection.getEventosPasadosConVisitas()).getJSONArray("value").length();
        DataBaseHelper db = OpenHelperManager.getHelper(app(), DataBaseHelper.class);
        // Waits until the local database holds one row per event of both lists, so that log-out
        // has rows to clear.
        waitFor(() -> db.getEventsDAO().countOf() == mios);

        shadowOf(home).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the confirmation posted.
        shadowOf(Looper.getMainLooper()).idle();

        // After log-out the user id is -1, the stored user data is gone and the local events are
        // cleared.
        assertEquals(-1, User.getInstance().getId_Usuario());
        assertFalse(prefs().contains(app().getString(R.string.userData)));
        assertEquals(0, db.getEventsDAO().countOf());
        // The helper got above is released after its last use.
        OpenHelperManager.releaseHelper();
        assertTrue(home.isFinishing());
        // The intent is followed through SplashActivity, which must send the user to
        // LoginSignUpActivity now that no user is left.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(LoginSignUpActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchUsersFiltersByName() throws Exception {
        SearchUserActivity a = Robolectric.buildActivity(SearchUserActivity.class).setup().get();
        ListView users = a.findViewById(R.id.lstUsers);

        searchView(a.getWindow().getDecorView()).setQuery("me", false);
        // The first query fills a.cursor, and the longer query must close that cursor when it
        // replaces it.
        Cursor antes = a.cursor;
        searchView(a.getWindow().getDecorView()).setQuery("mer", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(antes.isClosed());

        // The query "mer" must leave a single match.
        assertEquals(1, users.getAdapter().getCount());
        assertEquals("Mercedes", text(users.getChildAt(0), R.id.txtNombre));
    }

    private static SearchView searchView(View v) {
        // A depth-first search in child order that returns the first SearchView in the tree, or
        // null when there is none.
        if (v instanceof SearchView) return (SearchView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView s = searchView(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }
}
