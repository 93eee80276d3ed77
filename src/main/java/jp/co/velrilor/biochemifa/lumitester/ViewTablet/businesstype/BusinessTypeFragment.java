/*
 * Lets the user pick one of four business types during new registration, then seeds the logged-in
 * user's measurement points from that type's raw resource list. The image buttons set selectedType
 * and swap icons and label colors so that one choice is highlighted, starting with the fourth. The
 * Next button runs saveBusinessType, which calls loadBusinessTypes to read the matching raw file.
 * It builds one Item per line and stores them only when the user has no points yet, then asks the
 * host activity to show page 2.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.businesstype;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.NewRegisterCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.util.FileStorage;

public class BusinessTypeFragment extends CommonFragment implements View.OnClickListener {
    private ImageButton foodFactoryButton;
    private ImageButton hospitalButton;
    private ImageButton kitchenButton;
    private ImageButton otherBusinessesButton;
    private TextView foodFactoryLabel;
    private TextView hospitalLabel;
    private TextView kitchenLabel;
    private TextView otherBusinessesLabel;
    private Button nextButton;

    /**
     * Index of the chosen type, 0 to 3. It picks the raw file in loadBusinessTypes and indexes the
     * display names in saveBusinessType, and it starts at 3 to match the option highlighted in
     * onCreateView.
     */
    private int selectedType = 3;

    /**
     * Each select helper shows the pressed icon and focus color, and each deselect helper restores
     * the plain icon and grey text; every click handler calls one select and three deselects.
     */
    private void selectFoodFactory() {
        foodFactoryButton.setImageResource(R.drawable.ic_food_factory_pressed);
        foodFactoryLabel.setTextColor(getResources().getColor(R.color.colorSkyBlueFocus));
    }

    private void deselectFoodFactory() {
        foodFactoryButton.setImageResource(R.drawable.ic_factory);
        foodFactoryLabel.setTextColor(getResources().getColor(R.color.colorCharcoalGrey));
    }

    private void selectHospital() {
        hospitalButton.setImageResource(R.drawable.ic_hospital_pressed);
        hospitalLabel.setTextColor(getResources().getColor(R.color.colorSkyBlueFocus));
    }

    private void deselectHospital() {
        hospitalButton.setImageResource(R.drawable.ic_hospital);
        hospitalLabel.setTextColor(getResources().getColor(R.color.colorCharcoalGrey));
    }

    private void selectKitchen() {
        kitchenButton.setImageResource(R.drawable.ic_kitchen_pressed);
        kitchenLabel.setTextColor(getResources().getColor(R.color.colorSkyBlueFocus));
    }

    private void deselectKitchen() {
        kitchenButton.setImageResource(R.drawable.ic_kitchen);
        kitchenLabel.setTextColor(getResources().getColor(R.color.colorCharcoalGrey));
    }

    private void selectOtherBusinesses() {
        otherBusinessesButton.setImageResource(R.drawable.ic_otherbusinesses_pressed);
        otherBusinessesLabel.setTextColor(getResources().getColor(R.color.colorSkyBlueFocus));
    }

    private void deselectOtherBusinesses() {
        otherBusinessesButton.setImageResource(R.drawable.ic_otherbusinesses);
        otherBusinessesLabel.setTextColor(getResources().getColor(R.color.colorCharcoalGrey));
    }

    /**
     * Builds the default point list for selectedType and persists it, but leaves any points the
     * user already has untouched.
     */
    private void saveBusinessType() {
        //選択した業種の初期ポイント一覧をロード
        ArrayList<String> fileNames = loadBusinessTypes();

        //各業種の表示名
        String[] businessTypeNames = {
                getContext().getResources().getString(R.string.WD_r3_02),
                getContext().getResources().getString(R.string.WD_r3_03),
                getContext().getResources().getString(R.string.WD_r3_04),
                getContext().getResources().getString(R.string.WD_r3_05)
        };

        //デフォルトのポイントリストを生成
        ArrayList<Item> measurePoints = new ArrayList<>();

        for(int i=0; i < fileNames.size(); i++) {
            // The id is the text before the first comma of the line, so a line such as "12,abc"
            // yields id 12.
            int id = Integer.parseInt(fileNames.get(i).split(",")[0]);
            try {
                // The template Item is looked up by id and copied, and the edits below are made on
                // the returned copy; a failed clone is only logged and that line adds no point.
                Item point = new Item().loadFromList(id, getContext()).copy();
                point.setRank(AppPrefs.getInstance().getLoginUserSeq(getContext()));
                // Every point gets the same title, the display name of the chosen type; for
                // example, selectedType 0 takes the first of the four strings.
                point.setTitle(businessTypeNames[selectedType]);
                measurePoints.add(point);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        //測定ポイントが未登録の場合のみ登録
        MeasurePointController mPointController = new MeasurePointController(getContext());
        ArrayList<Item> list = mPointController.loadMeasurePoints(AppPrefs.getInstance().getLoginUserSeq(getContext()));
        // A null or empty result counts as no points; otherwise the list built above is dropped
        // without being stored.
        if(list == null || list.size() == 0) {
            mPointController.storeMeasurePoints(measurePoints);
        }
    }

    /**
     * Reads the raw resource for selectedType and returns its non-empty lines in order. It returns
     * null when selectedType is outside 0 to 3, because then no stream is opened.
     */
    private ArrayList<String> loadBusinessTypes() {
        //リソースを読み込み
        InputStream in = null;
        switch(selectedType) {
            case 0: in = getActivity().getResources().openRawResource(R.raw.business_type1); break;
            case 1: in = getActivity().getResources().openRawResource(R.raw.business_type2); break;
            case 2: in = getActivity().getResources().openRawResource(R.raw.business_type3); break;
            case 3: in = getActivity().getResources().openRawResource(R.raw.business_type4); break;
        }

        //業種リストから配列を取り出す
        ArrayList<String> businessTypes = null;

        if(in != null) {
            FileStorage fs = new FileStorage();
            // Splits the whole stream text on the system line separator, and the loop below skips
            // empty lines between entries.
            String[] str = fs.readStreamToString(in).split(System.getProperty("line.separator"));
            businessTypes = new ArrayList<>();
            for(int i=0; i < str.length; i++) {
                if(!str[i].equals("")) {
                    businessTypes.add(str[i]);
                }
            }
        }

        return businessTypes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires the Next and type buttons, and shows the default selection
        // before returning the view.
        View v = inflater.inflate(R.layout.layout_set_business_type, container, false);

        nextButton = (Button)v.findViewById(R.id.buttonBusinessTypeNext);
        nextButton.setOnClickListener(this);
        nextButton.setText(getResources().getString(R.string.WD_BTN_02));

        foodFactoryButton = (ImageButton)v.findViewById(R.id.imageButtonFoodFactory);
        hospitalButton = (ImageButton)v.findViewById(R.id.imageButtonHospital);
        kitchenButton = (ImageButton)v.findViewById(R.id.imageButtonKitchen);
        otherBusinessesButton = (ImageButton)v.findViewById(R.id.imageButtonOtherBusinesses);

        foodFactoryLabel = (TextView)v.findViewById(R.id.textViewFoodFactory);
        hospitalLabel = (TextView)v.findViewById(R.id.textViewHospital);
        kitchenLabel = (TextView)v.findViewById(R.id.textViewKitchen);
        otherBusinessesLabel = (TextView)v.findViewById(R.id.textViewOtherBusinesses);

        //その他の業種を最初から選択状態にしておく
        selectOtherBusinesses();

        // Each type button stores its own index and updates all four icons, so only the clicked
        // one stays highlighted.
        foodFactoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = 0;
                selectFoodFactory();
                deselectHospital();
                deselectKitchen();
                deselectOtherBusinesses();
            }
        });

        hospitalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = 1;
                deselectFoodFactory();
                selectHospital();
                deselectKitchen();
                deselectOtherBusinesses();
            }
        });

        kitchenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = 2;
                deselectFoodFactory();
                deselectHospital();
                selectKitchen();
                deselectOtherBusinesses();
            }
        });

        otherBusinessesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = 3;
                deselectFoodFactory();
                deselectHospital();
                deselectKitchen();
                selectOtherBusinesses();
            }
        });

        return v;
    }

    /**
     * Only the Next button uses this listener, since the type buttons have their own. Saving runs
     * before the page change so the points exist first, and the cast requires the host activity to
     * be a NewRegisterCommonActivity.
     */
    @Override
    public void onClick(View v) {
        //選択した業種を初期データとして保存して次へ進む
        saveBusinessType();
        ((NewRegisterCommonActivity)getActivity()).changePage(2);
    }
}
