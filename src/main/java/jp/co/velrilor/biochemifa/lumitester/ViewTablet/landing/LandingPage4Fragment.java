/*
 * Fragment for the fourth and last walkthrough page; it only inflates layout_landingpage_4 and has
 * no behaviour of its own.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.velrilor.biochemifa.lumitester.R;

public class LandingPage4Fragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_landingpage_4, container, false);
    }
}
