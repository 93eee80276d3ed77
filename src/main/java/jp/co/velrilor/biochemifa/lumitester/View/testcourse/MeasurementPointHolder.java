/*
 * Holds the four views of one measurement-point row so that a RecyclerView adapter can bind the
 * row without searching its layout again.
 */
package jp.co.velrilor.biochemifa.lumitester.View.testcourse;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.velrilor.biochemifa.lumitester.R;

public class MeasurementPointHolder extends RecyclerView.ViewHolder{

    // 測定点名
    public EditText pointNameEdit;
    // 測定点のアイコンボタン
    public ImageButton iconButton;
    // ゴミ箱アイコン
    public ImageButton trashButton;
    // 表示用の測定点名
    public TextView pointNameText;

    /**
     * Each child view is looked up once from the inflated row. If the row layout lacks one of
     * these ids, findViewById gives null for that field.
     */
    public MeasurementPointHolder(View itemView){
        super(itemView);
        pointNameEdit = (EditText)itemView.findViewById(R.id.editTextPointName);
        pointNameText = (TextView)itemView.findViewById(R.id.textViewDisplayPointName);
        iconButton = (ImageButton)itemView.findViewById(R.id.imageButtonMeasurementPointIcon);
        trashButton = (ImageButton)itemView.findViewById(R.id.imageButtonMeasurementPointTrush);
    }
}
