package com.velmezo.yapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velmezo.yapp.fragments.HomeFragment;
import com.velmezo.yapp.fragments.ProfileFragment;
import com.velmezo.yapp.utils.LocaleHelper;

/*
 * Pantalla principal: navega entre el inicio (HomeFragment) y el perfil (ProfileFragment). Abre la
 * página que indica current_slide en YappPref (0 inicio, 1 perfil) y obtiene la ubicación del
 * dispositivo para HomeFragment.
 */
public class HomeBottomNavActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    private BottomNavigationView navigation;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_bottom_nav);
        sharedPreferences = getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reused through CLEAR_TOP|SINGLE_TOP: onResume follows and opens the page in current_slide.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page can be changed by other screens (current_slide = 1) before coming back here.
        int slide = sharedPreferences.getInt(getString(R.string.current_slide), 0);
        navigation.setSelectedItemId(slide == 1 ? R.id.navigation_profile : R.id.navigation_home);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        boolean perfil = item.getItemId() == R.id.navigation_profile;
        editor.putInt(getString(R.string.current_slide), perfil ? 1 : 0).apply();
        Fragment actual = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (perfil ? !(actual instanceof ProfileFragment) : !(actual instanceof HomeFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, perfil ? new ProfileFragment() : new HomeFragment())
                    .commit();
        }
        return true;
    }

    public boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS_REQUEST_CODE) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLastLocation();
        } else {
            // Without the permission the list is searched again around the saved place.
            HomeFragment home = getHomeFragment();
            if (home != null) home.actualizarBusqueda();
        }
    }

    /**
     * Asks the fused provider for the last location; when Play services cannot answer, the
     * framework's LocationManager is asked instead. The place is saved as floats in YappPref and
     * HomeFragment searches there.
     */
    @SuppressLint("MissingPermission")
    public void getLastLocation() {
        boolean playServices;
        try {
            playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        } catch (IllegalStateException e) {
            playServices = false; // no com.google.android.gms.version meta-data
        }
        // Without Play services (e.g. under Robolectric) the fused provider cannot answer.
        if (!playServices) {
            guardarUbicacion(getLastKnownLocation());
            return;
        }
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        guardarUbicacion(task.isSuccessful() && task.getResult() != null
                                ? task.getResult() : getLastKnownLocation());
                    }
                });
    }

    @SuppressLint("MissingPermission")
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location mejor = null;
        if (locationManager == null) return null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (mejor == null || location.getTime() > mejor.getTime())) {
                mejor = location;
            }
        }
        return mejor;
    }

    private void guardarUbicacion(Location location) {
        if (location != null) {
            editor.putFloat(getString(R.string.latitude), (float) location.getLatitude());
            editor.putFloat(getString(R.string.longitud), (float) location.getLongitude());
            editor.commit();
        } else {
            Toast.makeText(this, R.string.ha_ocurrido_error_ubicacion, Toast.LENGTH_SHORT).show();
        }
        HomeFragment home = getHomeFragment();
        if (home != null && home.getView() != null) {
            if (location != null) home.actualizarLugarDesdeActivity();
            else home.actualizarBusqueda();
        }
    }

    private HomeFragment getHomeFragment() {
        Fragment actual = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return actual instanceof HomeFragment ? (HomeFragment) actual : null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
