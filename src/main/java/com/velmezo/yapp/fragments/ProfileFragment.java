/*
 * Shows the signed-in user's profile. A collapsing toolbar shows the name, handle and picture from
 * the User singleton, and a three-tab pager holds two MisExperienciasFragment lists and a
 * MisTiquetesFragment. The toolbar menu opens the password or profile editors, or asks to log out.
 * A confirmed logout signs out of Facebook, resets the user id, clears the YappPref preferences,
 * empties two local event tables through a lazily opened ORMLite helper, and restarts at
 * SplashActivity. The host activity stored in onAttach is used by the menu, view and resume code.
 */
package com.velmezo.yapp.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.login.LoginManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.velmezo.yapp.EditPasswordActivity;
import com.velmezo.yapp.EditProfileActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.SplashActivity;
import com.velmezo.yapp.controllers.Profile;
import com.velmezo.yapp.models.User;
import com.velmezo.yapp.utils.DataBaseHelper;
import com.velmezo.yapp.utils.adapters.ProfileAdapter;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

import java.sql.SQLException;

/*
 * Fragment que despliega la información relacionado al perfil del usuario.*/
public class ProfileFragment extends Fragment {

    private TabLayout tabs;
    /**
     * Host activity cast in onAttach; starts the editor and splash activities, builds the logout
     * dialog and owns the support action bar set in onCreateView.
     */
    private AppCompatActivity context;
    private ViewPager viewPager;
    /**
     * Stays null until a logout needs the database; onDestroy releases it only when it was
     * obtained.
     */
    private DataBaseHelper databaseHelper = null;
    private static final String TAG = "ProfileFragment";
    private SharedPreferences sharedPreferences;
    /**
     * Editor over the same YappPref file, used both to wipe it on logout and to reset the saved
     * tab index.
     */
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Preferences are opened through the push library's application context rather than the
        // fragment's, so they can be read before the fragment is attached.
        Context context = AndroidPlatformModule.getApplicationContext();
        sharedPreferences = context.getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_toolbar_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // The selection always falls through to the superclass result, so the menu handling here
        // does not mark the item as consumed.
        switch (item.getItemId()){
            case R.id.action_change_password:
                intent = new Intent(context, EditPasswordActivity.class);
                context.startActivity(intent);
                break;
            case R.id.action_edit_profile:
                intent = new Intent(context, EditProfileActivity.class);
                context.startActivity(intent);
                break;
            case R.id.action_logout:

                // One listener serves both dialog buttons; only the positive button acts, and
                // Cancel just lets the dialog close.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            // Sirve para desconectarse del facebook.
                            LoginManager.getInstance().logOut();
                            // Los ids empiezan con 1. Se crea id_usuario = -1 por defecto para poder verificar en la dirreción por el 0 por detault.
                            User.getInstance().setId_Usuario(-1);
                            // Crea variables en el celular para guardar la información que se necesita. Ahora se va a eliminar
                            editor.clear().apply();

                            // A failed delete is printed and the logout goes on, so the user
                            // reaches the splash screen even if the local tables keep their rows.
                            try {
                                Dao eventosDAO = getHelper().getEventsDAO();
                                Dao eventoAdminDBDao = getHelper().getEventoAdminDao();
                                // queryForAll followed by delete of the returned collection
                                // removes every stored row of each table.
                                eventosDAO.delete(eventosDAO.queryForAll());
                                eventoAdminDBDao.delete(eventoAdminDBDao.queryForAll());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            Intent intent = new Intent(getActivity(), SplashActivity.class);
                            // CLEAR_TOP drops any SplashActivity instance and the activities above
                            // it from the back stack before the new splash starts, and finish
                            // closes the host too.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            context.finish();
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.logOutTitle).setPositiveButton(R.string.log_out, dialogClickListener)
                        .setNegativeButton(R.string.cancelar, dialogClickListener).show();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        tabs = root.findViewById(R.id.tabs);
        Toolbar toolbar = root.findViewById(R.id.profile_toolbar);
        TextView usernameLbl = root.findViewById(R.id.usernameLbl);
        CircularImageView profileImg = root.findViewById(R.id.profileImg);
        CollapsingToolbarLayout collapsingToolbar = root.findViewById(R.id.profileCollapsingToolbar);

        // For a user name "ana" the label reads "@ana".
        usernameLbl.setText(String.format("@%1$s", User.getInstance().getNombre_Usuario()));
        toolbar.setTitle(User.getInstance().getNombre_Completo());
        // The toolbar must become the support action bar before the null check below, so that the
        // home-as-up arrow is turned off on it.
        context.setSupportActionBar(toolbar);

        // The same user drawable serves while loading and when the image fails or the URL is
        // missing.
        Glide.with(context).load(User.getInstance().getImagen_Perfil())
                .apply(new RequestOptions().placeholder(R.drawable.user).error(R.drawable.user)).into(profileImg);

        if(context.getSupportActionBar() != null) {
            context.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setHasOptionsMenu(true);
        }

        viewPager = root.findViewById(R.id.viewpager_eventos_usuario);
        setupViewPager();
        return root;
    }

