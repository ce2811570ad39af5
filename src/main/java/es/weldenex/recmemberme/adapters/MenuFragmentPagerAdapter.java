/*
 * Feeds the main menu pager a fixed set of four pages, each a MenuFragment built for its position.
 */
package es.weldenex.recmemberme.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import es.weldenex.recmemberme.fragments.MenuFragment;

/**
 * Controlador de las paginas del menu: 0 borradores, 1 inicio, 2 enviados, 3 ajustes
 */
public class MenuFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final int NUM_PAGINAS = 4;

    public MenuFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return NUM_PAGINAS;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it does not already hold a fragment for
        // that position, so each call builds a fresh page.
        return MenuFragment.newInstance(position);
    }
}
