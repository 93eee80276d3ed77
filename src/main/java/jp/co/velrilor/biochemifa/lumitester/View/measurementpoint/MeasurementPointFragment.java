/*
 * Shows one measurement set's list of points and lets the user change a point's icon photo or
 * delete a point. Rows come from the Item list given to setPoints, which is held as a copy until
 * onCreateView builds the adapter and fills it. Tapping a row's icon opens a PointIconSetting
 * picker. Its camera or file choice starts an activity, onActivityResult saves the returned image
 * through PhotoManager and hands the path back to the picker, and the picker's onItemSaved writes
 * the file name into the item and reports the list through PointListener when one is set.
 * Permission denials are answered with dialogs that either ask again or open the app's settings
 * page.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementpoint;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

public class MeasurementPointFragment extends NoButtonCommonFragment implements AdapterView.OnItemClickListener {
    private ConfirmDialog deleteConfirmDialog;
    private MeasurementPointAdapter adapter;
    private ListView listView;
    /**
     * Receives point edits and list changes; every call on it is guarded by a null check.
     */
    private PointListener listener;
    /**
     * Set index passed to newInstance and read back from the arguments in onCreateView; it is sent
     * with every PointListener call so the receiver knows which set the points belong to.
     */
    private int position;
    /**
     * Holds the points given to setPoints before the view exists; onCreateView copies them into
     * the adapter.
     */
    private ArrayList<Item> points = new ArrayList<>();
    /**
     * Recreated on each icon click; onActivityResult hands saved photo paths to whichever picker
     * was created last.
     */
    private PointIconSetting photoPicker;
    /**
     * Row position from the latest icon or trash click; confirmDelete maps it to a full-list index
     * before using it.
     */
    private int selectedIndex;

    //写真選択のイベントリスナ
    private PointIconSetting.IconSelectListener photoSourceListener = new PointIconSetting.IconSelectListener() {
        //カメラ利用ボタン押下時
        @Override
        public void onFirstIconSelected() {
            //（携帯）カメラ権限の有無に応じてカメラを起動
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Camera permission is asked first, and storage permissions are checked only after it
            // is granted, so the camera starts only once both checks pass; a grant reported to
            // onRequestPermissionsResult just returns, so the user taps again to start the camera.
            if (ContextCompat.checkSelfPermission(getContext(), CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {CAMERA} , AppUtils.KIND_MEASUREMENT_POINT);
            } else {
                //（携帯）ストレージ読み込み/書き込み権限の有無に応じてストレージを開く
                if (ContextCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getContext(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Storage permissions are requested only when read and write are both missing;
                    // if either one is granted the camera starts.
                    requestPermissions(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, AppUtils.KIND_NOTICE);
                } else {
                    // Request code 1 routes the result to the camera branch of onActivityResult.
                    startActivityForResult(intent, 1);
                }
            }
        }

        //ファイル選択（携帯ストレージ）ボタン押下時
        @Override
        public void onLastIconSelected() {

            // No permission is checked before opening the document picker; request code 2 routes
            // the chosen image to the file branch of onActivityResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 2);
        }
    };

    //写真保存完了のイベントリスナ
    private PointIconSetting.SettingListener photoResultListener = new PointIconSetting.SettingListener() {

        @Override
        public void onItemReady(Item item, int kind) {
        }

        // kind is the full-list index the icon click computed, so it addresses adapter.getItems()
        // directly; when the picker reports no file name, the title is stored as the icon file
        // instead.
        @Override
        public void onItemSaved(String title, int kind, String fileName, int now) {
            if(TextUtils.isEmpty(fileName)) {
                adapter.getItems().get(kind).setIconFile(title);
            }else {
                adapter.getItems().get(kind).setIconFile(fileName);
            }

            adapter.notifyDataSetChanged();

            if (listener != null) {
                listener.onPointsChanged(position, adapter.getItems());
            }
        }

        @Override
        public void onItemsLoaded(ArrayList<Item> titles, int now) {
        }
    };

    /**
     * The set index goes into the arguments bundle rather than a field, so the fragment can read
     * it back in onCreateView even after being recreated from its arguments.
     */
    public static MeasurementPointFragment newInstance(int position) {
        MeasurementPointFragment fragment = new MeasurementPointFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after super.onCreateView so the list layout is added into the base fragment's
        // layout.
        getLayoutInflater().inflate(R.layout.layout_measurement_set_list, constraintLayout);

        // Requires arguments with a position entry, as newInstance supplies.
        position = getArguments().getInt("position");

        getActivity().setTitle(R.string.WD_REG_03);
        openScreen(R.color.colorWhiteTwo);

        adapter = new MeasurementPointAdapter(getContext(), getActivity(), new MeasurementPointAdapter.OnPointIconClickListener() {
            @Override
            public void onIconClicked(int kind , View v) {
                // The clicked kind is turned into an index in the full list, which is then used
                // both for the title lookup in the adapter list and as the item kind reported back to
                // onItemSaved.
                int index = adapter.indexOfVisibleItem(kind);

                photoPicker = new PointIconSetting(v.findViewById(android.R.id.content), getContext(), getActivity(),
                        photoSourceListener , photoResultListener,
                        getContext().getResources().getString(R.string.WD_r4_2_01),
                        getContext().getResources().getString(R.string.WD_r4_2_02),
                        adapter.getItems().get(index).getTitle(), index,
                        2);
            }
        });

        listView = v.findViewById(R.id.listViewEachPoint);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Rows report which inner button was pressed through the clicked view's id; a click with
        // any other id falls through the switch and does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

                switch(view.getId()) {
                    case R.id.imageButtonMeasurementPointIcon:
                        selectedIndex = i;
                        if (listener != null) {
                            listener.onPointEdit(position, i);
                        }

                        break;
                    case R.id.imageButtonMeasurementPointTrush:
                        // Posting runs the confirmation after the current click dispatch returns
                        // rather than inside it.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                selectedIndex = i;
                                confirmDelete();
                            }
                        });
                }
            }
        });

        // Loads points stored by a setPoints call that came before the view existed.
        for (int i = 0; i < points.size(); i++) {
            adapter.addItem(points.get(i));
        }

        return v;
    }

    /**
     * Asks for confirmation and, on OK, either removes the row at selectedIndex or changes its
     * kind; the listener is not called here.
     */
    public void confirmDelete() {
        deleteConfirmDialog = new ConfirmDialog("", getResources().getString(R.string.WD_CHK_06) ,new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onNegative() {
            }

            @Override
            public void onPositive() {
                // selectedIndex is a row position, so it is mapped to the full-list index first.
                Item item = adapter.getItems().get(adapter.indexOfVisibleItem(selectedIndex));
                // An item whose getIndex() is 0 and whose subtitle appears at least twice is
                // removed outright; every other item is kept in the list and only has its kind set
                // to 1.
                if(item.getIndex() == 0 && isDuplicate(item)){
                    adapter.getItems().remove(item);
                }else{
                    int index;
                    index = adapter.indexOfVisibleItem(selectedIndex);
                    adapter.getItems().get(index).setKind((byte) 1);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDismissed() {
            }
        });

        deleteConfirmDialog.show(getActivity().getFragmentManager(), "Suc");
    }

    /**
     * Counts rows over the adapter's getCount() positions whose subtitle equals the item's; the
     * item itself matches once when it is among them, so a count of 2 means another row shares its
     * subtitle. For subtitles A, B, A and item A the count reaches 2 at the third row and the loop
     * stops.
     */
    private boolean isDuplicate(Item item) {
        int count = 0;
        for(int i = 0 ; i < adapter.getCount() ; i++) {
            if (item.getSubtitle().equals(((Item) adapter.getItem(i)).getSubtitle())) {
                count++;
                if (2 <= count) {
                    break;
                }
            }
        }

        return (2 <= count);
    }

    /**
     * Row clicks are handled by the anonymous listener set in onCreateView, so this implementation
     * is left empty.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * Request code 1 is the camera and 2 the document picker; any other code or a cancelled result
     * is ignored. Both branches save the bitmap through recognizeText and pass the resulting path,
     * null if saving failed, to the current picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoManager photoFetch = new PhotoManager(getContext(), getActivity());
        String intentPath;

        //カメラからの写真取得
        if (1 == requestCode
                && resultCode == RESULT_OK) {
            // The camera returns its image as a Bitmap under the data extra of the result intent.
            intentPath = recognizeText((Bitmap) data.getExtras().get("data"));
            photoPicker.setFirstNote(intentPath);
            //携帯ファイルからの写真取得
        } else if (2 == requestCode
                && resultCode == RESULT_OK && data != null) {
            try {
                Uri uri = data.getData();
                Bitmap bitmap = loadBitmap(uri);
                intentPath = recognizeText(bitmap);
                photoPicker.setLastNote(intentPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 端末に保存された画像の読み込み
     */
    private Bitmap loadBitmap(Uri uri) throws IOException {

        // Opens the content URI read-only, decodes it and closes the descriptor; BitmapFactory
        // returns null when the data cannot be decoded.
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(uri, "r");
        Bitmap image = BitmapFactory.decodeFileDescriptor(
                parcelFileDescriptor.getFileDescriptor());
        parcelFileDescriptor.close();
        return image;
    }

    //写真の保存
    private String recognizeText(Bitmap intentPath) {
        // Saves the bitmap through PhotoManager under the logged-in user's sequence number, with
        // an empty string as the third argument; returns the saved path, or null when saving
        // throws IOException.
        String imagePath = null;
        AppPrefs appPrefs = new AppPrefs();
        PhotoManager photoFetch = new PhotoManager(getContext(), getActivity());
        int userSeq = appPrefs.getLoginUserSeq(getContext());
        try {

            imagePath = photoFetch.savePhoto(userSeq, intentPath, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    /**
     * Handles the two request codes raised by the camera button, KIND_NOTICE for storage and
     * KIND_MEASUREMENT_POINT for the camera, and passes any other code to the superclass. A full
     * grant returns at once; a denial shows a dialog whose OK either asks again or opens the app
     * settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String[] permissions, int[] grantResults) {
        String title , message;
        ConfirmDialog.ConfirmDialogListener listener;

        if (AppUtils.KIND_NOTICE == requestCode) {
            if (2 == grantResults.length) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1]== PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // shouldShowRequestPermissionRationale returns false for both once the user has chosen
            // not to be asked again, so only the settings page can grant them then; message 06
            // goes with the settings route and 05 with asking again.
            if (!shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_06);
                listener = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onNegative() {}

                    //設定画面へ移動
                    @Override
                    public void onPositive() {
                        openAppSettings();
                    }

                    @Override
                    public void onDismissed() {}
                };
            } else {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_05);
                listener = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onNegative() {}

                    //許可ダイアログ表示
                    @Override
                    public void onPositive() {
                        requestPermissions(new String[] {WRITE_EXTERNAL_STORAGE , READ_EXTERNAL_STORAGE},
                                AppUtils.KIND_NOTICE);
                    }

                    @Override
                    public void onDismissed() {}
                };
            }

            showConfirmDialog(title , message , listener);
            //カメラ設定
        } else if (AppUtils.KIND_MEASUREMENT_POINT == requestCode) {
            // The rationale test comes first here, unlike the storage branch, but the pairing is
            // the same: rationale true asks again with message 05, false opens settings with
            // message 06.
            if (1 == grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (shouldShowRequestPermissionRationale(CAMERA)) {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_05);

                listener = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onNegative() {}

                    @Override
                    public void onPositive() {
                        requestPermissions(new String[] {CAMERA} , AppUtils.KIND_MEASUREMENT_POINT);
                    }

                    @Override
                    public void onDismissed() {}
                };
            } else {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_06);
                listener = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onNegative() {}

                    @Override
                    public void onPositive() {
                        openAppSettings();
                    }

                    @Override
                    public void onDismissed() {}
                };
            }

            showConfirmDialog(title , message ,  listener);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * On SDK 23 and later the intent carries a package URI for this app so the settings page opens
     * on its details; below 23 the data is null.
     */
    private void openAppSettings() {

        Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = (Build.VERSION.SDK_INT >= 23) ?
                Uri.fromParts("package", getContext().getPackageName(), null) : null;
        intent.setData(uri);

        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Keeps a shallow copy, so adding or removing on the caller's list does not reach it, though
     * the Item objects are shared. When the view already exists the adapter is cleared and
     * refilled at once; otherwise onCreateView fills it.
     */
    public void setPoints(ArrayList<Item> points) {
        this.points = (ArrayList<Item>) points.clone();
        if (adapter != null) {
            adapter.clearItems();
            listView.setAdapter(adapter);
            for (int i = 0; i < this.points.size(); i++) {
                adapter.addItem(this.points.get(i));
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's list, which carries the icon and kind edits; the adapter exists only
     * after onCreateView has run.
     */
    public ArrayList<Item> getPoints() {
        return adapter.getItems();
    }

    /**
     * onPointEdit gets the set index and the clicked row position; onPointsChanged gets the set
     * index and the adapter's full item list after an icon is saved.
     */
    public interface PointListener {
        void onPointEdit(int sid, int position);

        void onPointsChanged(int position, ArrayList<Item> points);
    }
}
