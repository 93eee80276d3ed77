/*
 * Shows a dialog with a grid of point icons and turns the user's choice into listener calls. In
 * mode 1 the grid lists the extended icons with full labels. Its set button either loads a whole
 * business-type point list, reported through onPointsLoaded, or builds one Item and reports it
 * through onPointCreated. In mode 0 the grid lists the short icon set, and the set button reports
 * the icon file name with an optional custom label through onNamedIconChosen. Two custom slots sit
 * at size-3 and size-1 of the icon list. Choosing one calls onFirstCustomSelected or
 * onLastCustomSelected, and setFirstCustomName or setLastCustomName supply its name and bitmap.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.InitialPointLoader;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

/**
 * 測定点アイコンピッカー.
 */
public class PointIconPicker {
    private Context context;
    private Activity activity;
    private int mode = 0;   //0:Sub Only 1:Whole
    private String firstCustomName;
    private String lastCustomName;
    /**
     * Label ids for mode 1: one per loaded point entry, then four business-type labels and three
     * trailing labels.
     */
    private ArrayList<Integer> pointLabelIds;
    /**
     * Label ids for mode 0: the same point entries, followed only by the three trailing labels.
     */
    private ArrayList<Integer> pointLabelIdsShort;

    private AlertView dialog;
    private GridView iconGrid;  //icon selecter
    private TextView explanationText;
    private Button setButton;
    private ArrayList<Integer> iconIds;
    private IconResources assetCatalog;
    private InitialPointLoader pointDefinitions;
    private PointIconAdapter iconAdapter;
    /**
     * Grid position of the current choice; it stays -1 until an icon is tapped.
     */
    private int selectedIndex;

    public interface PickerListener {

        /**
         * 測点アイコンがアプリケーションの資材アイコンまたは特注アイコンは選択された時に通知されます.
         * @param icon アイコンファイル
         * @param label アイコンラベル(取得済みのテキスト)
         */
        void onNamedIconChosen(String icon, String label);

        /**
         * 一括定点設定登録時に選択された定点リストを通知します.
         * @param points 選択された測定点リスト
         */
        void onPointsLoaded(ArrayList<Item> points);

        /**
         * 単一定点登録の時に定点定義が生成された時に通知されます.
         * @param point 生成された測定点
         */
        void onPointCreated(Item point);

        /**
         * 特注アイコン第一が選択された時に通知されます.
         */
        void onFirstCustomSelected();

        /**
         * 特注アイコン第二が選択された時に通知されます.
         */
        void onLastCustomSelected();
    }

    private PickerListener listener;

