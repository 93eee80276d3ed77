/*
 * Adapts a list of Procedure entries for a list view, showing only entries whose flag is 0.
 * getCount counts those entries, and getItem and getView turn a list position into an index in
 * courses through getVisibleIndex. setSelectedPosition marks one list position, which getView
 * highlights.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.testcourse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;

// <editor-fold desc="カスタムアダプタ">

public class CourseAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference, so changes to it show on the next redraw.
     */
    private ArrayList<Procedure> courses;

    // Maps a position among flag-0 courses to its index in courses
    public int getVisibleIndex(int index) {
        // Example: flags [1, 0, 0] with index 1 skip entry 0, count entry 1 and return 2. When
        // index is not below the number of flag-0 entries, the loop ends and that number is
        // returned instead of an index.
        int i = 0;
        int count = 0;
        for (; i < courses.size(); i++) {
            if (courses.get(i).getFlag() != 0) continue;
            if (index <= count) {
                return i;
            }
            count++;
        }
        return count;
    }

    /**
     * A list position, compared with the position given to getView, not an index in courses.
     */
    private int selectedPosition = 0;
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public CourseAdapter(Context context, ArrayList<Procedure> courses) {
        this.context = context;
        this.courses = courses;
    }

    @Override
    public int getCount() {
        // Must agree with getVisibleIndex on which entries count, or rows would map to the wrong
        // entries.
        int c = 0;
        for (int i = 0; i < courses.size(); i++) {
            if (courses.get(i).getFlag() == 0) {
                c++;
            }
        }
        return c;
    }

    @Override
    public Object getItem(int i) {
        return courses.get(getVisibleIndex(i));
    }

    @Override
    public long getItemId(int i) {
        // Returns the list position, not the index in courses.
        return i;
    }

    /**
     * Inflates a new row on every call and ignores the recycled view.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        //LayoutInflaterの作成
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //res/layout/list_test_course.xmlをViewオブジェクトに変換
        View rowView = layoutInflater.inflate(R.layout.list_test_course, null);

        // textViewの取得
        // コースの名前を設定
        ((TextView)rowView.findViewById(R.id.textViewTestCourseName)).setText(courses.get(getVisibleIndex(i)).getTitle());
        // コースが送信されたものか判定し送信ボタンの表示/非表示を設定する
        if (courses.get(getVisibleIndex(i)).getVersion() == 1) {
            ((ImageView)rowView.findViewById(R.id.imageViewCourseSend)).setVisibility(View.VISIBLE);
        } else {
            ((ImageView)rowView.findViewById(R.id.imageViewCourseSend)).setVisibility(View.INVISIBLE);
        }
        ((TextView)rowView.findViewById(R.id.textViewDisplayName)).setText(courses.get(getVisibleIndex(i)).getNote());

        // 削除ボタンを画面より消す
        ((ImageButton)rowView.findViewById(R.id.imageButtonCourseDelete)).setVisibility(View.GONE);

        // With the default of 0, the first visible row starts highlighted.
        if (selectedPosition == i) {
            ((TextView)rowView.findViewById(R.id.textViewTestCourseName)).setTextColor(ContextCompat.getColor(context, R.color.color75_191_255));
        } else {
            ((TextView)rowView.findViewById(R.id.textViewTestCourseName)).setTextColor(ContextCompat.getColor(context, R.color.colorSlateGrey));
        }

        return rowView;
    }
}

// </editor-fold>
