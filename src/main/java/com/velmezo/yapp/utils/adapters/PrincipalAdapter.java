/*
 * Supplies fragment pages with tab titles to a ViewPager, in the order they were added.
 */
package com.velmezo.yapp.utils.adapters;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class PrincipalAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragmentos = new ArrayList<>();
    private final ArrayList<String> titulosFragmentos = new ArrayList<>();

    public PrincipalAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int posicion) {
        return fragmentos.get(posicion);
    }

    @Override
    public int getCount() {
        return fragmentos.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int posicion) {
        return titulosFragmentos.get(posicion);
    }

    /**
     * Appends to both lists together, so index i always gives a fragment and its matching title.
     */
    public void addFragment(Fragment fragmento, String titulo){
        fragmentos.add(fragmento);
        titulosFragmentos.add(titulo);
    }
}
