/*
 * Shows the logged-in user's measurement points, filtered by a chosen group, and offers searching,
 * sorting, QR lookup, CSV and screenshot export, a badge for measurements not yet tied to a point,
 * and pull-to-refresh upload. onCreateView binds every view and then calls buildScreen; onResume
 * and buildScreen each rebuild the group list, the selected group and the point list from
 * preferences and the controllers. The fields points, measurementSetNames and userSeq are shared:
 * the popups, sort dialog, QR listener and exports all read or replace them. A device
 * disconnection is turned into a message that onMessage shows as an alert. Sync results, user
 * switching and group selection all end in buildScreen, so the screen always reflects a fresh
 * query.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementtop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.InfoListController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.MeasurementGuidActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Measurement.MeasurementScreen;
import jp.co.velrilor.biochemifa.lumitester.View.alert.SelectionPopup;
import jp.co.velrilor.biochemifa.lumitester.View.qrshot.QrShotDialog;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the click, item-click and refresh interfaces on the fragment itself lets
 * onCreateView, onResume and buildScreen register this directly; onClick and onItemClick then
 * dispatch on view ids.
 */
public class MeasurementTopFragment extends TabCommonFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Holds the layout inflated in onCreateView.
     */
    private View rootView;

    /**
     * Recreated on every onResume and buildScreen; used to load group names and points, sort,
     * search, export and start the refresh or upload.
     */
    private MeasurePointController pointController;
    /**
     * Created in buildScreen, so the empty-point button in onClick depends on buildScreen having
     * run first, which onCreateView ensures.
     */
    private MeasurementController unknownPointController;

    private ImageButton addNewButton;
    private ConstraintLayout unknownPointLayout;
    private ImageButton emptyPointButton;
    private ImageButton multiItemButton;
    private ImageButton setSelectButton;
    private ImageButton sortTypeButton;
    private TextView setSelectText;

    private ListView pointListView;
    /**
     * The list currently shown; group selection, search, sorting and rebuilds replace it, and the
     * QR listener and CSV export read whatever it holds at that moment, including a filtered or
     * re-sorted list.
     */
    private ArrayList<Item> points;
    /**
     * Adapter attached to pointListView in onCreateView; showPoints refills it and onItemClick
     * reads rows back by position.
     */
    private MeasurementListAdapter pointAdapter;

    /**
     * Index 0 is always the WD_NM_14 label, followed by the user's group names, so a popup index
     * maps straight to a name here.
     */
    private ArrayList<String> measurementSetNames;

    /**
     * A new dialog is built on each showMultiItemDialog; multiItemClickListener dismisses
     * whichever one was built last.
     */
    private AlertDialog multiItemDialog;
    /**
     * Built anew in showOrderTypeDialog and dismissed by orderClickListener after a sort choice.
     */
    private AlertDialog orderTypeDialog;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Four labels built in onCreateView; the search popup shows them and setSearchListener passes
     * the chosen label to searchByResult.
     */
    private String[] filterLabels;

    private boolean initialized = false;

    /**
     * Login user sequence cached by onResume and buildScreen; loadPointsForSet and the search
     * filter both read it.
     */
    private int userSeq;

    private ConstraintLayout topIconsLayout;
    private ConstraintLayout noPointLayout;
    private Button goSettingButton;

    /**
     * Non-null while a scan dialog is in use, so onPause can stop and onResume can resume the
     * scanner.
     */
    private QrShotDialog qrScanner;
    /**
     * Guards against opening the unassigned-measurement screen twice; the fetch and upload results
     * reset it to null.
     */
    private MeasurementScreen emptyPointDialog;

    /**
     * Last group index picked in the group popup, handed to MeasurementScreen as its starting
     * selection; onResume and buildScreen do not change it.
     */
    private int selectedIndex = 0;

    /**
     * Set by applyMeasurementSet; when non-null, buildScreen shows its title in the header instead
     * of the measurer stored in preferences.
     */
    private Reminder selectedSet;

    //-------------------------------------------------------------
    // LumiTesterからの切断通知イベントハンドラ
    //-------------------------------------------------------------
    private LumiTesterLink.DeviceCallback bleCallback = new LumiTesterLink.DeviceCallback() {
        // Every callback except onDisconnected is left empty, so the screen reacts only to the
        // device dropping its link.
        @Override
        public void onLampStateChanged(boolean lampOn) {

        }

        @Override
        public void onRangeReceived(int range) {

        }

        @Override
        public void onRangeError(int range, int errorCode) {

        }

        @Override
        public void onCheckResult(int range, boolean ok) {
        }

        @Override
        public void onSetupComplete(int status, int flag, int param, int mode) {
        }

        @Override
        public void onLiveModeChanged(boolean enable) {

        }

        @Override
        public void onMeasurement(Result result) {
        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onTimeout(int step) {

        }

        @Override
        public void onStepFailed(int errorCode, int step) {

        }

        @Override
        public void onFlagReceived(int reg127, boolean upper) {
        }

        @Override
        public void onBatchCount(int size) {

        }

        @Override
        public void onBatchProgress(int current, int total) {

        }

        @Override
        public void onFlagValueReceived(int reg127, boolean success, int upper) {

        }

        @Override
        public void onFlagsReceived(int reg127, boolean success, int upper, int middle) {

        }

        @Override
        public void onMeasurementReceived(Result result) {
        }

        @Override
        public void onDisconnected() {

            // The alert is not shown here; title and text go into a Bundle and are posted through
            // sendMessage, and onMessage builds the dialog from them.
            Bundle bundle = new Bundle();

            bundle.putString("dialog_title", "");
            bundle.putString("dialog_msg", getContext().getResources().getString(R.string.WD_COMM_STATE_05));
            // This message code must match the one tested in onMessage, or the disconnect alert is
            // never shown.
            sendMessage(5722948, bundle);
        }

        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onProgress(int port, int percent) {
        }

        @Override
        public void onStepProgress(int percent) {

        }
    };
    //-------------------------------------------------------------
    // Bluetooth未接続時のメッセージのリスナー
    //-------------------------------------------------------------
    private MessageDialog.MessageDialogListener bleRequestListener = new MessageDialog.MessageDialogListener() {

        // Opens CommonActivity with fragment extra 13 and the irregular_ble_open flag;
        // FLAG_ACTIVITY_NO_HISTORY keeps that activity off the back stack once the user leaves it.
        @Override
        public void onConfirmed()
        {
            Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
            intent.putExtra("fragment", 13);
            intent.putExtra("irregular_ble_open", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }

        @Override
        public void onCancelled()
        {

        }
    };

    //-------------------------------------------------------------
    // グループ検索リスナー
    //-------------------------------------------------------------
    private SelectionPopup.SelectionListener setSearchListener = new SelectionPopup.SelectionListener()
    {
        // An index of -1 is treated as no choice, so the shown list stays as it was.
        @Override
        public void onSelected(int selectIndex)
        {
            if (selectIndex != -1)
            {
                // The group comes from the text shown in setSelectText rather than from an index,
                // so the search stays inside the group currently displayed.
                String setName = setSelectText.getText().toString();
                // The filtered result replaces points, so a later sort or CSV export works on the
                // searched subset until the list is rebuilt.
                points = pointController.searchByResult(userSeq, setName, filterLabels[selectIndex]);
                showPoints(points);
            }
        }
    };
    //-------------------------------------------------------------
    // グループ選択リスナー
    //-------------------------------------------------------------
    private SelectionPopup.SelectionListener setSelectListener = new SelectionPopup.SelectionListener()
    {
        @Override
        public void onSelected(int selectIndex)
        {
            if (selectIndex != -1)
            {
                // Kept so the unassigned-measurement screen opens on the same group.
                selectedIndex = selectIndex;
                ((TabCommonActivity)getActivity()).setMeasurementSets(measurementSetNames, selectIndex);

                // The name is looked up by the same index the popup used, then the points are
                // reloaded for it and the name is stored as the recent group that onResume and
                // buildScreen reselect.
                String setName = measurementSetNames.get(selectIndex);
                points = loadPointsForSet(setName);
                showPoints(points);
                ((TabCommonActivity)getActivity()).setRecentSetName(setName);
            }
        }
    };

    //-------------------------------------------------------------
    // マルチアイテムボタンのリスナー
    //-------------------------------------------------------------
    private View.OnClickListener multiItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Each branch does its work and then falls through to the dismiss after the switch, so
            // the dialog closes after every button, even when only a permission request was
            // started.
            switch(v.getId())
            {
                // バーコード・QRコード読取
                case R.id.imageButtonMultiItemQr:
                {
                    // カメラ権限をチェック
                    if(androidx.core.content.PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    {
                        // KIND_MEASUREMENT_POINT routes the answer to the camera branch of
                        // onRequestPermissionsResult, which creates the scanner when the
                        // permission is granted.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, AppUtils.KIND_MEASUREMENT_POINT);
                    }
                    else
                    {
                        // The dialog is stored in qrScanner so onPause and onResume can stop and
                        // resume scanning.
                        qrScanner = new QrShotDialog(getView(), getContext(), getActivity(), qrResultListener);
                    }
                }
                break;
                // 検索
                case R.id.imageButtonMultiItemSearch:
                {
                    // Passing -1 as the initial selection means no label starts out selected.
                    new SelectionPopup(v, getContext(), getActivity(), filterLabels, -1, setSearchListener);
                }
                break;
                // JPEG出力
                case R.id.imageButtonMultiItemJpeg:
                {
                    // ストレージの権限をチェック
                    if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            && androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        // The request is made only when both storage permissions are missing; if
                        // either one is held, the export branch runs instead. KIND_NOTICE routes
                        // the answer to the storage branch of onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppUtils.KIND_NOTICE);
                    }
                    else
                    {
                        // The confirmation alert is shown as soon as exportScreenshot returns.
                        pointController.exportScreenshot(getActivity());
                        showAlertDialog("", getResources().getString(R.string.WD_INFO_07), null);
                    }
                }
                break;
                // CSV出力
                case R.id.imageButtonMultiItemCsv:
                {
                    // With no points, WD_ERR_30 is shown and no permission is asked for.
                    if(points.size() > 0)
                    {
                        // ストレージの権限をチェック
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                && androidx.core.content.ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppUtils.KIND_NOTICE);
                        }
                        else
                        {
                            // Exports the list as it currently stands, so a prior search or sort
                            // carries into the CSV.
                            pointController.exportCsv(points);
                            showAlertDialog("", getResources().getString(R.string.WD_INFO_08), null);
                        }
                    }
                    else
                    {
                        // 測定点が一件もない場合
                        showAlertDialog("", getResources().getString(R.string.WD_ERR_30), null);
                    }
                }
                break;
                default:
                    break;
            }

            // Runs for every id, including unknown ones, because the switch never returns early.
            multiItemDialog.dismiss();
        }
    };

    //-------------------------------------------------------------
    // 並び順変更ボタン押下時のリスナー
    //-------------------------------------------------------------
    private View.OnClickListener orderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();

            // sortPoints ignores ids it does not know, so stray clicks only close the dialog.
            sortPoints(id);

            orderTypeDialog.dismiss();
        }
    };

    //-------------------------------------------------------------
    // QR・バーコード結果リスナー
    //-------------------------------------------------------------
    private QrShotDialog.ScanCallback qrResultListener = new QrShotDialog.ScanCallback() {
        @Override
        public boolean onBarcodeScanned(com.journeyapps.barcodescanner.BarcodeResult resultCode)
        {
            boolean result = false;
            // parseSetAndPoint returns null for text that is not JSON; when one key is missing it
            // can return a single entry, and the size check below rejects that.
            ArrayList<String> qrResults = parseSetAndPoint(resultCode.getText());

            // Only a code with both "set" and "point" is accepted. For example,
            // {"set":"A","point":"B"} yields ["A","B"], which is compared with each point's title
            // and subtitle.
            if(qrResults != null && qrResults.size() == 2)
            {
                // The loop does not stop at the first match, so every point with the same title
                // and subtitle starts its own activity.
                for (int i = 0; i < points.size(); i++)
                {
                    if(qrResults.get(0).equals(points.get(i).getTitle())
                    && qrResults.get(1).equals(points.get(i).getSubtitle()))
                    {
                        Item point = points.get(i);

                        Intent intent;

                        // A step index of 0 opens the guide activity; any other value opens
                        // CommonActivity with fragment extra 10.
                        if(point.getStep().getIndex() == 0)
                        {
                            intent = new Intent(getActivity().getApplication(), MeasurementGuidActivity.class);
                        }
                        else
                        {
                            intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                            intent.putExtra("fragment", 10);
                        }

                        // The Item is passed as an extra, so it must be serializable or parcelable
                        // for the Intent to carry it.
                        intent.putExtra("measurement_point", point);
                        startActivity(intent);
                    }
                }

                // The scanner reference is dropped for any well-formed code, even when no point
                // matched, so onResume() will not resume it.
                qrScanner = null;
                // True is returned for any code that parsed into two values; text that did not
                // parse returns false.
                result = true;
            }

            return result;
        }
    };

    //-------------------------------------------------------------
    // Viewのクリックイベントハンドラ
    //-------------------------------------------------------------
    @Override
    public void onClick(View v)
    {
        // Only the buttonGoSetting branch and the unlocked add-new branch break to the
        // startActivity at the end; every other branch returns and handles its own work.
        Intent intent;

        switch(v.getId())
        {
            case R.id.buttonGoSetting:
            {
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                intent.putExtra("from_measurement_top", true);
                intent.putExtra("fragment", 15);

                break;
            }
            case R.id.imageButtonAddNew:
            {
                intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                // When isPasswordLocked(7) is true, the start is deferred to onPasswordAccepted
                // and the return below skips the final startActivity; otherwise the extras are set
                // and the method falls through to it.
                if(((TabCommonActivity)getActivity()).isPasswordLocked(7))
                {
                    // A final copy is needed so the anonymous listener can capture the intent.
                    final Intent addIntent = intent;
                    new PasswordLockView(v, getContext(), getActivity(),
                            new PasswordLockView.PasswordLockListener()
                            {
                                @Override
                                public void onPasswordAccepted()
                                {
                                    addIntent.putExtra("fragment", 15);
                                    addIntent.putExtra("from_measurement_top", true);
                                    startActivity(addIntent);
                                }

                                @Override
                                public void onDismissed()
                                {

                                }
                            });
                    return;
                }
                else
                {
                    intent.putExtra("fragment", 15);
                    intent.putExtra("from_measurement_top", true);
                }
                break;
            }
            case R.id.imageButtonEmptyPoint:
            {
                // The list is reloaded on every tap rather than taken from the count badge, so the
                // screen opens with current data; when the list is empty nothing happens.
                ArrayList<Result> unknownPointList = unknownPointController.loadAllMeasurements();

                if(unknownPointList.size() > 0)
                {
                    // While a screen from an earlier tap is still referenced, further taps do
                    // nothing until the fetch or upload result clears the field.
                    if(emptyPointDialog == null)
                    {
                        // A clone of the list is passed, so the screen gets its own list object
                        // although the Result elements are shared. Confirm and cancel both show
                        // progress and call fetchMeasurements, whose result rebuilds the screen
                        // and clears emptyPointDialog.
                        emptyPointDialog = new MeasurementScreen(v.findViewById(android.R.id.content), getContext(), getActivity(), measurementSetNames, selectedIndex, (ArrayList<Result>) unknownPointList.clone(), getContext().getResources().getString(R.string.WD_h1_02), new MeasurementScreen.Listener() {
                            @Override
                            public void onConfirm() {
                                ((TabCommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);
                                fetchMeasurements();
                            }

                            @Override
                            public void onCancel() {
                                ((TabCommonActivity) getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);
                                fetchMeasurements();
                            }
                        });
                    }
                }

                return;
            }
            case R.id.imageButtonSelectMultiItem:
            {
                // マルチアイテムボタンを選択した場合、ダイアログを表示
                showMultiItemDialog();

                return;
            }
            case R.id.imageButtonSelectOrderType:
            {
                // 並び替えボタンを選択した場合、ダイアログを表示
                showOrderTypeDialog();

                return;
            }

            case R.id.textViewMeasurementTopSelect:
            {
                // The popup is given the group names and the selector's id; setSelectListener
                // handles the choice.
                new SelectionPopup(v, getContext(), getActivity(), measurementSetNames, R.id.textViewMeasurementTopSelect, setSelectListener);
                return;
            }

            case R.id.textViewTitleLabel:
            {
                // The measurer list is loaded for the account's user, and only each entry's title
                // is shown in the popup.
                AccountController accountController = new AccountController(getContext());
                MeasurerController userController = new MeasurerController(getContext(), accountController.loadUser());
                ArrayList<Reminder> userList = userController.loadUserList();

                ArrayList<String> userNames = new ArrayList<>();
                for (Reminder u : userList)
                {
                    userNames.add(u.getTitle());
                }

                // v is the header title label itself, and View.findViewById returns the view
                // itself when its id matches, so titleText is that same label.
                final TextView titleText = (TextView)v.findViewById(R.id.textViewTitleLabel);
                // The current name is captured before switching so onCanceled can restore it if
                // the switch is cancelled.
                final String name = titleText.getText().toString();

                new SelectionPopup(v, getContext(), getActivity(), userNames, R.id.textViewTitleLabel, new SelectionPopup.SelectionListener() {
                    // On a real choice the activity switches users; onUserChanged saves the new
                    // measurer and rebuilds through applyMeasurementSet.
                    @Override
                    public void onSelected(int selectIndex) {
                        if (selectIndex != -1)
                        {
                            ((TabCommonActivity)getActivity()).switchUser(name, selectIndex, new TabCommonActivity.TabChangeListener() {
                                @Override
                                public void onCanceled() {
                                    titleText.setText(name);
                                }

                                @Override
                                public void onUserChanged(Reminder selectedUser) {
                                    applyMeasurementSet(selectedUser);
                                }
                            });
                        }
                    }
                });

                return;
            }
            default:
            {
                return;
            }
        }

        // Reached only by the two branches that break.
        startActivity(intent);
    }

    //-------------------------------------------------------------
    // ListView内の項目押下時の処理
    //-------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // This local userSeq hides the field and is read fresh from preferences for each tap.
        Intent intent;
        int userSeq;

        userSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());
        // The row is read from the adapter by position, so it matches what showPoints last put
        // there.
        Item point = (Item)pointAdapter.getItem(position);

        // Dispatch depends on the id of the view passed in; any other id does nothing.
        switch(view.getId())
        {
            case R.id.buttonGoMeasure:
            {
                // An empty connection string means no device link, so the alert is shown with
                // bleRequestListener, which offers to open the connection screen.
                if(TextUtils.isEmpty(LumiTesterLink.getInstance().getConnectionInfo()))
                {
                    // 「測定する」を選択した際にBluetoothが接続されていない場合
                    showAlertDialog("", getResources().getString(R.string.WD_ERR_04), bleRequestListener);
                    return;
                }

                // When isMeasurementOn is false for this user, the guide activity starts right
                // away and the method returns; when it is true, CommonActivity with fragment extra
                // 16 is started at the end.
                if(!AppPrefs.getInstance().isMeasurementOn(userSeq, getContext()))
                {
                    Item selectedPoint = (Item)pointAdapter.getItem(position);

                    intent = new Intent(getActivity().getApplication(), MeasurementGuidActivity.class);
                    intent.putExtra("measurement_point", selectedPoint);
                    startActivity(intent);
                    return;
                }
                else
                {
                    intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                    intent.putExtra("fragment", 16);
                }

                break;
            }
            case R.id.buttonAllFrameButton:
            {
                // A point whose step index is not 0 opens fragment 10 with no connection check,
                // and FLAG_ACTIVITY_NO_HISTORY keeps it off the back stack; index 0 goes through
                // the same connection and isMeasurementOn checks as buttonGoMeasure.
                if(point.getStep().getIndex() != 0)
                {
                    intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                    intent.putExtra("fragment", 10);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                }
                else
                {
                    if(TextUtils.isEmpty(LumiTesterLink.getInstance().getConnectionInfo()))
                    {
                        // 「測定する」を選択した際にBluetoothが接続されていない場合
                        showAlertDialog("", getResources().getString(R.string.WD_ERR_04), bleRequestListener);
                        return;
                    }

                    if(!AppPrefs.getInstance().isMeasurementOn(userSeq, getContext()))
                    {
                        intent = new Intent(getActivity().getApplication(), MeasurementGuidActivity.class);
                    }
                    else
                    {
                        intent = new Intent(getActivity().getApplication(), CommonActivity.class);
                        intent.putExtra("fragment", 16);
                    }
                }
                break;
            }
            default:
            {
                return;
            }
        }

        // Every path that breaks attaches the tapped point under "measurement_point".
        intent.putExtra("measurement_point", point);
        startActivity(intent);
    }

    //-------------------------------------------------------------
    // フラグメント遷移直前の処理
    //-------------------------------------------------------------
    @Override
    public void onResume() {

        // The steps below repeat buildScreen's setup, but without the unassigned-measurement badge
        // or tab badges, and they also toggle topIconsLayout; the title label is null-checked
        // here.
        super.onResume();

        setSelectButton.setOnClickListener(this);
        pointListView.setOnItemClickListener(this);
        // Listeners are registered again on every resume, which replaces the earlier ones on the
        // same views.
        setSelectText.setOnClickListener(this);

        TextView titleText = (TextView)((TabCommonActivity)getActivity()).getHeaderView().findViewById(R.id.textViewTitleLabel);
        if(titleText != null)
        {
            titleText.setOnClickListener(this);
        }

        // 通信イベントのコールバックを登録
        LumiTesterLink.getInstance().connect(getContext(), bleCallback);

        pointController = new MeasurePointController(getContext());
        measurementSetNames = new ArrayList<>();
        // Index 0 is the WD_NM_14 label; loadPointsForSet adds no group filter for it, so it
        // selects all of the user's points.
        measurementSetNames.add(getResources().getString(R.string.WD_NM_14));

        // グループ情報を取得
        userSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());
        ArrayList<String> names = pointController.loadMeasureNames(userSeq);
        for (int i = 0; i < names.size(); i++)
        {
            measurementSetNames.add(names.get(i));
        }
        ((TabCommonActivity)getActivity()).setMeasurementSets(measurementSetNames, 0);

        String selectedSetName = getResources().getString(R.string.WD_NM_14);
        // A size above 1 means at least one real group exists besides the index 0 label.
        if(measurementSetNames.size() > 1)
        {
            // グループが登録済みの場合
            String recentSetName = ((TabCommonActivity)getActivity()).getRecentSetName();
            // With names [label, A, B], a recent name "B" gives index 2 and "B" is selected; a
            // recent name "C" gives -1, so index 0 is selected and stored as the new recent name.
            int recentIndex = measurementSetNames.indexOf(recentSetName);
            if(recentIndex != -1)
            {
                selectedSetName = measurementSetNames.get(recentIndex);
            }
            else
            {
                selectedSetName = measurementSetNames.get(0);
                ((TabCommonActivity)getActivity()).setRecentSetName(selectedSetName);
            }

            // The group selector only opens a popup when there is a group to choose.
            setSelectText.setClickable(true);
        }
        else
        {
            // グループが未登録の場合
            setSelectText.setClickable(false);
        }

        setSelectText.setText(selectedSetName);

        if(titleText != null)
        {
            // The header always shows the stored measurer here, whereas buildScreen prefers
            // selectedSet's title when one is set.
            titleText.setText(AppPrefs.getInstance().getMeasurer(AppPrefs.getInstance().getLoginUserSeq(getContext()), getContext()));
        }

        points = loadPointsForSet(selectedSetName);
        // An empty list swaps in the no-point layout with its settings button and hides the top
        // icons; a non-empty list does the reverse and refills the adapter.
        if(points.size() == 0)
        {
            noPointLayout.setVisibility(View.VISIBLE);
            topIconsLayout.setVisibility(View.GONE);
        }
        else
        {
            noPointLayout.setVisibility(View.GONE);
            topIconsLayout.setVisibility(View.VISIBLE);
            showPoints(points);
        }

        // A scanner that was open before the pause is resumed; qrScanner is null once a
        // well-formed code has been read.
        if(qrScanner != null)
        {
            qrScanner.resumeScanning();
        }
    }

    //-------------------------------------------------------------
    // フラグメント遷移後の処理
    //-------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();

        if(qrScanner != null)
        {
            // Stops the camera scan while the fragment is not in front; onResume restarts it.
            qrScanner.stopScanning();
        }
    }

    //-------------------------------------------------------------
    // フラグメント生成時の処理
    //-------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every field that buildScreen uses is assigned before the buildScreen call at the end, so
        // that call must stay last.
        View view = inflater.inflate(R.layout.layout_measurement_top, container, false);
        addNewButton = (ImageButton)view.findViewById(R.id.imageButtonAddNew);
        addNewButton.setOnClickListener(this);

        unknownPointLayout = (ConstraintLayout)view.findViewById(R.id.constraintLayoutUnknown);

        emptyPointButton = (ImageButton)view.findViewById(R.id.imageButtonEmptyPoint);
        emptyPointButton.setOnClickListener(this);

        multiItemButton = (ImageButton)view.findViewById(R.id.imageButtonSelectMultiItem);
        multiItemButton.setOnClickListener(this);

        sortTypeButton = (ImageButton)view.findViewById(R.id.imageButtonSelectOrderType);
        sortTypeButton.setOnClickListener(this);

        // The adapter is attached once here; later loads only change its contents through
        // showPoints.
        pointAdapter = new MeasurementListAdapter(getContext());
        pointListView = (ListView)view.findViewById(R.id.listViewMeasurementTop);
        pointListView.setAdapter(pointAdapter);

        setSelectText = (TextView)view.findViewById(R.id.textViewMeasurementTopSelect);

        topIconsLayout = view.findViewById(R.id.constraintLayoutTopIcons);

        // Index 0 uses the same WD_NM_14 text as index 0 of measurementSetNames; the other three
        // labels are further filters for searchByResult.
        filterLabels = new String[4];
        filterLabels[0] = getResources().getString(R.string.WD_NM_14);
        filterLabels[1] = getResources().getString(R.string.WD_NM_18);
        filterLabels[2] = getResources().getString(R.string.WD_NM_19);
        filterLabels[3] = getResources().getString(R.string.WD_NM_20);

        setSelectButton = (ImageButton)view.findViewById(R.id.imageButtonMesurementTopSelect);

        refreshLayout = view.findViewById(R.id.swipeLayoutListView);
        refreshLayout.setOnRefreshListener(this);

        rootView = view;

        noPointLayout = view.findViewById(R.id.constraintLayoutNoMeasurementPoint);

        // The empty-state layout is inflated into noPointLayout, so buttonGoSetting is found
        // inside it rather than in the main layout.
        getLayoutInflater().inflate(R.layout.layout_measurement_top_yet, noPointLayout);

        goSettingButton = noPointLayout.findViewById(R.id.buttonGoSetting);
        goSettingButton.setOnClickListener(this);

        // buildScreen reads the activity's header view, so the fragment must already be attached
        // to a TabCommonActivity here.
        buildScreen();

        return view;
    }



    /**
     * リストの引き下げ更新時の処理
     */
    @Override
    public void onRefresh()
    {
        // スワイプの更新表示を終了
        refreshLayout.setRefreshing(false);

        // プログレス表示を開始
        ((TabCommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), true);

        // The progress shown just before is hidden in the upload result, which also rebuilds the
        // screen.
        syncMeasurements();
    }


    @Override
    public void onRequestPermissionsResult(int kind, String[] permissions, int[] grantResults)
    {
        // カメラ権限のリクエスト結果
        if(kind == AppUtils.KIND_MEASUREMENT_POINT)
        {
            // The camera was requested alone, so exactly one granted result is required before the
            // scanner is created.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                qrScanner = new QrShotDialog(getView(), getContext(), getActivity(), qrResultListener);
            }
            else
            {
                // When a rationale may be shown, the dialog offers to ask again; when it may not,
                // further requests would not show the system prompt, so the dialog offers the app
                // settings screen instead.
                if(shouldShowRequestPermissionRationale("android.permission.CAMERA"))
                {
                    // アラートを表示して再アタックか終了
                    showConfirmDialog(getResources().getString(R.string.WD_PERMISSION_04), getResources().getString(R.string.WD_PERMISSION_05), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onPositive() {

                            requestPermissions(new String[]{Manifest.permission.CAMERA}, AppUtils.KIND_MEASUREMENT_POINT);
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                }
                else
                {
                    showConfirmDialog(getResources().getString(R.string.WD_PERMISSION_04), getResources().getString(R.string.WD_PERMISSION_06), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onPositive() {

                            openAppSettings();
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                }
            }
        }
        else
        {
            // Only request codes other than the camera code go to the base class, so KIND_NOTICE
            // results reach both the base class and the branch below.
            super.onRequestPermissionsResult(kind, permissions, grantResults);
        }

        // CSVとJPEG出力用のストレージ権限のリクエスト結果
        if(kind == AppUtils.KIND_NOTICE)
        {
            // Both storage permissions must be granted; when they are, nothing else happens here
            // and the user repeats the tap to export.
            if(grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)
            {
                if(shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE") || shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"))
                {
                    // アラートを表示して再アタックか終了
                    showConfirmDialog(getResources().getString(R.string.WD_PERMISSION_04), getResources().getString(R.string.WD_PERMISSION_05), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onPositive() {

                            // This second request lists WRITE before READ; the check above reads
                            // grantResults by index and both entries must be granted, so the order
                            // does not change the result.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, AppUtils.KIND_NOTICE);
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                }
                else
                {
                    showConfirmDialog(getResources().getString(R.string.WD_PERMISSION_04), getResources().getString(R.string.WD_PERMISSION_06), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onPositive()
                        {
                            openAppSettings();
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                }
            }
        }
    }

    @Override
    public void onMessage(Message msg)
    {
        // Matches the code posted by bleCallback.onDisconnected; any other message is ignored.
        if (msg.what == 5722948)
        {
            // 強制切断のポップアップ
            showAlertDialog(msg.getData().getString("dialog_title"),
                    msg.getData().getString("dialog_msg"), new MessageDialog.MessageDialogListener()
            {
                @Override
                public void onConfirmed()
                {

                }
                // Only the cancel path calls handleDisconnect on the activity; onConfirmed does
                // nothing.
                @Override
                public void onCancelled()
                {
                    ((TabCommonActivity)getActivity()).handleDisconnect();
                }
            });
        }
    }


    /**
     * 選択された情報を保存して画面を再構築する
     * @param reminder 選択された情報
     */
    public void onMeasurementSetSelected(Reminder reminder)
    {
        // Takes the same path as a user switch: the title is saved as measurer and the screen is
        // rebuilt.
        applyMeasurementSet(reminder);
    }

    /**
     * 画面構成を再実行する
     */
    public void refreshScreen()
    {
        // Lets other code rebuild the screen from current data without going through onResume.
        buildScreen();
    }

    @Override
    public void onSetup()
    {
        super.onSetup();

        // Runs after the base setup so buildScreen sees whatever it prepared.
        buildScreen();
    }

    @Override
    protected void openScreen(int kind)
    {
        // Delegates to the base class with no change.
        super.openScreen(kind);
    }

    //-------------------------------------------------------------
    // ListViewにリスト内容を表示
    //-------------------------------------------------------------
    private void showPoints(ArrayList<Item> pointList)
    {
        // 測定点を表示する
        pointAdapter.clear();
        // The adapter is cleared first, so the list shows exactly pointList in its order.
        for (int i = 0; i < pointList.size(); i++)
        {
            pointAdapter.addItem(pointList.get(i));
        }
        // Without this call the ListView would keep drawing the old rows.
        pointAdapter.notifyDataSetChanged();
    }

    //-------------------------------------------------------------
    // 画面を構築する
    //-------------------------------------------------------------
    private void buildScreen()
    {
        // Listener registration is repeated so a rebuild triggered outside onResume leaves the
        // views wired.
        setSelectButton.setOnClickListener(this);
        pointListView.setOnItemClickListener(this);
        setSelectText.setOnClickListener(this);

        TextView titleText = (TextView)((TabCommonActivity)getActivity()).getHeaderView().findViewById(R.id.textViewTitleLabel);
        // Unlike onResume, the header label is used here without a null check.
        titleText.setOnClickListener(this);

        // 通信イベントのコールバックを登録
        LumiTesterLink.getInstance().connect(getContext(), bleCallback);

        pointController = new MeasurePointController(getContext());
        measurementSetNames = new ArrayList<>();
        measurementSetNames.add(getResources().getString(R.string.WD_NM_14));

        // グループ情報を取得
        userSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());
        ArrayList<String> names = pointController.loadMeasureNames(userSeq);
        for (int i = 0; i < names.size(); i++)
        {
            measurementSetNames.add(names.get(i));
        }
        ((TabCommonActivity)getActivity()).setMeasurementSets(measurementSetNames, 0);

        // Starts as the WD_NM_14 label, which is kept when no group exists.
        String selectedSetName = getResources().getString(R.string.WD_NM_14);
        // Same selection rule as in onResume(): the recent group is kept only while it still exists,
        // otherwise "all" is chosen and stored.
        if(measurementSetNames.size() > 1)
        {
            // グループが登録済みの場合
            String recentSetName = ((TabCommonActivity)getActivity()).getRecentSetName();
            int recentIndex = measurementSetNames.indexOf(recentSetName);
            if(recentIndex != -1)
            {
                selectedSetName = measurementSetNames.get(recentIndex);
            }
            else
            {
                selectedSetName = measurementSetNames.get(0);
                ((TabCommonActivity)getActivity()).setRecentSetName(selectedSetName);
            }

            setSelectText.setClickable(true);
        }
        else
        {
            // グループが未登録の場合
            setSelectText.setClickable(false);
        }

        setSelectText.setText(selectedSetName);

        // After a user switch, the header shows the chosen entry's title instead of the stored
        // measurer.
        if(selectedSet == null)
        {
            titleText = ((TabCommonActivity) getActivity()).getHeaderView().findViewById(R.id.textViewTitleLabel);
            String userName = AppPrefs.getInstance().getMeasurer(AppPrefs.getInstance().getLoginUserSeq(getContext()), getContext());
            titleText.setText(userName);
        }
        else
        {
            titleText = ((TabCommonActivity) getActivity()).getHeaderView().findViewById(R.id.textViewTitleLabel);
            titleText.setText(selectedSet.getTitle());
        }

        // A fresh controller is made on every build and kept for the empty-point button in
        // onClick.
        unknownPointController = new MeasurementController(getContext(), getActivity());

        // The count badge reflects unknownPointController.loadAllMeasurements() at build time; it is
        // refreshed only when buildScreen runs again, e.g. after a sync result.
        ArrayList<Result> unknownPointList = unknownPointController.loadAllMeasurements();

        // 未処理の測定データがある場合に件数を表示
        if(unknownPointList.size() > 0)
        {
            // The badge layout is shown only when measurements exist, with their count as text.
            unknownPointLayout.setVisibility(View.VISIBLE);
            TextView numberText = unknownPointLayout.findViewById(R.id.textViewUnknownPointNumber);
            numberText.setText(String.valueOf(unknownPointList.size()));
        }
        else
        {
            unknownPointLayout.setVisibility(View.GONE);
        }

        // The recent group selected above drives the query, so a group removed since the last
        // build falls back to all points.
        points = loadPointsForSet(selectedSetName);
        // Unlike onResume(), this branch leaves topIconsLayout visibility unchanged, so icons hidden by
        // onResume() for an empty list stay hidden until onResume() runs again with points.
        if(points.size() == 0)
        {
            noPointLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            noPointLayout.setVisibility(View.GONE);
            showPoints(points);
        }

        // バッジ件数を更新
        updateTabBadge();

        // バッジ表示のチェック
        ((TabCommonActivity)getActivity()).refreshBadges();
    }

    /**
     * Used after the unassigned-measurement screen closes; the result hides progress, reports
     * failure, rebuilds the screen and clears emptyPointDialog.
     */
    private void fetchMeasurements()
    {
        // The screen is rebuilt even when the refresh fails, so the list and badge always reflect
        // the local data afterwards.
        pointController.startRefresh(new MeasurePointController.SyncResultListener()
        {
            @Override
            public void onResult(boolean success, String message)
            {
                ((TabCommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), false);

                if(!success)
                {
                    showAlertDialog("", message, null);
                }

                buildScreen();

                // Cleared after the rebuild so the next tap on the empty-point button can open a
                // new screen.
                emptyPointDialog = null;
            }
        });
    }

    /**
     * Used by pull-to-refresh; it mirrors fetchMeasurements but starts an upload instead of a
     * refresh.
     */
    private void syncMeasurements()
    {
        pointController.startUpload(new MeasurePointController.SyncResultListener()
        {
            @Override
            public void onResult(boolean success, String message)
            {
                ((TabCommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_10), false);

                if(!success)
                {
                    // Failure messages come from the controller and are shown as given, with no
                    // title.
                    showAlertDialog("", message, null);
                }

                buildScreen();
                // Cleared here as well, so an upload also allows the unassigned-measurement screen
                // to be opened again.
                emptyPointDialog = null;
            }
        });
    }

    /**
     * Counts the info list entries for the account's user and passes the count to the activity
     * with slot 1, then asks the activity to redraw its badges.
     */
    private void updateTabBadge()
    {
        AccountController accountController = new AccountController(getContext());
        int infoListCount = new InfoListController(getContext(), accountController.loadUser()).getCount();

        ((TabCommonActivity)getActivity()).setBadgeCount(infoListCount, 1);

        //TAB BAR: BADGE CHANGE
        ((TabCommonActivity)getActivity()).refreshBadges();
    }
    //-------------------------------------------------------------
    // マルチアイテムダイアログの表示
    //-------------------------------------------------------------
    private void showMultiItemDialog() {

        // A new builder and layout are made on each call, so the buttons always point at the
        // current multiItemDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.layout_select_multi_item_dialog, null);

        builder.setView(layout);

        ImageButton jpegButton = (ImageButton)layout.findViewById(R.id.imageButtonMultiItemJpeg);
        ImageButton csvButton = (ImageButton)layout.findViewById(R.id.imageButtonMultiItemCsv);
        ImageButton searchButton = (ImageButton)layout.findViewById(R.id.imageButtonMultiItemSearch);
        ImageButton qrButton = (ImageButton)layout.findViewById(R.id.imageButtonMultiItemQr);

        ConstraintLayout dialogLayout = (ConstraintLayout)layout.findViewById(R.id.constraintLayoutMultiItem);

        // All four buttons share one listener, which tells them apart by view id.
        jpegButton.setOnClickListener(multiItemClickListener);
        csvButton.setOnClickListener(multiItemClickListener);
        searchButton.setOnClickListener(multiItemClickListener);
        qrButton.setOnClickListener(multiItemClickListener);

        // Stored before show so multiItemClickListener can dismiss this instance.
        multiItemDialog = builder.create();
        multiItemDialog.show();

    }

    //-------------------------------------------------------------
    // 並び替えボタンのダイアログ表示
    //-------------------------------------------------------------
    private void showOrderTypeDialog()
    {
        // The three order buttons share orderClickListener, which calls sortPoints with the tapped
        // id.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.layout_select_order_type_dialog, null);

        builder.setView(layout);

        ImageButton descendButton = (ImageButton)layout.findViewById(R.id.imageButtonDescendingOrder);
        ImageButton ascendButton = (ImageButton)layout.findViewById(R.id.imageButtonAscendingOrder);
        ImageButton chronologicalButton = (ImageButton)layout.findViewById(R.id.imageButtonChronologicalOrder);

        descendButton.setOnClickListener(orderClickListener);
        ascendButton.setOnClickListener(orderClickListener);
        chronologicalButton.setOnClickListener(orderClickListener);

        orderTypeDialog = builder.create();

        // TOP|LEFT gravity makes x and y offsets from the window's top-left corner.
        WindowManager.LayoutParams windowAttrib = orderTypeDialog.getWindow().getAttributes();
        windowAttrib.gravity = Gravity.TOP | Gravity.LEFT;
        // For a button at x 600 with width 100 this gives 550, placing the dialog's left edge half
        // a button to the left of the button.
        windowAttrib.x = (int)sortTypeButton.getX() - (int)sortTypeButton.getWidth() / 2;

        // For a button bottom of 80 and a header bottom of 120 this gives 200, adding the header's
        // height to place the dialog below the button.
        windowAttrib.y = sortTypeButton.getBottom() + ((TabCommonActivity)getActivity()).getHeaderView().getBottom();

        // The attributes are applied before show so the dialog opens in that position.
        orderTypeDialog.getWindow().setAttributes(windowAttrib);

        orderTypeDialog.show();
    }

    /**
     * Opens the system app-details settings for this package, where the user can grant permissions
     * that can no longer be requested from the app.
     */
    private void openAppSettings()
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Saves the chosen entry's title as the measurer for the login user, keeps the entry for the
     * header, then rebuilds so the list and header match.
     */
    private void applyMeasurementSet(Reminder selectedUser)
    {
        AppPrefs.getInstance().saveMeasurer(AppPrefs.getInstance().getLoginUserSeq(getContext()), selectedUser.getTitle(), getContext());
        selectedSet = selectedUser;
        buildScreen();
    }

    //-------------------------------------------------------------
    // JSONから測定グループ・測定点名を抽出する
    //-------------------------------------------------------------
    private ArrayList<String> parseSetAndPoint(String jsonStr)
    {
        // Stays null when the text is not JSON at all.
        ArrayList<String> results = null;

        try
        {
            JSONObject jsonObject = new JSONObject(jsonStr);

            // The list is created before the keys are read, so a missing "point" key leaves one
            // entry in it; for example {"set":"A"} returns ["A"], which the QR listener rejects
            // because its size is not 2.
            results = new ArrayList<>();
            results.add(jsonObject.getString("set"));
            results.add(jsonObject.getString("point"));
        }
        catch (JSONException e)
        {
            // A missing key or malformed text is only logged and never thrown to the caller.
            e.printStackTrace();
        }

        return results;
    }

    /**
     *  指定された測定グループの測定点を取得する
     * @param measurementSetName 測定グループ名
     * @return 測定点情報
     */
    private ArrayList<Item> loadPointsForSet(String measurementSetName)
    {
        // Conditions are joined with AND: this user's rows, not deleted, and, unless the WD_NM_14
        // label is passed, only the named group.
        ArrayList<String> whereList = new ArrayList<>();

        // Rows are limited to the current userSeq field, so buildScreen or onResume() must set userSeq
        // before this runs, or points of the previous user are loaded.
        whereList.add(SqlFilters.equalInt("user_seq", userSeq));
        whereList.add(SqlFilters.equalInt("del_flg", 0));
        // Choosing the index 0 label drops the group condition, so every point of the user is
        // returned.
        if (!measurementSetName.equals(getResources().getString(R.string.WD_NM_14)))
        {
            whereList.add(SqlFilters.equalsText("measure_set", measurementSetName));
        }
        String where = SqlFilters.joinAnd(whereList);
        // No column list is passed, so all columns are queried with the built condition.
        ArrayList<Item> pointList = pointController.queryMeasurePoints(null, where);
        // History is attached before sorting, so the sort can use it.
        pointList = pointController.attachHistories(userSeq, pointList, null);
        // The default order is the same one the chronological option in sortPoints uses.
        pointList = pointController.sortMeasurePoints(pointList);
        return pointList;
    }

    /**
     * 測定点リストの並び順を変更する
     * @param id 変更する種類
     */
    private void sortPoints(int id)
    {
        // The icon and the order are changed together so the sort button shows the active choice.
        switch(id)
        {
            case R.id.imageButtonDescendingOrder:
            {
                sortTypeButton.setImageResource(R.drawable.ic_sort_toggle_atoz);
                // Sorts the current points, so a search result stays filtered while being
                // re-sorted.
                points = pointController.sortByName(points, false);
                break;
            }
            case R.id.imageButtonAscendingOrder:
            {
                sortTypeButton.setImageResource(R.drawable.ic_sort_toggle_ztoa);
                points = pointController.sortByName(points, true);
                break;
            }
            case R.id.imageButtonChronologicalOrder:
            {
                sortTypeButton.setImageResource(R.drawable.ic_sort_toggle_time);
                points = pointController.sortMeasurePoints(points);
                break;
            }
            default:
            {
                // Unknown ids leave both the icon and the list unchanged.
                return;
            }
        }

        // Redisplays the sorted list through the adapter.
        showPoints(points);
    }
}
