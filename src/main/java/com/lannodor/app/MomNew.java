/*
 * Runs the compose page for a new moment. open resets the state and pushes the page, and npAct
 * applies the user's actions while keeping the typed text current. photo turns each picked image
 * into a large JPEG for upload and a small one for the grid, both kept at the same index. post
 * sends the text and photos, and Sent either closes the page and reloads the Following feed or
 * reports the error. busy blocks double posting and disables the Post button. open gates every
 * push.
 */
package com.lannodor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native New Moment page. You type the text, add up to 9 photos and the moment is posted to
 * /api/moments, with the photos sent as base64 data URLs in a JSON body.
 */
final class MomNew {
  private MomNew() {}
  private static MainActivity act;
  static void init(MainActivity a) { act = a; }
  /**
   * IMGS and THUMBS are parallel lists of data URLs, added and removed together and capped at 9.
   */
  private static final ArrayList<String> IMGS = new ArrayList<>();
  private static final ArrayList<String> THUMBS = new ArrayList<>();
  private static volatile boolean open = false, busy = false;
  private static String text = "";
  /**
   * Incrementing clr on open resets the text field, and seq is incremented for every page sent.
   */
  private static int clr = 0, seq = 0;
  static boolean owns(final String kind) { return open && "mcomp".equals(kind); }
  static boolean isOpen() { return open; }
  static void closedByOther() { open = false; }

  static void open() {
    if (act == null || act.npage == null) return;
    if (!Api.hasSession()) { act.natToast("Sign up to post"); return; }
    open = true; busy = false; text = ""; IMGS.clear(); THUMBS.clear(); clr++;
    push();
  }
  static void close() {
    open = false;
    // An empty pg hides the page; the fresh seq makes the request distinct.
    if (act != null && act.npage != null) act.npage.apply("{\"pg\":\"\",\"j\":" + (++seq) + "}");
  }
  static void push() {
    if (!open || act == null || act.npage == null) return;
    try {
      JSONArray th = new JSONArray();
      for (String t : THUMBS) th.put(t);
      JSONArray arr = new JSONArray();
      arr.put(new JSONObject().put("t", "text").put("k", "t").put("hint", "What's on your mind?")
          .put("max", 500).put("lines", 6).put("v", text).put("clr", clr));
      arr.put(new JSONObject().put("t", "grid").put("imgs", th).put("add", "add").put("rm", "rm").put("max", 9));
      JSONObject page = new JSONObject()
          .put("pg", "mcomp").put("st", "page").put("title", "New Moment").put("back", "close").put("bs", "Cancel")
          .put("right", new JSONObject().put("s", busy ? "Posting\u2026" : "Post").put("a", "post").put("dis", busy ? 1 : 0))
          .put("items", arr).put("j", ++seq);
      act.npage.apply(page.toString());
    } catch (Exception e) {}
  }

  static boolean npAct(final String kind, final String a, final String val) {
    // The current text arrives with every action, so it is up to date before post reads it.
    if (val != null) text = val;
    if (kind.equals("close") || kind.equals("back")) { close(); return true; }
    // The picker opens only under the limit; photo checks again, because several photos may come
    // back.
    if (kind.equals("add")) { if (IMGS.size() < 9 && act != null) act.pickPhotos("mom", true); return true; }
    // Indexes outside the list leave both lists unchanged, but the page is still redrawn.
    if (kind.equals("rm")) { int i = MedalCtl.parse(a, -1); if (i >= 0 && i < IMGS.size()) { IMGS.remove(i); THUMBS.remove(i); } push(); return true; }
    if (kind.equals("post")) { post(); return true; }
    // Unknown actions are still reported as handled.
    return true;
  }
  static void typed(String s) { if (s != null) text = s; }

  // ---------- photos: one full size for the server, one small for the grid ----------
  static void photo(final String dataUrl) {
    if (!open || IMGS.size() >= 9 || dataUrl == null) return;
    try {
      String d = dataUrl;
      // Drops a data-URL prefix up to the first comma; bare base64 has no comma and is used as it
      // is.
      int i = d.indexOf(','); if (i >= 0) d = d.substring(i + 1);
      byte[] raw = Base64.decode(d, Base64.DEFAULT);
      Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
      if (bmp == null) { act.natToast("Could not read a photo"); return; }
      // Example: a 4000x3000 photo scales by 720/4000 = 0.18 to 720x540 for upload and by 0.05 to
      // 200x150 for the grid.
      String full = jpeg(scale(bmp, 720), 72);
      String thumb = jpeg(scale(bmp, 200), 70);
      // Checked again so the cap holds even if photos arrive in a burst.
      if (IMGS.size() < 9) { IMGS.add(full); THUMBS.add(thumb); }
      push();
    } catch (Throwable t) { if (act != null) act.natToast("Could not read a photo"); }
  }
  static Bitmap scale(Bitmap b, int max) {
    int w = b.getWidth(), h = b.getHeight();
    // f is capped at 1.0, so images already within max are returned unscaled, never enlarged;
    // Math.max(1, …) keeps very thin images at least one pixel wide.
    double f = Math.min(1.0, (double) max / Math.max(w, h));
    if (f >= 1.0) return b;
    return Bitmap.createScaledBitmap(b, Math.max(1, (int) Math.round(w * f)), Math.max(1, (int) Math.round(h * f)), true);
  }
  static String jpeg(Bitmap b, int q) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.JPEG, q, o);
    // NO_WRAP keeps line breaks out of the data URL.
    return "data:image/jpeg;base64," + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
  }

  // ---------- publish ----------
  static void post() {
    if (busy) return;
    String t = text.trim();
    // Blank text is allowed as long as at least one photo is attached.
    if (t.length() == 0 && IMGS.isEmpty()) { act.natToast("Write something or add a photo"); return; }
    busy = true; push();
    try {
      JSONArray imgs = new JSONArray();
      for (String s : IMGS) imgs.put(s);
      JSONObject b = new JSONObject()
          .put("id", Api.sid()).put("name", PeopleCtl.myName).put("emoji", PeopleCtl.myEmoji)
          .put("av", "").put("text", t).put("imgs", imgs);
      Api.post("/api/moments", b, 2, 75000, new Sent());
    } catch (Exception e) { busy = false; push(); }
  }
  static final class Sent implements Api.Callback {
    @Override
    public void done(Api.Result r) {
      // Clearing busy before either branch re-enables Post when the failure path pushes the page
      // again.
      busy = false;
      if (r != null && r.ok) {
        act.natToast("Posted"); close();
        // A successful post switches the feed to Following and reloads it so the new moment shows.
        if (act.shell != null) act.shell.setMom("Following");
        MomentsData.reload("Following");
        return;
      }
      String m = r == null ? "" : r.error();
      if (r != null && r.noNet) m = "No internet / server not reachable";
      else if (m.length() <= 0) m = "Server error";
      act.natToast(m); push();
    }
  }
}
