/*
 * Opens an alert that lists every license name from LicenseCatalog. When a row is tapped, it
 * highlights that row and shows the license's full text in a text view inside the same alert. List
 * positions map straight onto catalog rows because the name array is filled in index order from 0
 * to getCount() minus 1. The instance registers itself as the list's item click listener.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.copyright;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

public class CopyrightDialog implements AdapterView.OnItemClickListener {

    private Context context;
    private Activity activity;
    private CopyrightAdapter adapter;
    private AlertView dialog;
    LicenseCatalog catalog;
    /**
     * AlertView close event listener
     */
    private AlertView.AlertViewCloseListener closeListener = new AlertView.AlertViewCloseListener() {
        @Override
        public void onButtonClick() {

        }
    };

    public CopyrightDialog(View v, Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.dialog = new AlertView(context, activity);
        this.dialog.show(v, R.layout.layout_copyright, context.getResources().getString(R.string.WD_h10_07), 16);
        this.dialog.setAlertViewCloseEvent(this.closeListener);
        ListView listView = (ListView) this.dialog.getChildView().findViewById(R.id.listViewCopyright);
        this.catalog = new LicenseCatalog();
        String[] items = new String[catalog.getCount()];
        for(int i =0; i<items.length;i++) {
            items[i] = catalog.getName(i);
        }
        this.adapter = new CopyrightAdapter(this.context, R.layout.list_copyright, items);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Joins the lines with \n and returns the text read so far on any exception, including an
     * unknown row whose stream is null, which yields an empty string.
     */
    private String readLicenseText(int row) {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {

            InputStream stream = catalog.openLicenseStream(this.context, row);
            InputStreamReader streamReader = new InputStreamReader(stream);
            reader = new BufferedReader(streamReader);
            String line = null;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(reader != null){
                try{
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return text.toString();
    }

    public void showDetails(int row) {
        // Looked up on each call; the alert layout must contain this id or setText throws
        // NullPointerException.
        TextView textViewCopyrightDetails = (TextView) this.dialog.getChildView().findViewById(R.id.textViewCopyrightDetails);
        textViewCopyrightDetails.setText(this.readLicenseText(row));

    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selection is stored before notifyDataSetChanged so the redraw colours the tapped row
        // and resets the others to white.
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();

        showDetails(position);
    }

}
