/*
 * Tests Request's sending and callbacks over real TLS sockets. A JDK proxy registered as both
 * listener kinds records callbacks into a queue, and next() takes them in order with a timeout.
 * Fake is a small TLS server that serves one connection per canned answer, keeps each request
 * body, and notes whether the client closed after an empty answer. Its constructor points
 * Transport at its port. The tests cover framing, empty, error and unparsable answers, a listener
 * leaving mid-dispatch, and a reconnect answer from a second WasherServer.
 */
package ru.quarorel.carwasheradministration.serverside;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Before;
import org.junit.Test;

import com.google.protobuf.ByteString;

import ru.quarorel.carwasheradministration.ServerTestBase;
import ru.washermobile.Common;
import ru.washermobile.Common.RequestError.ErrorType;
import ru.washermobile.Service;
import stub.server.WasherServer;

public class RequestTest extends ServerTestBase {
    /**
     * Each entry is {callback name, first argument, middle argument or null, last argument}; the
     * last is the screen number given to sendMessage.
     */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    private final Common.Client client = Common.Client.newBuilder().setId(WASH).setLang("ru").setPassword("wash").build();
    private Request request;

    /** Both listener kinds of the shared Request, recording every callback but onStartRequest. */
    @Before
    public void listen() {
        // ServerTestBase clears the stored instance before each test, so this is a fresh Request.
        request = Request.getRequest();
        request.setOnLoadDataListener(recorder(Request.OnLoadDataListener.class));
        request.setOnCallsListener(recorder(Request.OnCallsListener.class));
    }

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // equals and hashCode are answered by identity, since returning null for their
            // primitive results would fail with a NullPointerException.
            if (m.getName().equals("equals")) return p == a[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (!m.getName().equals("onStartRequest"))
                calls.add(new Object[] {m.getName(), a[0], a.length > 2 ? a[1] : null, a[a.length - 1]});
            return null;
        }));
    }

    /** The next callback: name, first argument, error type (or null), screen. */
    private Object[] next() throws InterruptedException {
        // Callbacks come from Transport threads, so this waits up to 15 seconds and fails the test
        // if none arrives.
        Object[] call = calls.poll(15, TimeUnit.SECONDS);
        assertNotNull("no callback", call);
        return call;
    }

    private void expect(String name, Object first, ErrorType type, int screen) throws InterruptedException {
        assertArrayEquals(new Object[] {name, first, type, screen}, next());
    }

    private static byte[] frame(int type, byte[] msg) {
        byte[] item = Common.StreamItem.newBuilder().setType(type).setMsg(ByteString.copyFrom(msg)).build().toByteArray();
        // A 4-byte big-endian length followed by the StreamItem bytes; a 10-byte item gives 14
        // bytes starting 00 00 00 0A.
        return ByteBuffer.allocate(4 + item.length).putInt(item.length).put(item).array();
    }

    /** A TLS server with the stand-in's certificate answering each connection with the next canned bytes; keeps each request frame. */
    private static class Fake {
        /** Each request's StreamItem bytes, or null when the frame did not end with a 4-byte 0. */
        final BlockingQueue<byte[]> bodies = new LinkedBlockingQueue<>();
        /** After each empty answer: whether the client closed the connection. */
        final BlockingQueue<Boolean> closed = new LinkedBlockingQueue<>();
        final SSLServerSocket socket;

        Fake(byte[]... answers) throws Exception {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Only the server's own keys are loaded; no trust managers are given.
            tls.init(kmf.getKeyManagers(), null, null);
            socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0);
            Thread t = new Thread(() -> {
                for (byte[] answer : answers) {
                    // One accepted connection per answer, in order; after the last answer no more
                    // connections are accepted.
                    try (Socket c = socket.accept()) {
                        DataInputStream in = new DataInputStream(c.getInputStream());
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        // The request frame is a length, the body and a trailing int; only a
                        // trailing 0 keeps the body, and anything else is stored as the single
                        // byte -1.
                        bodies.add(in.readInt() == 0 ? body : new byte[] {-1});
                        c.getOutputStream().write(answer);
                        // A 4-byte answer carries length 0 and no item; after it the loop waits up
                        // to 10 seconds for the client to close, which read reports as -1.
                        if (answer.length == 4) {
                            c.setSoTimeout(10000);
                            closed.add(in.read() == -1);
                        }
                    } catch (Exception e) {
                        // A failed connection is printed and the loop goes on to the next answer.
                        e.printStackTrace();
                    }
                }
            });
            // Daemon, so a thread left waiting in accept does not keep the JVM from exiting.
            t.setDaemon(true);
            t.start();
            // Replaces the port ServerTestBase set, so the test's requests reach this socket
            // instead of the server.
            Transport.setServerPort(socket.getLocalPort());
        }
    }

    @Test
    public void requestIsFramedAndAnEmptyAnswerIsAnError() throws Exception {
        Fake fake = new Fake(new byte[4]);
        Service.ServiceDataRequest.Builder data = Service.ServiceDataRequest.newBuilder().setClient(client);
        request.sendMessage(data, 119, 1007);
        Common.StreamItem item = Common.StreamItem.parseFrom(fake.bodies.poll(15, TimeUnit.SECONDS));
        assertEquals(119, item.getType());
        assertEquals(data.build().toByteString(), item.getMsg());
        // An empty answer gives onError and then onErrorCall, both with an empty reason, no error
        // type and screen 1007.
        expect("onError", "", null, 1007);
        expect("onErrorCall", "", null, 1007);
        assertEquals("socket closed", Boolean.TRUE, fake.closed.poll(15, TimeUnit.SECONDS));
        fake.socket.close();
    }

    @Test
    public void listenerLeavingDuringAnAnswerCostsTheOthersNothing() throws Exception {
        Fake fake = new Fake(new byte[4]);
        // A one-slot array lets the proxy's handler refer to the proxy itself once it exists.
        Request.OnLoadDataListener[] leaving = {null};
        leaving[0] = (Request.OnLoadDataListener) Proxy.newProxyInstance(Request.OnLoadDataListener.class.getClassLoader(),
                new Class<?>[] {Request.OnLoadDataListener.class}, (p, m, a) -> {
                    if (m.getName().equals("equals")) return p == a[0];
                    // Removes itself while the error is being delivered.
                    if (m.getName().equals("onError")) request.removeOnLoadDataListener(leaving[0]);
                    return null;
                });
        request.setOnLoadDataListener(leaving[0]);
        request.sendMessage(Service.ServiceDataRequest.newBuilder().setClient(client), 119, 1007);
        // The recorder still gets both callbacks after the other listener left mid-dispatch.
        expect("onError", "", null, 1007);
        expect("onErrorCall", "", null, 1007);
        fake.socket.close();
    }

    @Test
    public void errorAnswerCarriesItsTypeOrTheDefault() throws Exception {
        // Two error answers of item type 1, one per connection; the second sets no error type.
        Fake fake = new Fake(
                frame(1, Common.RequestError.newBuilder().setType(ErrorType.TRIAL_EXPIRED).setReason("trial ended").build().toByteArray()),
                frame(1, Common.RequestError.newBuilder().setReason("no such call").build().toByteArray()));
        request.sendMessage(Service.ServiceListRequest.newBuilder().setClient(client), 123, 1005);
        expect("onError", "trial ended", ErrorType.TRIAL_EXPIRED, 1005);
        request.sendMessage(Service.RejectCallRequest.newBuilder().setClient(client).setId(9), 105, 1008);
        // An error with no type set arrives as UNKNOWN_ERROR.
        expect("onError", "no such call", ErrorType.UNKNOWN_ERROR, 1008);
        Thread.sleep(300);
        // An error answer to these two requests gives onError only, with no onErrorCall after it.
        assertNull(calls.poll());
        fake.socket.close();
    }

    @Test
    public void answerThatDoesNotParseIsAnError() throws Exception {
        byte[] broken = {0x0a, 0x05, 0x01};
        Fake fake = new Fake(frame(120, broken), frame(102, broken), frame(2, broken));
        request.sendMessage(Service.ServiceDataRequest.newBuilder().setClient(client), 119, 1007);
        Object[] error = next();
        assertEquals("onError", error[0]);
        // The reason is the parse exception's text, and no error type is given.
        assertTrue(((String) error[1]).startsWith("com.google.protobuf.InvalidProtocolBufferException"));
        assertNull(error[2]);
        request.sendMessage(Service.CallsListRequest.newBuilder().setClient(client), 101, 1008);
        assertEquals("onError", next()[0]);
        // Each unparsable answer reports the same reason as the first.
        expect("onErrorCall", error[1], null, 1008);
        request.sendMessage(Service.PricesRequest.newBuilder().setClient(client), 107, 1004);
        expect("onError", error[1], null, 1004);
        expect("onErrorCall", error[1], null, 1004);
        fake.socket.close();
    }

    @Test
    public void reconnectSendsTheSameRequestToTheNewHost() throws Exception {
        WasherServer redirecting = WasherServer.start(0, "localhost:" + server.getPort());
        try {
            Transport.setServerPort(redirecting.getPort());
            request.sendMessage(Service.ServiceListRequest.newBuilder().setClient(client), 123, 1005);
            Object[] answer = next();
            assertEquals("onServiceListResponse", answer[0]);
            assertEquals(server.account(WASH).services, ((Service.ServiceListResponse) answer[1]).getServicesList());
            assertEquals(1005, answer[3]);
            // The same request type from the same client reached both servers: first the redirect,
            // then the answer.
            assertEquals("123 " + WASH + " reconnect to localhost:" + server.getPort(), redirecting.log.get(0));
            assertEquals("123 " + WASH + " ok 124", server.log.get(0));
        } finally {
            redirecting.stop();
        }
    }
}
