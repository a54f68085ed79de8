/*
 * Stand-in for the app's servers, which can't be had here: the stats API that MainActivity calls
 * (accounts, categories, projects, add), the helpdesk's overall report that the dashboard asks for,
 * and the SOAP services of SyncProcessor. It listens on 127.0.0.1 and takes its data (accounts,
 * categories, projects, the helpdesk's records, the newest app version) from a JSON file given at
 * its start. It keeps real state: a transaction that is added changes its account's balance, and
 * submitted rows are kept.
 *
 * Alone, after mvn -q test-compile: mvn -q exec:java@server [-Dexec.args="stubs/server/data.json 8088"]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInServer {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("y-M-d");

    private final JSONObject data;
    private final HttpServer http;
    /** Transactions received by /api/stats/add, and rows received by the SOAP submitData. */
    public final List<JSONObject> added = new ArrayList<>();
    public final List<JSONObject> submitted = new ArrayList<>();

    public StandInServer(File dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "stubs/server/data.json");
        StandInServer server = new StandInServer(file, args.length > 1 ? Integer.parseInt(args[1]) : 8088);
        System.out.println("Stand-in server on " + server.url() + " with " + file);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        String type = "text/plain; charset=utf-8";
        try {
            if (path.startsWith("/services/")) {
                reply = soap(path, body);
                type = "text/xml; charset=utf-8";
            } else {
                Map<String, String> form = form(body);
                if (path.equals("/api/report/overall")) {
                    reply = report(form).toString();
                } else if (path.startsWith("/api/stats/")) {
                    reply = Base64.getEncoder().encodeToString(stats(path.substring(11), form).toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    reply = null;
                }
            }
        } catch (Exception e) {
            reply = null;
        }
        byte[] bytes = reply == null ? "Not found".getBytes(StandardCharsets.UTF_8) : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject answer(boolean ret, String message) throws JSONException {
        return new JSONObject().put("ret", ret).put("message", message);
    }

    private static boolean authorized(JSONObject owner, Map<String, String> form) throws JSONException {
        return owner.getString("access_token").equals(form.get("accessToken"))
                && owner.getString("secret").equals(form.get("secret"));
    }

    private JSONObject stats(String method, Map<String, String> form) throws JSONException {
        if (!authorized(data, form)) {
            return answer(false, "Wrong access token or secret");
        }
        if (method.equals("accounts") || method.equals("categories") || method.equals("projects")) {
            return answer(true, "").put("data", data.getJSONArray(method));
        }
        if (!method.equals("add")) {
            return null;
        }
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (String.valueOf(account.getInt("id")).equals(form.get("accountId"))) {
                account.put("balance", account.getLong("balance") + Long.parseLong(form.get("sum")));
                added.add(new JSONObject(form));
                JSONObject meta = new JSONObject()
                        .put("id", Integer.parseInt(form.get("deviceTransactionId")))
                        .put("_id", account.getInt("id"))
                        .put("balance", account.getLong("balance"))
                        .put("currency", account.getString("currency"));
                return answer(true, "Transaction stored").put("meta", meta);
            }
        }
        return answer(false, "Unknown account #" + form.get("accountId"));
    }

    /** The helpdesk's time total over the records whose date lies from..till, both inclusive. */
    private JSONObject report(Map<String, String> form) throws JSONException {
        JSONObject helpdesk = data.getJSONObject("helpdesk");
        if (!authorized(helpdesk, form)) {
            return answer(false, "Wrong access token or secret");
        }
        LocalDate from = LocalDate.parse(form.get("from"), DAY);
        LocalDate till = LocalDate.parse(form.get("till"), DAY);
        JSONArray records = helpdesk.getJSONArray("records");
        JSONArray matched = new JSONArray();
        long total = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            LocalDate date = LocalDate.parse(record.getString("date"), DAY);
            if (!date.isBefore(from) && !date.isAfter(till)) {
                total += record.getLong("time");
                matched.put(record);
            }
        }
        JSONObject reply = answer(true, "").put("meta", new JSONObject().put("time_total", total));
        return "1".equals(form.get("noData")) ? reply : reply.put("data", matched);
    }

    private String soap(String path, String body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element call = child(child(envelope, null), null);
        String method = call.getLocalName();
        String value;
        String message;
        if (path.equals("/services/fuel/client.html") && method.equals("submitData")) {
            JSONArray rows = new JSONArray(child(call, "data").getTextContent());
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < rows.length(); i++) {
                submitted.add(rows.getJSONObject(i));
                ids.append("<item xsi:type=\"xsd:int\">").append(rows.getJSONObject(i).getInt("id")).append("</item>");
            }
            message = rows.length() + " row(s) stored";
            value = "<value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:int[" + rows.length() + "]\">" + ids + "</value>";
        } else if (path.equals("/services/rider/app.html") && method.equals("checkForUpdates")) {
            JSONObject app = data.getJSONObject("app");
            message = "Latest version " + app.getInt("version");
            value = "<value>" + item("version", "int", String.valueOf(app.getInt("version")))
                    + item("url", "string", app.getString("url")) + "</value>";
        } else {
            return envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>Unknown method "
                    + method + "</faultstring></SOAP-ENV:Fault>");
        }
        return envelope("<ns1:" + method + "Response xmlns:ns1=\"" + call.getNamespaceURI() + "\"><return>"
                + item("status", "boolean", "true") + item("message", "string", message)
                + "<item><key xsi:type=\"xsd:string\">data</key>" + value + "</item></return></ns1:" + method + "Response>");
    }

    private static String item(String key, String type, String value) {
        return "<item><key xsi:type=\"xsd:string\">" + key + "</key><value xsi:type=\"xsd:" + type + "\">"
                + value.replace("&", "&amp;").replace("<", "&lt;") + "</value></item>";
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
                + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Body>"
                + content + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /** The first child element, or the first named so when a name is given. */
    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        throw new IllegalArgumentException("no element " + name);
    }
}
