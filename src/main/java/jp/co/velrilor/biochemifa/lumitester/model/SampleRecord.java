/*
 * Holds the measurement data of one sample as a serializable value: status and mode as ints,
 * timestamps as Date, counts as ints, and reagent, result, limit, device and location details as
 * Strings. Fields are set and read through plain accessors with no validation, conversion or
 * defaults, so an unset String or Date reads as null and an unset int reads as 0. copyRecord,
 * which clone also calls, returns a separate record whose fields refer to the same String and Date
 * objects as the source.
 */
package jp.co.velrilor.biochemifa.lumitester.model;

import java.io.Serializable;
import java.util.Date;

public class SampleRecord implements Serializable, Cloneable {

    /**
     * No range is checked for status or mode; any int is stored.
     */
    private int status;
    private int mode;
    private Date createdAt;
    private Date updatedAt;
    private String reagentName;        //品名
    private String reagentLot;        //ロット
    private String sampleId;
    private String sampleType;
    private String comment;            //コメント
    private String unit;            //単位

    /**
     * Result, limit, light, blank, calibration and dilution values are kept as text, so any
     * numeric comparison needs parsing first, and null means the value was never set.
     */
    private String resultValue;
    private String resultFlag;
    private String limitLow;
    private String limitHigh;
    private String lightValue;
    private String blankValue;
    private String calibration;
    private String dilution;
    private String checkNote;
    private String errorCode;

    /**
     * Counts default to 0 and accept any int, because the setters do not check them.
     */
    private int pointCount;
    private int retryCount;
    private Date finishedAt;
    private String operatorNote;

    private String deviceSerial;
    private String firmware;
    private String siteName;
    private String regionName;
    private String areaName;
    private String partNo;
    private String inspector;
    private String remark;
    private String approver;

