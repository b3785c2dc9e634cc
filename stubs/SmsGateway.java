/*
 * Stand-in for the web SMS gateway (http://gateway.example/main/o.php and /main/e.php),
 * an outside server that can't be had here. It listens on 127.0.0.1; the app reaches it
 * through the JVM's HTTP proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * It takes the query that sms.sendSms() builds (z text, c number, m own number, l login),
 * prints each message that it accepts, and answers as sms.run() reads it:
 * "ok1" + new login (one character) + info text, or "ok0" + one character + the reason.
 * Start: java stubs/SmsGateway.java [port]   (port 8099 when none is given)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SmsGateway {

    private final Map<String, Integer> sentBySender = new HashMap<String, Integer>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("SMS gateway stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        final SmsGateway gateway = new SmsGateway();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (final String script : new String[] {"o.php", "e.php"}) {
            server.createContext("/main/" + script, exchange -> gateway.answer(script, exchange));
        }
        server.start();
        return server;
    }

    private void answer(String script, HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // sms.encodeUrl() writes each character as %xx of its code, so the bytes are Latin-1
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        String text = query.getOrDefault("z", "");
        String number = query.getOrDefault("c", "");
        String sender = query.getOrDefault("m", "");
        String body;
        if (text.isEmpty()) {
            body = "ok0 Prázdná zpráva";
        } else if (!number.matches("[0-9]{9}")) {
            body = "ok0 Číslo příjemce musí mít 9 číslic";
        } else {
            int sent;
            synchronized (sentBySender) {
                sent = sentBySender.getOrDefault(sender, 0) + 1;
                sentBySender.put(sender, sent);
            }
            System.out.println(script + " " + number + " from " + sender + " (login " + query.get("l") + "): " + text);
            body = "ok1" + (sent % 10) + "Zpráva pro " + number + " přijata, dnes vaše " + sent + ". SMS";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
