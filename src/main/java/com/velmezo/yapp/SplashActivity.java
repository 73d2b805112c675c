/*
 * Splash screen that resets stored slider positions and clears saved filters in the "YappPref"
 * preferences on each start. A user with id -1 is sent to the login/sign-up screen; otherwise
 * startSplash runs the connection check and the featured-events load on a background thread. The
 * thread always posts doFinish to the UI thread in its finally block, so doFinish runs whether the
 * load succeeded or not. doFinish stores the JSON on success or shows an error toast, then opens
 * the home screen as the root of a new task. isRunning lets a back press stop doFinish from
 * acting.
 */
package com.velmezo.yapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.velmezo.yapp.models.User;
import com.velmezo.yapp.utils.LocaleHelper;
import com.velmezo.yapp.utils.provider.ApiConnection;

import org.springframework.web.client.HttpClientErrorException;

/**
 * Splash screen: checks the connection and loads the featured events for at least three seconds,
 * then opens the home screen.
 */
public class SplashActivity extends BaseActivity {
    private boolean isRunning;
    private String jsonString = "";
    private int errorType = 0;
    Boolean success = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        SharedPreferences sp = getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(getString(R.string.current_slide), 0);
        ed.putInt(getString(R.string.mis_experiencias_slider), 0);

        //borrar los filtros
        ed.remove(getString(R.string.fechas_key));
        ed.remove(getString(R.string.categorias_key));
        ed.remove(getString(R.string.radio_group_key));
        ed.remove(getString(R.string.mi_ubicacion));
        ed.apply();
        isRunning = true;



        // Id -1 means no signed-in user; the splash work is skipped entirely.
        if (User.getInstance().getId_Usuario() == -1) {
            Intent i = new Intent(SplashActivity.this, LoginSignUpActivity.class);
            // CLEAR_TOP removes activities above an existing instance of the target in the task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = new Bundle();
            i.putExtras(extras);
            startActivity(i);
            finish();
        } else {
            startSplash();
        }

    }

    /**
     * Inicia el Splash
     */
    private void startSplash(){
        // The check and the load run off the UI thread. HttpClientErrorException sets errorType 1,
        // any other exception sets 2.
        new Thread(new Runnable() {
            public void run() {
                try {
                    long start = System.currentTimeMillis();

                    // An exception from either call skips the wait and goes to the catch blocks.
                    ApiConnection.isOnline(SplashActivity.this);
                    jsonString = ApiConnection.getPremium();

                    long elapsed = System.currentTimeMillis() - start;
                    // Pads the splash to 3000 ms. Example: if the calls took 1200 ms, it sleeps
                    // 1800; past 3000 ms it does not sleep.
                    long delta = 3000 - elapsed;
                    if ( delta > 0 ) {
                        Thread.sleep(delta);
                    }

                }
                catch(HttpClientErrorException httpClientErrorException) {
                    success=false;
                    errorType=1;
                }
                catch (Exception e){
                    success=false;
                    errorType=2;
                }
                finally {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            doFinish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * isRunning makes it act only once, and not at all after back was pressed.
     */
    private synchronized void doFinish() {
        if (isRunning) {
            if(success) {
                SharedPreferences sp = getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString(getString(R.string.premiumJson), jsonString);
                // commit() writes synchronously, so the JSON is saved before the home screen
                // starts.
                ed.commit();
            }
            else if (errorType == 1){
                Toast.makeText(this, R.string.noConnectionToServer, Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(this, R.string.errorLoadingData, Toast.LENGTH_LONG).show();
            }

            isRunning = false;

            Intent i = new Intent(SplashActivity.this, HomeBottomNavActivity.class);
            // NEW_TASK with CLEAR_TASK makes home the root of a fresh task, leaving no splash
            // screen to return to.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle extras = new Bundle();
            i.putExtras(extras);



            startActivity(i);

            finish();
        }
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Clearing isRunning makes the pending doFinish do nothing once the background work
            // ends.
            isRunning = false;
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

}
