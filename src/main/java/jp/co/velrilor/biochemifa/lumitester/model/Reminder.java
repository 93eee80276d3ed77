package jp.co.velrilor.biochemifa.lumitester.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A measurer: a row of m_measurer.
 */
public class Reminder implements Serializable, Cloneable {

    /** Row id (_id). */
    private int order;

    /** Server id (server_id). */
    private int count;

    /** User sequence (user_seq). */
    private int level;

    /** Measurer name (measurer_name). */
    private String title;

    /** Icon (measurer_icon). */
    private String iconFile;

    /** Hidden or deleted flag (del_flg). */
    private byte kind;

    /** Update date (upd_date). */
    private Date date;

    /**
     * Copy of the measurer.
     * @return Reminder instance
     */
    public Reminder copy() throws CloneNotSupportedException {
        // Apart from date, the fields are ints, a byte and Strings, which the shallow clone can
        // share. Implementing Cloneable means the exception is never thrown here.
        Reminder reminder = (Reminder) super.clone();
        if (date != null) {
            // Date is mutable; without this, setTime on one object would change the other. getDate
            // still hands out the stored instance itself.
            reminder.date = (Date) date.clone();
        }
        return reminder;
    }

    /**
     * Getter of order.
     * @return order
     */
    public int getOrder() { return order; }

    /**
     * Setter of order.
     * @param order
     */
    public void setOrder(int order) { this.order = order; }

    /**
     * Getter of count.
     * @return count
     */
    public int getCount() { return count; }

    /**
     * Setter of count.
     * @param count
     */
    public void setCount(int count) { this.count = count; }

    /**
     * Getter of level.
     * @return level
     */
    public int getLevel() { return level; }

    /**
     * Setter of level.
     * @param level
     */
    public void setLevel(int level) { this.level = level; }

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
}
