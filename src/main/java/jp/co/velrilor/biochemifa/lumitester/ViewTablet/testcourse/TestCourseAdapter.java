/*
 * Adapts a course list to a ListView while hiding every course whose flag is not 0. getCount
 * counts only the flag-0 entries, and getRealPosition maps a visible row back to its index in the
 * full list for getItem and getView. Confirming a row's delete sets that course's flag to 1
 * instead of removing it, so the shared list keeps its size and the row drops out when the list
 * redraws.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.testcourse;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;

public class TestCourseAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context;
    private Activity activity;
    private ArrayList<Procedure> courses;

    public TestCourseAdapter(Activity activity, Context context, ArrayList<Procedure> list) {
        this.context = context;
        this.courses = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }

    /**
     * Walks the list counting flag-0 entries and returns the index of the entry at the given
     * visible position. E.g. flags 0,1,0 and position 1: index 0 raises the count to 1, index 1 is
     * skipped, and index 2 matches and returns 2. When nothing matches it returns the visible
     * count instead of an index.
     */
    public int getRealPosition(int position) {
        int realPosition = 0;
        for (int index = realPosition; index < courses.size(); index++) {
            if (courses.get(index).getFlag() == (byte) 0x00) {
                if (position <= realPosition) return index;
                realPosition++;
            }
        }
        return realPosition;
    }

    @Override
    public int getCount() {
        int c = 0;
        for (int i = 0; i < courses.size(); i++) {
            if (courses.get(i).getFlag() == (byte) 0x00) c++;
        }
        return c;
    }

    @Override
    public Object getItem(int position) {
        return courses.get(getRealPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids are visible positions, so an item's id changes when an earlier course is hidden.
        return (long) position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_test_course, parent, false);

        ((TextView)v.findViewById(R.id.textViewTestCourseName)).setText(courses.get(getRealPosition(position)).getTitle());
        // Version 1 shows the send icon; any other value hides it but keeps its space in the row.
        if (courses.get(getRealPosition(position)).getVersion() == 1) {
            ((ImageView)v.findViewById(R.id.imageViewCourseSend)).setVisibility(View.VISIBLE);
        } else {
            ((ImageView)v.findViewById(R.id.imageViewCourseSend)).setVisibility(View.INVISIBLE);
        }
        ((TextView) v.findViewById(R.id.textViewDisplayName)).setText(courses.get(getRealPosition(position)).getNote());
        ((ImageButton) v.findViewById(R.id.imageButtonCourseDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is fixed when the row is built and is mapped through getRealPosition
                // again only when the user confirms.
                new ConfirmDialog("", context.getString(R.string.WD_CHK_22), new ConfirmDialog.ConfirmDialogCallback() {
                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onPositive() {
                        // delete
                        courses.get(getRealPosition(position)).setFlag((byte)0x01);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).show(activity.getFragmentManager(), "dialog");
            }
        });
        return v;
    }
}
