/*
 * Pairs a name with a running total: addService adds its argument to the total, which getId
 * returns.
 */
package ru.quarorel.carwasheradministration.models;

public class MService {
    private int mCount = 0;
    private String mName = "";

    public void addService(int service){
        mCount = mCount + service;
    }

    public void setName(String name){
        mName = name;
    }

    public String getName(){
        return mName;
    }

    public int getId(){
        return mCount;
    }
}
