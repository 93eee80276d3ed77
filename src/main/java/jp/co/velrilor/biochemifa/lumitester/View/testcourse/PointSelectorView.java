/*
 * Runs a dialog where the user picks measurement points, browsing them by set through tabs and
 * sorting them by name. The constructor shows the alert and wires the sort buttons, list and tabs
 * to this object. loadData then reads every point and set name for the logged-in user, groups the
 * points by title and fills the tabs. selectedTabIndex picks the list that refreshList hands to a
 * new PointSelectorAdapter: -1 for the combined tab, otherwise a group index. Clicks toggle items
 * in selectedPoints, which keeps its content across tab changes and sorts, and the alert's button
 * passes that list to the PointsSelectedListener.
 */
package jp.co.velrilor.biochemifa.lumitester.View.testcourse;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.View.measurementpoint.MeasurementSet;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.model.Item;

public class PointSelectorView implements View.OnClickListener, AdapterView.OnItemClickListener, TabLayout.OnTabSelectedListener {

    /**
     * -1 means the combined first tab, labelled WD_NM_14; any other value indexes groups, whose
     * order matches the tabs after that first one.
     */
    private int selectedTabIndex = -1;
    private PointSelectorAdapter adapter;
    private Context context;
    private AlertView alertView;
    private ImageButton sortDescendButton, sortAscendButton;
    private TabLayout tabLayout;
    private ListView listView;
    private ArrayList<MeasurementSet> groups;
    private MeasurePointController controller;
    /**
     * Items in the order they were clicked. Membership is tested with indexOf, so Item equality
     * decides whether a point in one tab's list counts as selected in another.
     */
    private ArrayList<Item> selectedPoints;
    private Activity activity;
    /**
     * Concatenation of every group's points, built once on first use. Sorting then replaces it or
     * a group's list separately, so sorting one never reorders the other.
     */
    private ArrayList<Item> allPoints;
    private PointsSelectedListener listener;

    /**
     * Hands the live selectedPoints list to the listener, if one was given, and closes the dialog.
     */
    private AlertView.ButtonClickListener alertButtonListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            if (listener != null) {
                listener.onPointsSelected(selectedPoints);
            }

