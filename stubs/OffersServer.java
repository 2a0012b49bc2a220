// Stand-in for the offers server and the map tile server, which are not part of this
// project. Plain JDK; run: java stubs/OffersServer.java [port [data file]] (defaults 8080,
// stubs/offers.json). Every answer is computed from the request and the data file:
//   GET /offers?category=KEY[&q=TEXT][&x=X&y=Y]  {"version":..., "offers":[...]}
//   GET /tiles/Z/X/Y.png                          a generated 256x256 tile
//   GET /logo/ID.png                              a generated logo for offer ID
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public class OffersServer {
    static Map<String, Object> data;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/offers.json";
        data = (Map<String, Object>) new Reader(Files.readString(Path.of(file))).value();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", OffersServer::handle);
        server.start();
        System.out.println("offers stub on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            String[] parts = path.split("/");
            if (path.equals("/offers")) {
                send(exchange, 200, "application/json", offers(exchange).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/tiles/\\d+/\\d+/\\d+\\.png")) {
                send(exchange, 200, "image/png", tile(parts[2] + "/" + parts[3] + "/" + parts[4].replace(".png", "")));
            } else if (path.matches("/logo/\\d+\\.png")) {
                send(exchange, 200, "image/png", logo(Integer.parseInt(parts[2].replace(".png", ""))));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String offers(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String category = query.getOrDefault("category", "all");
        String text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/logo/";
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : (List<?>) data.get("offers")) {
            Map<String, Object> offer = new LinkedHashMap<>((Map<String, Object>) item);
            boolean inCategory = category.equals("all") || category.equals("best") || category.equals("nearest")
                    || category.equals(offer.get("category"));
            String words = (offer.get("title") + " " + offer.get("offer_text")).toLowerCase(Locale.ROOT);
            if (inCategory && words.contains(text)) {
                offer.put("logo", host + offer.get("id") + ".png");
                result.add(offer);
            }
        }
        if (category.equals("best")) {
            result.sort(Comparator.comparingDouble(offer -> -((Number) offer.get("rating")).doubleValue()));
        } else if (category.equals("nearest")) {
            long x = Long.parseLong(query.get("x"));
            long y = Long.parseLong(query.get("y"));
            result.sort(Comparator.comparingDouble(offer -> distance(offer, x, y)));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("version", data.get("version"));
        answer.put("offers", result);
        return write(answer, new StringBuilder()).toString();
    }

    // distance from x,y (zoom 16 pixels) to the nearest positioned store of an offer
    static double distance(Map<String, Object> offer, long x, long y) {
        List<Object> stores = new ArrayList<>();
        stores.add(offer);
        if (offer.get("stores") != null) {
            stores.addAll((List<?>) offer.get("stores"));
        }
        double best = Double.MAX_VALUE;
        for (Object item : stores) {
            Map<?, ?> store = (Map<?, ?>) item;
            if (store.get("position_x") instanceof Number && ((Number) store.get("position_x")).longValue() >= 0) {
                best = Math.min(best, Math.hypot(((Number) store.get("position_x")).longValue() - x,
                        ((Number) store.get("position_y")).longValue() - y));
            }
        }
        return best;
    }

    static byte[] tile(String label) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xD0CCC4));
        for (int i = 0; i < 256; i += 32) {
            g.drawLine(i, 0, i, 255);
            g.drawLine(0, i, 255, i);
        }
        g.setColor(new Color(0x707070));
        g.drawRect(0, 0, 255, 255);
        g.drawString(label, 8, 20);
        return png(image);
    }

    static byte[] logo(int id) throws IOException {
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(id * 0.17f, 0.7f, 0.9f));
        g.fillRect(0, 0, 20, 20);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(id), 4, 15);
        return png(image);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static StringBuilder write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            String separator = "";
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                write(entry.getKey(), out.append(separator)).append(':');
                write(entry.getValue(), out);
                separator = ",";
            }
            return out.append('}');
        }
        if (value instanceof List) {
            String separator = "";
            out.append('[');
            for (Object item : (List<?>) value) {
                write(item, out.append(separator));
                separator = ",";
            }
            return out.append(']');
        }
        if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < ' ' || c > '~') {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            return out.append('"');
        }
        return out.append(value);
    }

    // a small JSON reader for the data file: objects, arrays, strings, numbers, true/false/null
    static class Reader {
        final String s;
        int i;

        Reader(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++;
                    map.put(key, value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"';) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (c == 'n') {
                            c = '\n';
                        }
                    }
                    out.append(c);
                }
                return out.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            return word.equals("null") ? null : word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }
    }
}
