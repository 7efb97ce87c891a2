/*
 * Sends one protobuf message per TLS connection and hands back its single answer. sendMessage
 * wraps the caller's builder in a StreamItem and opens a socket on a new thread. It writes a
 * length-prefixed frame followed by a zero length, reads one length-prefixed answer and passes it
 * to every OnTransportListener as a normal answer, a reconnect instruction or an error. Host, port
 * and the retry counter are static and shared by all instances. An I/O failure is retried by
 * calling sendMessage again until the shared counter runs out.
 */
package ru.quarorel.carwasheradministration.serverside;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.protobuf.AbstractMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import ru.quarorel.carwasheradministration.models.MMessage;
import ru.washermobile.Common;

@SuppressLint("TrulyRandom")
public class Transport {
    /**
     * Read each time a connection opens. setServerAdress and setServerPort, called on a Reconnect
     * answer, replace these values for every instance.
     */
    private static String mServerAdress = "server.example";
    private static int mServerPort = 5001;
    /**
     * Retries left after an I/O failure, shared by all instances and threads. Starting from 2, two
     * failures each resend and the third reports the error, so a lone request is tried at most
     * three times. Success or giving up sets the counter back to 2.
     */
    private static int mReconnectTimes = 2;
    // Copied on write: listeners are added and removed on the UI thread while a request's thread
    // walks the list to deliver its answer.
    private List<OnTransportListener> mListener = new CopyOnWriteArrayList<OnTransportListener>();

