/*
 * Maps ViewPager positions to the landing pages: 0, 1 and 2 give pages one to three, and any other
 * position gives page four. getCount fixes the total at 4, which LandingFragment relies on when it
 * treats index 3 as the last page.
 */
package jp.co.velrilor.biochemifa.lumitester.View.landing;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class LandingPagerAdapter extends FragmentPagerAdapter {

    public LandingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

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
    public int getCount() {
        return 4;
    }
}
