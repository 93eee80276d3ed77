/*
 * Shows the login user's measurement set names in a list and moves to screen 15 when one is
 * tapped. onCreateView loads the names once through MeasurePointController into a SetNameAdapter,
 * and onItemClick marks the tapped row in that adapter before asking the host activity to switch
 * screens.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.pointset.pointsetlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement.SetNameAdapter;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

/**
 * Lists the login user's measurement point sets; a tap opens the point set editor (screen 15).
 */
public class PointSetListFragment extends CommonFragment implements AdapterView.OnItemClickListener {

    private ListView setListView;
    private SetNameAdapter setAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_measurement_set_list, container, false);
        getActivity().setTitle(R.string.WD_REG_03);

        setAdapter = new SetNameAdapter(getActivity());
        MeasurePointController controller = new MeasurePointController(getContext());
        // Names are added in the order loadMeasureNames returns them, for the user seq stored in
        // AppPrefs; the list is filled only here, so it changes only when the view is created
        // again.
        for (String name : controller.loadMeasureNames(AppPrefs.getInstance().getLoginUserSeq(getContext()))) {
            setAdapter.addName(name);
        }

        setListView = view.findViewById(R.id.listViewEachPoint);
        setListView.setAdapter(setAdapter);
        setListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is kept in the adapter, and notifyDataSetChanged redraws the rows so the
        // mark shows; the Intent given to changeScreen carries no extras, and the cast needs the
        // host to be a TabCommonActivity.
        setAdapter.setSelectedPosition(position);
        setAdapter.notifyDataSetChanged();
        ((TabCommonActivity) getActivity()).changeScreen(15, new Intent());
    }
}
