/*
 * Plain data holder for one car-wash call, filled through setters and read back through getters,
 * with no validation and no derived values. Car type is kept twice and independently: the enum
 * overload of setCarType fills one field, the String overload fills another, and each has its own
 * getter. Unset values have defaults: -1 for id and service type, R15 for disc radius, empty
 * strings, zero price and rate, and null for the times, services, car type and status.
 */
package ru.quarorel.carwasheradministration.models;

import java.util.List;

import org.joda.time.DateTime;

import ru.washermobile.Common;

public class MCall {

    /**
     * These two timestamps are kept apart from the m-prefixed fields below, and nothing in this
     * class links them to the start, end or finish times.
     */
    private DateTime CreatedAt, TimeNow;

    public DateTime getCreatedAt() {
        return CreatedAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        CreatedAt = createdAt;
    }

    public DateTime getTimeNow() {
        return TimeNow;
    }

    public void setTimeNow(DateTime timeNow) {
        this.TimeNow = timeNow;
    }

    /**
     * -1 marks an id or service type not yet set; setServiceType takes a plain int rather than an
     * enum.
     */
    private int mId = -1, mServiceType = -1;
    private Common.CarType mCarType;
    private Common.DiscRadius mDiscR = Common.DiscRadius.R15;
    private String mNumber = "", mCarTypeString = "";
    /**
     * Stored by reference exactly as passed to setServices and returned as-is by getServices, so
     * callers share one list; null until set.
     */
    private List<Common.ServiceOrder> mServices;
    private double mPrice = 0;
    private DateTime mStartTime, mEndTime, mFinishTime;
    private int mRate = 0;
    private String mComment = "";
    private DateTime mMaintainAt;
    private Common.CallStatus mCallStatus;

    public void setId(int id) {
        mId = id;
    }

    public void setServiceType(int serviceType) {
        mServiceType = serviceType;
    }

    public void setCarType(Common.CarType carType){
        mCarType = carType;
    }

    /**
     * Only writes mCarTypeString and leaves mCarType unchanged, so this value is read back through
     * getCarTypeFromString, not getCarType.
     */
    public void setCarType(String carType){
        mCarTypeString = carType;
    }

    public void setDiscR(Common.DiscRadius discR) {
        mDiscR = discR;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public void setServices(List<Common.ServiceOrder> services) {
        mServices = services;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public void setStartTime(DateTime start_time){
        mStartTime = start_time;
    }

    public void setEndTime(DateTime end_time){
        mEndTime = end_time;
    }

    public void setRate(int rate){
        mRate = rate;
    }

    public void setComment(String comment){
        mComment = comment;
    }

    public void setFinishTime(DateTime finish_time)    {
        mFinishTime = finish_time;
    }

    public void setMaintainAt(DateTime MaintainAt) {
        mMaintainAt = MaintainAt;
    }

    public void setCallStatus(Common.CallStatus callStatus){
        mCallStatus = callStatus;
    }

    public int getId(){
        return mId;
    }

    public int getServiceType() {
        return mServiceType;
    }

    public Common.DiscRadius getDiscR() {
        return mDiscR;
    }

    public String getNumber() {
        return mNumber;
    }

    public List<Common.ServiceOrder> getServices() {
        return mServices;
    }

    public double getPrice() {
        return mPrice;
    }

    public DateTime getStartTime(){
        return mStartTime;
    }

    public DateTime getEndTime(){
        return mEndTime;
    }

    public int getRate(){
        return mRate;
    }

    public String getComment(){
        return mComment;
    }

    public DateTime getMaintainAt(){
        return mMaintainAt;
    }

    public Common.CallStatus getCallStatus(){
        return mCallStatus;
    }

    public DateTime getFinishTime(){
        return mFinishTime;
    }

    public Common.CarType getCarType(){
        return mCarType;
    }

    public String getCarTypeFromString(){
        return mCarTypeString;
    }
}
