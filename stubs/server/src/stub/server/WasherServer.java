// Stand-in for the app's server (shared/protocol.md): TLS, one framed protobuf request per
// connection, answered for real from the accounts of a data file (stubs/server/accounts.txt),
// whose changes are kept in memory while it runs.
// Run: WasherServer [--port 5001] [--data FILE] [--keystore FILE] [--storepass PASS] [--redirect HOST:PORT]
// In tests: WasherServer.start(0) (a free port; data and keystore from the stub.data and
// stub.keystore properties), then getPort(), account(id), log and stop().
package stub.server;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import ru.washermobile.Common;
import ru.washermobile.Service;
import ru.washermobile.Service.CallsListResponse.CallVariant;

public class WasherServer {
    /** The request each code carries. */
    private static final Map<Integer, Message> REQUESTS = Map.ofEntries(
            Map.entry(5, Common.ChangePushIdRequest.getDefaultInstance()),
            Map.entry(101, Service.CallsListRequest.getDefaultInstance()),
            Map.entry(103, Service.CommitCallRequest.getDefaultInstance()),
            Map.entry(105, Service.RejectCallRequest.getDefaultInstance()),
            Map.entry(107, Service.PricesRequest.getDefaultInstance()),
            Map.entry(109, Service.ChangePriceRequest.getDefaultInstance()),
            Map.entry(111, Service.PhoneListRequest.getDefaultInstance()),
            Map.entry(113, Service.AddPhoneNumberRequest.getDefaultInstance()),
            Map.entry(115, Service.ConfirmPhoneNumberRequest.getDefaultInstance()),
            Map.entry(117, Service.DeletePhoneNumberRequest.getDefaultInstance()),
            Map.entry(119, Service.ServiceDataRequest.getDefaultInstance()),
            Map.entry(121, Service.ChangeServiceDataRequest.getDefaultInstance()),
            Map.entry(123, Service.ServiceListRequest.getDefaultInstance()),
            Map.entry(125, Service.DefaultPhoneNumberRequest.getDefaultInstance()),
            Map.entry(127, Service.CompleteCallRequest.getDefaultInstance()));

