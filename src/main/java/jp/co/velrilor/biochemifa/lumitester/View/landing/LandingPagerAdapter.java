package jp.co.velrilor.biochemifa.lumitester.View.landing;

import androidx.f.a.m;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class LandingPagerAdapter extends m {

    public LandingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment a(int position) {

        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new LandingPage1Fragment();
                break;
            case 1:
                fragment = new LandingPage2Fragment();
                break;
            case 2:
                fragment = new LandingPage3Fragment();
                break;
            default:
                fragment = new LandingPage4Fragment();
                break;
        }
        return fragment;
    }

    @Override
    public int b() {
        return 4;
    }
}
