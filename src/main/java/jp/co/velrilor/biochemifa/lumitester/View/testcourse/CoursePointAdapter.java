/*
 * Shows a course's procedure steps as RecyclerView rows, each with a circular-cropped icon, the
 * item tag, the subtitle and a trash button. Rows are inflated in createHolder, which wires the
 * row tap, and filled by bindPoint, which wires the trash tap. Both taps go to the
 * CoursePointListener and are dropped while clickEnabled is false. The adapter reads the caller's
 * list directly, so whoever changes that list must notify the adapter afterwards.
 */
package jp.co.velrilor.biochemifa.lumitester.View.testcourse;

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
    /**
     * The list object handed in by the caller is kept as is, so changes made to it outside appear
     * on the next bind.
     */
    private ArrayList<ProcedureStep> points;
    private CoursePointListener listener;
    private PhotoManager bitmapProcessor;
    /**
     * Both click handlers read this when the tap happens, so toggling it also affects rows already
     * on screen without rebinding them.
     */
    private boolean clickEnabled = true;

    public CoursePointAdapter(Activity activity, Context context, ArrayList<ProcedureStep> points, CoursePointListener listener) {
        this.context = context;
        this.points = points;
        bitmapProcessor = new PhotoManager(this.context, activity);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is what onCreateViewHolder returns for every view
        // type.
        bindPoint((MeasurementPointHolder) holder, position);
    }

    /**
     * Bind a course point to MeasurementPointHolder.
     *
     * @param holder   MeasurementPointHolder to be bound to the point
     * @param position Position of the point in course's points list
     */
    public void bindPoint(MeasurementPointHolder holder, int position) {
        // The icon is loaded from the item's icon file and cropped again on every bind, including
        // rebinds while scrolling.
        IconResources icons = new IconResources(context);
        holder.iconButton.setImageBitmap(bitmapProcessor.circularCrop(icons.loadBitmap(points.get(position).getItem().getIconFile())));
        holder.pointNameText.setText(points.get(position).getItem().getTag());
        holder.pointNameEdit.setText(points.get(position).getItem().getSubtitle());
        // This listener keeps the position it was bound with, so after rows move a trash tap
        // reports the old index until the row is bound again.
        holder.trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickEnabled && listener != null) {
                    listener.onPointDelete(position);
                }
            }
        });
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the current index, so a step that moves to another index also gets
        // another id.
        return position;
    }

    public MeasurementPointHolder createHolder(ViewGroup parent, int viewType) {
        final MeasurementPointHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_test_course_point, parent, false);
        holder = new MeasurementPointHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not at creation, so it reflects moves and
                // removals made since the holder was built.
                int position = holder.getAdapterPosition();
                if (clickEnabled && listener != null) {
                    listener.onPointClick(position);
                }
            }
        });

        return holder;
    }


    /**
     * Receives row taps and trash taps, each as an index into the adapter's step list.
     */
    public interface CoursePointListener {
        void onPointClick(int position);

        void onPointDelete(int position);
    }
}
