/*
 * Hosts the memberships fragment under a toolbar. onCreate sets the layout and installs the
 * toolbar as the action bar with an up arrow. On a first launch it also places a fragment, built
 * from the launching intent's extras, into membresia_container. The up arrow is routed to the back
 * action, and LocaleHelper wraps the base context before it is attached.
 */
package com.velmezo.yapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velmezo.yapp.fragments.MembresiaFragment;
import com.velmezo.yapp.utils.LocaleHelper;

/**
 * Memberships screen: hosts MembresiaFragment, handing it the intent's extras, under a toolbar
 * whose back arrow closes the screen.
 */
public class MembresiaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membresia);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The guard leaves the up arrow off when no action bar is returned, instead of throwing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.membresia_container, MembresiaFragment.newInstance(getIntent().getExtras()))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves exactly like the back key, so this screen closes rather than
            // navigating to a declared parent.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

}