    /**
     * アイコンピッカーコンストラクタ.
     * @param rootView 親View
     * @param context アプリケーションコンテキスト
     * @param activity アクティビティーコンテキスト
     * @param listener 測定点アイコンピッカー通知先
     * @param mode モード<br>0:Sub point only 1: Incloud business type point.
     */
    public PointIconPicker(View rootView, Context context, Activity activity, PickerListener listener, int mode) {

        this.context = context;
        this.activity = activity;
        this.listener = listener;

        iconIds = new ArrayList<Integer>();
        assetCatalog = new IconResources(this.context);
        pointDefinitions = new InitialPointLoader(this.context);

        String title, explanation;
        String[] iconResources;
        ArrayList<Integer> labelResources;

        this.mode = mode;
        // The label lists are built first so the mode branch below can pick one of them.
        this.buildLabelLists();
        if (mode == 1) { //Business type plus sub type icons
            title = this.context.getResources().getString(R.string.WD_r4_07);   //マイリスト
            explanation = this.context.getResources().getString(R.string.WD_r4_08);  //マイリスト 説明文
            iconResources = assetCatalog.getExtendedIcons();
            labelResources = this.pointLabelIds;
        } else {    //Sub type icon only
            title = this.context.getResources().getString(R.string.WD_r4_2_01);     //マイリスト 追加
            explanation = this.context.getResources().getString(R.string.WD_r4_2_02);   //マイリスト追加、説明
            iconResources = assetCatalog.getIcons();
            labelResources = this.pointLabelIdsShort;
        }

        dialog = new AlertView(context, activity);
        dialog.show(rootView, R.layout.layout_measurement_point_icon_setting, title, 16);

        //コピーを操作中はリソースに干渉しないよう
        String[] tempIcons = new String[iconResources.length];
        System.arraycopy(iconResources, 0, tempIcons, 0, iconResources.length);

        explanationText = (TextView)dialog.getChildView().findViewById(R.id.textViewMeasurementPointIconExplanation);
        setButton = (Button)dialog.getChildView().findViewById(R.id.buttonMeasurementPointIconSet);     //選択ボタン

        explanationText.setText(explanation);

        //set grid
        for (String iconName : tempIcons) {
            // Resolves each icon file name to a drawable id by name; a name with no matching
            // drawable yields 0.
            iconIds.add(this.dialog.getChildView().getResources().getIdentifier(iconName, "drawable", this.context.getPackageName()));
        }

        //アイコン選択グリッド 初期設定
        iconGrid = dialog.getChildView().findViewById(R.id.gridViewPointIcon);
        // The adapter receives the same iconIds list, so grid position i matches iconSource[i] and
        // the label at i.
        iconAdapter = new PointIconAdapter(this.context.getApplicationContext(), activity, R.layout.grid_items_pint_icon, iconIds, labelResources);
        iconGrid.setAdapter(iconAdapter);

        //圏外を選択しているようなものなのでfalseとする
        selectedIndex = -1;

        final String[] iconSource = iconResources; //on items click listener へ注入

        //アイコン選択グリッド クリリック
        iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
                // Only taps forwarded from an icon button carry this id; other item clicks are
                // ignored.
                if((int)id == R.id.imageButtonPointIcon) {

                    selectedIndex = position;
                    iconAdapter.setSelectedIndex(selectedIndex);
                    iconAdapter.notifyDataSetChanged();

                    // Example: with 10 icons, tapping index 7 calls onFirstCustomSelected and
                    // index 9 calls onLastCustomSelected. Other indices only move the check mark.
                    if (selectedIndex == (iconSource.length - 3)) {  //マニュアル(カスタム)
                        if (listener != null) {
                            listener.onFirstCustomSelected();
                        }
                    } else if (selectedIndex == (iconSource.length - 1)) {  //マニュアル(カスタム)
                        if (listener != null) {
                            listener.onLastCustomSelected();
                        }
                    }
                }
            }
        });

        //選択ボタン指定
        setButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v){
                // With no selection nothing is reported, but the dialog still closes below.
                if (selectedIndex != -1) { //有効な選択時のみ
                    IconResources iconResources = new IconResources(context);

                    if (mode == 1) { //business type plus sub type icon
                        // In mode 1, the four business-type labels produce a whole point list; any
                        // other position builds a single point.
                        if ((pointLabelIds.get(selectedIndex) == R.string.WD_NM_48) ||
                                (pointLabelIds.get(selectedIndex) == R.string.WD_NM_49) ||
                                (pointLabelIds.get(selectedIndex) == R.string.WD_NM_50) ||
                                (pointLabelIds.get(selectedIndex) == R.string.WD_NM_51)) {
                            createPointsOfType(pointLabelIds.get(selectedIndex));
                        } else {    //General points
                            commitPoint();
                        }
                    } else { //sub type icon only
                        //アイコン選択
                        if (selectedIndex == (iconIds.size() - 3)) {  //マニュアル(カスタム)
                            // A custom slot reports only once its name has been set. Otherwise
                            // nothing is sent and the dialog just closes.
                            if ((listener != null) && (!TextUtils.isEmpty(firstCustomName))) {
                                listener.onNamedIconChosen(iconResources.getIcons()[selectedIndex], firstCustomName);
                            }
                        } else if (selectedIndex == (iconIds.size() - 1)) {  //マニュアル(カスタム)
                            if ((listener != null) && (!TextUtils.isEmpty(lastCustomName))) {
                                listener.onNamedIconChosen(iconResources.getIcons()[selectedIndex], lastCustomName);
                            }
                        } else { //マニュアル以外
                            if (listener != null) {
                                // Built-in icons are reported with a null label.
                                listener.onNamedIconChosen(iconResources.getIcons()[selectedIndex], null);
                            }
                        }
                    }

                }
                // Runs on every press, whether or not a listener was called.
                dialog.dismiss();
            }
        });
    }

    //ラベルリソースリストの作成
    private void buildLabelLists() {

        ArrayList<String[]> poinList;

        InitialPointLoader iniLoader = new InitialPointLoader(this.context);
        poinList = iniLoader.loadPointList();
        this.pointLabelIds = new ArrayList<Integer>();
        this.pointLabelIdsShort = new ArrayList<Integer>();
        int resId;

        // Each loaded point entry adds the string id named by its first field to both lists, so
        // both lists share the same leading indices. Example: 5 entries give mode-1 labels with
        // points at 0-4, business types at 5-8 and trailing labels at 9-11. Mode-0 labels have
        // points at 0-4 and trailing labels at 5-7.
        for (String[] poin : poinList) {
            resId = this.context.getResources().getIdentifier(poin[0], "string", this.context.getPackageName());
            this.pointLabelIds.add(resId);
            this.pointLabelIdsShort.add(resId);
        }
        this.pointLabelIds.add(R.string.WD_NM_48);
        this.pointLabelIds.add(R.string.WD_NM_49);
        this.pointLabelIds.add(R.string.WD_NM_50);
        this.pointLabelIds.add(R.string.WD_NM_51);
        this.pointLabelIds.add(R.string.WD_BTN_32);
        this.pointLabelIds.add(R.string.WD_NM_45);
        this.pointLabelIds.add(R.string.WD_NM_52);
        this.pointLabelIdsShort.add(R.string.WD_BTN_32);
        this.pointLabelIdsShort.add(R.string.WD_NM_45);
        this.pointLabelIdsShort.add(R.string.WD_NM_52);

    }

    //指定された事業体タイプの定点リストを作成します.
    private void createPointsOfType(int typeSpecifier) {

        InitialPointLoader loader = new InitialPointLoader(this.context);
        ArrayList<Integer> list = new ArrayList<Integer>();
        ArrayList<Item> items = new ArrayList<Item>();

        int businessType;
        // Maps the chosen label to business type 0, 1 or 2; WD_NM_51, and any other id, falls to
        // 3.
        switch (typeSpecifier) {
            case R.string.WD_NM_48:
                businessType = 0;
                break;
            case R.string.WD_NM_49:
                businessType = 1;
                break;
            case R.string.WD_NM_50:
                businessType = 2;
                break;
            default:
                businessType = 3;
        }

        // Each code from the loader becomes one Item filled by loadFromList. The list is reported
        // even when empty.
        list = loader.loadBusinessTypeCodes(businessType);
        for (int seq : list) {
            items.add(new Item().loadFromList(seq, this.context));
        }
        if (this.listener != null) {
            this.listener.onPointsLoaded(items);
        }

    }

    //選択中の単一定点の登録
    private  void commitPoint() {

        IconResources iconResources = new IconResources(this.context);
        // dspecs is fetched for every position but read only by the final branch, where its fields
        // give the name resource, scale and offset.
        String[] dspecs = new InitialPointLoader(this.context).getPointInfo(selectedIndex);
        Item item = new Item();
        String [] iconFiles = assetCatalog.getExtendedIcons();

        // Positions are measured from the end of the extended icon list. size-3 and size-1 are the
        // custom slots and take the names set earlier; size-2 takes its file straight from the
        // extended list. All three start with scale and offset 0.
        if (selectedIndex == iconFiles.length - 3) {    //Custom (manual)
            item.setIconFile(firstCustomName);
            item.setLabel("");
            item.setSubtitle("");
            item.setScale(0);
            item.setOffset(0);

        } else if (selectedIndex == iconFiles.length - 2) { //User icon(マイリスト)
            item.setSubtitle("");
            item.setIconFile(iconResources.getExtendedIcons()[selectedIndex]);
            item.setScale(0);
            item.setOffset(0);
        } else if (selectedIndex == iconFiles.length - 1) { //Custom (manual)
            item.setIconFile(lastCustomName);
            item.setLabel("");
            item.setSubtitle("");
            item.setScale(0);
            item.setOffset(0);
        } else { //マニュアル以外
            // Resolves the point name resource by name. dspecs[1] and dspecs[2] must parse as
            // floats, or valueOf throws.
            String pointName = this.context.getResources().getString(this.context.getResources().getIdentifier(dspecs[0], "string", this.context.getPackageName()));
            item.setSubtitle(pointName);
            Float value = Float.valueOf(dspecs[1]);
            item.setScale(value);
            value = Float.valueOf(dspecs[2]);
            item.setOffset(value);
            // This branch takes its file from the short icon list at the same index as the grid
            // position.
            item.setIconFile(iconResources.getIcons()[selectedIndex]);
        }

        // A custom slot whose name was never set leaves the file empty, so the second-to-last
        // short icon is used instead.
        if (TextUtils.isEmpty(item.getIconFile())) {
            item.setIconFile(iconResources.getIcons()[iconResources.getIcons().length - 2]);
        }
        // The point belongs to the login user.
        item.setRank(AppPrefs.getInstance().getLoginUserSeq(this.context));		//for user id

        // All three branches make the same call, so whenever a listener is set the point is
        // reported for every position.
        if (selectedIndex == (iconIds.size() - 3)) {  //マニュアル(カスタム)
            if (listener != null) {
                listener.onPointCreated(item);
            }
        } else if (selectedIndex == (iconIds.size() - 1)) {  //マニュアル(カスタム)
            if (listener != null) {
                listener.onPointCreated(item);
            }
        } else { //マニュアル以外
            if (listener != null) {
                listener.onPointCreated(item);
            }
        }


    }

    /**
     * 特注第一アイコン名を設定します.
     * @param name 特注アイコン名
     */
    public void setFirstCustomName(String name) {
        // Stores the name that the set button later reports and redraws the grid with this icon in
        // the first custom slot. The adapter already exists because the constructor creates it.
        this.firstCustomName = name;
        this.iconAdapter.setSpecialIcon(name);
        this.iconAdapter.notifyDataSetChanged();
    }

    /**
     * 特注第二アイコン名を設定します.
     * @param name 特注アイコン名
     */
    public void setLastCustomName(String name) {
        // Same as setFirstCustomName, for the last custom slot.
        this.lastCustomName = name;
        this.iconAdapter.setLastIcon(name);
        this.iconAdapter.notifyDataSetChanged();
    }

}
