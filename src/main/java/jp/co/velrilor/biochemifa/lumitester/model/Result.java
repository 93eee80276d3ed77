package jp.co.velrilor.biochemifa.lumitester.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One measurement: a row of t_measure_data, filled from the tester or from the database.
 */
public class Result implements Serializable {

    /** Row id (_id). */
    private int index;

    /** Server id (server_id). */
    private int sequence;

    /** User sequence (user_seq). */
    private int rank;

    /** Measurement date (measure_date). */
    private Date startedAt;

    /** Measure set (measure_set). */
    private String name;

    /** Measure point (measure_point). */
    private String code;

    /** Measured value in RLU (value). */
    private float ratio;

    /** Photo of the point (photo). */
    private String label;

    /** Judgement: "0" pass, "1" fail, "2" caution, "" none yet (result). */
    private String description = "";

    /** Pass line (ref_value1). */
    private float minValue;

    /** Caution line (ref_value2). */
    private float maxValue;

    /** Measurer (measurer). */
    private String displayName;

    /** Serial number of the tester (serial_no). */
    private String reference;

    /** measure_time_zone_filed. */
    private String referenceRange;

    /** state_flg. */
    private int priority;

    /** Temperature (temperature). */
    private float weight;

    /** Zero calibration value (zero_calibration_value). */
    private int level;

    /** Span calibration value (span_calibration_value). */
    private float threshold;

    /** data_save_num. */
    private int limit;

    /** Main firmware version (main_fw_ver). */
    private String tag;

    /** BLE firmware version (ble_fw_ver). */
    private String subtitle;

    /** Parameter version (parameter_ver). */
    private int revision;

    /** insert_date. */
    private String category;

    /** OS version (os_ver). */
    private String group;

    /** Device name (device_name). */
    private String remarks;

    /** Device id (imei). */
    private String unitName;

    /** App version (app_ver). */
    private String unitSymbol;

    /** Measure mode (measure_mode). */
    private int decimals;

    /** Remarks (biko). */
    private String comment;

    /** Deleted flag (del_flg). */
    private byte flags;

    /** Update date (upd_date). */
    private Date measuredAt;

    /** measure_no. */
    private int sampleCount;

    /** Server id of the point (point_id). */
    private int wellCount;

    /** Test course (course_seq). */
    private int cycle;

    /** Step of the test course (step_no). */
    private int channel;

    /** Row id of the point (point_row_id). */
    private int mode;

    /** Test course name (course_name). */
    private String operator;

    /** state_flg2. */
    private int status;

    /** Normalized RLU sent by the tester. */
    private float normalizedRlu;

    /** Index value sent by the tester. */
    private float indexValue;

    /** Second RLU sent by the tester. */
    private float secondRlu;

    /** Result code sent by the tester. */
    private int resultCode;

    /** Blank RLU sent by the tester. */
    private int blankRlu;

    /** Normalized blank sent by the tester. */
    private float blankNormalized;

    /** Blank error sent by the tester. */
    private float blankError;

    /** Second blank RLU sent by the tester. */
    private int secondBlankRlu;

    /** Blank-below flag sent by the tester. */
    private byte blankBelow;

    /** Blank precision sent by the tester. */
    private int blankPrecision;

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
     * Getter of startedAt.
     * @return startedAt
     */
    public Date getStartedAt() { return startedAt; }

    /**
     * Setter of startedAt.
     * @param startedAt
     */
    public void setStartedAt(Date startedAt) { this.startedAt = startedAt; }

    /**
     * Getter of name.
     * @return name
     */
    public String getName() { return name; }

    /**
     * Setter of name.
     * @param name
     */
    public void setName(String name) { this.name = name; }

    /**
     * Getter of code.
     * @return code
     */
    public String getCode() { return code; }

    /**
     * Setter of code.
     * @param code
     */
    public void setCode(String code) { this.code = code; }

    /**
     * Getter of ratio.
     * @return ratio
     */
    public float getRatio() { return ratio; }