    private final SSLServerSocket server;
    private final Map<String, Account> accounts;
    private final String redirectHost;
    private final int redirectPort;
    private final Random random = new Random();
    private final Thread acceptor;
    /** One line a request: code, account, outcome (also printed). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    /** redirect: null, or "host:port" to answer every request with Reconnect. */
    public WasherServer(int port, String data, String keystore, String storepass, String redirect) throws Exception {
        accounts = Account.load(Paths.get(data), System.currentTimeMillis() / 1000);
        redirectHost = redirect == null ? null : redirect.substring(0, redirect.lastIndexOf(':'));
        redirectPort = redirect == null ? 0 : Integer.parseInt(redirect.substring(redirect.lastIndexOf(':') + 1));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port);
        acceptor = new Thread(this::accept, "WasherServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A server on port (0: a free one) with the data file and keystore of the stub.data and stub.keystore properties. */
    public static WasherServer start(int port) throws Exception {
        return start(port, null);
    }

    /** The same, answering every request with Reconnect to redirect ("host:port") unless it is null. */
    public static WasherServer start(int port, String redirect) throws Exception {
        return new WasherServer(port, System.getProperty("stub.data", "stubs/server/accounts.txt"),
                System.getProperty("stub.keystore", "target/stub-tls/server.p12"), "changeit", redirect);
    }

    public static void main(String[] args) throws Exception {
        int port = 5001;
        String data = "stubs/server/accounts.txt", keystore = "target/stub-tls/server.p12", pass = "changeit", redirect = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--data": data = args[i + 1]; break;
                case "--keystore": keystore = args[i + 1]; break;
                case "--storepass": pass = args[i + 1]; break;
                case "--redirect": redirect = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        WasherServer s = new WasherServer(port, data, keystore, pass, redirect);
        System.out.println("WasherServer: listening on port " + s.getPort() + " with " + s.accounts.keySet()
                + (redirect != null ? ", redirecting to " + redirect : ""));
        s.acceptor.join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Account account(String id) {
        return accounts.get(id);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                new Thread(() -> serve(c)).start();
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    /** Reads length, StreamItem and the trailing 0; writes length and StreamItem; closes. */
    private void serve(Socket c) {
        try (c) {
            c.setSoTimeout(60_000);
            DataInputStream in = new DataInputStream(c.getInputStream());
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            in.readInt();
            byte[] out = answer(Common.StreamItem.parseFrom(b)).toByteArray();
            c.getOutputStream().write(ByteBuffer.allocate(4 + out.length).putInt(out.length).put(out).array());
            c.getOutputStream().flush();
        } catch (IOException e) {
            System.out.println("WasherServer: connection failed: " + e);
        }
    }

    /** Thrown by a handler to answer with a RequestError of the given type (null: no type). */
    private static class Refused extends RuntimeException {
        final Common.RequestError.ErrorType type;

        Refused(Common.RequestError.ErrorType type, String reason) {
            super(reason);
            this.type = type;
        }
    }

    /** The answer to one request (also usable without the socket). */
    public Common.StreamItem answer(Common.StreamItem item) {
        int code = item.getType();
        String id = "?", outcome;
        Common.StreamItem.Builder reply = Common.StreamItem.newBuilder();
        try {
            Message proto = REQUESTS.get(code);
            if (proto == null) throw new Refused(null, "unknown request code " + code);
            Message req = proto.getParserForType().parseFrom(item.getMsg());
            Common.Client client = (Common.Client) req.getField(req.getDescriptorForType().findFieldByName("client"));
            id = client.getId();
            if (redirectHost != null) {
                reply.setType(2).setMsg(Common.Reconnect.newBuilder().setHost(redirectHost).setPort(redirectPort).build().toByteString());
                outcome = "reconnect to " + redirectHost + ":" + redirectPort;
            } else {
                Account a = accounts.get(id);
                if (a == null || !a.password.equals(client.getPassword()))
                    throw new Refused(Common.RequestError.ErrorType.PASSWORD_MISMATCH, "wrong id or password");
                if (a.trialEnd < now())
                    throw new Refused(Common.RequestError.ErrorType.TRIAL_EXPIRED, "trial ended");
                Message resp;
                synchronized (a) {
                    resp = handle(a, code, req);
                }
                reply.setType(code + 1).setMsg(resp == null ? ByteString.EMPTY : resp.toByteString());
                outcome = "ok " + (code + 1);
            }
        } catch (Refused e) {
            Common.RequestError.Builder err = Common.RequestError.newBuilder().setReason(e.getMessage());
            if (e.type != null) err.setType(e.type);
            reply.setType(1).setMsg(err.build().toByteString());
            outcome = "error " + (e.type != null ? e.type + " " : "") + e.getMessage();
        } catch (IOException e) {
            reply.setType(1).setMsg(Common.RequestError.newBuilder().setReason(e.toString()).build().toByteString());
            outcome = "error " + e;
        }
        String line = code + " " + id + " " + outcome;
        log.add(line);
        System.out.println(line);
        return reply.build();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static LocalDate day(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Refused refused(String reason) {
        return new Refused(null, reason);
    }

    private Service.PhoneItem.Builder phone(Account a, int id) {
        Service.PhoneItem.Builder p = a.phone(id);
        if (p == null) throw refused("no phone " + id);
        return p;
    }

    private CallVariant.Builder call(Account a, int id) {
        CallVariant.Builder c = a.call(id);
        if (c == null) throw refused("no call " + id);
        return c;
    }

    /** Does the work of one request on its account; returns the response (null: an empty body). */
    private Message handle(Account a, int code, Message m) {
        switch (code) {
            case 5:
                a.pushid = ((Common.ChangePushIdRequest) m).getPushid();
                return null;
            case 101: {
                Service.CallsListRequest r = (Service.CallsListRequest) m;
                LocalDate date = r.hasDate() ? day(r.getDate()) : null;
                long now = now();
                return Service.CallsListResponse.newBuilder().addAllVariants(a.calls.stream()
                        .filter(c -> r.getStatusCount() == 0 || r.getStatusList().contains(c.getStatus()))
                        .filter(c -> date == null || c.hasCompletedAt() && day(c.getCompletedAt()).equals(date))
                        .skip(r.getOffset()).limit(r.hasLimit() ? r.getLimit() : Long.MAX_VALUE)
                        .map(c -> c.clone().setNow(now).build()).collect(Collectors.toList())).build();
            }
            case 103: {
                Service.CommitCallRequest r = (Service.CommitCallRequest) m;
                call(a, r.getId()).setStatus(Common.CallStatus.CONFIRMED).setMaintainAt(r.getTime());
                return Service.CommitCallResponse.getDefaultInstance();
            }
            case 105: {
                a.calls.remove(call(a, ((Service.RejectCallRequest) m).getId()));
                return Service.RejectCallResponse.getDefaultInstance();
            }
            case 107:
                return Service.PricesResponse.newBuilder().addAllPrices(a.prices.values()).build();
            case 109: {
                for (Service.PriceItem p : ((Service.ChangePriceRequest) m).getPricesList()) {
                    if (a.services.stream().noneMatch(s -> s.getId() == p.getSid())) throw refused("no service " + p.getSid());
                    a.prices.put(Account.priceKey(p), p);
                }
                return Service.ChangePriceResponse.getDefaultInstance();
            }
            case 111: {
                Service.PhoneListResponse.Builder b = Service.PhoneListResponse.newBuilder();
                a.phones.forEach(p -> b.addPhones(p.build()));
                return b.build();
            }
            case 113: {
                String number = ((Service.AddPhoneNumberRequest) m).getNumber();
                if (number.isEmpty()) throw refused("no number");
                int id = 1 + a.phones.stream().mapToInt(Service.PhoneItem.Builder::getId).max().orElse(0);
                a.phones.add(Service.PhoneItem.newBuilder().setId(id).setNumber(number).setIsDefault(false)
                        .setStatus(Service.PhoneItem.PhoneStatus.NEW));
                String sms = String.format("%04d", random.nextInt(10000));
                a.codes.put(id, sms);
                System.out.println("SMS to " + number + ": confirmation code " + sms);
                return Service.AddPhoneNumberResponse.newBuilder().setId(id).build();
            }
            case 115: {
                Service.ConfirmPhoneNumberRequest r = (Service.ConfirmPhoneNumberRequest) m;
                Service.PhoneItem.Builder p = phone(a, r.getId());
                if (!r.getCode().equals(a.codes.get(r.getId()))) throw refused("wrong confirmation code");
                a.codes.remove(r.getId());
                p.setStatus(Service.PhoneItem.PhoneStatus.CONFIRMED);
                return Service.ConfirmPhoneNumberResponse.getDefaultInstance();
            }
            case 117: {
                int id = ((Service.DeletePhoneNumberRequest) m).getId();
                a.phones.remove(phone(a, id));
                a.codes.remove(id);
                return Service.DeletePhoneNumberResponse.getDefaultInstance();
            }
            case 119:
                return a.data.build();
            case 121: {
                Service.ChangeServiceDataRequest r = (Service.ChangeServiceDataRequest) m;
                Service.ChangeServiceDataResponse.Builder b = Service.ChangeServiceDataResponse.newBuilder();
                if (r.getTitle().trim().isEmpty()) return b.setCode(Service.ChangeServiceDataResponse.Code.ERROR).build();
                a.data.setTitle(r.getTitle()).setAbstract(r.getAbstract()).setUrl(r.getUrl()).setWirevolume(r.getWirevolume());
                return b.setCode(Service.ChangeServiceDataResponse.Code.OK).build();
            }
            case 123:
                return Service.ServiceListResponse.newBuilder().addAllServices(a.services).build();
            case 125: {
                int id = ((Service.DefaultPhoneNumberRequest) m).getId();
                if (id != 0 && phone(a, id).getStatus() != Service.PhoneItem.PhoneStatus.CONFIRMED)
                    throw refused("phone " + id + " is not confirmed");
                a.phones.forEach(p -> p.setIsDefault(p.getId() == id));
                return Service.DefaultPhoneNumberResponse.getDefaultInstance();
            }
            case 127: {
                call(a, ((Service.CompleteCallRequest) m).getId())
                        .setStatus(Common.CallStatus.COMPLETED).setCompletedAt(now());
                return Service.CompleteCallResponse.getDefaultInstance();
            }
            default:
                throw refused("unknown request code " + code);
        }
    }
}
