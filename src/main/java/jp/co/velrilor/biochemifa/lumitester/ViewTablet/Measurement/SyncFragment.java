/*
 * Fragment whose view is the sync screen layout, inflated without attaching it to the container;
 * any other behaviour comes from NoButtonFragment.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.NoButtonFragment;

public class SyncFragment extends NoButtonFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_sync, container, false);
    }
}
