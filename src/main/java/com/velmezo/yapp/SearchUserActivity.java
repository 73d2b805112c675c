/*
 * Lists stored users in a ListView backed by a cursor from UsuarioRepo, and filters them with a
 * SearchView in the action bar. onCreate loads the full list and inserts six sample users when the
 * repo returns no cursor. Each typed or submitted query fetches a new keyword cursor and swaps it
 * into BuscadorAdapter. The cursor field always holds the most recent result.
 */
package com.velmezo.yapp;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Toast;

import com.velmezo.yapp.models.UsuarioBuscar;
import com.velmezo.yapp.utils.UsuarioRepo;
import com.velmezo.yapp.utils.adapters.BuscadorAdapter;

public class SearchUserActivity extends AppCompatActivity {
    private static final String TAG = SearchUserActivity.class.getName();
    private BuscadorAdapter buscadorAdapter;
    UsuarioRepo usuarioRepo;
    /**
     * After changeCursor the adapter owns this cursor, and the next swap closes it.
     */
    Cursor cursor;
    ListView listView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        usuarioRepo = new UsuarioRepo(this);

        cursor = usuarioRepo.getUsuarioList();
       buscadorAdapter = new BuscadorAdapter(this, cursor, 0);

        listView = findViewById(R.id.lstUsers);
        listView.setAdapter(buscadorAdapter);
        // The sample rows are inserted but the adapter keeps its null cursor, so the list stays
        // empty until a search runs.
        if(cursor == null){
            insertDummy();
        }
    }

    /**
     * One object is refilled and inserted six times, with ids 0 to 5, each with a name and an
     * id-number string.
     */
    private void insertDummy(){
        UsuarioBuscar dummy = new UsuarioBuscar();

        dummy.usuario_ID = 0;
        dummy.name = "Kenneth";
        dummy.cedula = "203330333";
        usuarioRepo.insert(dummy);

        usuarioRepo = new UsuarioRepo(this);
        dummy.usuario_ID = 1;
        dummy.name = "Mario";
        dummy.cedula = "403330333";
        usuarioRepo.insert(dummy);

        usuarioRepo = new UsuarioRepo(this);
        dummy.usuario_ID = 2;
        dummy.name = "Luis";
        dummy.cedula = "503330333";
        usuarioRepo.insert(dummy);


        usuarioRepo = new UsuarioRepo(this);
        dummy.usuario_ID = 3;
        dummy.name = "Roberto";
        dummy.cedula = "603330333";
        usuarioRepo.insert(dummy);

        usuarioRepo = new UsuarioRepo(this);
        dummy.usuario_ID = 4;
        dummy.name = "Mercedes";
        dummy.cedula = "703330333";
        usuarioRepo.insert(dummy);

        usuarioRepo = new UsuarioRepo(this);
        dummy.usuario_ID = 5;
        dummy.name = "Paul";
        dummy.cedula = "803330333";
        usuarioRepo.insert(dummy);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor the list still shows.
        buscadorAdapter.changeCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Before Honeycomb the menu is shown without the search listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            // The searchuser item's action view must be the support SearchView, or this cast
            // fails.
            SearchView searchView = (SearchView) menu.findItem(R.id.searchuser).getActionView();


            // Links the view to the searchable configuration declared for this activity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override

                public boolean onQueryTextSubmit(String query) {

                    Log.d(TAG, "onQueryTextSubmit ");

                    // On submit, a null cursor shows "No records" and clears the list through
                    // changeCursor(null); otherwise the number of matches is shown.
                    cursor = usuarioRepo.getUsuarioListByKeyword(query);

                    if (cursor == null) {

                        Toast.makeText(SearchUserActivity.this, "No records",

                                Toast.LENGTH_LONG).show();

                    } else {

                        Toast.makeText(SearchUserActivity.this,

                                "" + cursor.getCount() + "records found!",

                                Toast.LENGTH_LONG).show();

                    }

                    buscadorAdapter.changeCursor(cursor);


                    // Returning false lets the SearchView also run its default submit action.
                    return false;

                }

                @Override

                public boolean onQueryTextChange(String newText) {

                    Log.d(TAG, "onQueryTextChange ");


                    // Unlike submit, a null cursor while typing leaves the previous results on
                    // screen.
                    cursor = usuarioRepo.getUsuarioListByKeyword(newText);

                    if (cursor != null) {

                        buscadorAdapter.changeCursor(cursor);

                    }


                    return false;

                }

            });

        }

        // Returning true shows the inflated menu.
        return true;

    }
}
