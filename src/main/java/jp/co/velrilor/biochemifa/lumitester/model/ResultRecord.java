package jp.co.velrilor.biochemifa.lumitester.model;

import java.util.Date;

/**
 * A single result record.
 */
public class ResultRecord implements Cloneable {

    /** Index of the record. */
    private int      index;

    /** Memo. */
    private String   memo;

    /** Sequence number. */
    private int      sequence = 0;

    /** Tag code. */
    private String   tagCode;

    /** Remark. */
    private String   remark;

    /** Unit. */
    private String   unit;

    /** Level. */
    private int      level;

    /** Note. */
    private String   note;

    /** Total. */
    private int      total;

    /** Count. */
    private int      count;

    /** Label. */
    private String   label;

    /** Recorded date and time. */
    private Date rjn;

    /** Rank. */
    private int      rank;

    /** Source. */
    private String   source;




    /**
     * Copy of the record.
     * @return copied record
     */
    public ResultRecord copyResult() throws CloneNotSupportedException {
        ResultRecord clone = null;
        try {
            // super.clone() already copies every field, including source and sequence, which are
            // not reassigned below. References such as the Date rjn stay shared.
            clone = (ResultRecord)super.clone();
            clone.level = level; // As primitive data type
            clone.label = label;
            clone.count = count;
            clone.tagCode = tagCode;
            clone.rank = rank;
            clone.memo = memo;
            clone.unit = unit;
            clone.index = index;
            clone.note = note;
            clone.rjn = rjn;
            clone.remark = remark;
            clone.total = total;
        }
        catch(Exception e) {
            // A failed clone is only printed, so null is returned.
            e.printStackTrace();
        }
        return clone;
    }
    /**
     * Setter of rjn.
     * @param rjn
     */
    public void setRecordedAt(Date rjn){this.rjn = rjn ; }


    /**
     * Setter of label.
     * @param label
     */
    public void setLabel(String label) {this.label = label; }

    /**
     * Setter of sequence.
     * @param sequence
     */
    public void setSequence (int sequence) {this.sequence = sequence; }

    /**
     * Getter of sequence.
     * @return sequence
     */
    public int getSequence() { return sequence; }

    /**
     * Getter of label.
     * @return label
     */
    public String getLabel() { return label; }

    /**
     * Setter of tagCode.
     * @param tagCode
     */
    public void setTagCode(String tagCode) { this.tagCode = tagCode; }

    /**
     * Setter of rank.
     * @param rank
     */
    public void setRank(int rank) { this.rank = rank; }

    /**
     * Getter of tagCode
     * @return tagCode
     */
    public String getTagCode() { return tagCode; }

    /**
     * Setter of note.
     * @param note
     */
    public void setNote(String note) { this.note = note; }

    /**
     * Setter of level.
     * @param level
     */
    public void setLevel(int level) { this.level = level;}

    /**
     * Getter of rank.
     * @return rank
     */
    public int getRank() { return rank; }

    /**
     * Setter of unit.
     * @param unit
     */
    public void setUnit(String unit) { this.unit = unit;}

    /**
     * Setter of index.
     * @param index
     */
    public void setIndex(int index) { this.index = index; }

    /**
     * Getter of level.
     * @return level
     */
    public int getLevel() { return level; }

    /**
     * Setter of source.
     * @param source
     */
    public void setSource(String source) { this.source = source; }

    /**
     * Setter of count.
     * @param count
     */
    public void setCount(int count) { this.count = count;}

    /**
     * Getter of note.
     * @return note
     */
    public String getNote() { return note; }

    /**
     * Setter of memo.
     * @param memo
     */
    public void setMemo(String memo) { this.memo = memo; }

    /**
     * Setter of total.
     * @param total
     */
    public void setTotal(int total) { this.total = total;}

    /**
     * Getter of unit.
     * @return unit
     */
    public String getUnit() { return unit; }

    /**
     * Setter of remark.
     * @param remark
     */
    public void setRemark(String remark) { this.remark = remark; }

    /**
     * Getter of source.
     * @return source
     */
    public String getSource(){ return source; }

    /**
     * Getter of index.
     * @return index
     */
    public int getIndex(){ return index; }

    /**
     * Getter of memo.
     * @return memo
     */
    public String getMemo(){
        // A null memo is reported as an empty string, so callers never get null from this getter.
        if(memo == null){
            return "";
        } else {
            return memo;
        }
    }

    /**
     * Getter of count.
     * @return count
     */
    public int getCount() {
        return count;
    }

    /**
     * Getter of rjn.
     * @return rjn
     */
    public Date getRecordedAt(){
        return rjn;
    }

    /**
     * Getter of remark.
     * @return remark
     */
    public String getRemark() {
        // Same as getMemo: a null remark is returned as an empty string.
        if(remark == null){
            return "";
        } else {
            return remark;
        }
    }

    /**
     * Getter of total.
     * @return total
     */
    public int getTotal(){
        return total;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyResult();
    }

}
