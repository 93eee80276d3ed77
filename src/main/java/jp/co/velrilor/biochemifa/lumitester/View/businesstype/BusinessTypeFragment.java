/*
 * Lets the user pick one of four business types and, on the base button, registers that type's
 * default measurement points for the logged-in user before moving on to pairing. onCreateView
 * inflates the screen, highlights "other businesses" and wires four image buttons. Each button
 * sets selectedType and repaints all four icon and label pairs so that one stands highlighted.
 * onButtonClicked then calls initMeasurementPoints, which reads the raw master file chosen by
 * selectedType through readBusinessTypes. It builds one Item per line and stores the list only
 * when the user has no points yet.
 */
package jp.co.velrilor.biochemifa.lumitester.View.businesstype;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.measurementpoint.PairingFragment;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.util.FileStorage;

public class BusinessTypeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Icon buttons for the four business types; each has a matching label whose color changes
     * together with it.
     */
    private ImageButton buttonFoodFactory;
    private ImageButton buttonHospital;
    private ImageButton buttonKitchen;
    private ImageButton buttonOtherBusinesses;

    private TextView textFoodFactory;
    private TextView textHospital;
    private TextView textKitchen;
    private TextView textOtherBusinesses;

    /**
     * Index 0..3 for food factory, hospital, kitchen, other businesses. It selects both the raw
     * file in readBusinessTypes and the name in initMeasurementPoints. The default 3 must match
     * the highlightOtherBusinesses() call in onCreateView().
     */
    private int selectedType = 3;


    /**
     * Each highlight and reset pair swaps one button to its pressed or normal drawable and its
     * label to the focus or grey color; the click handlers call one highlight and three resets, so
     * exactly one type looks selected.
     */
    private void highlightFoodFactory()
    {
        buttonFoodFactory.setImageResource(R.drawable.ic_food_factory_pressed);
        textFoodFactory.setTextColor(getResources().getColor(R.color.colorSkyBlueFocus));
    }

    private void resetFoodFactory()
    {
        buttonFoodFactory.setImageResource(R.drawable.ic_factory);
        textFoodFactory.setTextColor(getResources().getColor(R.color.colorCharcoalGrey));
    }


    private void highlightHospital()
    {
        buttonHospital.setImageResource(R.drawable.ic_hospital_pressed);
        textHospital.setTextColor(getResources().getColor(R.color.colorSkyBlueFocus));
    }

    private void resetHospital()
    {
        buttonHospital.setImageResource(R.drawable.ic_hospital);
        textHospital.setTextColor(getResources().getColor(R.color.colorCharcoalGrey));
    }


    private void highlightKitchen()
    {
        buttonKitchen.setImageResource(R.drawable.ic_kitchen_pressed);
        textKitchen.setTextColor(getResources().getColor(R.color.colorSkyBlueFocus));
    }

    private void resetKitchen()
    {
        buttonKitchen.setImageResource(R.drawable.ic_kitchen);
        textKitchen.setTextColor(getResources().getColor(R.color.colorCharcoalGrey));
    }


    private void highlightOtherBusinesses()
    {
        buttonOtherBusinesses.setImageResource(R.drawable.ic_otherbusinesses_pressed);
        textOtherBusinesses.setTextColor(getResources().getColor(R.color.colorSkyBlueFocus));
    }

    private void resetOtherBusinesses()
    {
        buttonOtherBusinesses.setImageResource(R.drawable.ic_otherbusinesses);
        textOtherBusinesses.setTextColor(getResources().getColor(R.color.colorCharcoalGrey));
    }



    /**
     * Builds the default points for the chosen type and saves them only if the logged-in user has
     * none yet.
     */
    private void initMeasurementPoints()
    {
        //選択した業態の測定ポイントを登録する。
        //ただし、測定ポイントが存在済みの場合は登録を行わない。


        ArrayList<String> businessTypes = readBusinessTypes();              //業態マスタ読み込み
        // Display names in index order 0..3; selectedType picks the one written as every item's
        // title.
        final String[] businessType = new String[]{
            getContext().getResources().getString(R.string.WD_r3_02),
            getContext().getResources().getString(R.string.WD_r3_03),
            getContext().getResources().getString(R.string.WD_r3_04),
            getContext().getResources().getString(R.string.WD_r3_05)
        };


        ArrayList<Item> itemList = new ArrayList<>();

        // Each master line starts with a numeric id before the first comma; the other fields on
        // the line are not read here.
        for(int c = 0; c < businessTypes.size(); c++)
        {
            String[] lineData = businessTypes.get(c).split(",");
            int businessTypeId = Integer.parseInt(lineData[0]);             //業態マスタの種別コード

            try
            {
                // loadFromList fills an Item for that id, and the fields below are set on the
                // instance returned by copy(), not on the loaded one.
                Item aboutItem = (new Item()).loadFromList(businessTypeId, getContext()).copy();

                // The rank field carries the login user sequence, the same value used below to
                // look up existing points.
                aboutItem.setRank(AppPrefs.getInstance().getLoginUserSeq(getContext()));     //測定ポイントマスタのユーザーシーケンス

                aboutItem.setTitle(businessType[selectedType]);             //選択した業態名
                itemList.add(aboutItem);

            }
            catch (CloneNotSupportedException e)
            {
                // A line whose item cannot be copied is skipped, and the remaining lines are still
                // added.
                e.printStackTrace();
            }
        }

        MeasurePointController control = new MeasurePointController(getContext());
        ArrayList<Item> items = control.loadMeasurePoints(AppPrefs.getInstance().getLoginUserSeq(getContext()));

        // Null and empty both mean no points are registered; if any exist, itemList is discarded,
        // so picking another type later never overwrites earlier points.
        if((items == null) || (items.size() == 0)) control.storeMeasurePoints(itemList);
    }



    /**
     * Returns the non-empty lines of the raw file for selectedType; for a value outside 0..3 no
     * stream is opened and null is returned.
     */
    private ArrayList<String> readBusinessTypes()
    {
        ArrayList<String> businessTypes = null;
        InputStream is = null;

        if (selectedType == 0) {
            is = getActivity().getResources().openRawResource(R.raw.business_type1);
        } else if (selectedType == 1) {
            is = getActivity().getResources().openRawResource(R.raw.business_type2);
        } else if (selectedType == 2) {
            is = getActivity().getResources().openRawResource(R.raw.business_type3);
        } else if (selectedType == 3) {
            is = getActivity().getResources().openRawResource(R.raw.business_type4);
        }

        if(is != null) {
            FileStorage reader = new FileStorage();
            businessTypes = new ArrayList<>();

            String storage = reader.readStreamToString(is);
            // Lines are split on the platform line separator, and blank entries, such as one left
            // by a trailing newline, are dropped below.
            String splitBy = System.getProperty("line.separator");
            String[] businesstype = storage.split(splitBy);

            for (String businessType : businesstype) {
                if(!businessType.equals("")) businessTypes.add(businessType);
            }
        }

        return businessTypes;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment builds the frame and this screen's layout goes into contentLayout; the
        // lookups below use the returned view so they find controls inside it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // コンテンツ領域にViewを追加
        getLayoutInflater().inflate(R.layout.layout_set_business_type, contentLayout);

        setButtonText(getResources().getString(R.string.WD_BTN_02));
        getActivity().setTitle(R.string.WD_REG_02);

        setBaseBackground(R.color.colorWhiteTwo);
        setContentBackground(R.color.colorWhiteTwo);

        buttonFoodFactory = view.findViewById(R.id.imageButtonFoodFactory);
        buttonHospital = view.findViewById(R.id.imageButtonHospital);
        buttonKitchen = view.findViewById(R.id.imageButtonKitchen);
        buttonOtherBusinesses = view.findViewById(R.id.imageButtonOtherBusinesses);

        textFoodFactory = view.findViewById(R.id.textViewFoodFactory);
        textHospital = view.findViewById(R.id.textViewHospital);
        textKitchen = view.findViewById(R.id.textViewKitchen);
        textOtherBusinesses = view.findViewById(R.id.textViewOtherBusinesses);

        // The initial highlight matches the default selectedType of 3.
        highlightOtherBusinesses();


        buttonFoodFactory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler sets the index before repainting, so a later confirm reads the same
                // type that is shown highlighted.
                selectedType = 0;

                highlightFoodFactory();
                resetHospital();
                resetKitchen();
                resetOtherBusinesses();
            }
        });

        buttonHospital.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = 1;

                resetFoodFactory();
                highlightHospital();
                resetKitchen();
                resetOtherBusinesses();
            }
        });

        buttonKitchen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = 2;

                resetFoodFactory();
                resetHospital();
                highlightKitchen();
                resetOtherBusinesses();
            }
        });

        buttonOtherBusinesses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedType = 3;

                resetFoodFactory();
                resetHospital();
                resetKitchen();
                highlightOtherBusinesses();
            }
        });

        return view;
    }


    @Override
    protected void onButtonClicked()
    {
        // Points are registered while this fragment is still attached, because
        // initMeasurementPoints needs getContext and getActivity; only after that is the screen
        // replaced by pairing.
        super.onButtonClicked();

        initMeasurementPoints();

        ((CommonActivity)getActivity()).replaceFragment(new PairingFragment());
    }
}
