/*
 * Supplies the second landing page by inflating layout_landingpage_2 without attaching it, so the
 * ViewPager fed by LandingPagerAdapter can add the view itself.
 */
package jp.co.velrilor.biochemifa.lumitester.View.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.velrilor.biochemifa.lumitester.R;

public class LandingPage2Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_landingpage_2, container,  false);
        return view;
    }
}
