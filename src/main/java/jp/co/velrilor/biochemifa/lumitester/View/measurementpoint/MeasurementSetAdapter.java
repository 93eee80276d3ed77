/*
 * Binds a list of MeasurementSet objects to editable rows, each with a name field, a clear button
 * and a trash button. setSets keeps the caller's list instead of copying it, so names typed into a
 * row are written straight into the set objects the editor holds. A row writes back to its set
 * only while its field has focus, because the text watcher is attached when focus is gained and
 * removed when it is lost; the initial setText therefore leaves the model alone. Trash taps are
 * forwarded to the ListView as item clicks, so the ListView's item click listener can tell them
 * apart by the view id.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementpoint;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

public class MeasurementSetAdapter extends BaseAdapter {
    private ArrayList<MeasurementSet> sets;
    private LayoutInflater inflater = null;

    public MeasurementSetAdapter(Context context) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sets = new ArrayList<>();
    }

    class ViewHolder {
        ImageButton trashButton;
        ImageButton clearButton;
        EditText nameEdit;
    }

    public void setSets(ArrayList<MeasurementSet> sets) {
        this.sets = sets;
    }

    @Override
    public int getCount() {
        return sets.size();
    }

    @Override
    public Object getItem(int position) {
        return sets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        // A new row is inflated on every call and the recycled view is ignored, so each row gets
        // fresh listeners bound to its own position.
        final ViewHolder holder = new ViewHolder();
        view = inflater.inflate(R.layout.list_measurement_set_edit, parent, false);

        holder.nameEdit = (EditText) view.findViewById(R.id.textViewSetName);
        // Names are capped at 18 characters.
        InputFilter filterLength = new InputFilter.LengthFilter(18);
        holder.nameEdit.setFilters(new InputFilter[] {filterLength});

        holder.trashButton = (ImageButton) view.findViewById(R.id.imageButtonSetListTrash);
        holder.clearButton = (ImageButton) view.findViewById(R.id.imageButtonClearSetName);

        bindClearButton(holder.clearButton, holder.nameEdit);

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on each change while the field is focused, storing the whole current text
                // as the set's name.
                sets.get(position).setName(s.toString());
                // The clear button is toggled only when s has the same hashCode as the field's
                // current text.
                if (holder.nameEdit.getText().hashCode() == s.hashCode()) {
                    if (!TextUtils.isEmpty(holder.nameEdit.getText())) {
                        setButtonVisible(holder.clearButton, true);
                    } else {
                        setButtonVisible(holder.clearButton, false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        holder.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(holder.nameEdit.getText())) {
                        holder.clearButton.setVisibility(View.VISIBLE);

                    }
                    holder.nameEdit.addTextChangedListener(textWatcher);
                } else {
                    holder.nameEdit.removeTextChangedListener(textWatcher);
                    // Together with the focus-gain branch, this keeps the clear button visible
                    // only on the focused row.
                    holder.clearButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        holder.nameEdit.setText(sets.get(position).getName());

        // Passes the trash button itself as the clicked view and its id as the row id; the parent
        // must be a ListView for the cast to succeed.
        holder.trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ListView)parent).performItemClick(view, position, R.id.imageButtonSetListTrash);
            }
        });

        return view;
    }

    private void bindClearButton(final ImageButton clearButton, final EditText nameEdit) {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing a focused field fires the watcher, which stores an empty name and hides
                // this button.
                nameEdit.setText(null);
            }
        });
    }

    private void setButtonVisible(final ImageButton clearButton , boolean isValid) {
        int value = View.INVISIBLE;
        if (isValid) {
            value = View.VISIBLE;
        }
        clearButton.setVisibility(value);
    }
}
