/*
 * Mutable price record for one service, identified by a title and an id, with two independent sets
 * of integer prices: ten numbered fields Prise13 to Prise22 and seven car-class fields from
 * passenger AB through minibus. Every price starts at 0 and is only stored and returned; nothing
 * here picks a price for a given car or adds prices together.
 */
package ru.quarorel.carwasheradministration.models;

public class MPrise {
    private String mServiceTitle = "";
    /**
     * Numbered price group; each field has its own getter and setter pair, declared below in the
     * order 21, 22, then 13 to 20.
     */
    private int Prise13 = 0;
    private int Prise14 = 0;
    private int Prise15 = 0;
    private int Prise16 = 0;
    private int Prise17 = 0;
    private int Prise18 = 0;
    private int Prise19 = 0;
    private int Prise20 = 0;
    private int Prise21 = 0;
    private int Prise22 = 0;
    /**
     * Car-class price group, separate from the numbered fields; setting one group never changes
     * the other.
     */
    private int mPricePassengerAB = 0;
    private int mPricePassengerC = 0;
    private int mPricePassengerD = 0;
    private int mPricePassengerE = 0;
    private int mPriceCrossover = 0;
    private int mPriceOffroad = 0;
    private int mPriceMinibus = 0;
    /**
     * Defaults to 0, unlike the -1 that MPhone and MCall use for an unset id, so an unset id here
     * cannot be told apart from a real id of 0 by value alone.
     */
    private int mId = 0;

    public int getPrise21() {
        return Prise21;
    }

    public void setPrise21(int prise21) {
        Prise21 = prise21;
    }

    public int getPrise22() {
        return Prise22;
    }

    public void setPrise22(int prise22) {
        Prise22 = prise22;
    }

    public int getPrise13() {
        return Prise13;
    }

    public void setPrise13(int prise13) {
        Prise13 = prise13;
    }

    public int getPrise14() {
        return Prise14;
    }

    public void setPrise14(int prise14) {
        Prise14 = prise14;
    }

    public int getPrise15() {
        return Prise15;
    }

    public void setPrise15(int prise15) {
        Prise15 = prise15;
    }

    public int getPrise16() {
        return Prise16;
    }

    public void setPrise16(int prise16) {
        Prise16 = prise16;
    }

    public int getPrise17() {
        return Prise17;
    }

    public void setPrise17(int prise17) {
        Prise17 = prise17;
    }

    public int getPrise18() {
        return Prise18;
    }

    public void setPrise18(int prise18) {
        Prise18 = prise18;
    }

    public int getPrise19() {
        return Prise19;
    }

    public void setPrise19(int prise19) {
        Prise19 = prise19;
    }

    public int getPrise20() {
        return Prise20;
    }

    public void setPrise20(int prise20) {
        Prise20 = prise20;
    }

    /**
     * The title is the only text field and defaults to an empty string rather than null.
     */
    public void setServiceTitle(String ServiceTitle){
        mServiceTitle = ServiceTitle;
    }

    public void setPricePassengerAB(int pricePassengerAB){
        mPricePassengerAB = pricePassengerAB;
    }

    public void setPricePassengerC(int pricePassengerC){
        mPricePassengerC = pricePassengerC;
    }

    public void setPricePassengerD(int pricePassengerD){
        mPricePassengerD = pricePassengerD;
    }

    public void setPricePassengerE(int pricePassengerE){
        mPricePassengerE = pricePassengerE;
    }

    public void setPriceCrossover(int priceCrossover){
        mPriceCrossover = priceCrossover;
    }

    public void setPriceOffroad(int priceOffroad){
        mPriceOffroad = priceOffroad;
    }

    public void setPriceMinibus(int priceMinibus){
        mPriceMinibus = priceMinibus;
    }

    public void setId(int id){
        mId = id;
    }

    public String getServiceTitle(){
        return mServiceTitle;
    }

    public int getPricePassengerAB(){
        return mPricePassengerAB;
    }

    public int getPricePassengerC(){
        return mPricePassengerC;
    }

    public int getPricePassengerD(){
        return mPricePassengerD;
    }

    public int getPricePassengerE(){
        return mPricePassengerE;
    }

    public int getPriceCrossover(){
        return mPriceCrossover;
    }

    public int getPriceOffroad(){
        return mPriceOffroad;
    }

    public int getPriceMinibus(){
        return mPriceMinibus;
    }

    public int getId(){
        return mId;
    }
}
