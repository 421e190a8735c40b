/*
 * Loads the city list once at construction, then serves it over a JDK HttpServer on a free local
 * port. Each request under /data/2.5/ has its query decoded and is routed by path to a name-prefix
 * search, current weather or a daily forecast. The HTTP status sent back is the cod field of the
 * JSON answer.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the OpenWeatherMap server: the three calls the app makes (data/2.5/find, weather
 * and forecast/daily), answered from the cities of cities.json, on 127.0.0.1. A city it does not
 * know gets cod 404.
 */
public class WeatherServer {

    /** A city of cities.json, temperatures in Celsius; days: min, max and weather of the next days. */
    static class City {
        int id;
        String name;
        String country;
        double lat;
        double lon;
        double temp;
        Weather weather;
        List<Day> days;
    }

    static class Weather {
        int id;
        String main;
        String icon;
    }

    static class Day {
        double min;
        double max;
        Weather weather;
    }

    private final Gson gson = new Gson();
    private final List<City> cities;
    private final HttpServer server;

    public WeatherServer() throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                WeatherServer.class.getResourceAsStream("/cities.json"), StandardCharsets.UTF_8)) {
            cities = gson.fromJson(reader, new TypeToken<List<City>>() { }.getType());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/", this::handle);
        server.start();
    }

    /** The base URL for the app's weather.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/data/2.5/".length());
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        // Only imperial is converted; without units the real service answers in Kelvin, but here
        // temperatures stay in Celsius, and the appid key the real service requires is never read.
        boolean imperial = "imperial".equals(query.get("units"));
        Map<String, Object> answer;
        if (call.equals("find")) {
            answer = find(query.getOrDefault("q", ""), Integer.parseInt(query.getOrDefault("cnt", "10")));
        } else {
            City city = query.containsKey("id") ? byId(Integer.parseInt(query.get("id")))
                    : nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
            if (city == null || !(call.equals("weather") || call.equals("forecast/daily"))) {
                answer = new LinkedHashMap<String, Object>();
                answer.put("cod", "404");
                answer.put("message", "city not found");
            } else if (call.equals("weather")) {
                answer = weather(city, imperial);
            } else {
                answer = forecast(city, imperial, Integer.parseInt(query.getOrDefault("cnt", "7")));
            }
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(Integer.parseInt(String.valueOf(answer.get("cod"))), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> find(String q, int count) {
        List<Object> list = new ArrayList<Object>();
        for (City city : cities) {
            if (list.size() < count && city.name.toLowerCase(Locale.ROOT).startsWith(q.toLowerCase(Locale.ROOT))) {
                Map<String, Object> item = place(city);
                item.put("sys", sys(city));
                list.add(item);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("message", "like");
        answer.put("cod", "200");
        answer.put("count", list.size());
        answer.put("list", list);
        return answer;
    }

    private Map<String, Object> weather(City city, boolean imperial) {
        Map<String, Object> answer = place(city);
        answer.put("dt", System.currentTimeMillis() / 1000);
        answer.put("weather", List.of(city.weather));
        answer.put("main", Map.of("temp", degrees(city.temp, imperial)));
        answer.put("sys", sys(city));
        answer.put("cod", 200);
        return answer;
    }

    private Map<String, Object> forecast(City city, boolean imperial, int count) {
        long today = System.currentTimeMillis() / 1000;
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < Math.min(count, city.days.size()); i++) {
            Day day = city.days.get(i);
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("dt", today + i * 86400L);
            item.put("temp", Map.of("min", degrees(day.min, imperial), "max", degrees(day.max, imperial)));
            item.put("weather", List.of(day.weather));
            list.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("city", place(city));
        answer.put("cod", "200");
        answer.put("cnt", list.size());
        answer.put("list", list);
        return answer;
    }

    private static Map<String, Object> place(City city) {
        Map<String, Object> place = new LinkedHashMap<String, Object>();
        place.put("id", city.id);
        place.put("name", city.name);
        place.put("coord", Map.of("lat", city.lat, "lon", city.lon));
        return place;
    }

    private static Map<String, Object> sys(City city) {
        return Map.of("country", city.country);
    }

    private static double degrees(double celsius, boolean imperial) {
        return imperial ? celsius * 9 / 5 + 32 : celsius;
    }

    private City byId(int id) {
        for (City city : cities) {
            if (city.id == id) {
                return city;
            }
        }
        return null;
    }

    private City nearest(double lat, double lon) {
        City nearest = null;
        for (City city : cities) {
            if (nearest == null || Math.hypot(city.lat - lat, city.lon - lon) < Math.hypot(nearest.lat - lat, nearest.lon - lon)) {
                nearest = city;
            }
        }
        return nearest;
    }
}
