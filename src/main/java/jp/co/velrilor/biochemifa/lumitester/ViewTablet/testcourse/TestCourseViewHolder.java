/*
 * Caches the widgets of one RecyclerView row, looking each up by id once in the constructor so
 * binding code reads them from public fields instead of searching the view again.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.testcourse;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.velrilor.biochemifa.lumitester.R;

public class TestCourseViewHolder extends RecyclerView.ViewHolder {
    public EditText nameEditText;
    public TextView nameTextView;
    public ImageButton iconButton;

    public TestCourseViewHolder(View v) {
        super(v);
        nameEditText = (EditText) v.findViewById(R.id.editTextPointName);
        nameTextView = (TextView) v.findViewById(R.id.textViewDisplayPointName);
        iconButton = (ImageButton) v.findViewById(R.id.imageButtonMeasurementPointIcon);
        trashButton = (ImageButton) v.findViewById(R.id.imageButtonMeasurementPointTrush);
    }

    /**
     * Declared after the constructor but still set there, because a field without an initializer
     * keeps whatever the constructor assigns.
     */
    public ImageButton trashButton;

}