    /**
     * The location and approval getters return whatever their setters last stored, or null.
     */
    public String getSiteName() {
        return siteName;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getPartNo() {
        return partNo;
    }

    public String getInspector() {
        return inspector;
    }

    public String getRemark() {
        return remark;
    }

    public String getApprover() {
        return approver;
    }


    /**
     * レコードのコピー
     *
     * @return コピーしたレコード
     */
    public SampleRecord copyRecord() {
        SampleRecord clone = null;
        try {
            // super.clone already copies every field shallowly, so the assignments below repeat
            // that copy one field at a time; a field added later is still copied by super.clone
            // even without a matching line here.
            clone = (SampleRecord) super.clone();
            clone.status = status;
            clone.mode = mode;
            // Dates are shared, not duplicated: calling setTime on createdAt of the copy also
            // changes it in the original.
            clone.createdAt = createdAt;
            clone.updatedAt = updatedAt;
            clone.reagentName = reagentName;
            clone.reagentLot = reagentLot;
            clone.sampleId = sampleId;
            clone.sampleType = sampleType;
            clone.comment = comment;            //コメント

            clone.unit = unit;            //単位

            clone.resultValue = resultValue;
            clone.resultFlag = resultFlag;
            clone.limitLow = limitLow;
            clone.limitHigh = limitHigh;
            clone.lightValue = lightValue;
            clone.blankValue = blankValue;
            clone.calibration = calibration;
            clone.dilution = dilution;
            clone.checkNote = checkNote;
            clone.errorCode = errorCode;

            clone.pointCount = pointCount;
            clone.retryCount = retryCount;
            clone.finishedAt = finishedAt;
            clone.operatorNote = operatorNote;

            clone.deviceSerial = deviceSerial;
            clone.firmware = firmware;
            clone.siteName = siteName;
            clone.regionName = regionName;
            clone.areaName = areaName;
            clone.partNo = partNo;
            clone.inspector = inspector;
            clone.remark = remark;
            clone.approver = approver;

        } catch (Exception e) {
            // If cloning fails, the stack trace is printed and null is returned, so callers must
            // handle a null copy.
            e.printStackTrace();
        }
        return clone;
    }

    public int getStatus() {
        return status;
    }
    public void setStatus(int status){
        this.status = status;
    }

    public void setReagentName(String reagentName) {
        this.reagentName = reagentName;
    }
    /**
     * Stores the caller's Date object itself; later changes to that object show through
     * getCreatedAt.
     */
    public void setCreatedAt (Date createdAt){
        this.createdAt = createdAt;
    }

    public int getMode() {
        return mode;
    }
    public void setMode(int mode){
        this.mode = mode;
    }
    public void setReagentLot(String reagentLot) {
        this.reagentLot = reagentLot;
    }
    public void setUpdatedAt (Date updatedAt){
        this.updatedAt = updatedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
    public void setPointCount(int pointCount){
        this.pointCount = pointCount;
    }
    public void setSampleId (String sampleId){
        this.sampleId = sampleId;
    }

    /**
     * As with the other timestamps, the Date is kept by reference.
     */
    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }
    /**
     * Public and free of checked exceptions, unlike Object.clone, and delegates to copyRecord, so
     * both paths give the same result.
     */
    @Override
    public Object clone() {
        return copyRecord();
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    public String getReagentName() {
        return reagentName;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getReagentLot() {
        return reagentLot;
    }

    public void setUnit(String unit){
        this.unit = unit;
    }
    public String getSampleId() {
        return sampleId;
    }
    /**
     * Takes the result as text with no format check; getResultValue returns the same string.
     */
    public void setResultValue(String resultValue){
        this.resultValue = resultValue;
    }
    public String getSampleType() {
        return sampleType;
    }
    public void setResultFlag(String resultFlag){
        this.resultFlag = resultFlag;
    }

    public String getComment() {
        return comment;
    }
    /**
     * The low and high limits are independent strings; nothing here checks that low is below high.
     */
    public void setLimitLow(String limitLow){
        this.limitLow = limitLow;
    }

    public String getUnit() {
        return unit;
    }
    public void setLimitHigh(String limitHigh){
        this.limitHigh = limitHigh;
    }

    public String getResultValue() {
        return resultValue;
    }
    public void setLightValue(String lightValue) {
        this.lightValue = lightValue;
    }

    public String getResultFlag() {
        return resultFlag;
    }
    public void setBlankValue(String blankValue) {
        this.blankValue = blankValue;
    }

    public String getLimitLow() {
        return limitLow;
    }
    public void setCalibration(String calibration) {
        this.calibration = calibration;
    }
    public String getLimitHigh() {
        return limitHigh;
    }
    public void setDilution(String dilution) {
        this.dilution = dilution;
    }

    public String getLightValue() {
        return lightValue;
    }
    public void setCheckNote(String checkNote) {
        this.checkNote = checkNote;
    }

    public String getBlankValue() {
        return blankValue;
    }
    /**
     * errorCode is stored without affecting resultFlag or status; each of these fields is set
     * separately.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getCalibration() {
        return calibration;
    }
    public void setOperatorNote(String operatorNote) {
        this.operatorNote = operatorNote;
    }

    public String getDilution() {
        return dilution;
    }
    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getCheckNote() {
        return checkNote;
    }
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getErrorCode() {
        return errorCode;
    }
    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    /**
     * pointCount and retryCount are returned exactly as set; nothing here increments them.
     */
    public int getPointCount() {
        return pointCount;
    }
    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public int getRetryCount() {
        return retryCount;
    }
    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }
    public void setPartNo(String partNo){
        this.partNo = partNo;
    }
    public String getOperatorNote() {
        return operatorNote;
    }
    public void setInspector(String inspector){
        this.inspector = inspector;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }
    /**
     * Like every setter here, it overwrites the old value without merging, and passing null clears
     * it.
     */
    public void setRemark(String remark){
        this.remark = remark;
    }

    public String getFirmware() {
        return firmware;
    }
    public void setApprover(String approver){
        this.approver = approver;
    }
}