    /*
     * Método que crea el fragment donde se desplegará la información de los eventos del usuario.
     * En adición crea el tabbar que le permite deslizar entre las tres opciones.
     */
    private void setupViewPager() {

        //Set the tab titles and fragments to the ProfileAdapter to place into the fragment
        ProfileAdapter dashAdapter = new ProfileAdapter(getChildFragmentManager());

        // BOX - Get all of the event where you are going
        // TAB - Experiences
        MisExperienciasFragment experiencesFragment = MisExperienciasFragment.newInstance(MisExperienciasFragment.EVENTO_ACTUAL);
        // Tab order is the order of addFragment calls: current experiences at 0, past experiences
        // at 1, tickets at 2.
        dashAdapter.addFragment(experiencesFragment, getString(R.string.experienciasTitle));
        //BOX - Passed events
        // TAB - Experiences
        MisExperienciasFragment misExperienciasFragment = MisExperienciasFragment.newInstance(MisExperienciasFragment.EVENTO_PASADO);
        dashAdapter.addFragment(misExperienciasFragment, getString(R.string.experiencias_pasadas));
        //BOX - ticket Events
        // TAB - Tickets
        MisTiquetesFragment tiquetesFragment = new MisTiquetesFragment();
        dashAdapter.addFragment(tiquetesFragment, getString(R.string.ticketsTitle));
        // Colores de las pestañas y del indicador.
       tabs.setTabTextColors(ContextCompat.getColor(context, R.color.com_facebook_button_background_color_disabled), ContextCompat.getColor(context, R.color.colorAccent));
       tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.colorAccent));
       tabs.setSelectedTabIndicatorHeight(4);
       tabs.setBackgroundColor(getResources().getColor(R.color.white));

        //Link viewPager and adapter with dashboard (content)
        viewPager.setAdapter(dashAdapter);
        //Link tabs with viewPager
        tabs.setupWithViewPager(viewPager);
        // A saved index, for example 2, opens the pager on the tickets tab once; it is then
        // overwritten with 0, so later openings select the first tab until another value is
        // stored. The default of -1 leaves the pager on its first tab.
        int mis_exp_slider = sharedPreferences.getInt(getString(R.string.mis_experiencias_slider), -1);
        if(mis_exp_slider > -1){
            viewPager.setCurrentItem(mis_exp_slider);
            // apply writes the reset asynchronously, so the value is not re-read in this call.
            editor.putInt(getString(R.string.mis_experiencias_slider),0).apply();
        }

    }

    /**
     * Each OpenHelperManager.getHelper call must be matched by one releaseHelper, which is why the
     * instance is cached and obtained at most once per fragment.
     */
    private DataBaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(getContext(), DataBaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AppCompatActivity or this cast throws.
        this.context = (AppCompatActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tickets are refreshed on every resume, including returns from the editor activities, but
        // only when ApiConnection reports a connection.
        if(ApiConnection.isOnline(context)){
            Profile.getInstance().refreshTickets(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper that a logout obtained.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
