/*
 * Runs the measurement-point top screen: it turns the logged-in user's measure sets into tabs,
 * loads the points of the chosen set, and pushes one list into a ListView adapter and a GridView
 * adapter so the list and table layouts show the same items in the same order. loadMeasurementList
 * runs from onCreateView and refreshMeasurementTop runs from onResume; both rebuild the tabs, the
 * unknown-results count and the point list, and they share the fields points, tabTitles,
 * pointRepository and currentUserSeq. A tap on a grid point opens a step view or goes straight to
 * a now view; measurementCallback then fills the received record from the selected point and the
 * device and hands it to a result view, which refreshes this screen once it is saved. Buttons also
 * run server upload or download through pointRepository, sort or filter the current points, look
 * up a point from a QR payload after the camera permission is granted, and export JPEG or CSV
 * after a storage permission check.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurementtop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.InfoListController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.FragmentRegistry;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.MeasurementNowView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.MeasurementResultView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.MeasurementStepView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.MeasurementSyncScreen;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement.PointDetailsView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.ChoiceDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.qrshot.QrScanView;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click listener for every button, the item listener for the ListView,
 * the swipe-refresh listener and the TabLayout listener, so each of those callbacks tells its
 * sources apart by view id or tab position.
 */
public class MeasurementTopFragment extends CommonFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, TabLayout.OnTabSelectedListener {
    /**
     * Recreated on every loadMeasurementList and refreshMeasurementTop call; it serves the
     * queries, sorts, sync and exports for the current context.
     */
    private MeasurePointController pointRepository;
    /**
     * Read from AppPrefs on each load and used as the user_seq filter in loadPointsForSet and as
     * the user for the result filter.
     */
    private int currentUserSeq;
    private TabLayout tabLayout;
    private boolean tabsReady = false;
    /**
     * Position in tabTitles of the selected tab; onTabSelected writes it and the unknown-results
     * sync screen receives it.
     */
    private int selectedTabIndex = 0;
    private GridView pointGrid;
    private ChartGridAdapter tableAdapter;
    /**
     * Step view shown before a measurement when the per-user measurement flag is off; it is nulled
     * whenever it is dismissed so the teardown code does not dismiss it a second time.
     */
    private MeasurementStepView measurementSession;
    /**
     * Now view that reports device states and records to measurementCallback; it is set on each
     * start or restart of a measurement and nulled by the teardown paths.
     */
    private MeasurementNowView measurementPreparer;
    /**
     * Details view for a point whose step index is not 0; a teardown cancels it and nulls the
     * field.
     */
    private PointDetailsView pointMenu;
    /**
     * Kept in a field so that orderTypeClickListener can dismiss it; each showOrderTypeDialog call
     * replaces it with a new dialog.
     */
    private AlertDialog orderDialog;
    /**
     * Point tapped in the grid; onRecordReceived reads it, so it has to be set before any
     * measurement view starts.
     */
    private Item selectedPoint;
    private MeasurementResultView measurementUploader;
    /**
     * Created only once the camera permission is granted; refreshMeasurementTop resumes it,
     * onPause stops it, and a successful scan clears it.
     */
    private QrScanView barcodeScanner;
    private ImageButton addNewButton, musiMeganeButton, emptyPointButton, orderTypeButton, listTabButton, tableTabButton, jpegButton, csvButton, qrButton;
    private Button serverSyncButton, settingButton;
    /**
     * The list both adapters currently show. Tab changes, result filtering and sorting replace it,
     * and the CSV export and QR lookup read it, so they act on what is on screen.
     */
    private ArrayList<Item> points;
    private View rootView;
    /**
     * unknownLayout and unknownTableLayout are the unknown-results badges in the list layout and
     * the table layout; both are shown or hidden together.
     */
    private ConstraintLayout unknownLayout, noPointLayout, pointListLayout, pointTableLayout, unknownTableLayout;
    /**
     * Supplies the unknown results: their count fills both badges, and the empty-point button
     * passes them to the sync screen.
     */
    private MeasurementController unknownPointLoader;
    private MeasurementListAdapter listAdapter;
    private ListView listView;
    /**
     * Not null while a sync screen is open, which stops a second one from opening; the download
     * and upload callbacks clear it.
     */
    private MeasurementSyncScreen pointSelectDialog;
    /**
     * Index 0 is always the WD_NM_14 string, followed by the set names in the order
     * loadMeasureNames returns them; the positions match the TabLayout tabs one to one.
     */
    private ArrayList<String> tabTitles;
    /**
     * Four result-filter labels for the ChoiceDialog; the chosen index picks the label that is
     * passed to searchByResult.
     */
    private String[] tabNames;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Shared by the three sort buttons in the order dialog; applySortOrder tells them apart by
     * view id, and the dialog is closed after the list has been re-sorted.
     */
    private View.OnClickListener orderTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            applySortOrder(v.getId());
            orderDialog.dismiss();
        }
    };

    /**
     * Attached to the point grid only in refreshMeasurementTop, so grid taps are handled from the
     * first onResume on. It handles two item view ids and ignores any other.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            switch (view.getId()) {
                case (R.id.buttonAllFrameButton):
                    // The position is looked up in listAdapter although the grid uses
                    // tableAdapter; showPoints fills both with the same items in the same order,
                    // so the same position gives the same Item.
                    selectedPoint = (Item) listAdapter.getItem(position);
                    // A non-zero step index opens the point details view; index 0 starts a
                    // measurement after the device-link check below.
                    if (selectedPoint.getStep().getIndex() != 0) {
                        // The details view reports back: onNoDevice offers a jump to screen 13
                        // with the irregular_ble_open flag, and onFinished reloads this screen.
                        pointMenu = new PointDetailsView(view, getContext(), getActivity(), selectedPoint, new PointDetailsView.MeasurementListener() {
                            @Override
                            public void onNoDevice() {
                                showSimpleDialog("", getResources().getString(R.string.WD_ERR_04), new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onPositive() {
                                        // The flag is put on the activity's current intent, not on
                                        // a new one, and that same intent is passed to
                                        // changeScreen.
                                        Intent intent = getActivity().getIntent();
                                        intent.putExtra("irregular_ble_open", true);
                                        ((TabCommonActivity) getActivity()).changeScreen(13, intent);
                                    }

                                    @Override
                                    public void onNegative() {
                                    }
                                });
                            }

                            @Override
                            public void onFinished() {
                                refreshMeasurementTop();
                            }
                        });
                    } else {
                        // An empty connection string stops the tap here, so no measurement view is
                        // created without a linked device.
                        if (TextUtils.isEmpty(LumiTesterLink.getInstance().getConnectionInfo())) {
                            showSimpleDialog("", getResources().getString(R.string.WD_ERR_04), new MessageDialog.DialogCallback() {
                                @Override
                                public void onPositive() {
                                    Intent intent = getActivity().getIntent();
                                    intent.putExtra("irregular_ble_open", true);
                                    ((TabCommonActivity) getActivity()).changeScreen(13, intent);
                                }

                                @Override
                                public void onNegative() {
                                }
                            });
                            return;
                        }
                        // The measurement flag is stored per user: when it is on, the step view is
                        // skipped and the now view opens at once.
                        int userSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());
                        boolean measurementOn = AppPrefs.getInstance().isMeasurementOn(userSeq, getContext());
                        if (measurementOn) {
                            measurementPreparer = new MeasurementNowView(getView(), getContext(), getActivity(), measurementCallback);
                        } else {
                            // The step view's onStart dismisses and nulls the step view before it
                            // creates the now view, so at most one of the two is live.
                            measurementSession = new MeasurementStepView(getView(), getContext(), getActivity(), new MeasurementStepView.StepListener() {

                                @Override
                                public void onStart() {
                                    measurementSession.dismiss();
                                    measurementSession = null;
                                    measurementPreparer = new MeasurementNowView(getView(), getContext(), getActivity(), measurementCallback);
                                }

                                @Override
                                public void onClose() {
                                }
                            });
                        }
                    }
                    break;
                // Here the link check runs before selectedPoint is assigned, so a tap with no
                // device leaves the previous selection unchanged.
                case (R.id.buttonGoMeasure):
                    if (TextUtils.isEmpty(LumiTesterLink.getInstance().getConnectionInfo())) {
                        showSimpleDialog("", getResources().getString(R.string.WD_ERR_04), new MessageDialog.DialogCallback() {
                            @Override
                            public void onPositive() {
                                Intent intent = getActivity().getIntent();
                                intent.putExtra("irregular_ble_open", true);
                                ((TabCommonActivity) getActivity()).changeScreen(13, intent);
                            }

                            @Override
                            public void onNegative() {
                            }
                        });
                        return;
                    }
                    selectedPoint = (Item) listAdapter.getItem(position);
                    int userSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());
                    boolean measurementOn = AppPrefs.getInstance().isMeasurementOn(userSeq, getContext());
                    if (measurementOn) {
                        measurementPreparer = new MeasurementNowView(getView(), getContext(), getActivity(), measurementCallback);
                    } else {
                        measurementSession = new MeasurementStepView(getView(), getContext(), getActivity(), new MeasurementStepView.StepListener() {

                            @Override
                            public void onStart() {
                                measurementSession.dismiss();
                                measurementSession = null;
                                measurementPreparer = new MeasurementNowView(getView(), getContext(), getActivity(), measurementCallback);
                            }

                            @Override
                            public void onClose() {
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Result filter chosen in the ChoiceDialog; index -1 means nothing was picked and the list is
     * left as it is.
     */
    private ChoiceDialog.OnChoiceListener tabSelectListener = new ChoiceDialog.OnChoiceListener() {
        @Override
        public void onChoice(int index) {
            if (index != -1) {
                // The selected tab's text is the matching tabTitles entry, so the filter applies
                // to the set currently shown, and WD_NM_14 is passed on the first tab.
                String tabName = tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText().toString();
                // Replacing points means later sorts, CSV exports and QR lookups use the filtered
                // list.
                points = pointRepository.searchByResult(currentUserSeq, tabName, tabNames[index]);
                showPoints(points);
            }
        }
    };

    /**
     * Binds the list-layout controls, inflates the empty-state and table sub-layouts into their
     * containers, and routes their buttons to onClick before loadMeasurementList fills the screen.
     * That call needs every layout field set above, so it has to stay last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_measurement_top, container, false);
        addNewButton = view.findViewById(R.id.imageButtonAddNew);
        addNewButton.setOnClickListener(this);
        musiMeganeButton = view.findViewById(R.id.imageButtonMusiMegane);
        musiMeganeButton.setOnClickListener(this);
        unknownLayout = view.findViewById(R.id.constraintLayoutUnknown);
        emptyPointButton = view.findViewById(R.id.imageButtonEmptyPoint);
        emptyPointButton.setOnClickListener(this);
        listAdapter = new MeasurementListAdapter(getContext());
        listView = view.findViewById(R.id.listViewMeasurementTop);
        listView.setAdapter(listAdapter);
        orderTypeButton = view.findViewById(R.id.imageButtonSelectOrderType);
        orderTypeButton.setOnClickListener(this);
        jpegButton = view.findViewById(R.id.imageButtonMeasurementTopJpeg);
        jpegButton.setOnClickListener(this);
        csvButton = view.findViewById(R.id.imageButtonMeasurementTopCsv);
        csvButton.setOnClickListener(this);
        qrButton = view.findViewById(R.id.imageButtonQr);
        qrButton.setOnClickListener(this);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayoutMeasurePoint);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.addOnTabSelectedListener(this);
        listTabButton = view.findViewById(R.id.imageButtonListTab);
        listTabButton.setOnClickListener(this);
        tableTabButton = view.findViewById(R.id.imageButtonTableTab);
        tableTabButton.setOnClickListener(this);
        serverSyncButton = view.findViewById(R.id.buttonServerSynchronize);
        serverSyncButton.setOnClickListener(this);
        pointListLayout = view.findViewById(R.id.constraintLayoutPointList);
        // Fixed four filter labels; index 0 reuses the string of the first tab.
        tabNames = new String[4];
        tabNames[0] = getResources().getString(R.string.WD_NM_14);
        tabNames[1] = getResources().getString(R.string.WD_NM_18);
        tabNames[2] = getResources().getString(R.string.WD_NM_19);
        tabNames[3] = getResources().getString(R.string.WD_NM_20);
        swipeLayout = view.findViewById(R.id.swipeLayoutListView);
        // Pull-to-refresh gestures are turned off on this layout; onRefresh still holds the upload
        // logic.
        swipeLayout.setEnabled(false);

        rootView = view;

        noPointLayout = rootView.findViewById(R.id.constraintLayoutNoMeasurementPoint);
        // Inflating with noPointLayout as root attaches the empty-state layout to it, which is why
        // buttonGoSetting can be found inside noPointLayout straight away.
        getLayoutInflater().inflate(R.layout.layout_measurement_top_yet, noPointLayout);
        settingButton = noPointLayout.findViewById(R.id.buttonGoSetting);
        settingButton.setOnClickListener(this);

        tableAdapter = new ChartGridAdapter(getContext());
        pointTableLayout = rootView.findViewById(R.id.constraintLayoutPointTable);
        // The table layout has its own copies of the list layout's button ids; looking them up in
        // pointTableLayout gets the table copies, while fields such as orderTypeButton keep the
        // list copies.
        getLayoutInflater().inflate(R.layout.layout_measurement_top_table, pointTableLayout);
        pointGrid = pointTableLayout.findViewById(R.id.gridViewMeasurementPoint);
        pointGrid.setAdapter(tableAdapter);
        // Both copies of each button go to the same onClick, which switches on the id, so they
        // behave alike in either layout.
        pointTableLayout.findViewById(R.id.imageButtonAddNew).setOnClickListener(this);
        pointTableLayout.findViewById(R.id.imageButtonMultiItemQr).setOnClickListener(this);
        pointTableLayout.findViewById(R.id.imageButtonMusiMegane).setOnClickListener(this);
        pointTableLayout.findViewById(R.id.imageButtonMeasurementTopCsv).setOnClickListener(this);
        pointTableLayout.findViewById(R.id.imageButtonMeasurementTopJpeg).setOnClickListener(this);
        pointTableLayout.findViewById(R.id.imageButtonSelectOrderType).setOnClickListener(this);
        pointTableLayout.findViewById(R.id.imageButtonEmptyPoint).setOnClickListener(this);
        unknownTableLayout = pointTableLayout.findViewById(R.id.constraintLayoutUnknown);

        loadMeasurementList();

        return view;
    }

    /**
     * Opens the sort dialog below the sort button of the visible layout. With TOP|LEFT gravity, x
     * and y are offsets from the window's top-left corner: x is the button's x minus half its
     * width plus the side menu width, and y is the button's bottom plus 80dp. For example, a
     * button at x 400 with width 60 and a 200-pixel menu gives x = 400 - 30 + 200 = 570.
     */
    private void showOrderTypeDialog(boolean pointList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_DialogTheme);
        // This local rootView hides the fragment's field of the same name and holds only the
        // dialog's view.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_select_order_type_dialog, null);
        builder.setView(rootView);
        ImageButton descendingOrderButton = rootView.findViewById(R.id.imageButtonDescendingOrder);
        ImageButton ascendingOrderButton = rootView.findViewById(R.id.imageButtonAscendingOrder);
        ImageButton chronologicalOrderButton = rootView.findViewById(R.id.imageButtonChronologicalOrder);

        descendingOrderButton.setOnClickListener(orderTypeClickListener);
        ascendingOrderButton.setOnClickListener(orderTypeClickListener);
        chronologicalOrderButton.setOnClickListener(orderTypeClickListener);

        // The dialog is created before its window is read; the position is written into those
        // attributes and applied before show.
        orderDialog = builder.create();

        WindowManager.LayoutParams wmlp = orderDialog.getWindow().getAttributes();

        wmlp.gravity = Gravity.TOP | Gravity.LEFT;

        if (pointList) {
            wmlp.x = (int) orderTypeButton.getX() - (orderTypeButton.getWidth() / 2) + ((TabCommonActivity) getActivity()).getMenuView().getWidth();
            wmlp.y = orderTypeButton.getBottom() + AppUtils.dpToPx(getContext(), 80);
        } else {
            wmlp.x = (int) ((ImageButton) pointTableLayout.findViewById(R.id.imageButtonSelectOrderType)).getX() - (((ImageButton) pointTableLayout.findViewById(R.id.imageButtonSelectOrderType)).getWidth() / 2) + ((TabCommonActivity) getActivity()).getMenuView().getWidth();
            wmlp.y = ((ImageButton) pointTableLayout.findViewById(R.id.imageButtonSelectOrderType)).getBottom() + AppUtils.dpToPx(getContext(), 80);
        }

        orderDialog.getWindow().setAttributes(wmlp);
        orderDialog.show();
    }

    /**
     * First load of the screen from onCreateView: it attaches the list item listener, connects the
     * device link with communicationListener, rebuilds the tabs, restores the last tab, updates
     * the unknown-results badges and the point list, then refreshes the info badge.
     */
    private void loadMeasurementList() {
        listView.setOnItemClickListener(this);
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);

        pointRepository = new MeasurePointController(getContext());
        tabTitles = new ArrayList<>();
        // 전체 탭
        tabTitles.add(getResources().getString(R.string.WD_NM_14));
        currentUserSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());

        ArrayList<String> measureSets = pointRepository.loadMeasureNames(currentUserSeq);

        for (int i = 0; i < measureSets.size(); i++) {
            tabTitles.add(measureSets.get(i));
        }

        // Tabs are rebuilt from scratch, so their positions always match tabTitles.
        tabLayout.removeAllTabs();

        for (String setName : tabTitles) {
            tabLayout.addTab(tabLayout.newTab().setText(setName));
        }

        String selectedTitle = getResources().getString(R.string.WD_NM_14);
        String lastSelectedName = ((TabCommonActivity) getActivity()).getMeasurementTopTab();

        // indexOf returns -1 when no name was stored or the stored set no longer exists. Example:
        // stored name "B" with tabTitles [all, "A"] gives -1, so the first tab is used and its
        // title is stored in the activity.
        int tabIndex = tabTitles.indexOf(lastSelectedName);
        if (tabIndex != -1) {
            selectedTitle = tabTitles.get(tabIndex);
            // When this is not the tab already selected, select() runs onTabSelected, which posts
            // one more load of the same set.
            tabLayout.getTabAt(tabIndex).select();
        } else {
            selectedTitle = tabTitles.get(0);
            ((TabCommonActivity) getActivity()).setMeasurementTopTab(selectedTitle);
        }
        unknownPointLoader = new MeasurementController(getContext(), getActivity());
        // The number of unknown results is written to both badges, so each layout shows it.
        ArrayList<Result> unknownPoints = unknownPointLoader.loadAllMeasurements();

        if (unknownPoints.size() > 0) {
            unknownLayout.setVisibility(View.VISIBLE);
            ((TextView) unknownLayout.findViewById(R.id.textViewUnknownPointNumber)).setText(String.valueOf(unknownPoints.size()));
            unknownTableLayout.setVisibility(View.VISIBLE);
            ((TextView) pointTableLayout.findViewById(R.id.textViewUnknownPointNumber)).setText(String.valueOf(unknownPoints.size()));
        } else {
            unknownLayout.setVisibility(View.GONE);
            unknownTableLayout.setVisibility(View.GONE);
        }

        points = loadPointsForSet(selectedTitle);

        // With no points the empty-state layout is shown instead of filling the adapters.
        if (points.size() == 0) {
            noPointLayout.setVisibility(View.VISIBLE);
        } else {
            noPointLayout.setVisibility(View.GONE);
            showPoints(points);
        }

        updateMenuBadge();
    }

    /**
     * Downloads points for the sync screen; the caller shows the progress indicator first. The
     * result callback hides it, shows the message only on failure, reloads the list in both cases
     * and clears pointSelectDialog so the sync screen can open again.
     */
    private void downloadPoints() {
        pointRepository.startRefresh(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean success, String message) {
                ((TabCommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), false);

                if (!success) {
                    showConfirmDialog("", message, null);
                }

                loadMeasurementList();
                pointSelectDialog = null;
            }
        });
    }

    /**
     * Same flow as downloadPoints but uploads; the sync button and onRefresh call it after showing
     * the progress indicator.
     */
    private void uploadPoints() {
        pointRepository.startUpload(new MeasurePointController.SyncResultListener() {
            @Override
            public void onResult(boolean success, String message) {
                ((TabCommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), false);

                if (!success) {
                    showConfirmDialog("", message, null);
                }

                loadMeasurementList();
                pointSelectDialog = null;
            }
        });
    }

    /**
     * Counts the info entries for the user loaded by AccountController and shows that count on the
     * activity's badge.
     */
    private void updateMenuBadge() {
        AccountController accountController = new AccountController(getContext());
        int infoCount = new InfoListController(getContext(), accountController.loadUser()).getCount();
        ((TabCommonActivity) getActivity()).setInfoBadge(infoCount);
    }

    /**
     * Handles two request codes. For the camera code, exactly one granted result starts the
     * scanner; for the storage code, both results must be granted. Any other outcome shows a
     * dialog whose negative button either asks again or opens the app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppUtils.KIND_MEASUREMENT_POINT) {
            // A cancelled request delivers an empty array, which fails the length check and counts
            // as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                barcodeScanner = new QrScanView(getView(), getContext(), getActivity(), barcodeListener);
            } else {
                ConfirmDialog.ConfirmDialogCallback callback;
                String title, message;

                // After a denial, a true rationale means the system still shows the prompt, so the
                // dialog asks again; false means it will not, so the dialog sends the user to the
                // app settings.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    title = getResources().getString(R.string.WD_PERMISSION_04);
                    message = getResources().getString(R.string.WD_PERMISSION_05);
                    callback = new ConfirmDialog.ConfirmDialogCallback() {
                        @Override
                        public void onPositive() {
                        }

                        @Override
                        public void onNegative() {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, AppUtils.KIND_MEASUREMENT_POINT);
                        }

                        @Override
                        public void onDismiss() {
                        }
                    };
                } else {
                    title = getResources().getString(R.string.WD_PERMISSION_04);
                    message = getResources().getString(R.string.WD_PERMISSION_06);
                    callback = new ConfirmDialog.ConfirmDialogCallback() {
                        @Override
                        public void onPositive() {
                        }

                        @Override
                        public void onNegative() {
                            openAppSettings();
                        }

                        @Override
                        public void onDismiss() {
                        }
                    };
                }

                showConfirmDialog(title, message, callback);
            }
        } else {
            // Every code except the camera one, KIND_NOTICE included, reaches super before the
            // storage check below.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (requestCode == AppUtils.KIND_NOTICE) {
            // Anything but two granted results, including the empty array of a cancelled request,
            // opens the explanation dialog.
            if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                ConfirmDialog.ConfirmDialogCallback callback;
                String title, message;

                // If either storage permission can still be prompted for, both are asked for again
                // together.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    title = getResources().getString(R.string.WD_PERMISSION_04);
                    message = getResources().getString(R.string.WD_PERMISSION_05);
                    callback = new ConfirmDialog.ConfirmDialogCallback() {
                        @Override
                        public void onPositive() {
                        }

                        @Override
                        public void onNegative() {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, AppUtils.KIND_NOTICE);
                        }

                        @Override
                        public void onDismiss() {
                        }
                    };
                } else {
                    title = getResources().getString(R.string.WD_PERMISSION_04);
                    message = getResources().getString(R.string.WD_PERMISSION_06);
                    callback = new ConfirmDialog.ConfirmDialogCallback() {
                        @Override
                        public void onPositive() {
                        }

                        @Override
                        public void onNegative() {
                            openAppSettings();
                        }

                        @Override
                        public void onDismiss() {
                        }
                    };
                }

                showConfirmDialog(title, message, callback);
            }
        }
    }

    /**
     * Opens the system details screen for this app, addressed by a package: URI built from the
     * package name.
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Reads a JSON payload with string keys "set" and "point". Invalid JSON throws before
     * nameArray is assigned and returns null; a missing key throws only after the list exists, so
     * the result can hold fewer than two names, for example {"set":"A"} gives ["A"].
     */
    private ArrayList<String> parseSetAndPoint(String rawValue) {
        ArrayList<String> nameArray = null;

        try {
            JSONObject qrObject = new JSONObject(rawValue);

            nameArray = new ArrayList<>();
            nameArray.add(qrObject.getString("set"));
            nameArray.add(qrObject.getString("point"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return nameArray;
    }

    /**
     * Builds an AND filter on user_seq, del_flg = 0 and, unless setName is the first tab's string,
     * measure_set. It then attaches the user's histories and applies sortMeasurePoints, the same
     * order as the time sort option.
     */
    private ArrayList<Item> loadPointsForSet(String setName) {
        ArrayList<String> conditions = new ArrayList<>();
        conditions.add(SqlFilters.equalInt("user_seq", currentUserSeq));
        conditions.add(SqlFilters.equalInt("del_flg", 0));
        if (!setName.equals(getResources().getString(R.string.WD_NM_14)))
            conditions.add(SqlFilters.equalsText("measure_set", setName));
        String pointFilter = SqlFilters.joinAnd(conditions);
        ArrayList<Item> measurePoints = pointRepository.queryMeasurePoints(null, pointFilter);
        measurePoints = pointRepository.attachHistories(currentUserSeq, measurePoints, null);
        measurePoints = pointRepository.sortMeasurePoints(measurePoints);
        return measurePoints;
    }

    /**
     * Each sort button id maps to one order (sortByName with true, sortByName with false, or
     * sortMeasurePoints) and to one icon on the sort button of whichever layout is visible. An
     * unknown id returns before points changes.
     */
    private void applySortOrder(int buttonId) {
        ArrayList<Item> filtered;
        switch (buttonId) {
            case (R.id.imageButtonAscendingOrder):
                if (pointListLayout.getVisibility() == View.VISIBLE)
                    orderTypeButton.setImageResource(R.drawable.ic_sort_toggle_ztoa);
                else
                    ((ImageButton) pointTableLayout.findViewById(R.id.imageButtonSelectOrderType)).setImageResource(R.drawable.ic_sort_toggle_ztoa);
                filtered = pointRepository.sortByName(points, true);
                break;
            case (R.id.imageButtonChronologicalOrder):
                if (pointListLayout.getVisibility() == View.VISIBLE)
                    orderTypeButton.setImageResource(R.drawable.ic_sort_toggle_time);
                else
                    ((ImageButton) pointTableLayout.findViewById(R.id.imageButtonSelectOrderType)).setImageResource(R.drawable.ic_sort_toggle_time);
                filtered = pointRepository.sortMeasurePoints(points);
                break;
            case (R.id.imageButtonDescendingOrder):
                if (pointListLayout.getVisibility() == View.VISIBLE)
                    orderTypeButton.setImageResource(R.drawable.ic_sort_toggle_atoz);
                else
                    ((ImageButton) pointTableLayout.findViewById(R.id.imageButtonSelectOrderType)).setImageResource(R.drawable.ic_sort_toggle_atoz);
                filtered = pointRepository.sortByName(points, false);
                break;
            default:
                return;
        }

        // Storing the sorted list in points keeps exports and QR lookups in the order on screen.
        points = filtered;
        showPoints(points);
    }

    /**
     * Clears and refills both adapters from one list in a single pass, which keeps a list position
     * and a grid position pointing at the same Item.
     */
    private void showPoints(ArrayList<Item> points) {
        listAdapter.clear();
        tableAdapter.clear();
        for (int i = 0; i < points.size(); i++) {
            listAdapter.addItem(points.get(i));
            tableAdapter.addItem(points.get(i));
        }
        listAdapter.notifyDataSetChanged();
        tableAdapter.notifyDataSetChanged();
    }

    /**
     * Returns false for a payload that does not parse into exactly two names. Otherwise it matches
     * the names against the title and subtitle of the points currently shown, opens fragment 10 in
     * CommonActivity for each match whose step index is not 0, clears barcodeScanner and returns
     * true, also when nothing matched.
     */
    private final QrScanView.ScanCallback barcodeListener = new QrScanView.ScanCallback() {
        @Override
        public boolean onBarcodeScanned(com.journeyapps.barcodescanner.BarcodeResult result) {
            // Checking both null and size covers the invalid-JSON case and the missing-key case of
            // parseSetAndPoint.
            ArrayList<String> nameArray = parseSetAndPoint(result.getText());

            // JSON parse 실패하거나 JSON parameter 부족한 경우 return false
            if (nameArray == null || nameArray.size() != 2) {
                return false;
            } else {
                // point cd, setName 두가지로 검색
                for (int idx = 0; idx < points.size(); idx++) {

                    // Only points in the current list can match, so the active tab and result
                    // filter also limit what a scan can find.
                    if (nameArray.get(0).equals(points.get(idx).getTitle()) && nameArray.get(1).equals(points.get(idx).getSubtitle())) {
                        Item item = points.get(idx);
                        if (item.getStep().getIndex() != 0) {
                            Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                            intent.putExtra("fragment", 10);
                            intent.putExtra("measurement_point", item);
                            startActivity(intent);
                        }
                    }
                }
                barcodeScanner = null;
                return true;
            }
        }
    };

    /**
     * onDisconnected sends what 5722948 with the title and message in a Bundle; this case shows
     * them with dialogCallback, so its negative button tears down the measurement views. Any other
     * what value is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 5722948:
                String title = msg.getData().getString("dialog_title");
                String message = msg.getData().getString("dialog_msg");

                showSimpleDialog(title, message, dialogCallback);
                break;
        }
    }

    /**
     * Stops the swipe spinner at once and shows the activity's progress indicator instead; the
     * upload callback hides it again.
     */
    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(false);
        ((TabCommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);
        uploadPoints();
    }

    /**
     * Its negative button tears down whichever of the three measurement views exist, nulling each
     * one, and then sends 5722947 to the activity. The null checks are needed because any of them
     * can be missing.
     */
    private final MessageDialog.DialogCallback dialogCallback = new MessageDialog.DialogCallback() {
        @Override
        public void onPositive() {
        }

        @Override
        public void onNegative() {
            if (measurementSession != null) {
                measurementSession.dismiss();
                measurementSession = null;
            }
            if (measurementPreparer != null) {
                measurementPreparer.dispose();
                measurementPreparer = null;
            }
            if (pointMenu != null) {
                pointMenu.cancel();
                pointMenu = null;
            }
            ((TabCommonActivity) Objects.requireNonNull(getActivity())).sendEmptyMessage(5722947);
        }
    };

    /**
     * State 2 tears the measurement views down without a dialog; states 0 and 3 and every other
     * value show a dialog that uses dialogCallback.
     */
    private MeasurementNowView.NowListener measurementCallback = new MeasurementNowView.NowListener() {
        @Override
        public void onStateChanged(int state) {
            if (state == 0) {
                showSimpleDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_03), dialogCallback);
            } else if (state == 2) {
                if (measurementSession != null) {
                    measurementSession.dismiss();
                    measurementSession = null;
                }
                if (measurementPreparer != null) {
                    measurementPreparer.dispose();
                    measurementPreparer = null;
                }
                if (pointMenu != null) {
                    pointMenu.cancel();
                    pointMenu = null;
                }
            } else if (state == 3) {
                showSimpleDialog("", getContext().getResources().getString(R.string.WD_NOTIFY_04), dialogCallback);
            } else {
                showSimpleDialog("", getContext().getResources().getString(R.string.WD_COMM_STATE_05), dialogCallback);
            }

            // The screen reloads after every state, including those that leave a dialog open.
            refreshMeasurementTop();
        }

        // Builds the record for the selected point and hands it, attached to a copy of the point,
        // to a result view.
        @Override
        public void onRecordReceived(Result record) {
            Item currentPoint = null;

            try {
                // The record is added to the object selectedPoint.copy() returns, not to
                // selectedPoint.
                currentPoint = selectedPoint.copy();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();

                // If copying fails, the record is dropped and the now view is not disposed.
                return;
            }

            // The fields below are filled from the selected point, the login user's preferences,
            // the device link, the current time, the OS build and the app.
            record.setRank(AppPrefs.getInstance().getLoginUserSeq(getContext()));
            record.setName(selectedPoint.getTitle());
            record.setCode(selectedPoint.getSubtitle());
            record.setLabel(selectedPoint.getIconFile());
            record.setWellCount(selectedPoint.getSequence());
            record.setMode(selectedPoint.getIndex());
            // The description comes from ResultDisplay.judgeResult on the record's ratio and the
            // point's scale and offset; the same two values are then stored as the minimum and
            // maximum.
            record.setDescription(ResultDisplay.judgeResult(record.getRatio(), selectedPoint.getScale(), selectedPoint.getOffset()));
            record.setMinValue(selectedPoint.getScale());
            record.setMaxValue(selectedPoint.getOffset());
            record.setDisplayName(AppPrefs.getInstance().getMeasurer(AppPrefs.getInstance().getLoginUserSeq(getContext()), getContext()));
            record.setReference(LumiTesterLink.getInstance().getSerialNumber());
            // The time the record was received here is stored with it.
            record.setReferenceRange(DateUtils.formatNow());
            record.setTag(AppUtils.formatVersion(LumiTesterLink.getInstance().getModelCode()));
            record.setSubtitle(AppUtils.formatVersion(LumiTesterLink.getInstance().getSoftwareVersion()));

            record.setRevision(LumiTesterLink.getInstance().getHardwareVersion());
            record.setCategory(DateUtils.getTimeZoneName());
            record.setGroup(Build.VERSION.RELEASE);
            record.setRemarks(Build.DEVICE);
            record.setUnitName(AppUtils.getDeviceId());
            record.setUnitSymbol(AppUtils.getAppVersionName(getContext()));
            record.setDecimals(1);
            record.setComment("");

            currentPoint.addStep(record);

            // The result view's onResultSaved posts the reload so it runs after the current
            // callback returns; onRestart starts a new now view with the same measurementCallback,
            // so measurements can repeat in a loop.
            measurementUploader = new MeasurementResultView(getView(), getContext(), getActivity(), currentPoint, new MeasurementResultView.ResultListener() {

                @Override
                public void onResultSaved() {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            refreshMeasurementTop();
                        }
                    });
                }

                @Override
                public void onRestart() {
                    measurementPreparer = new MeasurementNowView(getView(), getContext(), getActivity(), measurementCallback);
                }
            });

            // The now view is disposed only after the result view has taken the record.
            measurementPreparer.dispose();
        }
    };

    /**
     * Only onDisconnected acts; it sends its dialog through the fragment's message handler, where
     * handleMessage shows it. Every other device callback is left empty.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onStatusChanged(int state) {
        }

        @Override
        public void onEnabledChanged(boolean enabled) {
        }

        @Override
        public void onDisconnected() {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_title", "");
            bundle.putString("dialog_msg", getContext().getResources().getString(R.string.WD_COMM_STATE_05));
            sendMessage(5722948, bundle);
        }

        @Override
        public void onFlagReceived(int section, boolean value) {
        }

        @Override
        public void onFlagValueReceived(int section, boolean flag, int value) {
        }

        @Override
        public void onFlagsReceived(int section, boolean flag1, int flag2, int flag3) {
        }

        @Override
        public void onCheckResult(int stage, boolean success) {
        }

        @Override
        public void onSetupComplete(int type1, int type2, int type3, int type4) {
        }

        @Override
        public void onStepProgress(int stage) {
        }

        @Override
        public void onProgress(int progress, int total) {
        }

        @Override
        public void onStepFailed(int value, int index) {
        }

        @Override
        public void onRangeReceived(int range) {
        }

        @Override
        public void onRangeError(int range, int error) {
        }

        @Override
        public void onLampStateChanged(boolean status) {
        }

        @Override
        public void onTimeout(int timeout) {
        }

        @Override
        public void onMeasurement(Result result) {
        }

        @Override
        public void onDone() {
        }

        @Override
        public void onMeasurementReceived(Result result) {
        }

        @Override
        public void onBatchCount(int count) {
        }

        @Override
        public void onBatchProgress(int index, int count) {
        }

        @Override
        public void onAbort() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onLiveModeChanged(boolean state) {
        }
    };

    /**
     * Only calls the parent implementation.
     */
    @Override
    protected void goToTab(int index) {
        super.goToTab(index);
    }

    /**
     * Cases that return do all their own work; the two that break, buttonGoSetting and
     * imageButtonAddNew without a password, reach the shared tail that opens screen 15 with
     * from_measurement_top.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        String[] permissions;
        int permissionKind;

        switch (v.getId()) {
            case (R.id.buttonGoSetting):
                // 셋팅 탭 이동
                intent = new Intent();
                // The empty intent gets its flag in the shared tail below.
                break;
            case (R.id.buttonServerSynchronize):
                ((TabCommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);
                uploadPoints();
                return;
            // requiresAuthentication(7) decides whether a password is needed before the add screen
            // opens.
            case (R.id.imageButtonAddNew):
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);

                // 측정 지점 추가 전 암호 확인
                if (((TabCommonActivity) getActivity()).requiresAuthentication(7)) {

                    // On success the listener opens screen 15 with the same flag itself;
                    // cancelling does nothing.
                    new PasswordLockController(v, getContext(), getActivity(), new PasswordLockController.PasswordLockListener() {
                        @Override
                        public void onSuccess() {
                            Intent addIntent = new Intent();
                            addIntent.putExtra("from_measurement_top", true);
                            ((TabCommonActivity) getActivity()).changeScreen(15, addIntent);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });

                    // Returning here stops the tail from opening the add screen before the
                    // password has been checked.
                    return;
                }

                intent = new Intent();
                break;
            case (R.id.imageButtonEmptyPoint):
                // Unknown results are reloaded on each tap; the sync screen opens only if there
                // are some and none is already open. It receives a shallow clone of the list, and
                // when it finishes it shows progress and starts a download.
                ArrayList<Result> unknown = unknownPointLoader.loadAllMeasurements();
                if (unknown.size() > 0 && pointSelectDialog == null) {
                    pointSelectDialog = new MeasurementSyncScreen(v.findViewById(android.R.id.content), getContext(), getActivity(), tabTitles, selectedTabIndex, (ArrayList<Result>) unknown.clone(), getContext().getResources().getString(R.string.WD_h1_02), new MeasurementSyncScreen.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            ((TabCommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);
                            downloadPoints();
                        }
                    });
                }
                return;
            // Switches to the list layout, swaps the tab icons and re-sorts the points in time
            // order, resetting the sort icon so it matches that order.
            case (R.id.imageButtonListTab):
                pointListLayout.setVisibility(View.VISIBLE);
                pointTableLayout.setVisibility(View.GONE);
                listTabButton.setImageResource(R.drawable.ic_list_view_pressed_tab);
                tableTabButton.setImageResource(R.drawable.ic_card_view_tab);
                points = pointRepository.sortMeasurePoints(points);
                showPoints(points);
                orderTypeButton.setImageResource(R.drawable.ic_sort_toggle_time);
                return;
            // The filter dialog starts with no item chosen (-1); the choice is handled by
            // tabSelectListener.
            case (R.id.imageButtonMusiMegane):
                new ChoiceDialog(v, getContext(), getActivity(), tabNames, -1, tabSelectListener);
                return;
            // The dialog is anchored under the sort button of whichever layout is visible.
            case (R.id.imageButtonSelectOrderType):
                if (pointListLayout.getVisibility() == View.VISIBLE) {
                    showOrderTypeDialog(true);
                } else {
                    showOrderTypeDialog(false);
                }
                return;
            // Mirror of the list-tab case for the table layout, with the same time-order sort and
            // icon reset.
            case (R.id.imageButtonTableTab):
                pointListLayout.setVisibility(View.GONE);
                pointTableLayout.setVisibility(View.VISIBLE);
                listTabButton.setImageResource(R.drawable.ic_list_view_tab);
                tableTabButton.setImageResource(R.drawable.ic_card_view_pressed_tab);
                points = pointRepository.sortMeasurePoints(points);
                showPoints(points);
                ((ImageButton) pointTableLayout.findViewById(R.id.imageButtonSelectOrderType)).setImageResource(R.drawable.ic_sort_toggle_time);
                return;
            // Both QR buttons only request the camera permission; the scanner is created in
            // onRequestPermissionsResult once it is granted.
            case (R.id.imageButtonQr):
            case (R.id.imageButtonMultiItemQr):
                permissions = new String[]{Manifest.permission.CAMERA};
                permissionKind = AppUtils.KIND_MEASUREMENT_POINT;
                requestPermissions(permissions, permissionKind);
                return;
            case (R.id.imageButtonMeasurementTopJpeg):
                // A request is made only when both storage permissions are missing; if either is
                // granted, the export runs right away.
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    permissionKind = AppUtils.KIND_NOTICE;
                    requestPermissions(permissions, permissionKind);
                } else {
                    pointRepository.exportScreenshot(getActivity());
                    showConfirmDialog("", getResources().getString(R.string.WD_INFO_07), null);
                }
                return;
            case (R.id.imageButtonMeasurementTopCsv):
                // CSV export needs at least one point in the current list; otherwise an error
                // dialog is shown and nothing is exported.
                if (points.size() > 0) {
                    if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        permissionKind = AppUtils.KIND_NOTICE;
                        requestPermissions(permissions, permissionKind);
                    } else {
                        // Exports points as shown on screen, so the active tab, filter and sort
                        // order apply.
                        pointRepository.exportCsv(points);
                        showConfirmDialog("", getResources().getString(R.string.WD_INFO_08), null);
                    }
                } else {
                    showConfirmDialog("", getResources().getString(R.string.WD_ERR_30), null);
                }
                return;
            default:
                return;
        }

        // Shared tail for the cases above that break.
        intent.putExtra("from_measurement_top", true);
        ((TabCommonActivity) getActivity()).changeScreen(15, intent);
    }

    /**
     * List rows with id buttonAllFrameButton open fragment 10 with the item under
     * "measurement_point" in constraintLayoutDetail; the back stack entry lets the back key return
     * to this list.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        switch (view.getId()) {
            case (R.id.buttonAllFrameButton):
                // The ListView uses listAdapter, so the position indexes that adapter directly.
                Item item = (Item) listAdapter.getItem(position);

                FragmentRegistry fragmentRegistry = new FragmentRegistry();
                androidx.fragment.app.Fragment measurementDetail = fragmentRegistry.getFragment(10);
                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putSerializable("measurement_point", item);
                measurementDetail.setArguments(bundle);
                transaction.replace(R.id.constraintLayoutDetail, measurementDetail);
                // Add this transaction to the back stack
                transaction.addToBackStack((String) null);
                transaction.commit();
                return;
        }
    }

    /**
     * Stores the index in the field and the activity, then posts the reload so it runs after the
     * TabLayout has finished the selection. The posted task stores the tab's name, which load and
     * refresh use to restore the tab.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selectedTabIndex = tab.getPosition();
        ((TabCommonActivity) getActivity()).setMeasurementTopTabIndex(selectedTabIndex);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The name is read from tabTitles when the task runs, using the index stored
                // above.
                String tabName = tabTitles.get(selectedTabIndex);
                points = loadPointsForSet(tabName);
                showPoints(points);
                ((TabCommonActivity) getActivity()).setMeasurementTopTab(tabName);
            }
        });
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Every return to this fragment reloads the tabs, counts and points.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshMeasurementTop();
    }

    /**
     * Public reload used by onResume and by the measurement and details callbacks. It repeats
     * loadMeasurementList's steps, also attaches the grid listener and resumes a scanner if one
     * exists, and it updates the activity's menu and header instead of the info badge.
     */
    public void refreshMeasurementTop(){
        listView.setOnItemClickListener(this);
        // The only place where grid taps are connected to itemClickListener.
        pointGrid.setOnItemClickListener(itemClickListener);
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);

        pointRepository = new MeasurePointController(getContext());
        tabTitles = new ArrayList<>();
        // 전체 탭
        tabTitles.add(getResources().getString(R.string.WD_NM_14));
        currentUserSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());

        ArrayList<String> measureSets = pointRepository.loadMeasureNames(currentUserSeq);

        for (int i = 0; i < measureSets.size(); i++) {
            tabTitles.add(measureSets.get(i));
        }

        tabLayout.removeAllTabs();

        for (String setName : tabTitles) {
            tabLayout.addTab(tabLayout.newTab().setText(setName));
        }

        String selectedTitle = getResources().getString(R.string.WD_NM_14);
        String lastSelectedName = ((TabCommonActivity) getActivity()).getMeasurementTopTab();

        // A stored name that is missing from the rebuilt tabs falls back to the first tab, as in
        // loadMeasurementList.
        int tabIndex = tabTitles.indexOf(lastSelectedName);
        if (tabIndex != -1) {
            selectedTitle = tabTitles.get(tabIndex);
            tabLayout.getTabAt(tabIndex).select();
        } else {
            selectedTitle = tabTitles.get(0);
            ((TabCommonActivity) getActivity()).setMeasurementTopTab(selectedTitle);
        }
        unknownPointLoader = new MeasurementController(getContext(), getActivity());
        ArrayList<Result> unknownPoints = unknownPointLoader.loadAllMeasurements();

        if (unknownPoints.size() > 0) {
            unknownLayout.setVisibility(View.VISIBLE);
            ((TextView) unknownLayout.findViewById(R.id.textViewUnknownPointNumber)).setText(String.valueOf(unknownPoints.size()));
            unknownTableLayout.setVisibility(View.VISIBLE);
            ((TextView) pointTableLayout.findViewById(R.id.textViewUnknownPointNumber)).setText(String.valueOf(unknownPoints.size()));
        } else {
            unknownLayout.setVisibility(View.GONE);
            unknownTableLayout.setVisibility(View.GONE);
        }

        points = loadPointsForSet(selectedTitle);

        if (points.size() == 0) {
            noPointLayout.setVisibility(View.VISIBLE);
        } else {
            noPointLayout.setVisibility(View.GONE);
            showPoints(points);
        }

        // A scanner exists only after a camera grant and before a successful scan; it was stopped
        // in onPause.
        if (barcodeScanner != null) {
            barcodeScanner.resumeScanning();
        }
        ((TabCommonActivity) getActivity()).updateMenu();
        ((TabCommonActivity) getActivity()).updateHeader();
    }

    /**
     * The scanner is stopped but kept, so refreshMeasurementTop can resume it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (barcodeScanner != null)
            barcodeScanner.stopScanning();
    }
}
