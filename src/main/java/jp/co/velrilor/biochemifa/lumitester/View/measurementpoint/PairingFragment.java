/*
 * Screen fragment for editing named groups of measurement points. It loads the groups and their
 * points from the local database, shows one pager page for each group not marked deleted, and lets
 * the user rename, add or delete groups and add points through dialogs. Edits flow from the
 * dialogs into itemSets and from there into each page's MeasurementPointFragment; before saving,
 * onButtonClicked copies each page's points back into itemSets, validates names, stores all points
 * and starts a sync. toSetIndex converts page positions, which skip deleted groups, into itemSets
 * positions, and the static selectedIndex holds the current page position shared by the pager, the
 * dialogs and the callbacks. The same saveCallback serves both the initial sync done when the
 * screen is opened from the measurement top screen and the sync after saving, told apart by
 * isSaving.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementpoint;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.measurer.MemberSettingFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

/**
 * 測定点設定画面クラス
 */
public class PairingFragment extends BaseFragment implements View.OnClickListener {

    /** 測定点設定編集ダイアログ */
    private MeasurementSetEditor editDialog;

    /** 測定点設定、測定項目登録ダイアログ */
    private PointIconSetting itemDialog;

    /** 測定点設定詳細ページ */
    private ViewPager viewPager;

    /** 測定点設定詳細ページアダプター */
    private SetPagerAdapter pagerAdapter;

    /** 測定点設定リスト */
    private ArrayList<MeasurementSet> itemSets;

    /** 測定点設定画面のタブ */
    private TabLayout tabLayout;

    /** 測定点バックグランドコントローラー */
    private MeasurePointController controller;

    /** 測定点設定、測定項目登録ボタン */
    private ImageButton addItemButton;

    /** 基準値ダイアログを開くボタン */
    private Button explanationButton;

    /** カレントのアクティビティ */
    private Activity activity;

    /** 測定トップ画面から来たか */
    private boolean fromMeasurementTop = false;

    /** 測定点設定編集ボタン */
    private Button editButton;

    /** コンテキスト */
    private Context context;

    /** 保存処理中か */
    private boolean isSaving = false;

    /**************************************************************************
     * Private Functions
     ***************************************************************************/
    /**
     * Uriから画像を読み込む
     * 
     * @param uri
     *            ファイルのUri
     * @return ビットマップ
     * @throws IOException
     */
    private Bitmap loadBitmap(Uri uri) throws IOException {
        // Opens the content URI read-only through the activity's ContentResolver, so a URI
        // returned by the document picker can be read without a file path. An open failure
        // surfaces as an IOException in onActivityResult's catch, and the descriptor is closed
        // once decoding is done.
        ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();

        return image;
    }

