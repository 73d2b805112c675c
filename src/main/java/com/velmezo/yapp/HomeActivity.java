/*
 * Builds the home screen: a premium-banner pager that advances by itself, a horizontal strip of
 * recommended event tiles, and a shuffled strip of category tiles that each open a search page in
 * WebViewActivity. The event lists are first filled from JSON cached in shared preferences.
 * Background tasks then fetch fresh JSON, cache it, parse it through cargarEventos and rebuild the
 * views on the main thread. Startup fetches only the recommended events, while pull-to-refresh
 * fetches both lists after a delay. The banner timer is cancelled on pause or refresh and started
 * again on resume or after a premium load, and a push payload in the launch intent is shown as a
 * dialog.
 */
package com.velmezo.yapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.EventoJsonParser;
import com.velmezo.yapp.utils.LocaleHelper;
import com.velmezo.yapp.utils.adapters.PremiumAdapter;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.velmezo.yapp.utils.provider.SwipeLayout;
import com.pushwoosh.Pushwoosh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;

public class HomeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener  {

    SwipeLayout swipeLayout;
    ViewPager viewPager;
    HorizontalScrollView hSVRecommended;
    HorizontalScrollView hSVExperiencesTypes;
    HorizontalScrollView hSVUsersPremium;
    PremiumAdapter premiumAdapter;

    /**
     * Auto-swipe timer. A cancelled java.util.Timer cannot be rescheduled, so AutoSwipeBanner
     * replaces this field with a new Timer each time it starts.
     */
    Timer swipeTimer = new Timer();

    /**
     * premiumBanners is the same list instance handed to PremiumAdapter, so cargarEventos clears
     * and refills it in place rather than replacing it.
     */
    List<Event> premiumBanners = new ArrayList<>();
    List<Event> premiumUsers = new ArrayList<>();
    List<Event> recommendedEvents = new ArrayList<>();

    /**
     * Holds Integer drawable resource ids. Their order is reshuffled on every call to
     * setCategoriesOnView, and showCategoryUrl maps each id back to a search link.
     */
    List categoryTypes = new ArrayList();

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Display width in pixels, set in onCreate. The pager height and both tile sizes are derived
     * from it, so it must be read before any view-building method runs.
     */
    int screenWidth;

    private LoadPremiumTask loadPremiumTask = null;
    private LoadEventsTask loadEventsTask = null;

    /**
     * Last cached or fetched JSON for each list. A null value from preferences means nothing has
     * been cached yet, and cargarEventos then leaves the list empty.
     */
    private String premiumJsonString = "";
    private String recommendedJsonString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        // One preferences file serves both the cached reads below and the commits made by the two
        // load tasks through the shared editor.
        sharedPreferences = getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        premiumJsonString = sharedPreferences.getString(getString(R.string.premiumJson), null);
        recommendedJsonString = sharedPreferences.getString(getString(R.string.recommendedJson), null);

        categoryTypes.add(R.drawable.almuerzo);
        categoryTypes.add(R.drawable.arteyexposiciones);
        categoryTypes.add(R.drawable.barybistro);
        categoryTypes.add(R.drawable.cafeyte);
        categoryTypes.add(R.drawable.cena);
        categoryTypes.add(R.drawable.cienciaytecnologia);
        categoryTypes.add(R.drawable.deportes);
        categoryTypes.add(R.drawable.desayuno);
        categoryTypes.add(R.drawable.discotecaybaile);
        categoryTypes.add(R.drawable.educacioncursostalleres);
        categoryTypes.add(R.drawable.espiritualidad);
        categoryTypes.add(R.drawable.extremoyaventura);
        categoryTypes.add(R.drawable.montanacataratayotros);
        categoryTypes.add(R.drawable.museosyarquitectura);
        categoryTypes.add(R.drawable.musicayentretenimiento);
        categoryTypes.add(R.drawable.otroentretenimiento);
        categoryTypes.add(R.drawable.playa);
        categoryTypes.add(R.drawable.saludyejercicio);
        categoryTypes.add(R.drawable.teatroycine);

