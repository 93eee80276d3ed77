/*
 * Feeds the test-course list from a list of Procedure objects that it shares with the fragment.
 * Entries with flag 0 are shown and any other flag value is hidden, so every visible row position
 * is turned into a list index through toDataIndex before use. A mode switches each row between a
 * delete button and a copy check box, and in copy mode at most one visible row is selected. A
 * confirmed delete only sets the entry's flag to 1, redraws the list and notifies the listener,
 * which handles any further sync.
 */
package jp.co.velrilor.biochemifa.lumitester.View.testcourse;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;

public class TestCourseAdapter extends BaseAdapter {

    /**
     * The reference passed in by the fragment is stored as is, so a flag change made here is seen
     * by the fragment's list too.
     */
    private ArrayList<Procedure> courses = null;
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * The visible row position of the copy selection, or -1 when nothing is selected. getView
     * compares it against its position argument, not against a list index.
     */
    private int selectedPosition = -1;
    private OptionMode mode = OptionMode.OPTION_DELETE;
    private Activity activity;
    private CourseDeleteListener listener;

    public enum OptionMode{
        OPTION_DELETE , OPTION_COPY
    }

    public TestCourseAdapter(Activity activity,Context context, ArrayList<Procedure> courses,CourseDeleteListener listener){
        this.context = context;
        this.courses = courses;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.listener = listener;
    }

    public int getSelectedPosition(){
        return this.selectedPosition;
    }

    // 表示中（flag=0）のコースのインデックスから、データのインデックスを返すメソッド
    public int toDataIndex(int index){
        // Walks the list, counts visible entries and returns the list index of the visible entry
        // numbered index. With flags [0,1,0,0] and index 1: entry 0 is visible but 1 > 0, so the
        // count becomes 1; entry 1 is skipped; entry 2 is visible and 1 <= 1, so 2 is returned.
        int resultIndex = 0;
        int realIndex = 0;
        while(true){
            if(resultIndex >= courses.size()){
                // Reached only when fewer than index+1 entries are visible; the number of visible
                // entries is returned in that case.
                return realIndex;
            }
            if(courses.get(resultIndex).getFlag() == 0){
                if(index <= realIndex){
                    break;
                }
                realIndex += 1;
            }

            resultIndex += 1;
        }
        return resultIndex;
    }

    public void setMode(OptionMode mode){
        this.mode = mode;
    }

    public OptionMode getMode(){
        return this.mode;
    }

    /**
     * Tapping the row that is already selected clears the selection, so at most one row is ever
     * selected.
     */
    public void toggleSelection(int index){
        if(index == this.selectedPosition){
            this.selectedPosition = -1;
        }else{
            this.selectedPosition = index;
        }
    }

    @Override
    public int getCount() {
        // Only flag 0 entries are counted, so a course flagged by a delete leaves the list but
        // stays in the data.
        int count = 0;
        for(int i = 0; i< courses.size(); i++){
            if(courses.get(i).getFlag() == 0){
                count += 1;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        return courses.get(toDataIndex(i));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on each call, and the view passed in is not reused.
        view = inflater.inflate(R.layout.list_test_course, viewGroup, false);

        // コース名を表示
        TextView courseName = view.findViewById(R.id.textViewTestCourseName);
        courseName.setText(this.courses.get(toDataIndex(i)).getTitle());

        // コースの送信ステータスを表示
        if(this.courses.get(toDataIndex(i)).getVersion() == 1){
            ImageView sendMark = view.findViewById(R.id.imageViewCourseSend);
            sendMark.setVisibility(View.VISIBLE);
        }else{
            ImageView sendMark = view.findViewById(R.id.imageViewCourseSend);
            sendMark.setVisibility(View.INVISIBLE);
        }

        // 表示名を表示
        TextView displayName = view.findViewById(R.id.textViewDisplayName);
        displayName.setText(this.courses.get(toDataIndex(i)).getNote());

        // チェックボックス、削除ボタンの表示切替
        if(this.mode == OptionMode.OPTION_COPY){
            CheckBox checkBox = view.findViewById(R.id.checkBoxCourseCopy);
            checkBox.setVisibility(View.VISIBLE);
            ImageButton deleteButton = view.findViewById(R.id.imageButtonCourseDelete);
            deleteButton.setVisibility(View.INVISIBLE);
            // The check box ignores taps, so the list's item click receives them and toggles the
            // selection. The checked state comes only from selectedPosition.
            checkBox.setClickable(false);
            if(i == this.selectedPosition){
                CheckBox copyCheck = view.findViewById(R.id.checkBoxCourseCopy);
                copyCheck.setChecked(true);
            }else{
                CheckBox copyCheck = view.findViewById(R.id.checkBoxCourseCopy);
                copyCheck.setChecked(false);
            }
        }else{
            CheckBox checkBox = view.findViewById(R.id.checkBoxCourseCopy);
            checkBox.setVisibility(View.INVISIBLE);

            ImageButton deleteButton = view.findViewById(R.id.imageButtonCourseDelete);
            deleteButton.setVisibility(View.VISIBLE);

            ImageButton imageButton = view.findViewById(R.id.imageButtonCourseDelete);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialog dialog = new ConfirmDialog("", context.getString(R.string.WD_CHK_22), new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onPositive() {
                            // コースに削除フラグ（flag=1）を設定する
                            courses.get(toDataIndex(i)).setFlag((byte)(1));
                            // The redraw drops the row because getCount and toDataIndex now skip
                            // the flagged entry.
                            notifyDataSetChanged();
                            if(listener != null){
                                listener.onCourseDeleted();
                            }
                        }
                        @Override
                        public void onNegative() {
                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                    dialog.show(activity.getFragmentManager(), "dialog");
                }
            });
        }
        return view;
    }

    public interface CourseDeleteListener{
        void onCourseDeleted();
    }
}
