package jp.co.velrilor.biochemifa.lumitester.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A measurement point: a row of m_point, with its measurements.
 */
public class Item implements Serializable, Cloneable {

    /** Row id (_id). */
    private int index;

    /** Server id (server_id). */
    private int sequence;

    /** User sequence (user_seq). */
    private int rank;

    /** Measure set (measure_set). */
    private String title;

    /** Measure point (measure_point). */
    private String subtitle;

    /** Icon or photo file (photo). */
    private String iconFile;

    /** Photo data (photo_value). */
    private String label;

    /** Pass line (ref_value1). */
    private float scale;

    /** Caution line (ref_value2). */
    private float offset;

    /** Deleted flag (del_flg). */
    private byte kind;

    /** Update date (upd_date). */
    private Date date;

    /** Display name (display_name); empty for a point made on this device. */
    private String tag = "";

    /** Latest measurement of the point. */
    private Result step;

    /** Measurements of the point, oldest first. */
    private ArrayList<Result> steps = new ArrayList<>();

    /**
     * Copy of the point. The date and the list of measurements are not shared with the original.
     * @return Item instance
     */
    public Item copy() throws CloneNotSupportedException {
        // Shallow: step and the Result objects are the same instances as in the original.
        Item item = (Item) super.clone();
        if (date != null) {
            // Date is mutable, so the copy gets its own.
            item.date = (Date) date.clone();
        }
        if (steps != null) {
            // A new list holding the same Result objects. Adding to the copy's list leaves the
            // original alone, but editing a Result shows in both. A null list stays null.
            item.steps = new ArrayList<>(steps);
        }
        return item;
    }

    /**
     * Fills the point from a row of the initial point list: its name, icon, pass line and caution line.
     * @param position row of the list
     * @param context
     * @return this point
     */
    public Item loadFromList(int position, Context context) {
        // A null row leaves the point unchanged. Otherwise the row needs four entries: string
        // resource name, pass line, caution line and icon.
        String[] pointInfo = new InitialPointLoader(context).getPointInfo(position);
        if (pointInfo != null) {
            // A name with no string resource gives id 0, and getString then throws
            // Resources.NotFoundException.
            subtitle = context.getResources().getString(context.getResources().getIdentifier(pointInfo[0], "string", context.getPackageName()));
            // e.g. "300" gives 300.0; text that is not a number throws NumberFormatException.
            scale = Float.valueOf(pointInfo[1]);
            offset = Float.valueOf(pointInfo[2]);
            iconFile = pointInfo[3];
        }
        return this;
    }

    /**
     * Adds a measurement, which becomes the latest one.
     * @param result
     */
    public void addStep(Result result) {
        // step stays the last element of steps only through this method; setStep and setSteps each
        // change one without the other.
        steps.add(result);
        step = result;
    }

    /**
     * Getter of index.
     * @return index
     */
    public int getIndex() { return index; }

    /**
     * Setter of index.
     * @param index
     */
    public void setIndex(int index) { this.index = index; }

    /**
     * Getter of sequence.
     * @return sequence
     */
    public int getSequence() { return sequence; }

    /**
     * Setter of sequence.
     * @param sequence
     */
    public void setSequence(int sequence) { this.sequence = sequence; }

    /**
     * Getter of rank.
     * @return rank
     */
    public int getRank() { return rank; }

    /**
     * Setter of rank.
     * @param rank
     */
    public void setRank(int rank) { this.rank = rank; }

    /**
     * Getter of title.
     * @return title
     */
    public String getTitle() { return title; }

    /**
     * Setter of title.
     * @param title
     */
    public void setTitle(String title) { this.title = title; }

    /**
     * Getter of subtitle.
     * @return subtitle
     */
    public String getSubtitle() { return subtitle; }

    /**
     * Setter of subtitle.
     * @param subtitle
     */
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

    /**
     * Getter of iconFile.
     * @return iconFile
     */
    public String getIconFile() { return iconFile; }

    /**
     * Setter of iconFile.
     * @param iconFile
     */
    public void setIconFile(String iconFile) { this.iconFile = iconFile; }

    /**
     * Getter of label.
     * @return label
     */
    public String getLabel() { return label; }

    /**
     * Setter of label.
     * @param label
     */
    public void setLabel(String label) { this.label = label; }

    /**
     * Getter of scale.
     * @return scale
     */
    public float getScale() { return scale; }

    /**
     * Setter of scale.
     * @param scale
     */
    public void setScale(float scale) { this.scale = scale; }

    /**
     * Getter of offset.
     * @return offset
     */
    public float getOffset() { return offset; }

    /**
     * Setter of offset.
     * @param offset
     */
    public void setOffset(float offset) { this.offset = offset; }

    /**
     * Getter of kind.
     * @return kind
     */
    public byte getKind() { return kind; }

    /**
     * Setter of kind.
     * @param kind
     */
    public void setKind(byte kind) { this.kind = kind; }

    /**
     * Getter of date.
     * @return date
     */
    public Date getDate() { return date; }

    /**
     * Setter of date.
     * @param date
     */
    public void setDate(Date date) { this.date = date; }

    /**
     * Getter of tag.
     * @return tag
     */
    public String getTag() { return tag; }

    /**
     * Setter of tag.
     * @param tag
     */
    public void setTag(String tag) { this.tag = tag; }

    /**
     * Getter of step.
     * @return step
     */
    public Result getStep() { return step; }

    /**
     * Setter of step.
     * @param step
     */
    public void setStep(Result step) { this.step = step; }

    /**
     * Getter of steps.
     * @return steps
     */
    public ArrayList<Result> getSteps() { return steps; }

    /**
     * Setter of steps.
     * @param steps
     */
    public void setSteps(ArrayList<Result> steps) { this.steps = steps; }
}
