/*
 * Binds ProcedureStep entries to RecyclerView rows that show a round-cropped icon, a tag and a
 * subtitle. Row clicks and trash-button clicks go to a CourseClickListener, and setClickable can
 * block both without rebinding.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.testcourse;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.ProcedureStep;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

public class CoursePointAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<ProcedureStep> items;
    private PhotoManager bitmapHelper;
    private CourseClickListener listener;
    /**
     * Read when each click happens, so setClickable also affects rows that are already bound.
     */
    private boolean clickable = true;

    public CoursePointAdapter(Activity activity, Context context, ArrayList<ProcedureStep> items, CourseClickListener listener) {
        this.context = context;
        this.items = items;
        // One PhotoManager does the circular crop for every row.
        bitmapHelper = new PhotoManager(context, activity);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only place holders are made.
        bindItem((TestCourseViewHolder) holder, position);
    }

    public void bindItem(TestCourseViewHolder holder, final int position) {
        // A new IconResources is made for each bind; loadBitmap reads the icon file named by the
        // step's item.
        IconResources iconResources = new IconResources(this.context);
        holder.iconButton.setImageBitmap(bitmapHelper.circularCrop(iconResources.loadBitmap(items.get(position).getItem().getIconFile())));
        holder.nameTextView.setText(items.get(position).getItem().getTag());
        holder.nameEditText.setText(items.get(position).getItem().getSubtitle());
        // Captures the position at bind time, so if items shift without a rebind, the click
        // reports the old position. This button calls onCourseIconClick.
        holder.trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickable) {
                    if (listener != null) {
                        listener.onCourseIconClick(position);
                    }
                }
            }
        });
    }

    public void setClickable(boolean enabled) {
        clickable = enabled;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    /**
     * Attaches the listener once per holder; the position is read with getAdapterPosition when
     * clicked, so it follows moves made after binding.
     */
    public TestCourseViewHolder createHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_test_course_point, parent, false);
        final TestCourseViewHolder holder = new TestCourseViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (clickable) {
                    if (listener != null) {
                        listener.onCourseClick(position);
                    }
                }
            }
        });
        return holder;
    }

    /**
     * onCourseClick gets the position of a row click and onCourseIconClick the position of a
     * trash-button click; with a null listener, clicks are ignored.
     */
    public interface CourseClickListener {
        void onCourseClick(int position);
        void onCourseIconClick(int position);
    }
}