            alertView.dismiss();
        }
    };

    // アラートがCloseされるときのイベント
    private AlertView.ButtonClickListener alertCloseListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
        }
    };

    public PointSelectorView(View decorView, Activity activity, PointsSelectedListener listener) {
        // The application context serves resources and the controller; the activity is kept for
        // the adapter's icon cropping.
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.listener = listener;
        alertView = new AlertView(context, activity, alertButtonListener);
        alertView.show(decorView, R.layout.layout_add_test_course_measurementpoint, context.getResources().getString(R.string.WD_SEL_03), 16);
        alertView.setAlertViewCloseEvent(alertCloseListener);
        View view = alertView.getChildView();
        sortDescendButton = view.findViewById(R.id.imageButtonSortDescend);
        sortAscendButton = view.findViewById(R.id.imageButtonSortAscend);
        tabLayout = view.findViewById(R.id.tabLayoutMeasurementPointSet);
        listView = view.findViewById(R.id.listViewMeasurementPoints);

        // Listener の設定
        sortDescendButton.setOnClickListener(this);
        sortAscendButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        tabLayout.addOnTabSelectedListener(this); // Tab リスナー設定
        // Scrollable mode lets a long row of set names scroll instead of squeezing the tabs.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // The controller and selectedPoints must exist before loadData, because loadData reads
        // through the controller and refreshList iterates selectedPoints.
        controller = new MeasurePointController(context);
        selectedPoints = new ArrayList<>();
        loadData();
    }

    /**
     * 測定ポイントリストをソートする
     *
     * @param points    ソート対象
     * @param ascending 昇順か
     * @return ソート結果
     */
    private ArrayList<Item> sortPoints(ArrayList<Item> points, boolean ascending) {
        // Sorting a copy leaves the passed list untouched; onClick stores the returned list in its
        // place.
        ArrayList<Item> resultPoints = new ArrayList<>(points);
        MeasurePointController controller = new MeasurePointController(this.context);
        return controller.sortByName(resultPoints, ascending);
    }

    private void loadData() {
        ArrayList<Item> allMeasurePoints;
        ArrayList<String> allSetNames;
        allMeasurePoints = controller.loadMeasurePoints(AppPrefs.getInstance().getLoginUserSeq(context));
        allSetNames = controller.loadMeasureNames(AppPrefs.getInstance().getLoginUserSeq(context));
        // allSetNames からグループを生成する
        groups = new ArrayList<>();
        for (String name : allSetNames) {
            MeasurementSet group = new MeasurementSet();
            group.setName(name);
            groups.add(group);
        }
        // グループデータを振り分け
        for (Item item : allMeasurePoints) {
            for (int i = 0; i < groups.size(); i++) {
                // An item joins every group whose name equals its title. An item whose title
                // matches no set lands in no group, and therefore not in allPoints either.
                if (groups.get(i).getName().equals(item.getTitle())) {
                    groups.get(i).addPoint(item);
                }
            }
        }

        // タブレイアウトの設定
        tabLayout.addTab(tabLayout.newTab().setText(context.getResources().getString(R.string.WD_NM_14)));
        for (MeasurementSet group : groups) {
            tabLayout.addTab(tabLayout.newTab().setText(group.getName()));
        }
        // selectedTabIndex is still -1 here, so selecting the combined tab would count as no
        // change in onTabSelected; the first list is filled by this call instead.
        refreshList();
        // Blocks focus on row children so that clicks are delivered to onItemClick.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    private void refreshList() {
        if (selectedTabIndex != -1) {
            // Each refresh builds a new adapter with every row unchecked. The loop below restores
            // checks from selectedPoints, which is how marks survive tab switches and sorts.
            adapter = new PointSelectorAdapter(activity, context, groups.get(selectedTabIndex).getPoints());
            listView.setAdapter(adapter);

            // selectedPointsに登録されているポイントがあれば、チェック状態をO.Nにする
            ArrayList<Item> tabPoints = groups.get(selectedTabIndex).getPoints();
            for (Item point : selectedPoints) {
                int index = tabPoints.indexOf(point);
                if (index != -1) {
                    adapter.setChecked(index, true);
                }
            }
        } else {
            // Built only when still null, so a sorted allPoints keeps its order on later
            // refreshes.
            if (allPoints == null) {
                allPoints = new ArrayList<>();
                for (int i = 0; i < groups.size(); i++) {
                    allPoints.addAll(groups.get(i).getPoints());
                }
            }
            adapter = new PointSelectorAdapter(activity, context, allPoints);
            listView.setAdapter(adapter);

            // selectedPointsに登録されているポイントがあれば、チェック状態をO.Nにする
            for (Item point : selectedPoints) {
                int index = allPoints.indexOf(point);
                if (index != -1) {
                    adapter.setChecked(index, true);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int oldIndex = selectedTabIndex;
        if (!tab.getText().equals(context.getResources().getString(R.string.WD_NM_14))) {
            // Picks the first group with a matching name; if none matches, selectedTabIndex keeps
            // its old value and nothing is refreshed.
            for (int i = 0; i < groups.size(); i++)
                if (groups.get(i).getName().equals(tab.getText())) {
                    selectedTabIndex = i;
                    break;
                }
        } else {
            selectedTabIndex = -1;
        }

        // Re-lists only on a real change: reselecting the same set, or returning to the combined
        // tab while already on it, does nothing.
        if (oldIndex != selectedTabIndex) {
            refreshList();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(View v) {
        // Any other view id leaves the list unchanged.
        boolean refreshRequired = true;
        switch (v.getId()) {
            case R.id.imageButtonSortAscend:
                if (selectedTabIndex != -1) {
                    groups.get(selectedTabIndex).setPoints(sortPoints(groups.get(selectedTabIndex).getPoints(), true));
                } else {
                    // On the combined tab only allPoints is reordered; each group's list keeps its
                    // own order.
                    allPoints = sortPoints(allPoints, true);
                }
                break;
            case R.id.imageButtonSortDescend:
                if (selectedTabIndex != -1) {
                    groups.get(selectedTabIndex).setPoints(sortPoints(groups.get(selectedTabIndex).getPoints(), false));
                } else {
                    allPoints = sortPoints(allPoints, false);
                }
                break;
            default:
                refreshRequired = false;
                break;
        }
        if (refreshRequired) {
            refreshList();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i is read from whichever list currently backs the adapter, as chosen by
        // selectedTabIndex.
        Item item = selectedTabIndex == -1 ?
                allPoints.get(i) :
                groups.get(selectedTabIndex).getPoints().get(i);

        // Toggles the point: a first click adds it and checks row i, and a second click removes it
        // and clears that row's flag.
        int index = selectedPoints.indexOf(item);
        if (index == -1) {
            selectedPoints.add(item);
            adapter.setChecked(i, true);
        } else {
            selectedPoints.remove(index);
            adapter.setChecked(i, false);
        }
        // Redraws the rows so the changed highlight shows.
        adapter.notifyDataSetChanged();
    }

    /**
     * Receives the selection when the alert's button is pressed.
     */
    public interface PointsSelectedListener {
        void onPointsSelected(ArrayList<Item> selectedPoints);
    }
}
