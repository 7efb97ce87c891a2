// Stand-in for the app's server (see WasherServer): one account of the data file, kept in memory
// while the server runs. The fields are public so that tests can look at what a request changed.
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.washermobile.Common;
import ru.washermobile.Service;
import ru.washermobile.Service.CallsListResponse.CallVariant;

public class Account {
    public String id, password, pushid;
    /** Epoch seconds; before now means the trial has ended. */
    public long trialEnd;
    public final Service.ServiceDataResponse.Builder data = Service.ServiceDataResponse.newBuilder();
    public final List<Common.Service> services = new ArrayList<>();
    /** Keyed by price key: "sid:cartype or radius". */
    public final Map<String, Service.PriceItem> prices = new LinkedHashMap<>();
    public final List<Service.PhoneItem.Builder> phones = new ArrayList<>();
    /** Confirmation codes of the phones still NEW, by phone id. */
    public final Map<Integer, String> codes = new HashMap<>();
    public final List<CallVariant.Builder> calls = new ArrayList<>();

    static String priceKey(Service.PriceItem p) {
        return p.getSid() + ":" + (p.hasCartype() ? p.getCartype() : p.getRadius());
    }

    public Service.PhoneItem.Builder phone(int id) {
        for (Service.PhoneItem.Builder p : phones) if (p.getId() == id) return p;
        return null;
    }

    public CallVariant.Builder call(int id) {
        for (CallVariant.Builder c : calls) if (c.getId() == id) return c;
        return null;
    }

    private static final Pattern ATTR = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S*))");
    private static final Pattern SPAN = Pattern.compile("([+-]\\d+)([smhd])");

    /** "now", or a sum of spans relative to start: "-3m", "+2h", "-1d-2h" (s, m, h, d). */
    static long time(String s, long start) {
        Matcher m = SPAN.matcher(s);
        long t = start;
        while (m.find()) {
            String u = m.group(2);
            t += Long.parseLong(m.group(1)) * (u.equals("s") ? 1 : u.equals("m") ? 60 : u.equals("h") ? 3600 : 86400);
        }
        return t;
    }

    /** Reads the data file (format in its head comment); times are relative to start (epoch s). */
    public static Map<String, Account> load(Path file, long start) throws IOException {
        Map<String, Account> accounts = new LinkedHashMap<>();
        Account a = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String kind = line.split("\\s+")[0];
            Map<String, String> v = new HashMap<>();
            Matcher m = ATTR.matcher(line);
            while (m.find()) v.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            switch (kind) {
                case "account":
                    a = new Account();
                    a.id = v.get("id");
                    a.password = v.get("password");
                    a.trialEnd = time(v.get("trial"), start);
                    accounts.put(a.id, a);
                    break;
                case "data":
                    a.data.setTitle(v.get("title")).setAbstract(v.get("abstract")).setUrl(v.get("url"))
                            .setWirevolume(Integer.parseInt(v.get("wirevolume"))).setAddress(v.get("address"));
                    break;
                case "service":
                    a.services.add(Common.Service.newBuilder().setId(Integer.parseInt(v.get("id")))
                            .setName(v.get("name")).setType(Integer.parseInt(v.get("type"))).build());
                    break;
                case "price": {
                    Service.PriceItem.Builder p = Service.PriceItem.newBuilder()
                            .setSid(Integer.parseInt(v.get("sid"))).setPrice(Double.parseDouble(v.get("price")));
                    if (v.containsKey("car")) p.setCartype(Common.CarType.valueOf(v.get("car")));
                    else p.setRadius(Common.DiscRadius.valueOf(v.get("radius")));
                    a.prices.put(priceKey(p.build()), p.build());
                    break;
                }
                case "phone": {
                    int id = Integer.parseInt(v.get("id"));
                    a.phones.add(Service.PhoneItem.newBuilder().setId(id).setNumber(v.get("number"))
                            .setStatus(Service.PhoneItem.PhoneStatus.valueOf(v.get("status")))
                            .setIsDefault("true".equals(v.get("default"))));
                    if (v.containsKey("code")) a.codes.put(id, v.get("code"));
                    break;
                }
                case "call": {
                    // count=N adds N calls with ids id, id+1, ... (enough for a second page).
                    int id = Integer.parseInt(v.get("id")), count = Integer.parseInt(v.getOrDefault("count", "1"));
                    for (int i = 0; i < count; i++) a.calls.add(call(v, id + i, start));
                    break;
                }
                default:
                    throw new IOException(file + ": unknown line: " + line);
            }
        }
        return accounts;
    }

    private static CallVariant.Builder call(Map<String, String> v, int id, long start) {
        CallVariant.Builder c = CallVariant.newBuilder().setId(id)
                .setStatus(Common.CallStatus.valueOf(v.get("status")))
                .setServicetype(Integer.parseInt(v.get("type")))
                .setNumber(v.get("number")).setPrice(Double.parseDouble(v.get("price")));
        for (String s : v.get("sid").split(",")) {
            String[] o = s.split(":");
            c.addSid(Common.ServiceOrder.newBuilder().setId(Integer.parseInt(o[0]))
                    .setAmount(o.length > 1 ? Integer.parseInt(o[1]) : 1));
        }
        if (v.containsKey("car")) c.setCartype(Common.CarType.valueOf(v.get("car")));
        if (v.containsKey("radius")) c.setRadius(Common.DiscRadius.valueOf(v.get("radius")));
        if (v.containsKey("start")) c.setStart(time(v.get("start"), start));
        if (v.containsKey("finish")) c.setFinish(time(v.get("finish"), start));
        if (v.containsKey("maintain")) c.setMaintainAt(time(v.get("maintain"), start));
        if (v.containsKey("created")) c.setCreatedAt(time(v.get("created"), start));
        if (v.containsKey("completed")) c.setCompletedAt(time(v.get("completed"), start));
        if (v.containsKey("rate")) c.setRate(Float.parseFloat(v.get("rate")));
        if (v.containsKey("comment")) c.setComment(v.get("comment"));
        return c;
    }
}