    /**
     * Setter of ratio.
     * @param ratio
     */
    public void setRatio(float ratio) { this.ratio = ratio; }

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
     * Getter of description.
     * @return description
     */
    public String getDescription() { return description; }

    /**
     * Setter of description.
     * @param description
     */
    public void setDescription(String description) { this.description = description; }

    /**
     * Getter of minValue.
     * @return minValue
     */
    public float getMinValue() { return minValue; }

    /**
     * Setter of minValue.
     * @param minValue
     */
    public void setMinValue(float minValue) { this.minValue = minValue; }

    /**
     * Getter of maxValue.
     * @return maxValue
     */
    public float getMaxValue() { return maxValue; }

    /**
     * Setter of maxValue.
     * @param maxValue
     */
    public void setMaxValue(float maxValue) { this.maxValue = maxValue; }

    /**
     * Getter of displayName.
     * @return displayName
     */
    public String getDisplayName() { return displayName; }

    /**
     * Setter of displayName.
     * @param displayName
     */
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    /**
     * Getter of reference.
     * @return reference
     */
    public String getReference() { return reference; }

    /**
     * Setter of reference.
     * @param reference
     */
    public void setReference(String reference) { this.reference = reference; }

    /**
     * Getter of referenceRange.
     * @return referenceRange
     */
    public String getReferenceRange() { return referenceRange; }

    /**
     * Setter of referenceRange.
     * @param referenceRange
     */
    public void setReferenceRange(String referenceRange) { this.referenceRange = referenceRange; }

    /**
     * Getter of priority.
     * @return priority
     */
    public int getPriority() { return priority; }

    /**
     * Setter of priority.
     * @param priority
     */
    public void setPriority(int priority) { this.priority = priority; }

    /**
     * Getter of weight.
     * @return weight
     */
    public float getWeight() { return weight; }

    /**
     * Setter of weight.
     * @param weight
     */
    public void setWeight(float weight) { this.weight = weight; }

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
     * Getter of threshold.
     * @return threshold
     */
    public float getThreshold() { return threshold; }

    /**
     * Setter of threshold.
     * @param threshold
     */
    public void setThreshold(float threshold) { this.threshold = threshold; }

    /**
     * Getter of limit.
     * @return limit
     */
    public int getLimit() { return limit; }

    /**
     * Setter of limit.
     * @param limit
     */
    public void setLimit(int limit) { this.limit = limit; }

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
     * Getter of revision.
     * @return revision
     */
    public int getRevision() { return revision; }

    /**
     * Setter of revision.
     * @param revision
     */
    public void setRevision(int revision) { this.revision = revision; }

    /**
     * Getter of category.
     * @return category
     */
    public String getCategory() { return category; }

    /**
     * Setter of category.
     * @param category
     */
    public void setCategory(String category) { this.category = category; }

    /**
     * Getter of group.
     * @return group
     */
    public String getGroup() { return group; }

    /**
     * Setter of group.
     * @param group
     */
    public void setGroup(String group) { this.group = group; }

    /**
     * Getter of remarks.
     * @return remarks
     */
    public String getRemarks() { return remarks; }

    /**
     * Setter of remarks.
     * @param remarks
     */
    public void setRemarks(String remarks) { this.remarks = remarks; }

    /**
     * Getter of unitName.
     * @return unitName
     */
    public String getUnitName() { return unitName; }

    /**
     * Setter of unitName.
     * @param unitName
     */
    public void setUnitName(String unitName) { this.unitName = unitName; }

    /**
     * Getter of unitSymbol.
     * @return unitSymbol
     */
    public String getUnitSymbol() { return unitSymbol; }

    /**
     * Setter of unitSymbol.
     * @param unitSymbol
     */
    public void setUnitSymbol(String unitSymbol) { this.unitSymbol = unitSymbol; }

    /**
     * Getter of decimals.
     * @return decimals
     */
    public int getDecimals() { return decimals; }

    /**
     * Setter of decimals.
     * @param decimals
     */
    public void setDecimals(int decimals) { this.decimals = decimals; }

