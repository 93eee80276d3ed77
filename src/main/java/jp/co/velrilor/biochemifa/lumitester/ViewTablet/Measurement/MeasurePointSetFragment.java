/*
 * Lets the user manage named sets of measurement points: loadPointSets fetches the points and set
 * names from MeasurePointController and groups points into sets by matching each point's title to
 * a set name. One list shows the sets and the other shows the points of the chosen set. Sets are
 * removed by flagging them with setSelected(true) and points by setting kind 1, so removed entries
 * stay in memory and still reach storeMeasurePoints on submit. Points come from PointIconPicker
 * callbacks, renaming locks the other controls until confirmed, and each sync result arrives in
 * controllerListener. The shared state is pointSets plus selectedSetIndex and selectedItemIndex,
 * which are positions among the shown entries and must be mapped through toActiveSetIndex and
 * findItemIndex.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.NewRegisterCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

/**
 * Controller of point set
 */

public class MeasurePointSetFragment extends CommonFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Both are captured in onCreateView. Callbacks cast activity to TabCommonActivity when
     * fromMeasurementTop is true and to NewRegisterCommonActivity otherwise.
     */
    private Context context;
    private Activity activity;

    private Button decideButton;
    private Button deleteButton;
    private ListView setListView;
    private ListView itemListView;
    private EditText nameEdit;
    private ImageButton nameClearButton;
    private ImageButton addSetButton;
    private ImageButton addItemButton;
    private ImageButton editButton;
    private TextView okText;

    private SetNameAdapter setAdapter;
    private MeasurementPointAdapter itemAdapter;

    /**
     * Holds every set, including sets flagged as removed through setSelected(true). Removed sets
     * stay here so submitPointSets can mark their points kind 1 and pass them to
     * storeMeasurePoints.
     */
    private ArrayList<MeasurementPointSet> pointSets;
    private MeasurePointController controller;
    private PointIconPicker imagePicker;

    /**
     * Set to true only by submitPointSets just before its sync starts, so controllerListener can
     * tell a save result from the sync started in onCreateView.
     */
    private boolean submitted = false;
    /**
     * Read from the "from_measurement_top" argument. It chooses the host activity type and decides
     * whether onCreateView connects the device and starts a sync.
     */
    private boolean fromMeasurementTop = false;
    /**
     * A position among the sets shown in the list, not an index into pointSets. Convert it with
     * toActiveSetIndex before any pointSets.get.
     */
    private int selectedSetIndex = 0;

    /**
     * Compared with countPendingItems, which counts only kind 0 points in sets that are not
     * removed.
     */
    private int maxItems = 1000; // MAX : total points
    /**
     * Caps countActiveSets in addPointSet and bounds the suffix search in nextDefaultName.
     */
    private int maxSets = 100; // Max : number of set
    /**
     * A position in the shown point list, written by onItemClick and turned into a list index by
     * findItemIndex in onNamedIconChosen.
     */
    private int selectedItemIndex = 0; // Selected point index in list
    /**
     * Cleared at the end of every controllerListener result and on each validation failure in
     * submitPointSets.
     */
    private boolean saving = false; // Blocks repeated submits until the sync result arrives

    /**
     * Watches edits to the point set name
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        // Only onTextChanged does work. bindNameFocus adds this watcher on focus gain and removes
        // it on focus loss, so it runs only while the name editor has focus.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Show X while the name is not empty
         * @param s String of changed text
         * @param start Start position
         * @param before Number of before
         * @param count Number of count
         */

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Compares the hash code of the changed text with that of the editor's current text
            // and ignores the call when they differ.
            if (nameEdit.getText().hashCode() != s.hashCode()) {
                return;
            }

            // The clear button is visible only while the name is non-empty. Clearing the field
            // through bindClearButton therefore hides the button again.
            if (!TextUtils.isEmpty(nameEdit.getText())) {
                setButtonVisible(nameClearButton, true);
            } else {
                setButtonVisible(nameClearButton, false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Callback of  Icon Picker
     */
    private PointIconPicker.PickerListener pickerListener = new PointIconPicker.PickerListener() {
        /**
         * Called when the camera is chosen in the icon picker. Checks the permissions before starting the camera
         */
        @Override
        public void onFirstCustomSelected() {
            // The intent is built first, but it is launched only when the camera permission is
            // granted and at least one storage permission is granted. The storage request is made
            // only when both READ and WRITE are denied. After a grant nothing relaunches the
            // camera, so the user has to choose it again.
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request code KIND_MEASUREMENT_POINT sends the answer to the camera branch of
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, AppUtils.KIND_MEASUREMENT_POINT);
            } else if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , AppUtils.KIND_NOTICE);
            } else{
                // Request code 1 makes onActivityResult read the thumbnail bitmap from the "data"
                // extra.
                startActivityForResult(intent, 1);
            }

        }

        /**
         * Sets the icon of the selected point
         * @param iconName Name of icon
         * @param text String read text
         */
        @Override
        public void onNamedIconChosen(String iconName, String text) {
            // Looks up the points of the chosen set. selectedItemIndex is a shown position, so
            // findItemIndex skips kind 1 points to reach the right element.
            final ArrayList<Item> items = pointSets.get(toActiveSetIndex(selectedSetIndex)).getPoints();

            // Decide icon
            if (TextUtils.isEmpty(text)) {
                // A non-empty text, such as the string that onActivityResult passes to the picker,
                // wins over the built-in iconName.
                items.get(findItemIndex(items, selectedItemIndex)).setIconFile(iconName);
            } else {
                items.get(findItemIndex(items, selectedItemIndex)).setIconFile(text);
            }

            // Reshows the set so the list adapter picks up the changed icon.
            showPointSet(pointSets.get(toActiveSetIndex(selectedSetIndex)));
        }

        /**
         * Add multiple point while array of point is received
         * @param newPoints : New icon list
         */
        @Override
        public void onPointsLoaded(ArrayList<Item> newPoints) {
            // Check if number is over limit
            if (maxItems < countPendingItems() + newPoints.size()) {
                // The whole batch is rejected. For example, with 990 pending points and 15 new
                // ones, 1000 < 1005 holds and none are added, whereas 10 new ones (total 1000)
                // would pass.
                showSimpleDialog("", context.getResources().getString(R.string.WD_ERR_37), null);
                return;
            }

            // Each point gets the set name as its title, because loadPointSets later regroups
            // stored points by title.
            for (Item item : newPoints) {
                item.setTitle(pointSets.get(toActiveSetIndex(selectedSetIndex)).getName());
                pointSets.get(toActiveSetIndex(selectedSetIndex)).addPoint(item);
            }

            showPointSet(pointSets.get(toActiveSetIndex(selectedSetIndex)));
        }

        /**
         * Callback of one icon creating
         * @param newPoint : New icon
         */
        @Override
        public void onPointCreated(Item newPoint) {
            // No limit is checked here. startItemPicker checks countPendingItems before it opens
            // the picker.
            newPoint.setTitle(pointSets.get(toActiveSetIndex(selectedSetIndex)).getName());
            pointSets.get(toActiveSetIndex(selectedSetIndex)).addPoint(newPoint);

            showPointSet(pointSets.get(toActiveSetIndex(selectedSetIndex)));
        }

        @Override
        public void onLastCustomSelected() {
            // Request code 2 makes onActivityResult read the chosen document's Uri and decode it
            // with loadBitmap.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 2);
        }
    };

    /**
     * Receives the outcome of both sync paths. The submitted flag picks the branch, and saving is
     * cleared afterwards in either case.
     */
    private MeasurePointController.SyncResultListener controllerListener = new MeasurePointController.SyncResultListener() {
        @Override
        public void onResult(boolean successful, final String message) {
            // For save button
            if (submitted) {
                // Hides the progress shown by submitPointSets on the host that showed it.
                if (fromMeasurementTop) {
                    ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), false);

                } else {
                    ((NewRegisterCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), false);
                }

                // On failure the negative button navigates away just as success does, while the
                // positive button leaves the user on this screen.
                if (!successful) {
                    showSimpleDialog("", message, new MessageDialog.DialogCallback() {

                        @Override
                        public void onPositive() {

                        }

                        @Override
                        public void onNegative() {
                            if (fromMeasurementTop) {
                                ((TabCommonActivity) activity).goBack();
                            } else {
                                ((NewRegisterCommonActivity) activity).changePage(3);
                            }
                        }
                    });
                } else {
                    if (fromMeasurementTop) {
                        ((TabCommonActivity) activity).goBack();
                    } else {
                        ((NewRegisterCommonActivity) activity).changePage(3);
                    }
                }
            } else { // For connection check
                // This branch serves the sync started in onCreateView. It rebuilds pointSets from
                // the controller, selects the first shown set and hides the progress shown at
                // creation.
                selectedSetIndex = 0;
                loadPointSets();

                refreshSetList();

                // Guard needed because toActiveSetIndex would return 0 and pointSets.get(0) would
                // fail on an empty list.
                if (pointSets.size() != 0) {
                    showPointSet(pointSets.get(toActiveSetIndex(selectedSetIndex)));
                }

                ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), false);
                if (!successful) {
                    showSimpleDialog("", message, null);
                }
            }
            // Reset here so the decide button accepts another submit once any sync finishes.
            saving = false;
        }
    };

    /**
     * Only onDisconnected acts. It posts a message code to this fragment's handler so
     * handleMessage can show the dialog. Every other device event is ignored here.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onStatusChanged(int kind) {

        }

        @Override
        public void onProgress(int count, int max) {

        }

        @Override
        public void onDisconnected() {
            sendEmptyMessage(5722948);
        }

        @Override
        public void onSetupComplete(int kind, int cnt, int status, int err) {

        }

        @Override
        public void onFlagReceived(int kind, boolean iFlg) {

        }

        @Override
        public void onFlagValueReceived(int kind, boolean iFlg, int iAdrLen) {

        }

        @Override
        public void onFlagsReceived(int kind, boolean iFlg, int iAdrLen, int cntMax) {

        }

        @Override
        public void onMeasurementReceived(Result iBuf) {

        }

        @Override
        public void onLiveModeChanged(boolean liveMode) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int cnt) {

        }

        @Override
        public void onBatchProgress(int kind, int cnt) {

        }

        @Override
        public void onCheckResult(int cnt, boolean err) {

        }

        @Override
        public void onMeasurement(Result iBuf) {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onLampStateChanged(boolean value) {

        }

        @Override
        public void onTimeout(int kind) {

        }

        @Override
        public void onStepFailed(int kind, int err) {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onRangeReceived(int max) {

        }

        @Override
        public void onRangeError(int max, int cur) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStepProgress(int remainingMs) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The name editor starts non-focusable. toggleNameEdit switches it on when the user
        // presses the edit button.
        View view = inflater.inflate(R.layout.layout_set_measurement_point, container, false);
        activity = getActivity();
        context = getContext();

        setListView = view.findViewById(R.id.listViewPointSetList);
        setListView.setOnItemClickListener(this);

        itemListView = view.findViewById(R.id.listViewMeasurePointList);
        itemListView.setOnItemClickListener(this);

        nameEdit = view.findViewById(R.id.textViewSetName);
        nameEdit.setFocusable(false);

        nameClearButton = view.findViewById(R.id.imageButtonNameClear);

        // Wires focus-driven display of the clear button and the clearing action for the name
        // editor.
        bindNameFocus(nameEdit, nameClearButton);
        bindClearButton(nameClearButton, nameEdit);

        addSetButton = view.findViewById(R.id.imageButtonSetAdd);
        addSetButton.setOnClickListener(this);

        addItemButton = view.findViewById(R.id.imageButtonAddItem);
        addItemButton.setOnClickListener(this);

        decideButton = view.findViewById(R.id.buttonDecidePoint);
        decideButton.setOnClickListener(this);

        deleteButton = view.findViewById(R.id.buttonMeasurementSetDelete);
        deleteButton.setOnClickListener(this);

        editButton = view.findViewById(R.id.imageButtonEdit);
        editButton.setOnClickListener(this);

        okText = view.findViewById(R.id.textViewButtonOk);

        // Without arguments fromMeasurementTop stays false, and the fragment acts as a
        // NewRegisterCommonActivity page.
        Bundle args = getArguments();
        if (args != null) {
            fromMeasurementTop = args.getBoolean("from_measurement_top");
        }

        controller = new MeasurePointController(context);
        controller = new MeasurePointController(context);
        // The controller must exist before this call because loadPointSets reads the points and
        // names through it.
        loadPointSets();

        // The adapters have to be set before refreshSetList and showPointSet, which fill them.
        setAdapter = new SetNameAdapter(activity);
        itemAdapter = new MeasurementPointAdapter(context);
        setListView.setAdapter(setAdapter);
        itemListView.setAdapter(itemAdapter);

        refreshSetList();

        // With no sets nothing is shown. toActiveSetIndex(0) would still return 0 and index an
        // empty list.
        if (pointSets.size() != 0) {
            showPointSet(pointSets.get(toActiveSetIndex(selectedSetIndex)));
        }

        // The progress started here is hidden in the non-submitted branch of controllerListener,
        // which also reloads the lists with the synced data.
        if (fromMeasurementTop) {
            ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), true);
            decideButton.setText(context.getResources().getString(R.string.WD_SEL_03));
            LumiTesterLink.getInstance().connect(context, communicationListener);
            controller.startSync(controllerListener);
        } else {
            decideButton.setText(context.getResources().getString(R.string.WD_BTN_02));
        }
        decideButton.setTextColor(ContextCompat.getColor(context, R.color.colorWhiteTwo));

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoManager manager = new PhotoManager(context, activity);
        String text;

        // Request code 1 is the camera. Its extras carry a thumbnail Bitmap, and the string from
        // recognizeText becomes the picker's first custom name.
        if (1 == requestCode && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            text = recognizeText(bitmap);
            imagePicker.setFirstCustomName(text);
        } else if (2 == requestCode && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            try {
                Bitmap bitmap = loadBitmap(uri);
                text = recognizeText(bitmap);
                imagePicker.setLastCustomName(text);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens the content Uri read-only, decodes it with BitmapFactory and closes the descriptor
     * before returning. The decoded bitmap does not depend on the open descriptor.
     */
    private Bitmap loadBitmap(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Saves the bitmap through PhotoManager under the logged-in user's sequence and returns the
     * string that savePhoto gives back. It returns null when saving throws an IOException.
     */
    private String recognizeText(Bitmap bitmap) {
        AppPrefs appPrefs = new AppPrefs();
        PhotoManager manager = new PhotoManager(context, activity);

        String text;
        try {
            text = manager.savePhoto(appPrefs.getLoginUserSeq(context), bitmap, "");
        } catch (IOException e) {
            e.printStackTrace();
            text = null;
        }
        return text;
    }

    /**
     * Handles only the two request codes that this fragment uses. A full grant returns silently,
     * and any other outcome shows a confirm dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String title = "";
        String message = "";
        ConfirmDialog.ConfirmDialogCallback callback = null;

        if (requestCode == AppUtils.KIND_MEASUREMENT_POINT) {
            // The camera request asks for one permission, so exactly one granted result means
            // success.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // If the system still allows a rationale, the dialog's negative button asks again.
            // Otherwise the negative button opens the app settings, since a new request would not
            // prompt the user.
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
        } else if (requestCode == AppUtils.KIND_NOTICE) {
            // Both storage permissions must come back granted. A partial grant falls through to
            // the dialog.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_05);
                callback = new ConfirmDialog.ConfirmDialogCallback() {
                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE}
                                , AppUtils.KIND_NOTICE);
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
        } else {
            // Other request codes go to the base class and show no dialog.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // As in the rest of this file, the negative callback carries the action, either asking
        // again or opening the app settings.
        showConfirmDialog(title, message, callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // Answers the code that communicationListener.onDisconnected posts. It shows a dialog and
        // forwards another code to the host, which requireNonNull expects to be a
        // TabCommonActivity.
        if (msg.what == 5722948) {
            showSimpleDialog("", this.context.getString(R.string.WD_COMM_STATE_05), null);
            ((TabCommonActivity) Objects.requireNonNull(activity)).sendEmptyMessage(5722947);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonSetAdd:
                addPointSet();
                break;
            case R.id.imageButtonAddItem:
                startItemPicker();
                break;
            case R.id.imageButtonEdit:
                toggleNameEdit();
                break;
            case R.id.buttonDecidePoint:
                // Prevents repeated submits. submitPointSets clears saving on validation failure,
                // and controllerListener clears it after the sync.
                if (!saving) {
                    saving = true;
                    submitPointSets();
                }
                break;
            case R.id.buttonMeasurementSetDelete:
                confirmDeletePointSet();
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.listViewPointSetList:
                // Set taps are ignored while okText is visible, meaning a rename is in progress
                // and has not been confirmed.
                if (okText.getVisibility() != View.INVISIBLE) return;
                selectedSetIndex = position;
                setAdapter.setSelectedPosition(position);
                setAdapter.notifyDataSetChanged();
                // position is a shown position, so it is mapped with toActiveSetIndex before
                // pointSets is indexed.
                showPointSet(pointSets.get(toActiveSetIndex(position)));
                break;
            case R.id.listViewMeasurePointList:
                // The id argument is compared with the trash and icon button ids to tell which
                // part of the row was tapped.
                if (id == R.id.imageButtonMeasurementPointTrush) {
                    showConfirmDialog("", getResources().getString(R.string.WD_CHK_06), new ConfirmDialog.ConfirmDialogCallback() {
                        @Override
                        public void onPositive() {

                        }

                        @Override
                        public void onNegative() {
                            ArrayList<Item> items = pointSets.get(toActiveSetIndex(selectedSetIndex)).getPoints();
                            Item item = items.get(findItemIndex(items, position));

                            // A point is deleted outright only when its index is 0 and its
                            // subtitle occurs at least twice in the shown list. Every other point
                            // is marked kind 1 so it still goes to storeMeasurePoints and
                            // disappears from the shown positions.
                            if (item.getIndex() != 0 || !isDuplicateItem(item)) {
                                items.get(findItemIndex(items, position)).setKind((byte) 1);
                            } else {
                                items.remove(item);
                            }

                            showPointSet(pointSets.get(toActiveSetIndex(selectedSetIndex)));
                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
                } else if (id == R.id.imageButtonMeasurementPointIcon) {
                    // Remembers the tapped row for onNamedIconChosen. A new picker is created each
                    // time, with the list view as its parent.
                    selectedItemIndex = position;
                    imagePicker = null;
                    imagePicker = new PointIconPicker(parent, context, activity, pickerListener, 2);
                }

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Check if the same item already exist
     */
    private boolean isDuplicateItem(Item item) {
        // Counts the rows with the same subtitle, including the item itself, so a count of 2 or
        // more means at least one other row shares it. For example, subtitles [a, b, a] give 2 for
        // either a.
        int count = 0;
        for (int i = 0; i < itemAdapter.getCount(); i++) {
            if (item.getSubtitle().equals(((Item) itemAdapter.getItem(i)).getSubtitle())) {
                count++;
            }
        }

        return count >= 2;
    }

    /**
     * Converts a position among the shown sets to an index in the set list
     */
    private int toActiveSetIndex(int index) {
        // Walks the sets and skips removed ones. For example, with [A removed, B, C], index 1 goes
        // past B (acIndex 0) and returns 2 for C.
        int acIndex = 0;

        for (int i = 0; i < pointSets.size(); i++) {
            if (!pointSets.get(i).isSelected()) {
                if (index <= acIndex) {
                    return i;
                }
                acIndex++;
            }
        }

        // When index is beyond the last shown set, this returns the number of shown sets, which
        // can be an out-of-range or wrong index.
        return acIndex;
    }

    /**
     * Get list for set and point
     */
    private void loadPointSets() {
        // Both lists are loaded for the logged-in user. A set is made for each name in order, and
        // each point joins every set whose name equals its title. Points whose title matches no
        // name are dropped.
        ArrayList<Item> dbItems = controller.loadMeasurePoints(AppPrefs.getInstance().getLoginUserSeq(context));
        ArrayList<String> setNames = controller.loadMeasureNames(AppPrefs.getInstance().getLoginUserSeq(context));

        pointSets = new ArrayList<>();
        for (String name : setNames) {
            MeasurementPointSet set = new MeasurementPointSet();
            set.setName(name);
            pointSets.add(set);
        }

        for (Item item : dbItems) {
            for (int i = 0; i < pointSets.size(); i++) {
                if (pointSets.get(i).getName().equals(item.getTitle())) {
                    pointSets.get(i).addPoint(item);
                }
            }
        }
    }

    /**
     * Converts a position among the shown points to an index in the item list
     */
    private int findItemIndex(ArrayList<Item> items, int itemIndex) {
        // Same mapping as toActiveSetIndex, but it skips kind 1 points. For example, with kinds
        // [1, 0, 0], position 0 returns 1, and a position past the end returns the number of
        // kind-0-or-other points counted.
        int index = 0;
        int itemCount = 0;

        for (index = 0; index < items.size(); index++) {
            if (items.get(index).getKind() != 1) {
                if (itemIndex <= itemCount) {
                    return index;
                }
                itemCount++;
            }
        }

        return itemCount;
    }

    /**
     * Shows the clear button and watches the text while the name editor has focus
     *
     * @param nameEdit        : editor for point set name
     * @param clearButton : erase button of name
     */
    private void bindNameFocus(final EditText nameEdit, final ImageButton clearButton) {
        // The watcher is attached only while the editor has focus, and the clear button is always
        // hidden on focus loss.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(nameEdit.getText())) {
                        clearButton.setVisibility(View.VISIBLE);
                    }

                    nameEdit.addTextChangedListener(nameWatcher);
                } else {
                    nameEdit.removeTextChangedListener(nameWatcher);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }

    private void bindClearButton(ImageButton clearButton, final EditText nameEdit) {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing fires nameWatcher, which hides the clear button because the name is now
                // empty.
                nameEdit.setText(null);
            }
        });
    }

    private void setButtonVisible(ImageButton button, boolean isVisible) {
        if (isVisible) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter gets the set's own list, so changes made through the adapter change this set.
     * The name editor is also reset to the set's name.
     */
    private void showPointSet(MeasurementPointSet pointSet) {
        itemAdapter.setPoints(pointSet.getPoints());
        itemAdapter.notifyDataSetChanged();

        nameEdit.setText(pointSet.getName());
    }

    /**
     * Tries the WD_r4_05 string followed by 1, 2 and so on, skipping names used by sets that are
     * not removed. If all suffixes up to maxSets - 1 are taken, the last name tried is returned
     * even though it is in use.
     */
    private String nextDefaultName() {
        String name = "";

        for (int index = 1; index < maxSets; index++) {
            name = String.format("%s%d", context.getResources().getString(R.string.WD_r4_05), index);
            boolean unique = true;

            for (int i = 0; i < pointSets.size(); i++) {
                if (!pointSets.get(i).isSelected() && pointSets.get(i).getName().equals(name)) {
                    unique = false;
                }
            }

            if (unique) {
                break;
            }
        }
        return name;
    }

    /**
     * Counts the sets that are not removed, which is also the number of rows refreshSetList shows.
     */
    private int countActiveSets() {
        int count = 0;
        for (int i = 0; i < pointSets.size(); i++) {
            if (!pointSets.get(i).isSelected()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts only kind 0 points in sets that are not removed. Deleted points and removed sets do
     * not count toward maxItems.
     */
    private int countPendingItems() {
        int count = 0;

        for (MeasurementPointSet set : pointSets) {
            if (set.isSelected()) {
                continue;
            }

            for (Item item : set.getPoints()) {
                if (item.getKind() == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private void submitPointSets() {

        // Writes the adapter's points back into the chosen set before the points are marked and
        // checked.
        if (pointSets.size() != 0) {
            // Save input point title to list
            pointSets.get(toActiveSetIndex(selectedSetIndex)).setPoints(itemAdapter.getPoints());
        }

        // Mark the points of removed sets
        for (int i = 0; i < pointSets.size(); i++) {
            // Every point of a removed set gets kind 1, so it is included in storeMeasurePoints as
            // a deleted point.
            if (pointSets.get(i).isSelected()) {
                for (int j = 0; j < pointSets.get(i).getPoints().size(); j++) {
                    pointSets.get(i).getPoints().get(j).setKind((byte) 1);
                }
            }
        }

        // Validation to check illegal title name
        for (MeasurementPointSet set : pointSets) {
            // Checks each set separately and only its kind 0 points. An empty subtitle or a
            // subtitle repeated within the same set stops the save, while the same subtitle in
            // different sets is allowed.
            ArrayList<String> titles = new ArrayList<>();

            for (Item item : set.getPoints()) {
                if (item.getKind() == 0) {
                    if (item.getSubtitle().equals("")) {
                        showSimpleDialog(context.getResources().getString(R.string.WD_ERR_06), context.getResources().getString(R.string.WD_ERR_10), null);
                        saving = false;
                        return;
                    }

                    if (titles.contains(item.getSubtitle())) {
                        showSimpleDialog(context.getResources().getString(R.string.WD_ERR_06), context.getResources().getString(R.string.WD_ERR_13), null);
                        saving = false;
                        return;
                    } else {
                        titles.add(item.getSubtitle());
                    }
                }
            }
        }

        // Save to memory
        ArrayList<Item> items = new ArrayList<>();
        // Collects every point from every set, including kind 1 points and the points of removed
        // sets.
        for (MeasurementPointSet set : pointSets) {
            for (int i = 0; i < set.getPoints().size(); i++) {
                items.add(set.getPoints().get(i));
            }
        }
        controller.storeMeasurePoints(items);

        if (fromMeasurementTop) {
            ((TabCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), true);
        } else {
            ((NewRegisterCommonActivity) activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), true);
        }

        // Marks the next controllerListener result as the answer to this save.
        submitted = true;
        controller.startSync(controllerListener);
    }

    private void addPointSet() {
        if (countActiveSets() < maxSets) {
            MeasurementPointSet set = new MeasurementPointSet();
            set.setName(nextDefaultName());
            pointSets.add(set);

            // The shown count before the refresh equals the position the new set takes after it.
            // For example, with 3 shown sets the new set becomes position 3.
            selectedSetIndex = setAdapter.getCount();
            refreshSetList();

            setListView.setSelection(setAdapter.getCount() - 1);
            showPointSet(pointSets.get(toActiveSetIndex(setAdapter.getCount() - 1)));
        }
    }

    private void startItemPicker() {
        // Needs at least one shown set to add points to and room under maxItems. Otherwise the tap
        // does nothing.
        if (countActiveSets() > 0 && countPendingItems() < maxItems) {
            imagePicker = null;
            imagePicker = new PointIconPicker(getView(), context, activity, pickerListener, 1);
        }
    }

    private void confirmDeletePointSet() {
        if (countActiveSets() > 1) {// at least one set has to remain
            ConfirmDialog deleteDialog = new ConfirmDialog("", context.getResources().getString(R.string.WD_CHK_02), new ConfirmDialog.ConfirmDialogCallback() {

                @Override
                public void onPositive() {

                }

                @Override
                public void onNegative() {
                    // The set is flagged, not deleted, so its points can still be marked and
                    // submitted. The selection then goes back to the first shown set.
                    pointSets.get(toActiveSetIndex(selectedSetIndex)).setSelected(true);
                    selectedSetIndex = 0;
                    refreshSetList();
                    showPointSet(pointSets.get(toActiveSetIndex(0)));
                }

                @Override
                public void onDismiss() {

                }
            });

            deleteDialog.show(activity.getFragmentManager(), "dialog");
        } else {
            showSimpleDialog(context.getResources().getString(R.string.WD_ERR_06), context.getResources().getString(R.string.WD_ERR_11), null);
        }
    }

    /**
     * Rebuilds the names from sets that are not removed, in pointSets order, so adapter positions
     * match toActiveSetIndex.
     */
    private void refreshSetList() {
        setAdapter.clearNames();
        for (int i = 0; i < pointSets.size(); i++) {
            if (!pointSets.get(i).isSelected()) {
                setAdapter.addName(pointSets.get(i).getName());
            }
        }
        setAdapter.setSelectedPosition(selectedSetIndex);
        setAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the settings screen of this app
     */
    private void openAppSettings() {
        // Below Android M the data Uri is null, and the settings intent is sent without a package.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Uri.fromParts("package", context.getPackageName(), null) : null;
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * okText visibility is the mode flag. Hidden means browsing, and pressing edit enters rename
     * mode, which locks the other controls. Pressing it again confirms the name when it is not
     * taken by another shown set and is not empty.
     */
    private void toggleNameEdit() {
        if (pointSets.size() != 0) {
            if (okText.getVisibility() == View.VISIBLE) {
                if(!isNameTaken(nameEdit.getText().toString())){

                    // An empty name is ignored silently, and the screen stays in rename mode.
                    if(!TextUtils.isEmpty(nameEdit.getText().toString())){
                        okText.setVisibility(View.INVISIBLE);
                        editButton.setImageResource(R.drawable.ic_edit);
                        editButton.setBackground(ContextCompat.getDrawable(context, R.color.colorCharcoalGrey));
                        nameEdit.setClickable(false);
                        nameEdit.setFocusable(false);
                        nameEdit.setFocusableInTouchMode(false);
                        nameEdit.requestFocus();
                        AppUtils.hideKeyboard(context,getView());

                        itemAdapter.setEnabled(true);
                        itemAdapter.notifyDataSetChanged();
                        setListView.setEnabled(true);
                        addItemButton.setEnabled(true);
                        addSetButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                        decideButton.setEnabled(true);

                        // The new name is copied to every point title in the set, so grouping by
                        // title in loadPointSets keeps these points in the renamed set.
                        pointSets.get(toActiveSetIndex(selectedSetIndex)).setName(nameEdit.getText().toString());
                        ArrayList<Item> items = pointSets.get(toActiveSetIndex(selectedSetIndex)).getPoints();
                        for(int i = 0; i< items.size(); i++){
                            items.get(i).setTitle(nameEdit.getText().toString());
                        }
                        pointSets.get(toActiveSetIndex(selectedSetIndex)).setPoints(items);

                        refreshSetList();
                        showPointSet(pointSets.get(toActiveSetIndex(selectedSetIndex)));
                    }

                } else{
                    showSimpleDialog(context.getResources().getString(R.string.WD_ERR_06), context.getResources().getString(R.string.WD_ERR_14), null);
                }

            } else {
                // Enters rename mode. The point list, the set list and every action button stay
                // disabled until the name is confirmed.
                okText.setVisibility(View.VISIBLE);
                editButton.setImageResource(0);
                editButton.setBackground(ContextCompat.getDrawable(context, R.color.color75_191_255));
                nameEdit.setClickable(true);
                nameEdit.setFocusable(true);
                nameEdit.setFocusableInTouchMode(true);
                nameEdit.requestFocus();

                itemAdapter.setEnabled(false);
                itemAdapter.notifyDataSetChanged();
                setListView.setEnabled(false);
                addItemButton.setEnabled(false);
                addSetButton.setEnabled(false);
                deleteButton.setEnabled(false);
                decideButton.setEnabled(false);
            }
        }
    }

    /**
     * Check if the same name already exists
     */
    private boolean isNameTaken(String name) {
        // Compares the name only with sets that are not removed and are not the chosen set, using
        // exact equals, so names of removed sets can be reused.
        boolean nameTaken = false;

        for (int i = 0; i < pointSets.size(); i++) {
            if (!pointSets.get(i).isSelected()) {
                if (toActiveSetIndex(selectedSetIndex) != i) {
                    if (name.equals(pointSets.get(i).getName())) {
                        nameTaken = true;
                        break;
                    }
                }
            }
        }

        return nameTaken;
    }
}