        // Fills the lists from the cache before the adapter and tiles are built, so the screen
        // shows the last known data while the network fetch runs.
        cargarEventos(premiumJsonString, premiumBanners);
        cargarEventos(recommendedJsonString, recommendedEvents);

        viewPager = findViewById(R.id.viewPager);
        hSVRecommended = findViewById(R.id.hSVRecommended);
        hSVExperiencesTypes = findViewById(R.id.hSVExperiencesTypes);
        hSVUsersPremium = findViewById(R.id.hSVUsersPremium);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        // Gives the banner a 5:3 aspect ratio. For example, a 1080 px wide screen gives 1080 * 3 /
        // 5 = 648 px of height.
        params.height = screenWidth * 3 / 5;
        viewPager.setLayoutParams(params);

        createPremiumBanners();
        setRecommendedOnView();
        setCategoriesOnView(hSVExperiencesTypes);
        // Only recommended events are fetched at startup. Premium banners stay as cached until a
        // pull-to-refresh runs refreshPremium.
        refreshEvents();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, R.string.appInMaintenance, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        Pushwoosh.getInstance().registerForPushNotifications();

        // A launch intent carrying a push payload under PUSH_RECEIVE_EVENT shows that payload as a
        // dialog over the home screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("PUSH_RECEIVE_EVENT")) {
                showPushMessage(extras.getString("PUSH_RECEIVE_EVENT", null));
            }
        }

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is enabled only while the pager is idle. This keeps a horizontal
                // banner drag from also being read as a vertical pull.
                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) { }

        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any timer still running before AutoSwipeBanner creates a new one, so two timers
        // never advance the pager together.
        swipeTimer.cancel();
        AutoSwipeBanner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops auto-swipe while the activity is not visible. onResume starts a fresh timer.
        swipeTimer.cancel();
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (swipeLayout != null) {
            swipeLayout.setEnabled(enable);
        }
    }

    /**
     * Expects a JSON payload with "title" and "url". A non-empty url gives a Yes/No dialog whose
     * Yes opens the url in WebViewActivity, and otherwise the dialog has only an OK button.
     */
    public void showPushMessage(String pushJson) {

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        String message = "";
        String url = "";

        // On any parse failure url becomes "", so the plain dialog is shown. message keeps
        // whatever was read before the failure: if "title" parsed but "url" is missing, the title
        // is still shown.
        try {
            JSONObject jsonObject = new JSONObject(pushJson);

            message = jsonObject.getString("title");
            url = jsonObject.getString("url");
        }
        catch (Exception e)
        {
            url = "";
        }

        if ("".equals(url)) {
            builder.setTitle("Notificación")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
        else{
            // The listener can only capture final locals, so the url is copied here.
            final String urlofPush = url;
            builder.setTitle("Notificación")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
                            Bundle b = new Bundle();
                            b.putString("url", urlofPush);
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

    /**
     * Creates a new adapter over the current premiumBanners each time, so the pager shows the
     * list's present contents. AutoSwipeBanner reads premiumAdapter and expects this to have run
     * first.
     */
    public void createPremiumBanners() {
        premiumAdapter = new PremiumAdapter(this, premiumBanners);
        viewPager.setAdapter(premiumAdapter);
    }

    /**
     * Each call starts a new task instance, because an AsyncTask can execute only once.
     */
    public void refreshPremium() {
        loadPremiumTask = new LoadPremiumTask();
        loadPremiumTask.execute((Void) null);
    }

    public void refreshEvents() {
        loadEventsTask = new LoadEventsTask();
        loadEventsTask.execute((Void) null);
    }

    /**
     * Fetches recommended events off the main thread. An HttpClientErrorException maps to
     * errorType 1 and any other failure to 2. onPostExecute then runs on the main thread and
     * either caches and shows the events or shows a toast.
     */
    public class LoadEventsTask extends AsyncTask<Void, Void, Boolean> {

        private String jsonString = "";
        private int errorType = 0;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                jsonString = ApiConnection.getRecommended();
            } catch (HttpClientErrorException e) {
                errorType = 1;
                return false;
            } catch (Exception e) {
                errorType = 2;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (success) {
                // commit writes synchronously, so the cache is on disk before the list and views
                // are rebuilt from the same string.
                editor.putString(getString(R.string.recommendedJson), jsonString);
                editor.commit();
                recommendedJsonString = jsonString;
                cargarEventos(jsonString, recommendedEvents);
                setRecommendedOnView();
            } else {
                if (errorType == 1) {
                    Toast.makeText(HomeActivity.this, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(HomeActivity.this, R.string.errorLoadingData, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Same fetch-and-classify scheme as LoadEventsTask, but for the banners. On failure nothing is
     * shown and the cached banners stay in place. On success the adapter is rebuilt and the swipe
     * timer is restarted.
     */
    public class LoadPremiumTask extends AsyncTask<Void, Void, Boolean> {

        private String jsonString = "";
        private int errorType = 0;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                jsonString = ApiConnection.getPremium();
            } catch (HttpClientErrorException e) {
                errorType = 1;
                return false;
            } catch (Exception e) {
                errorType = 2;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (success) {
                editor.putString(getString(R.string.premiumJson), jsonString);
                editor.commit();
                premiumJsonString = jsonString;
                cargarEventos(jsonString, premiumBanners);
                createPremiumBanners();
                AutoSwipeBanner();
            }
        }
    }

    /**
     * Replaces the list's events with those of a cached or loaded {"value":[event]} answer. A null
     * cache leaves the list empty, and events the parser rejects are left out.
     */
    private void cargarEventos(String jsonString, List<Event> lista) {
        // The list is cleared before parsing, so a JSON error partway through leaves only the
        // events parsed before it.
        lista.clear();
        if (jsonString == null)
            return;
        EventoJsonParser eventoJsonParser = new EventoJsonParser();
        try {
            JSONArray arregloEventos = new JSONObject(jsonString).getJSONArray("value");
            for (int i = 0; i < arregloEventos.length(); i++) {
                Event evento = eventoJsonParser.parse(arregloEventos.getJSONObject(i));
                if (evento != null)
                    lista.add(evento);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One tile per recommended event, with the event's image, sized as the category tiles.
     */
    private void setRecommendedOnView() {
        LinearLayout recommendedList = hSVRecommended.findViewById(R.id.vRecommended);
        recommendedList.removeAllViews();

        // Tiles are 1/2.5 of the screen width minus one padding, and 1.5 times as tall. The cast
        // on tileWidth / 2 happens after integer division. For example, 1080 px and a 15 px
        // padding give 432 - 15 = 417 wide and 417 + 208 = 625 tall.
        int tileWidth = (int)(screenWidth / 2.5) - getDim(R.dimen.pad_5dp);
        int tileHeight = (int)(tileWidth + (double)(tileWidth / 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tileWidth, tileHeight);
        params.setMargins(getDim(R.dimen.pad_5dp), 0, 0, 0);

        for (Event event : recommendedEvents) {
            // Reuses the category item layout, and the image size is set on both the ImageView and
            // the tile's params so the two strips line up.
            View child = getLayoutInflater().inflate(R.layout.collection_category_item, null);
            ImageView imageView = child.findViewById(R.id.category_img);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = tileWidth;
            layoutParams.height = tileHeight;
            imageView.setLayoutParams(layoutParams);
            recommendedList.addView(child, params);
            Glide.with(this).load(event.getImagenPerfil()).into(imageView);
        }
    }

    /**
     * Rebuilds the category strip in a new random order on each call, including each
     * pull-to-refresh. Each image is tagged with its drawable id, and a tap on it opens the
     * matching search link.
     */
    private void setCategoriesOnView(View hSV) {
        LinearLayout categoryList = hSV.findViewById(R.id.vExperiencesTypes);
        categoryList.removeAllViews();

        int catWidth = (int)(screenWidth / 2.5) - getDim(R.dimen.pad_5dp);
        int catHeight = (int)(catWidth + (double)(catWidth / 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(catWidth, catHeight);

        params.setMargins(getDim(R.dimen.pad_5dp), 0, 0, 0);

        Collections.shuffle(categoryTypes);

        for (Object iCategory : categoryTypes) {
            View child = getLayoutInflater().inflate(R.layout.collection_category_item, null);
            ImageView imageView = child.findViewById(R.id.category_img);

            if (imageView != null) {
                imageView.setImageDrawable(null);
            }

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = catWidth;
            layoutParams.height = catHeight;
            imageView.setLayoutParams(layoutParams);

            categoryList.addView(child, params);

            Glide.with(this)
                    .load(iCategory)
                    .into(imageView);

            // The tag carries the resource id so one listener can serve every tile. It is cast
            // back to Integer when tapped.
            imageView.setTag(iCategory);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCategoryUrl((Integer) v.getTag());
                }
            });
        }
    }

    /**
     * Converts a dimension resource to whole pixels by truncating the float value.
     */
    public int getDim(int value) {
        return (int) getResources().getDimension(value);
    }

    /**
     * Appends a site category id chosen by the drawable resource id, then opens the resulting link
     * in WebViewActivity under the "url" extra. An id not listed in the switch opens the base link
     * with no category id appended.
     */
    public void showCategoryUrl(int resourceId) {

        String url = "https://events.example/busquedaavanzada?simple_category=";

        switch (resourceId) {
            case R.drawable.almuerzo:
                url += "293";
                break;
            case R.drawable.arteyexposiciones:
                url += "307";
                break;
            case R.drawable.barybistro:
                url += "304";
                break;
            case R.drawable.cafeyte:
                url += "303";
                break;
            case R.drawable.cena:
                url += "294";
                break;
            case R.drawable.cienciaytecnologia:
                url += "305";
                break;
            case R.drawable.deportes:
                url += "311";
                break;
            case R.drawable.desayuno:
                url += "292";
                break;
            case R.drawable.discotecaybaile:
                url += "314";
                break;
            case R.drawable.educacioncursostalleres:
                url += "300";
                break;
            case R.drawable.espiritualidad:
                url += "301";
                break;
            case R.drawable.extremoyaventura:
                url += "310";
                break;
            case R.drawable.montanacataratayotros:
                url += "298";
                break;
            case R.drawable.museosyarquitectura:
                url += "306";
                break;
            case R.drawable.musicayentretenimiento:
                url += "312";
                break;
            case R.drawable.otroentretenimiento:
                url += "160";
                break;
            case R.drawable.playa:
                url += "297";
                break;
            case R.drawable.saludyejercicio:
                url += "309";
                break;
            case R.drawable.teatroycine:
                url += "268";
                break;
        }

        Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
        Bundle b = new Bundle();
        b.putString("url", url);
        intent.putExtras(b);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // The banner timer is stopped for the refresh. A successful premium load restarts it
        // through AutoSwipeBanner.
        swipeTimer.cancel();

        final Handler handler = new Handler();
        // After 3000 ms the categories are reshuffled and both fetches are started. The spinner is
        // hidden at that point, without waiting for either task to finish.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setCategoriesOnView(hSVExperiencesTypes);
                refreshPremium();
                refreshEvents();

                swipeLayout.setRefreshing(false);
            }
        }, 3000);
    }

    /**
     * Advances the banner pager one page per tick: the first tick after 1000 ms, then every 7000
     * ms. It must run on the main thread so the Handler binds to the main looper.
     */
    public void AutoSwipeBanner()
    {
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {

                // Wrap around to the first banner after the last one
                int currentPage = viewPager.getCurrentItem();
                // Wraps to the first banner after the last one. With 3 banners, page 2 becomes -1,
                // and the pager then moves to page 0.
                if (currentPage == premiumBanners.size() -1)
                    currentPage = -1;
                viewPager.setCurrentItem(currentPage + 1, true);
            }
        };

        swipeTimer = new Timer();

        swipeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the page change is posted to the
                // main-thread handler instead of touching the pager directly.
                handler.post(Update);
            }
        }, 1000, 7000);

        // Hands the current timer to the adapter, so the adapter holds the same instance that
        // onPause and onRefresh cancel.
        premiumAdapter.setSwipeTimer(swipeTimer);
    }

    /**
     * Wraps the base context through LocaleHelper so the activity's resources use the locale that
     * LocaleHelper applies.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

}
