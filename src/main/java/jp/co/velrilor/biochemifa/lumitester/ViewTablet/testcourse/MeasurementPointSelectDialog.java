/*
 * Runs a picker inside an AlertView where the user marks measurement points and hands the marked
 * list to a listener. The constructor shows the alert and wires the buttons, tabs and list to this
 * object. setupTabs then loads the login user's points, groups them by set name, and adds an all
 * tab followed by one tab per set. selectedTab picks the list on show, and refreshList rebuilds
 * the adapter and reapplies marks from selectedPoints, which persist across tab changes and sorts.
 * onItemClick toggles marks, and the select button passes selectedPoints on and dismisses.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.testcourse;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement.MeasurementPointSet;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

/**
 * Not a Dialog subclass; its views live inside the AlertView it shows.
 */
public class MeasurementPointSelectDialog
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        TabLayout.OnTabSelectedListener {

    // <editor-fold desc="field">
    private Context context;
    /**
     * May be null; then the select button only closes the view.
     */
    private OnPointsSelectedListener listener;
    private MeasurePointController controller;
    private Activity activity;

    private AlertView alertView;
    private ImageButton sortDescendButton;
    private ImageButton sortAscendButton;
    private TabLayout tabLayout;
    private ListView listView;
    private Button selectButton;

    private ArrayList<MeasurementPointSet> courses;

    private int selectedTab = -1;// -1: すべて 0～: courseのインデックス

    /**
     * Points marked across all tabs, in click order; matching uses indexOf, so Item equality
     * decides which rows count as marked.
     */
    private ArrayList<Item> selectedPoints;

    /**
     * Built once from the set lists in set order; sorting a set later replaces that set's list and
     * does not reorder this one.
     */
    private ArrayList<Item> allPoints;

    /**
     * Replaced on each refreshList; onItemClick updates whichever adapter is current.
     */
    private MeasurementPointAdapter pointAdapter;

    // </editor-fold>

    // <editor-fold desc="inner class, interface">

    public interface OnPointsSelectedListener {
        void onPointsSelected(ArrayList<Item> selected);
    }

    // </editor-fold>

    // <editor-fold desc="constructor">

    public MeasurementPointSelectDialog(View viewTop, Activity act, OnPointsSelectedListener listener) {
        // The application context serves resources and controllers, and the activity serves
        // AlertView and PhotoManager.
        context = act.getApplicationContext();
        this.activity = act;
        this.listener = listener;
        alertView = new AlertView(context, act);
        int layoutId = R.layout.layout_add_test_course_measurementpoint;
        String title = context.getResources().getString(R.string.WD_h12_3_02);
        alertView.show(viewTop, layoutId, title, 16);
        // The close listener registered here does nothing.
        alertView.setAlertViewCloseEvent(alertCloseListener);

        // init view
        View childView = alertView.getChildView();
        sortDescendButton = childView.findViewById(R.id.imageButtonSortDescend);
        sortAscendButton = childView.findViewById(R.id.imageButtonSortAscend);
        tabLayout = childView.findViewById(R.id.tabLayoutMeasurementPointSet);
        listView = childView.findViewById(R.id.listViewMeasurementPoints);
        selectButton = childView.findViewById(R.id.buttonMeasurementPointSelect);

        sortDescendButton.setOnClickListener(this);
        sortAscendButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        selectButton.setOnClickListener(this);
        // Registered before setupTabs adds tabs; the first tab added is selected automatically and
        // fires onTabSelected while selectedTab is still -1.
        tabLayout.addOnTabSelectedListener(this);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        controller = new MeasurePointController(context);
        // Both controller and selectedPoints must exist before setupTabs, because it loads through
        // controller and refreshList iterates selectedPoints.
        selectedPoints = new ArrayList<>();

        setupTabs();
    }

    // </editor-fold>

    private AlertView.AlertViewCloseListener alertCloseListener = new AlertView.AlertViewCloseListener() {
        @Override
        public void onButtonClick() {

        }
    };

    /**
     * Sorts a shallow clone, so the caller's list stays as it was and the result can replace it; a
     * local controller is used, not the field.
     */
    private ArrayList<Item> sortPoints(ArrayList<Item> points, boolean isAscend) {
        ArrayList<Item> ret = (ArrayList<Item>) points.clone();
        MeasurePointController controller = new MeasurePointController(context);
        ret = controller.sortByName(ret, isAscend);
        return ret;
    }

    private void setupTabs() {
        // Both queries use the logged-in user read from AppPrefs.
        ArrayList<Item> loadedItems = controller.loadMeasurePoints(AppPrefs.getInstance().getLoginUserSeq(context));
        ArrayList<String> setNames = controller.loadMeasureNames(AppPrefs.getInstance().getLoginUserSeq(context));
        courses = new ArrayList<>();
        for (String name : setNames) {
            MeasurementPointSet set = new MeasurementPointSet();
            set.setName(name);
            courses.add(set);
        }
        // An item joins every set whose name equals its title; an item whose title matches no set
        // name appears in no tab, including the all tab.
        for (Item item : loadedItems) {
            for (int i = 0; i < courses.size(); i++) {
                if (courses.get(i).getName().equals(item.getTitle())) {
                    courses.get(i).addPoint(item);
                }
            }
        }
        // The all tab goes first; its automatic selection leaves selectedTab at -1 without a
        // refresh, so refreshList is called explicitly below.
        String title = context.getResources().getString(R.string.WD_NM_14);
        tabLayout.addTab(tabLayout.newTab().setText(title));
        for (MeasurementPointSet set : courses) {
            tabLayout.addTab(tabLayout.newTab().setText(set.getName()));
        }
        refreshList();
        // Blocks focus in row children so the list's item clicks fire.
        listView.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * A new adapter starts with every flag false, so marks are reapplied by each marked item's
     * position in the list on show.
     */
    private void refreshList() {
        if (selectedTab != -1) {
            // 各セットタブを選択中
            pointAdapter = new MeasurementPointAdapter(activity, context, courses.get(selectedTab).getPoints());
            listView.setAdapter(pointAdapter);
            ArrayList<Item> points = courses.get(selectedTab).getPoints();
            for (Item item : selectedPoints) {
                int index = points.indexOf(item);
                if (index != -1) {
                    pointAdapter.setSelected(index, true);
                }
            }
        } else {
            // 「すべて」タブを選択中
            if (allPoints == null) {
                // Built only on first use and then kept, so sort order on the all tab survives tab
                // switches.
                allPoints = new ArrayList<>();
                for (int i = 0; i < courses.size(); i++) {
                    allPoints.addAll(courses.get(i).getPoints());
                }
            }
            pointAdapter = new MeasurementPointAdapter(activity, context, allPoints);
            listView.setAdapter(pointAdapter);
            for (Item item : selectedPoints) {
                int index = allPoints.indexOf(item);
                if (index != -1) {
                    pointAdapter.setSelected(index, true);
                }
            }
        }
        pointAdapter.notifyDataSetChanged();
    }

    /**
     * Tabs are matched by text: the all label gives -1, otherwise the first set with that name is
     * chosen, and text matching neither leaves selectedTab as it was. The list is rebuilt only
     * when selectedTab changes.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int oldTab = selectedTab;
        if (tab.getText().equals(context.getResources().getString(R.string.WD_NM_14))) {
            selectedTab = -1;
        } else {
            for (int i = 0; i < courses.size(); i++) {
                if (courses.get(i).getName().equals(tab.getText())) {
                    selectedTab = i;
                    break;
                }
            }
        }

        if (oldTab != selectedTab) {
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
    public void onClick(View view) {
        switch (view.getId()) {
            // Sorts the list of the current tab and redraws; marks survive because refreshList
            // reapplies them.
            case R.id.imageButtonSortAscend:
                if (selectedTab != -1) {
                    courses.get(selectedTab).setPoints(sortPoints(courses.get(selectedTab).getPoints(), true));
                } else {
                    allPoints = sortPoints(allPoints, true);
                }
                refreshList();
                break;
            case R.id.imageButtonSortDescend:
                if (selectedTab != -1) {
                    courses.get(selectedTab).setPoints(sortPoints(courses.get(selectedTab).getPoints(), false));
                } else {
                    allPoints = sortPoints(allPoints, false);
                }
                refreshList();
                break;
            // Passes the live selectedPoints list, not a copy, then closes the view.
            case R.id.buttonMeasurementPointSelect:
                if (listener != null) {
                    listener.onPointsSelected(selectedPoints);
                }
                alertView.dismiss();
                break;
            default:
                return;
        }
    }

    /**
     * i indexes the list on show directly, as the adapter's getItem does; clicking a marked point
     * unmarks it, and clicking an unmarked one appends it.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Item clickedItem;
        boolean selected;
        if (selectedTab == -1) {
            // all points tab selected
            clickedItem = allPoints.get(i);
        } else {
            clickedItem = courses.get(selectedTab).getPoints().get(i);
        }

        int findIndex = selectedPoints.indexOf(clickedItem);
        if (findIndex == -1) {
            selectedPoints.add(clickedItem);
            selected = true;
        } else {
            selectedPoints.remove(findIndex);
            selected = false;
        }
        // Updates the current adapter's flag at the same position, then redraws.
        pointAdapter.setSelected(i, selected);
        pointAdapter.notifyDataSetChanged();
    }
}