    public void sendMessage(final AbstractMessage.Builder message,
                            final int message_type, final int current_screen) {

        // Each call gets its own thread, so the caller never blocks on the network; answers and
        // errors are delivered on this thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The instance lock makes one Transport's requests run one at a time. Resends
                // started from the catch block wait here until this thread leaves.
                synchronized (Transport.this) {
                    Common.StreamItem.Builder new_message = Common.StreamItem.newBuilder()
                            .setType(message_type)
                            .setMsg(message.build().toByteString());
                    Log.i("Transport: Sending Message", new_message.build().toString());

                    byte[] buffer;
                    SSLSocket socket = null;
                    SSLSocketFactory factory;
                    DataInputStream dataInputStream;
                    DataOutputStream dataOutputStream;

                    // Keeps the unbuilt builder, the screen and the type so a Reconnect answer can
                    // resend the same request.
                    MMessage last_message = new MMessage();
                    last_message.setMessage(message);
                    last_message.setCurrentScreen(current_screen);
                    last_message.setMessageType(message_type);
                    try {
                        // Default trust managers: the server certificate is validated
                        SSLContext sc = SSLContext.getInstance("SSL");
                        sc.init(null, null, new SecureRandom());
                        factory = sc.getSocketFactory();
                        socket = (SSLSocket) factory.createSocket(mServerAdress, mServerPort);

                        socket.setNeedClientAuth(false);

                        // Every blocking read, the drain loop included, gives up after 60 seconds
                        // with an IOException that goes to the retry branch.
                        socket.setSoTimeout(1000 * 60);

                        // SSLSocket does not check the host name on its own
                        if (!HttpsURLConnection.getDefaultHostnameVerifier()
                                .verify(mServerAdress, socket.getSession())) {
                            // The socket is closed before throwing, and since
                            // SSLPeerUnverifiedException is an IOException it is retried like a
                            // network error.
                            socket.close();
                            throw new SSLPeerUnverifiedException("Host name not verified: " + mServerAdress);
                        }

                        //Send data
                        dataOutputStream = new DataOutputStream(socket.getOutputStream());
                        buffer = new_message.build().toByteArray();
                        // ByteBuffer writes big-endian, so a 37-byte payload is preceded by 00 00
                        // 00 25.
                        byte[] len = ByteBuffer.allocate(4).putInt(buffer.length).array();

                        // The frame is the length, then the payload, then four zero bytes, with a
                        // 100 ms pause after each write. With the two pauses on the read side, a
                        // successful request spends about 500 ms sleeping.
                        dataOutputStream.write(len);
                        try {
                            // An interrupt only cuts the pause short, and the request goes on.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        dataOutputStream.write(buffer);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        dataOutputStream.write(ByteBuffer.allocate(4).putInt(0).array());

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }

                        //Get data
                        dataInputStream = new DataInputStream(socket.getInputStream());
                        Common.StreamItem item;
                        buffer = new byte[4];
                        int size = 0;
                        // A single read call is used here. If the stream ends first it returns -1,
                        // size stays 0, and the request is reported as an error with an empty
                        // message.
                        if (dataInputStream.read(buffer, 0, 4) > 0) {
                            ByteBuffer wrapped = ByteBuffer.wrap(buffer);
                            size = wrapped.getInt();
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }

                        // A zero or negative length counts as no answer.
                        if (size > 0) {
                            buffer = new byte[size];
                            // readFully blocks until all size bytes arrive. If the stream ends
                            // early it throws EOFException, an IOException, so the request is
                            // retried.
                            dataInputStream.readFully(buffer, 0, size);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }

                            // Drain the rest of the stream
                            byte[] trash = new byte[1];
                            // Returns only once the server closes its side.
                            while (dataInputStream.read(trash, 0, 1) != -1) {
                            }

                            item = Common.StreamItem.parseFrom(buffer);
                            Log.i("Transport: Reading data... : ", item.toString());
                            // Closed here and again in finally; closing a socket that is already
                            // closed has no effect.
                            socket.close();
                            Log.i("Transport: Reading data... : ", "Complete");
                            mReconnectTimes = 2;
                            // Type 2 is parsed by the listener as a new server address and is
                            // handled with the original request instead of going down the normal
                            // answer path.
                            if (item.getType() == 2) {
                                onRecconect(item, last_message);
                            } else {
                                onGetMessage(item, current_screen);
                            }
                        } else
                            onErrorMessage("", current_screen);

                    } catch (final IOException e) {
                        // The same builder is built and sent again from scratch, and the listeners
                        // see no error until the retries run out.
                        if (mReconnectTimes > 0) {
                            mReconnectTimes--;
                            Log.e("Transport: Cant read data: ",
                                    "Try to recconect, attempts remaining " + mReconnectTimes);
                            sendMessage(message, message_type, current_screen);
                        } else {
                            mReconnectTimes = 2;
                            onErrorMessage(e.toString(), current_screen);
                            e.printStackTrace();
                            Log.e("Transport: Cant read data: ", e.toString());
                        }
                    } catch (KeyManagementException e) {
                        onErrorMessage(e.toString(), current_screen);
                        e.printStackTrace();
                        Log.e("Transport: Cant read data: ", e.toString());
                    } catch (NoSuchAlgorithmException e) {
                        onErrorMessage(e.toString(), current_screen);
                        e.printStackTrace();
                        Log.e("Transport: Cant read data: ", e.toString());
                    } finally {
                        // Every way out, an empty answer and an I/O error included, closes the socket.
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Static, so it changes the host for every Transport from the next connection on.
     */
    public static void setServerAdress(String serverAdress) {
        mServerAdress = serverAdress;
    }

    public static void setServerPort(int port) {
        mServerPort = port;
    }

    /**
     * The identity check keeps a listener from being registered twice.
     */
    public void setOnRequestListener(OnTransportListener listener) {
        if (mListener != null) {
            for (OnTransportListener l : mListener) {
                if (l == listener) {
                    return;
                }
            }
            mListener.add(listener);
        }
    }

    public void removeOnRequestListener(OnTransportListener listener) {
        if (mListener != null) {
            for (OnTransportListener l : mListener) {
                if (l == listener) {
                    mListener.remove(listener);
                    return;
                }
            }
        }
    }

    /**
     * Called on the worker thread with the instance lock held, so a listener that blocks here
     * holds up every other request of this Transport.
     */
    private void onGetMessage(Common.StreamItem item, final int current_screen) {
        if (mListener != null) {
            for (OnTransportListener l : mListener) {
                l.onGetMessage(item, current_screen);
            }
        }
    }

    private void onErrorMessage(String message, final int current_screen) {
        if (mListener != null) {
            for (OnTransportListener l : mListener) {
                l.onErrorMessage(message, current_screen);
            }
        }
    }

    private void onRecconect(Common.StreamItem message, MMessage last_message) {
        if (mListener != null) {
            for (OnTransportListener l : mListener) {
                l.onRecconect(message, last_message);
            }
        }
    }

    /**
     * Request implements this interface, and Transport calls all three of its callbacks on the
     * request thread.
     */
    public interface OnTransportListener {
        public void onGetMessage(Common.StreamItem item, final int current_screen);

        public void onErrorMessage(String message, final int current_screen);

        public void onRecconect(Common.StreamItem message, MMessage last_message);
    }

}
