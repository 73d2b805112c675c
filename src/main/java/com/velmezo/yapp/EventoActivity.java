package com.velmezo.yapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.velmezo.yapp.controllers.Eventos;
import com.velmezo.yapp.fragments.EventoFragment;
import com.velmezo.yapp.fragments.FotosFragment;
import com.velmezo.yapp.fragments.NovedadesFragment;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.utils.FragmentActivityCallback;
import com.velmezo.yapp.utils.adapters.PrincipalAdapter;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Event detail screen. The Event comes under evento_extra, with "tipo" and "MisExperiencias", and
 * is shown in three pages: EventoFragment (given the same extras), and the photos and news of its
 * hashtag. Opening an event loads this user's like and attend state into YappPref and counts a
 * visit. The toolbar likes or unlikes, shares and reports the event as fake; the like icon follows
 * the cached idEvento + "megusta" flag, and the info page's button the idEvento + "asistir" flag.
 */
public class EventoActivity extends BaseActivity implements FragmentActivityCallback,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ViewPager viewPager;
    private Event evento;
    private Eventos eventos;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evento);

        Toolbar toolbar = findViewById(R.id.toolbar_evento);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        viewPager = findViewById(R.id.viewpager_evento);
        // The three pages stay alive, so the event page keeps its state while the others show.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = findViewById(R.id.tabs_evento);
        tabLayout.setupWithViewPager(viewPager);

        eventos = new Eventos();
        // The same "YappPref" file the Eventos controller writes the like and attend flags to.
        sharedPreferences = AndroidPlatformModule.getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // A restored activity keeps its pages and does not count the visit again.
        cargarEvento(getIntent(), savedInstanceState == null);
    }

    /**
     * Callers start this screen with CLEAR_TOP | SINGLE_TOP, so a running one gets the new event
     * here and rebuilds its pages for it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The pager finds its fragments again by position tag, so the old pages are removed
        // before the new adapter asks for them. They are listed while still attached, since
        // dropping the adapter detaches them.
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> paginas = new ArrayList<>(fragmentManager.getFragments());
        viewPager.setAdapter(null);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : paginas) {
            if (fragment instanceof EventoFragment || fragment instanceof FotosFragment || fragment instanceof NovedadesFragment) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNow();
        cargarEvento(intent, true);
    }

    private void cargarEvento(Intent intent, boolean nuevaVisita) {
        Bundle extras = intent.getExtras();
        evento = extras == null ? null : (Event) extras.getSerializable(getString(R.string.evento_extra));
        if (evento == null) {
            finish();
            return;
        }
        setTitle(evento.getNombre());
        invalidateOptionsMenu();

        String idEvento = String.valueOf(evento.getIdEvento());
        eventos.filtrarEvento(this, idEvento);
        if (nuevaVisita) {
            eventos.insertarVisitaEvento(this, idEvento);
        }

        // The hashtag pages take the tag without its "#", which would end their URL path.
        Bundle hashtag = new Bundle();
        hashtag.putString(getString(R.string.evento_hastag), evento.getHashtag().replace("#", ""));

        PrincipalAdapter adapter = new PrincipalAdapter(getSupportFragmentManager());
        adapter.addFragment(EventoFragment.newInstance(extras), getString(R.string.informaci_n));
        adapter.addFragment(FotosFragment.newInstance(hashtag), getString(R.string.evento_fotos));
        adapter.addFragment(NovedadesFragment.newInstance(hashtag), getString(R.string.evento_novedades));
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.evento_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem meGusta = menu.findItem(R.id.action_me_gusta);
        if (meGusta != null) {
            boolean gusta = meGusta();
            meGusta.setIcon(gusta ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
            meGusta.setTitle(gusta ? R.string.evento_ya_no_me_gusta : R.string.likes);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (evento == null) {
            return super.onOptionsItemSelected(item);
        }
        String idEvento = String.valueOf(evento.getIdEvento());
        switch (item.getItemId()) {
            case R.id.action_me_gusta:
                // The tasks write the answer to idEvento + "megusta", which redraws the icon.
                if (meGusta()) {
                    eventos.eliminarMeGustaEvento(this, idEvento);
                } else {
                    eventos.agregarMeGustaEvento(this, idEvento);
                }
                return true;
            case R.id.action_compartir:
                eventos.compartirEvento(this, idEvento);
                Intent compartir = new Intent(Intent.ACTION_SEND);
                compartir.setType("text/plain");
                compartir.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(evento.getSitioWeb())
                        ? evento.getNombre() : evento.getNombre() + " " + evento.getSitioWeb());
                startActivity(Intent.createChooser(compartir, getString(R.string.evento_compartir)));
                return true;
            case R.id.action_reportar_falso:
                eventos.reportarEventoFalso(this, idEvento);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean meGusta() {
        return evento != null && sharedPreferences.getInt(evento.getIdEvento() + "megusta", 0) > 0;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (evento != null && (evento.getIdEvento() + "megusta").equals(key)) {
            invalidateOptionsMenu();
        }
        if (evento != null && (evento.getIdEvento() + "asistir").equals(key)) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof EventoFragment && fragment.getView() != null) {
                    ((EventoFragment) fragment).cargarBotonCompra();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void cambiarTextoToolbar(String texto) {
        // Through the activity title, which the support action bar passes to the toolbar.
        setTitle(texto);
    }

    /**
     * Shows the image full screen in a dialog; a tap closes it.
     */
    @Override
    public void zoomImage(ImageView imageView) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imagen = new ImageView(this);
        Drawable drawable = imageView.getDrawable();
        // A copy of the drawable, so the event page's image keeps its own.
        imagen.setImageDrawable(drawable != null && drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable(getResources()) : drawable);
        imagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imagen);
        dialog.show();
    }

    @Override
    public void reportarEventoFalsoCallback(JSONObject response) {
        Toast.makeText(this, ApiConnection.getBoolean("value", response)
                ? R.string.evento_reporte_enviado : R.string.evento_reporte_error, Toast.LENGTH_LONG).show();
    }
}
