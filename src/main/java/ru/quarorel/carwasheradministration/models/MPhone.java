/*
 * Holds one phone number, defaulting to an empty string, with an id that stays -1 until setId is
 * called.
 */
package ru.quarorel.carwasheradministration.models;

public class MPhone {
    private int mId = -1;
    private String mNumber = "";

    public void setId(int id) {
        mId = id;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getNumber(){
        return mNumber;
    }

    public int getId() {
        return mId;
    }
}