    /**
     * Getter of comment.
     * @return comment
     */
    public String getComment() { return comment; }

    /**
     * Setter of comment.
     * @param comment
     */
    public void setComment(String comment) { this.comment = comment; }

    /**
     * Getter of flags.
     * @return flags
     */
    public byte getFlags() { return flags; }

    /**
     * Setter of flags.
     * @param flags
     */
    public void setFlags(byte flags) { this.flags = flags; }

    /**
     * Getter of measuredAt.
     * @return measuredAt
     */
    public Date getMeasuredAt() { return measuredAt; }

    /**
     * Setter of measuredAt.
     * @param measuredAt
     */
    public void setMeasuredAt(Date measuredAt) { this.measuredAt = measuredAt; }

    /**
     * Getter of sampleCount.
     * @return sampleCount
     */
    public int getSampleCount() { return sampleCount; }

    /**
     * Setter of sampleCount.
     * @param sampleCount
     */
    public void setSampleCount(int sampleCount) { this.sampleCount = sampleCount; }

    /**
     * Getter of wellCount.
     * @return wellCount
     */
    public int getWellCount() { return wellCount; }

    /**
     * Setter of wellCount.
     * @param wellCount
     */
    public void setWellCount(int wellCount) { this.wellCount = wellCount; }

    /**
     * Getter of cycle.
     * @return cycle
     */
    public int getCycle() { return cycle; }

    /**
     * Setter of cycle.
     * @param cycle
     */
    public void setCycle(int cycle) { this.cycle = cycle; }

    /**
     * Getter of channel.
     * @return channel
     */
    public int getChannel() { return channel; }

    /**
     * Setter of channel.
     * @param channel
     */
    public void setChannel(int channel) { this.channel = channel; }

    /**
     * Getter of mode.
     * @return mode
     */
    public int getMode() { return mode; }

    /**
     * Setter of mode.
     * @param mode
     */
    public void setMode(int mode) { this.mode = mode; }

    /**
     * Getter of operator.
     * @return operator
     */
    public String getOperator() { return operator; }

    /**
     * Setter of operator.
     * @param operator
     */
    public void setOperator(String operator) { this.operator = operator; }

    /**
     * Getter of status.
     * @return status
     */
    public int getStatus() { return status; }

    /**
     * Setter of status.
     * @param status
     */
    public void setStatus(int status) { this.status = status; }

    /**
     * Setter of normalizedRlu.
     * @param normalizedRlu
     */
    public void setNormalizedRlu(float normalizedRlu) { this.normalizedRlu = normalizedRlu; }

    /**
     * Setter of indexValue.
     * @param indexValue
     */
    public void setIndexValue(float indexValue) { this.indexValue = indexValue; }

    /**
     * Setter of secondRlu.
     * @param secondRlu
     */
    public void setSecondRlu(float secondRlu) { this.secondRlu = secondRlu; }

    /**
     * Setter of resultCode.
     * @param resultCode
     */
    public void setResultCode(int resultCode) { this.resultCode = resultCode; }

    /**
     * Setter of blankRlu.
     * @param blankRlu
     */
    public void setBlankRlu(int blankRlu) { this.blankRlu = blankRlu; }

    /**
     * Setter of blankNormalized.
     * @param blankNormalized
     */
    public void setBlankNormalized(float blankNormalized) { this.blankNormalized = blankNormalized; }

    /**
     * Setter of blankError.
     * @param blankError
     */
    public void setBlankError(float blankError) { this.blankError = blankError; }

    /**
     * Setter of secondBlankRlu.
     * @param secondBlankRlu
     */
    public void setSecondBlankRlu(int secondBlankRlu) { this.secondBlankRlu = secondBlankRlu; }

    /**
     * Setter of blankBelow.
     * @param blankBelow
     */
    public void setBlankBelow(byte blankBelow) { this.blankBelow = blankBelow; }

    /**
     * Setter of blankPrecision.
     * @param blankPrecision
     */
    public void setBlankPrecision(int blankPrecision) { this.blankPrecision = blankPrecision; }
}
