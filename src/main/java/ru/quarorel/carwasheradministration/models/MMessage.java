package ru.quarorel.carwasheradministration.models;

import com.google.protobuf.AbstractMessage;

/**
 * The last request sent by Transport, kept so it can be sent again after a Reconnect.
 */
public class MMessage {
    private AbstractMessage.Builder mMessage;
    private int mMessageType;
    private int mCurrentScreen;

    public void setMessage(AbstractMessage.Builder message) {
        mMessage = message;
    }

    public AbstractMessage.Builder getMessage() {
        return mMessage;
    }

    public void setMessageType(int messageType) {
        mMessageType = messageType;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setCurrentScreen(int currentScreen) {
        mCurrentScreen = currentScreen;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }
}
