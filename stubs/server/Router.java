/*
 * Part of the stand-in for the app's backend (package server, run by StandIn).
 * Router: maps (method, path) to a Route. Exact paths win over prefixes; among prefixes the longest wins.
 * A path known for another method answers 405, an unknown path 404.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Router {
    private final Map<String, Route> exact = new HashMap<>();
    private final List<String[]> prefixKeys = new ArrayList<>();   // {method, prefix}
    private final List<Route> prefixRoutes = new ArrayList<>();

    void get(String path, Route r) {
        put("GET " + path, r);
    }

    void post(String path, Route r) {
        put("POST " + path, r);
    }

    /** Two areas claiming the same route is a wiring mistake: say so (the later one wins). */
    private void put(String key, Route r) {
        if (exact.put(key, r) != null) System.err.println("[standin] route registered twice: " + key);
    }

    void prefix(String method, String pathPrefix, Route r) {
        for (String[] k : prefixKeys)
            if (k[0].equalsIgnoreCase(method) && k[1].equals(pathPrefix))
                System.err.println("[standin] prefix registered twice: " + method + " " + pathPrefix);
        prefixKeys.add(new String[]{method.toUpperCase(), pathPrefix});
        prefixRoutes.add(r);
    }

    /** The route for this request, or null. HEAD uses the GET routes. */
    Route find(String method, String path) {
        String m = "HEAD".equals(method) ? "GET" : method;
        Route r = exact.get(m + " " + path);
        if (r != null) return r;
        Route best = null;
        int bestLen = -1;
        for (int i = 0; i < prefixKeys.size(); i++) {
            String[] k = prefixKeys.get(i);
            if (k[0].equals(m) && path.startsWith(k[1]) && k[1].length() > bestLen) {
                best = prefixRoutes.get(i);
                bestLen = k[1].length();
            }
        }
        return best;
    }

    /** True when some other method has a route for this path (-> 405). */
    boolean knownPath(String path) {
        for (String k : exact.keySet()) if (k.substring(k.indexOf(' ') + 1).equals(path)) return true;
        for (String[] k : prefixKeys) if (path.startsWith(k[1])) return true;
        return false;
    }
}