    /**
     * 画像をデバイスに保存
     *
     * @param bitmap
     * @return 保存したファイル名（失敗時はnull）
     */
    private String recognizeText(Bitmap bitmap) {
        // Saves the bitmap under the logged-in user's sequence number through PhotoManager and
        // returns the saved file name. On IOException the stack trace is printed and null is
        // returned, and the caller passes that null straight on to the item dialog.
        String fileName = null;
        AppPrefs appPrefs = new AppPrefs();
        PhotoManager photoManager = new PhotoManager(context, activity);
        int userSeq = appPrefs.getLoginUserSeq(context);

        try {
            fileName = photoManager.savePhoto(userSeq, bitmap, "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * 権限拒否時の設定画面を開く
     */
    private void openAppSettings() {
        // Opens this app's system details page so the user can grant a permission that can no
        // longer be requested through the normal prompt. Below API 23 the data URI stays null.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uri = Uri.fromParts("package", context.getPackageName(), null);
        }
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * 測定点設定詳細ページを再作成
     */
    private void rebuildPager() {
        // The old pages are moved to removedFragments before the adapter is dropped, so the old
        // adapter's finishUpdate, which runs while the pager detaches it, removes them from the
        // child FragmentManager. Re-binding the tabs to the now empty pager clears the old tabs.
        if (pagerAdapter != null) {
            pagerAdapter.stashFragments();
            pagerAdapter = null;
            viewPager.setAdapter(null);
            tabLayout.setupWithViewPager(viewPager);
        }

        // 測定点設定データを作成
        pagerAdapter = new SetPagerAdapter(getChildFragmentManager());
        // count is the page position and advances only for groups not marked deleted. For example,
        // groups A, B (deleted) and C give page 0 to A and page 1 to C.
        int count = 0;

        for (int i = 0; i < itemSets.size(); i++) {
            if (!itemSets.get(i).isDeleted()) {
                pagerAdapter.addFragment();

                ((MeasurementPointFragment) pagerAdapter.getItem(count)).setPoints(itemSets.get(i).getPoints());
                count++;
            }
        }

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        // Every page is kept alive offscreen, so no page fragment is destroyed while swiping and
        // the points handed to it stay in place until the next rebuild.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);

        // setupWithViewPager has created one tab per adapter page, so getTabAt finds a tab for
        // each position, and each tab gets a custom view that shows its group name.
        for (int j = 0; j < pagerAdapter.getCount(); j++) {
            tabLayout.getTabAt(j).setCustomView(pagerAdapter.createTabView(tabLayout, j));
        }

        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * アプリ内DBから測定点をロード
     */
    private void loadItemSets() {
        // The names define the groups, in their loaded order. Each loaded item is then appended to
        // every group whose name equals the item's title, so an item whose title matches no name
        // is not added to any group.
        ArrayList<Item> loadedItems = controller.loadMeasurePoints(AppPrefs.getInstance().getLoginUserSeq(context));
        ArrayList<String> loadedNames = controller.loadMeasureNames(AppPrefs.getInstance().getLoginUserSeq(context));
        itemSets = new ArrayList<>();

        for (String name : loadedNames) {
            MeasurementSet measurementSet = new MeasurementSet();
            measurementSet.setName(name);
            itemSets.add(measurementSet);
        }
        for (Item item : loadedItems) {
            for (int i = 0; i < itemSets.size(); i++) {
                if (itemSets.get(i).getName().equals(item.getTitle())) {
                    itemSets.get(i).addPoint(item);
                }
            }
        }

        // The view returns to the first page because the group list was rebuilt; the field is
        // static, so this reset reaches every instance of this fragment.
        selectedIndex = 0;
    }

    /**
     * 削除されていない測定点設定から、削除されていない測定点を集める
     * 
     * @return 測定点のリスト
     */
    private ArrayList<Item> collectItems() {
        // MeasurementSetからItemを抽出
        ArrayList<Item> items = new ArrayList<>();

        // Only points whose kind is not 1 are counted; 1 is the kind that onButtonClicked gives to
        // the points of deleted groups. The add button and onItemsLoaded compare the size of this
        // list with maxItemCount.
        for (MeasurementSet set : itemSets) {
            if (!set.isDeleted()) {
                for (int i = 0; i < set.getPoints().size(); i++) {
                    if (set.getPoints().get(i).getKind() != 1) {
                        items.add(set.getPoints().get(i));
                    }
                }
            }
        }

        return items;
    }

    /**
     * 画面のページインデックスから、測定点設定一覧データインデックスを取得する
     * 
     * @param index
     *            　画面のページインデックス
     * @return　測定点設定一覧データインデックス
     */
    private int toSetIndex(int index) {
        // Walks itemSets, counting only groups not marked deleted, and returns the itemSets index
        // of the group shown at page position index. For example, with groups A, B (deleted) and C
        // and an index of 1, A raises count to 1, B is skipped, and C meets 1 <= 1, so 2 is
        // returned. If index lies past the last page, the number of groups not marked deleted is
        // returned instead.
        int count = 0;

        for (int i = 0; i < itemSets.size(); i++) {
            if (!itemSets.get(i).isDeleted()) {
                if (index <= count) {
                    return i;
                }
                count++;
            }
        }
        return count;
    }

    /**************************************************************************
     * Override Functions
     ***************************************************************************/
    /** ボタン処理中か */
    private boolean isBusy = false;

    /**
     * ボタン押下時：入力チェックの上、測定点を保存する
     */
    @Override
    protected void onButtonClicked() {
        super.onButtonClicked();

        // isBusy blocks repeated taps while validation or a save runs. Every early return below
        // clears it, and saveCallback clears it once the sync ends.
        if (isBusy) {
            return;
        }
        isBusy = true;

        // The page fragments can hold edits made on the pages, so their points are copied back
        // into the matching groups before any check reads itemSets.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            itemSets.get(toSetIndex(i)).setPoints(((MeasurementPointFragment) pagerAdapter.getItem(i)).getPoints());
        }

        int countSet = 0;

        for (MeasurementSet set : itemSets) {
            if (!set.isDeleted()) {
                countSet++;
            }
        }

        // 測定点設定が存在しない場合
        if (countSet == 0) {
            String title = context.getResources().getString(R.string.WD_ERR_06);
            String message = context.getResources().getString(R.string.WD_ERR_11);
            showMessageDialog(title, message, (MessageDialog.MessageDialogListener) null);
            isBusy = false;
            return;
        }

        // The points of deleted groups get kind 1. They are still handed to storeMeasurePoints
        // below, and the subtitle check, which looks only at kind 0, skips them.
        for (int i = 0; i < itemSets.size(); i++) {
            if (itemSets.get(i).isDeleted()) {
                for (int j = 0; j < itemSets.get(i).getPoints().size(); j++) {
                    itemSets.get(i).getPoints().get(j).setKind((byte) 1);
                }
            }
        }

        // 測定点設定名重複チェック
        ArrayList<String> existNames = new ArrayList<>();

        // Names must be unique only among groups not marked deleted, so a deleted group may share
        // a name with a kept one. For example, kept names A, B, A stop at the second A with
        // WD_ERR_14.
        for (MeasurementSet set : itemSets) {
            if (!set.isDeleted()) {
                if (existNames.contains(set.getName())) {
                    String title = context.getResources().getString(R.string.WD_ERR_06);
                    String message = context.getResources().getString(R.string.WD_ERR_14);
                    showMessageDialog(title, message, (MessageDialog.MessageDialogListener) null);
                    isBusy = false;
                    return;
                } else {
                    existNames.add(set.getName());
                }
            }
        }

        // 測定点名重複チェック
        for (MeasurementSet set : itemSets) {
            // Subtitles are checked within each group, so two different groups may reuse a
            // subtitle. Inside one group, a kind-0 point with an empty subtitle stops the save
            // with WD_ERR_10 and a repeated subtitle stops it with WD_ERR_13; points of any other
            // kind are not checked.
            ArrayList<String> existSubtitles = new ArrayList<>();

            for (Item point : set.getPoints()) {
                if (point.getKind() == 0) {
                    if (point.getSubtitle().equals("")) {
                        String title = context.getResources().getString(R.string.WD_ERR_06);
                        String message = context.getResources().getString(R.string.WD_ERR_10);
                        showMessageDialog(title, message, (MessageDialog.MessageDialogListener) null);
                        isBusy = false;
                        return;
                    } else {
                        if (existSubtitles.contains(point.getSubtitle())) {
                            String title = context.getResources().getString(R.string.WD_ERR_06);
                            String message = context.getResources().getString(R.string.WD_ERR_13);
                            showMessageDialog(title, message, (MessageDialog.MessageDialogListener) null);
                            isBusy = false;
                            return;
                        } else {
                            existSubtitles.add(point.getSubtitle());
                        }
                    }
                }
            }
        }

        // Every point of every group goes to the controller, including the kind-1 points of
        // deleted groups, not only those that collectItems returns.
        ArrayList<Item> allItems = new ArrayList<>();

        for (MeasurementSet set : itemSets) {
            for (int i = 0; i < set.getPoints().size(); i++) {
                allItems.add(set.getPoints().get(i));
            }
        }

        // 測定点登録処理
        controller.storeMeasurePoints(allItems);

        ((CommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), true);

        // isSaving is set before startSync so that saveCallback takes the branch that leaves the
        // screen, not the reload branch used by the initial sync.
        isSaving = true;
        controller.startSync(saveCallback);
    }

    /**
     * ライフサイクル：画面生成
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view comes from BaseFragment, and this screen's layout is inflated into its
        // contentLayout; tabLayout and viewPager are then looked up on the returned view.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        getLayoutInflater().inflate(R.layout.layout_set_measurement_point, contentLayout);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayoutSet);
        viewPager = (ViewPager) view.findViewById(R.id.viewPagerSet);

        // from_measurement_top stays false when there are no arguments.
        Bundle args = getArguments();

        if (args != null) {
            fromMeasurementTop = args.getBoolean("from_measurement_top");
        }

        // activity, context and controller must be set before loadItemSets, which reads the login
        // user through context and loads the data through controller.
        activity = getActivity();
        context = getContext();
        controller = new MeasurePointController(context);

        loadItemSets();

        // Coming from the measurement top screen connects to the device and starts a sync at once
        // while isSaving is still false. saveCallback then reloads the groups, rebuilds the pager
        // and hides the progress shown here.
        if (fromMeasurementTop) {
            ((CommonActivity)activity).showProgress(context.getResources().getString(R.string.WD_COMM_STATE_10), true);
            setButtonText(context.getResources().getString(R.string.WD_SEL_03));
            LumiTesterLink.getInstance().connect(context, connectionCallback);
            controller.startSync(saveCallback);
        } else {
            setButtonText(context.getResources().getString(R.string.WD_BTN_02));
        }

        activity.setTitle(R.string.WD_REG_03);
        setBaseBackground(R.color.colorWhiteTwo);
        setButtonBackground(R.color.colorWhiteTwo);

        // 設定基準値説明ボタン
        explanationButton = (Button) view.findViewById(R.id.buttonExplanationStandard);
        // Each tap creates a new ReferenceValueDialog.
        explanationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ReferenceValueDialog(v, context, activity);
            }
        });
        // ここで、pagerAdapterを生成
        rebuildPager();

        // 測定点設定編集ボタン
        editButton = (Button) view.findViewById(R.id.buttonSetEdit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor receives itemSets itself, and only onSetsChanged acts on its result;
                // the add and delete notifications do nothing here.
                editDialog = new MeasurementSetEditor(
                    v,
                    context,
                    activity,
                    itemSets,
                    new MeasurementSetEditor.SetListener() {
                        @Override
                        public void onSetAdded() { }
                        @Override
                        public void onSetDeleted(int index) { }
                        @Override
                        public void onSetsChanged(ArrayList<MeasurementSet> sets) {
                            // 測定点設定が存在しない場合
                            if (sets.size() < 1) {
                                // An empty list from the editor is rejected with WD_ERR_11, and
                                // itemSets is left as it was.
                                String title = context.getResources().getString(R.string.WD_ERR_06);
                                String message = context.getResources().getString(R.string.WD_ERR_11);
                                showMessageDialog(title, message, (MessageDialog.MessageDialogListener) null);
                                return;
                            }

                            // データ構造のコピー
                            ArrayList<MeasurementSet> setCopy = new ArrayList<>();

                            // setCopy holds the same group objects as sets, not copies, so
                            // removing a group from setCopy leaves sets unchanged for the loop
                            // below.
                            for (MeasurementSet set : sets) {
                                try {
                                    setCopy.add(set);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // タイトル未入力チェック
                            for (int i = 0; i < sets.size(); i++) {
                                // Groups with an empty name are silently dropped from setCopy.
                                // Each named group not marked deleted is compared only with later
                                // groups not marked deleted, and a duplicate aborts with WD_ERR_14
                                // before itemSets changes. For example, kept names X, Y, X stop at
                                // i 0, j 2.
                                if (TextUtils.isEmpty(sets.get(i).getName())) {
                                    setCopy.remove(sets.get(i));
                                } else {
                                    // 重複するデータが存在するか確認
                                    if (!sets.get(i).isDeleted()) {
                                        for (int j = i + 1; j < sets.size(); j++) {
                                            if (sets.get(i).getName().equals(sets.get(j).getName()) && !sets.get(j).isDeleted()) {
                                                String title = context.getResources().getString(R.string.WD_ERR_06);
                                                String message = context.getResources().getString(R.string.WD_ERR_14);
                                                showMessageDialog(title, message, (MessageDialog.MessageDialogListener) null);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }

                            // 重複がない場合、未入力のデータを除いて反映
                            itemSets.clear();

                            // itemSets is refilled with the result of copy() for each remaining
                            // group, deleted ones included, so it no longer holds the objects the
                            // editor returned. A group whose copy throws is skipped after its
                            // stack trace is printed.
                            for (MeasurementSet set : setCopy) {
                                try {
                                    itemSets.add(set.copy());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // 測定項目のタイトルを同期
                            for (MeasurementSet set : itemSets) {
                                // Each point takes its group's current name as title, because
                                // loadItemSets links points to groups by title on the next load;
                                // without this step, renaming a group would leave its points
                                // unmatched.
                                for (Item point : set.getPoints()) {
                                    point.setTitle(set.getName());
                                }
                            }

                            // タブとページを再構築
                            rebuildPager();

                            // The rebuilt pager starts on its first page, so the selection is
                            // reset to match it.
                            selectedIndex = 0;
                            viewPager.setCurrentItem(selectedIndex);

                        }
                    }
                );
            }
        });

        // 測定点追加ボタン
        addItemButton = (ImageButton) view.findViewById(R.id.imageButtonAddItem);
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 測定点設定未登録の場合
                if (pagerAdapter.getCount() == 0) {
                    // With no pages there is no group to add to, so the tap is ignored.
                    return;
                }

                // Page edits are copied back first so that the limit check below counts the points
                // currently shown.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    itemSets.get(toSetIndex(i)).setPoints(((MeasurementPointFragment) pagerAdapter.getItem(i)).getPoints());
                }

                // 測定点最大登録数を超えた場合
                if (collectItems().size() >= maxItemCount) {
                    // At or above maxItemCount the tap is ignored without a message. onItemsLoaded
                    // tests for a total greater than the limit after adding. For example, with
                    // 1000 points the dialog does not open; with 990 points a batch of 10 is
                    // accepted and a batch of 11 is refused.
                    return;
                }

                // 測定項目追加ダイアログ
                itemDialog = new PointIconSetting(
                    getView().findViewById(android.R.id.content),
                    context,
                    activity,
                    imageSourceCallback,
                    itemCallback,
                    context.getResources().getString(R.string.WD_r4_07),
                    getResources().getString(R.string.WD_r4_08),
                    itemSets.get(toSetIndex(selectedIndex)).getName(),
                    0,
                    1
                );
                // The current page position is passed as the source id, and itemCallback uses it
                // to find the target page and, through toSetIndex, its group.
                itemDialog.setSourceId(selectedIndex);
            }
        });

        return view;
    }

    /**
     * 撮影・画像選択の結果処理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoManager pm = new PhotoManager(context, activity);

        // Request code 1 is the camera intent from onFirstIconSelected. Because no output URI is
        // given, ACTION_IMAGE_CAPTURE returns its image as a Bitmap in the "data" extra. The saved
        // file name, or null if saving failed, goes to setFirstNote.
        if (1 == requestCode && resultCode == Activity.RESULT_OK) {
            Object result = data.getExtras().get("data");
            Bitmap bitmap = (Bitmap) result;
            String path = recognizeText(bitmap);
            itemDialog.setFirstNote(path);
        } else if (2 == requestCode && resultCode == Activity.RESULT_OK) {
            // Request code 2 is the document picker from onLastIconSelected. The returned URI is
            // decoded with loadBitmap, saved and passed to setLastNote; a read failure only prints
            // the stack trace and leaves the dialog unchanged.
            if (data != null) {
                Uri imageFile = data.getData();

                try {
                    final Bitmap bitmap = loadBitmap(imageFile);
                    String path = recognizeText(bitmap);
                    itemDialog.setLastNote(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 権限リクエスト結果処理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String title;
        String message;
        ConfirmDialog.ConfirmDialogListener listener;

        // ストレージ・アクセス権限処理
        if (requestCode == AppUtils.KIND_NOTICE) {
            // Returns quietly only when both storage permissions come back granted, matching the
            // two-element arrays that the image-source and retry paths request.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // When the system still offers a rationale, the dialog's negative button asks again.
            // Otherwise a new request would not show the system prompt, so the negative button
            // opens the app's settings page instead. The positive button does nothing in either
            // case.
            if (shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE") || shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_05);
                listener = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositive() { }
                    @Override
                    public void onNegative() {
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, AppUtils.KIND_NOTICE);
                    }
                    @Override
                    public void onDismissed() { }
                };
            } else {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_06);
                listener = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositive() { }
                    @Override
                    public void onNegative() {
                        openAppSettings();
                    }
                    @Override
                    public void onDismissed() { }
                };
            }
        }

        // カメラ・アクセス権限処理
        else if (requestCode == AppUtils.KIND_MEASUREMENT_POINT) {
            // Camera results follow the same pattern with a single permission. A grant returns
            // without starting the camera, so the camera opens on the next tap of the icon.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_05);
                listener = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositive() { }
                    @Override
                    public void onNegative() {
                        requestPermissions(new String[]{"android.permission.CAMERA"}, AppUtils.KIND_MEASUREMENT_POINT);
                    }
                    @Override
                    public void onDismissed() { }
                };
            } else {
                title = getResources().getString(R.string.WD_PERMISSION_04);
                message = getResources().getString(R.string.WD_PERMISSION_06);
                listener = new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositive() { }
                    @Override
                    public void onNegative() {
                        openAppSettings();
                    }
                    @Override
                    public void onDismissed() { }
                };
            }
        } else {
            // Other request codes go to BaseFragment and return before the confirm dialog, so
            // title, message and listener are read only after one of the two branches above has
            // set them.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        showConfirmDialog(title, message, listener);
    }

    @Override
    public void handleMessage(Message message) {
        // 5722948 is the code that connectionCallback's onDisconnected posts through
        // sendEmptyMessage; any other code is ignored here.
        switch (message.what){
            case 5722948: // 測定器切断時
                showMessageDialog("", context.getString(R.string.WD_COMM_STATE_05), (MessageDialog.MessageDialogListener) null);
                break;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has built the adapter. It hands each page its group's points
        // again, counting pages only for groups not marked deleted as rebuildPager does, then
        // re-attaches the adapter and restores the saved page position.
        super.onViewCreated(view, savedInstanceState);

        pagerAdapter.notifyDataSetChanged();

        if (pagerAdapter.getCount() > 0) {
            int count = 0;

            for (int i = 0; i < itemSets.size(); i++) {
                if (!itemSets.get(i).isDeleted()) {

                    ((MeasurementPointFragment) pagerAdapter.getItem(count)).setPoints(itemSets.get(i).getPoints());
                    count++;
                }
            }
        }

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selectedIndex);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**************************************************************************
     * Inner Class
     ***************************************************************************/
    /**
     * Class: SetPagerAdapter
     * 
     * @description 測定点画面詳細
     */
    public class SetPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * The live page list, indexed by page position; getCount and getItem read only this list.
         */
        private ArrayList<androidx.fragment.app.Fragment> fragments = new ArrayList<>();
        /**
         * Holds the pages taken out by stashFragments until finishUpdate removes them from the
         * child FragmentManager.
         */
        private ArrayList<androidx.fragment.app.Fragment> removedFragments = new ArrayList<>();

        /** コンストラクタ
         *
         * @param fm フラグメント管理クラス
         */
        public SetPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            // The pages are child fragments of PairingFragment; finishUpdate removes stashed pages
            // through the same child FragmentManager.
            super(fm);
        }

        /**
         * ページの更新完了時、格納済みのページを削除する
         * @param container 測定点設定画面コンテナー
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            // After the pager's own update, the stashed pages are removed in one transaction.
            // FragmentPagerAdapter finds existing fragments by a tag built from the pager id and
            // the position, so a leftover page would be reattached in place of the new one.
            // commitAllowingStateLoss avoids an exception after the state is saved, and
            // executePendingTransactions applies the removal at once.
            super.finishUpdate(container);

            if (removedFragments.size() != 0) {
                FragmentTransaction tx = PairingFragment.this.getChildFragmentManager().beginTransaction();

                for (androidx.fragment.app.Fragment frag : removedFragments) {
                    tx.remove(frag);
                }
                tx.commitAllowingStateLoss();
                PairingFragment.this.getChildFragmentManager().executePendingTransactions();
                removedFragments.clear();
            }
        }

        /**
         * ページの移動時の処理
         * @param position ページインデックス
         */
        @Override
        public void onPageSelected(int position) {
            // selectedIndex stores a page position, not an itemSets index; code that needs the
            // group converts it with toSetIndex.
            selectedIndex = position;
        }

        /**
         * ページ数を取得する
         * @return カウント値
         */
        @Override
        public int getCount() {
            // The count follows fragments, not itemSets, so deleted groups have no page.
            return fragments.size();
        }

        /**
         * ページを取得する
         * @param position ページインデックス
         * @return フラグメント
         */
        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * タイトルを取得する
         * @param position ページインデックス
         * @return データ名
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // The page title maps the position to its group through toSetIndex, the same mapping
            // that createTabView uses.
            return itemSets.get(toSetIndex(position)).getName();
        }

        /**
         * ページのスクロール時の処理
         * @param position ページインデックス
         * @param positionOffset ポジションのオフセット
         * @param positionOffsetPixels ピクセルのオフセット
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * ページのスクロール状態の変更時の処理
         * @param state スクロール状態
         */
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * タブ生成
         * @param tab タブ
         * @param position ポジション
         * @return 生成されたタブ
         */
        public View createTabView(TabLayout tab, int position) {
            // The view is inflated with the tab layout as parent for its layout params but not
            // attached; setCustomView attaches it.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_tab_item_set, tab, false);
            TextView title = (TextView) view.findViewById(R.id.textViewTabItemSetName);
            // タイトルを設定
            title.setText(itemSets.get(toSetIndex(position)).getName());

            return view;
        }

        /**
         * ページを追加する
         */
        public void addFragment() {
            // The new page's index is its position at the moment it is added, and it is passed to
            // MeasurementPointFragment.newInstance.
            int index = fragments.size();
            MeasurementPointFragment fragment = MeasurementPointFragment.newInstance(index);
            fragments.add(fragment);
            notifyDataSetChanged();
        }

        /**
         * すべてのページを削除対象として格納する
         */
        public void stashFragments() {
            // A fresh removedFragments list is started and fragments is emptied, so getCount is
            // zero before the adapter is detached and finishUpdate can clear the stashed pages.
            removedFragments = new ArrayList<>();
            removedFragments.addAll(fragments);
            fragments.clear();
            notifyDataSetChanged();
        }

        /**
         * ページ位置を取得する
         *
         * @param object オブジェクト
         *
         * @return 常にPOSITION_NONE(-2)を返却し、ページを毎回作り直させる
         */
        @Override
        public int getItemPosition(Object object) {
            // Together with stashFragments and finishUpdate, this lets notifyDataSetChanged drop
            // stale pages instead of keeping them at their old positions.
            return -2;
        }
    }

