/*
 * Supplies the four walkthrough page fragments to LandingFragment's ViewPager; getItem builds a
 * new fragment for the requested position each time it is called.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.landing;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class LandingPagerAdapter extends FragmentPagerAdapter {

    public LandingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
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
            case 3:
                fragment = new LandingPage4Fragment();
                break;
            // Positions outside 0 to 3 also get the fourth page rather than null.
            default:
                fragment = new LandingPage4Fragment();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases above and with LandingFragment.onClickNext, which
        // treats index 3 as the last page.
        return 4;
    }
}
