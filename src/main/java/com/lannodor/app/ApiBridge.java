/*
 * Allow-list for the paths the page bridge may fetch through Api (HomeFeed): only the home feed
 * and the read-only lists it is built from, under /api/, with no parent steps.
 */
package com.lannodor.app;

/** Which API paths the page bridge may fetch. */
final class ApiBridge {
    private static final String[] OK = {"/api/home", "/api/rooms", "/api/banners", "/api/home/cards", "/api/rs/joined"};

    private ApiBridge() {}

    static boolean okPath(String path) {
        if (path == null || !path.startsWith("/api/") || path.contains("..") || path.contains("//")) return false;
        int q = path.indexOf('?');
        String p = q < 0 ? path : path.substring(0, q);
        for (String s : OK) if (p.equals(s)) return true;
        return false;
    }
}