    /**************************************************************************
     * Variables
     ***************************************************************************/
    /** 選択ページインデックス */
    private static int selectedIndex;

    /** 測定点最大登録数 */
    private int maxItemCount = 1000;

    /** 保存コールバック */
    private MeasurePointController.SyncResultListener saveCallback = new MeasurePointController.SyncResultListener() {

        @Override
        public void onResult(boolean isSucceeded, String errorMessage) {
            // isSaving is true after onButtonClicked, where the screen is left, and false for the
            // sync started in onCreateView, where the data is reloaded. Both branches hide the
            // progress shown before the sync.
            if (isSaving) {
                ((CommonActivity)activity).showProgress((context.getResources().getString(R.string.WD_COMM_STATE_10)), false);

                // On failure the error message is shown; only cancelling that dialog leaves the
                // screen, and confirming it stays here. Leaving means finishing the activity when
                // the screen was opened from the measurement top screen, otherwise replacing this
                // fragment with MemberSettingFragment.
                if (!isSucceeded) {
                    showMessageDialog("", errorMessage, new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onConfirmed() {
                        }

                        @Override
                        public void onCancelled() {
                            if (fromMeasurementTop) {
                                activity.finish();
                            } else {
                                ((CommonActivity)activity).replaceFragment(new MemberSettingFragment());
                            }
                        }
                    });
                } else {
                    // A successful save leaves the screen the same way as a cancelled error
                    // dialog.
                    if (fromMeasurementTop) {
                        activity.finish();
                    } else {
                        ((CommonActivity)activity).replaceFragment(new MemberSettingFragment());
                    }
                }
            } else {
                // データを再読込してタブとページを再構築
                loadItemSets();
                // The reload replaces itemSets and resets selectedIndex to 0 before the pager is
                // rebuilt from the freshly loaded groups.
                rebuildPager();

                ((CommonActivity)activity).showProgress((context.getResources().getString(R.string.WD_COMM_STATE_10)), false);

                if (!isSucceeded) {
                    showMessageDialog("", errorMessage, (MessageDialog.MessageDialogListener) null);
                }
            }
            // isBusy is cleared in both branches, so the save button responds again after a failed
            // save.
            isBusy = false;
        }
    };

    /** 連携コールバック */
    private LumiTesterLink.DeviceCallback connectionCallback = new LumiTesterLink.DeviceCallback() {
        @Override public void onProgress(int percentage, int target) { }
        @Override public void onStepProgress(int step) { }
        @Override public void onStepFailed(int step, int error) { }
        @Override public void onMeasurement(Result result) { }
        @Override public void onMeasurementReceived(Result result) { }
        @Override public void onEnabledChanged(boolean enabled) { }
        @Override public void onLiveModeChanged(boolean connected) { }
        @Override public void onDone() { }
        @Override public void onStop() { }
        @Override public void onCheckResult(int type, boolean result) { }
        @Override public void onFlagReceived(int value, boolean detectFlag) { }
        @Override public void onFlagValueReceived(int lightValue, boolean checkValue, int flag) { }
        @Override public void onFlagsReceived(int light, boolean beep, int sensitivity, int language) { }
        @Override public void onRangeReceived(int value) { }
        @Override public void onRangeError(int step, int index) { }
        @Override public void onBatchCount(int count) { }
        @Override public void onBatchProgress(int n, int max) { }
        @Override public void onCompleted() { }
        @Override public void onTimeout(int step) { }
        @Override public void onAbort() { }

        @Override
        public void onDisconnected() {
            // The disconnect is routed through the message handler, where handleMessage shows
            // WD_COMM_STATE_05; every other device event is ignored on this screen.
            sendEmptyMessage(5722948);
        }

        @Override public void onStatusChanged(int data) { }

        @Override public void onLampStateChanged(boolean isOn) { }

        @Override
        public void onSetupComplete(int mode, int sensitivity, int light, int beep) { }
    };

    /** 測定点設定、測定項目登録コールバック */
    private PointIconSetting.SettingListener itemCallback = new PointIconSetting.SettingListener() {

        @Override
        public void onItemSaved(String rootNote, int dialogKind, String subtitle, int sourceId) {
            // sourceId is the page position given through setSourceId, and the pager is moved to
            // it before the group changes.
            selectedIndex = sourceId;
            viewPager.setCurrentItem(selectedIndex);

            // The tag is the subtitle when one was entered, otherwise rootNote. dialogKind is used
            // as the index of the point within the group, and the page then receives the updated
            // list.
            String name = rootNote;

            if (!TextUtils.isEmpty(subtitle)) {
                name = subtitle;
            }
            itemSets.get(toSetIndex(sourceId)).getPoints().get(dialogKind).setTag(name);

            ((MeasurementPointFragment) pagerAdapter.getItem(sourceId)).setPoints(itemSets.get(toSetIndex(sourceId)).getPoints());
        }

        @Override
        public void onItemsLoaded(ArrayList<Item> items, int sourceId) {
            selectedIndex = sourceId;
            viewPager.setCurrentItem(selectedIndex);

            // The whole batch is refused when the count from collectItems plus the new items would
            // exceed maxItemCount, and nothing is added. For example, 995 existing points and 6
            // new ones give 1001, so WD_ERR_37 is shown.
            if (collectItems().size() + items.size() > maxItemCount) {
                showMessageDialog(
                    "",
                    context.getResources().getString(R.string.WD_ERR_37),
                    (MessageDialog.MessageDialogListener) null
                );
                return;
            }

            // Each new item takes its group's name as title, the link that loadItemSets and
            // onSetsChanged rely on, and the page is then handed the updated list.
            for (Item item : items) {
                item.setTitle(itemSets.get(toSetIndex(sourceId)).getName());
                itemSets.get(toSetIndex(sourceId)).addPoint(item);
            }

            ((MeasurementPointFragment) pagerAdapter.getItem(sourceId)).setPoints(itemSets.get(toSetIndex(sourceId)).getPoints());
        }

        @Override
        public void onItemReady(Item item, int sourceId) {
            // Adds a single item. The limit for it was checked by the add button before the dialog
            // opened, not here.
            selectedIndex = sourceId;
            viewPager.setCurrentItem(selectedIndex);

            item.setTitle(itemSets.get(toSetIndex(sourceId)).getName());
            itemSets.get(toSetIndex(sourceId)).addPoint(item);

            ((MeasurementPointFragment) pagerAdapter.getItem(sourceId)).setPoints(itemSets.get(toSetIndex(sourceId)).getPoints());
        }
    };

    /** 画像ソースコールバック */
    private PointIconSetting.IconSelectListener imageSourceCallback = new PointIconSetting.IconSelectListener() {
        @Override
        public void onFirstIconSelected() {
            // Camera permission is checked first. When it is missing, it is requested under
            // KIND_MEASUREMENT_POINT and the camera is not started, so onRequestPermissionsResult
            // handles the answer.
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String permit[] = {Manifest.permission.CAMERA};

            // カメラ許可
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permit, AppUtils.KIND_MEASUREMENT_POINT);
                return;
            }

            // Storage is requested only when both read and write are missing; if either one is
            // granted, the camera starts.
            permit = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // ストレージ許可
            if (androidx.core.content.ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(activity.getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permit, AppUtils.KIND_NOTICE);
                return;
            }
            // The camera result returns to onActivityResult under request code 1.
            startActivityForResult(intentCamera, 1);
        }
        @Override
        public void onLastIconSelected() {
            // The document picker grants access to the chosen URI, so no permission is requested
            // here. The result returns under request code 2 and is read through loadBitmap.
            Intent intentGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
            intentGallery.setType("image/*");

            startActivityForResult(intentGallery, 2);
        }
    };
}
