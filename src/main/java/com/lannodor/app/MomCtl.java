/*
 * Handles likes, the per-moment action sheet and the comments sheet, plus direct-message sends and
 * notification-read calls. Sheets are built as JSON page descriptions and handed to
 * act.npage.apply, and user actions come back through npAct. All state is static: moreId/moreMine
 * describe the open action sheet, and the c* fields describe the open comments sheet. Server
 * callbacks check cId and cSeq so that late replies for a closed or reopened sheet are dropped.
 * init must run first, because every page and toast goes through act.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native controller for the moment action sheet ("mmore") and the Comments sheet ("cmt"), both shown
 * as native pages. MainActivity routes page actions here through npAct and closes these on navigation.
 */
final class MomCtl {
  private MomCtl() {}
  private static final Handler H = new Handler(Looper.getMainLooper());
  private static MainActivity act;
  static void init(MainActivity a) { act = a; }
  private static void toast(String m) { if (act != null) act.natToast(m); }
  /**
   * Does nothing when the recipient is missing or is the current user, so self-likes and
   * self-comments raise no notification. It writes kind, to, name and emoji into the caller's data
   * object, posts it and ignores the reply; build errors are swallowed.
   */
  private static void event(String kind, String to, JSONObject data) {
    if (to == null || to.length() == 0 || to.equals(PeopleCtl.myPub)) return;
    try {
      JSONObject b = data == null ? new JSONObject() : data;
      b.put("kind", kind);
      b.put("to", to);
      b.put("name", PeopleCtl.myName);
      b.put("emoji", PeopleCtl.myEmoji);
      Api.post("/api/notifs/event", b, 0, new PeopleCtl.Ignore());
    } catch (Exception e) {}
  }

  /** Toggles a like locally at once, then saves it to the server; rolled back if the server refuses. */
  static void like(final JSONObject m) {
    if (m == null) return;
    final String id = String.valueOf(m.opt("id"));
    // Flips the moment's current state; a missing "liked" counts as false, so the first tap likes.
    // The -1 count tells MomentsData the like total is still unknown.
    boolean on = !m.optBoolean("liked", false);
    js("window.__momJ&&window.__momJ('like'," + JSONObject.quote(id) + "," + (on ? "true" : "false") + ",-1)");
    MomentsData.change("like", id, on, -1);
    try {
      JSONObject b = new JSONObject(); b.put("on", on);
      // The author and image count travel with the callback so the notification can be sent only
      // after the server accepts.
      Api.post("/api/moments/" + Api.enc(id) + "/like", b, 0, new Liked(id, m.optString("by"), m.optInt("imgs", 0), on));
    } catch (Exception e) {}
  }
  /**
   * On success, the server's liked flag and total replace the optimistic values, falling back to
   * the requested state and -1 when absent. On failure, the moment is set back to !on, undoing the
   * local toggle.
   */
  static final class Liked implements Api.Callback {
    final String id, by; final int imgs; final boolean on; Liked(String i, String b, int g, boolean o) { id = i; by = b; imgs = g; on = o; }
    @Override
    public void done(Api.Result r) {
      if (r.ok && r.json != null) {
        js("window.__momJ&&window.__momJ('likeok'," + JSONObject.quote(id) + "," + r.json.optBoolean("liked", on) + "," + r.json.optLong("likes", -1) + ")");
        MomentsData.change("likeok", id, r.json.optBoolean("liked", on), r.json.optLong("likes", -1));
        try { JSONObject b = new JSONObject(); b.put("moment", id); b.put("imgs", imgs); b.put("on", on); event("like", by, b); } catch (Exception e) {}
      } else {
        js("window.__momJ&&window.__momJ('like'," + JSONObject.quote(id) + "," + (!on) + ",-1)");
        MomentsData.change("like", id, !on, -1); toast("Could not like");
      }
    }
  }
  /** Intentionally does nothing. */
  private static void js(final String code) {}

  // ---- the more sheet ----
  private static String moreId = ""; private static boolean moreMine = false;
  /**
   * An empty moreId means the action sheet is closed; npAct and closedByOther clear it.
   */
  static boolean moreOn() { return moreId.length() > 0; }
  /**
   * Builds a two-row sheet: Delete, marked red, for the user's own moments, or Report for others,
   * and then Cancel. The rows return "go" and "close" to npAct.
   */
  static void more(final JSONObject m) {
    if (m == null || act == null || act.npage == null) return;
    moreId = String.valueOf(m.opt("id")); moreMine = m.optBoolean("mine", false);
    try {
      JSONArray items = new JSONArray();
      JSONObject a = new JSONObject(); a.put("t", "row"); a.put("s", moreMine ? "Delete" : "Report"); if (moreMine) a.put("red", 1); a.put("a", "go"); items.put(a);
      JSONObject c = new JSONObject(); c.put("t", "row"); c.put("s", "Cancel"); c.put("a", "close"); items.put(c);
      JSONObject page = new JSONObject();
      page.put("pg", "mmore"); page.put("st", "sheet"); page.put("h", "wrap"); page.put("title", "");
      page.put("back", "close"); page.put("items", items);
      act.npage.apply(page.toString());
    } catch (Exception e) {}
  }
  private static void hidePage(final String tag) {
    if (act == null || act.npage == null) return;
    // An empty pg closes the native page; the tag plus nanoTime makes each request's j value
    // differ.
    act.npage.apply("{\"pg\":\"\",\"j\":\"" + tag + System.nanoTime() + "\"}");
  }
  static void del(final String id) {
    Api.post("/api/moments/" + Api.enc(id) + "/delete", new JSONObject(), 0, new Deleted(id));
  }
  /**
   * Local data is removed only after the server confirms the delete, so a failed request leaves
   * the moment visible.
   */
  static final class Deleted implements Api.Callback {
    final String id; Deleted(String i) { id = i; }
    @Override
    public void done(Api.Result r) {
      if (!r.ok) { toast("Could not delete"); return; }
      js("window.__momJ&&window.__momJ('del'," + JSONObject.quote(id) + ",false,0)");
      MomentsData.change("del", id, false, 0);
      toast("Deleted");
    }
  }

  // ---- the comments sheet ----
  private static String cId = "", cBy = ""; private static int cImgs = 0; private static JSONArray cList = null; private static boolean cErr = false; private static int cClr = 0, cSeq = 0; private static boolean cBusy = false;
  /**
   * cId also marks the sheet as open. cList null means not loaded yet, and cErr means the load
   * failed. Incrementing cClr clears the input bar, cSeq increments on every open and close, and
   * cBusy blocks a second send while one is in flight.
   */
  static boolean cmtOn() { return cId.length() > 0; }
  static void comments(final JSONObject m) {
    if (m == null) return;
    // Clearing cList makes the first push show "Loading…". cSeq is snapshotted into CLoaded so
    // replies from an earlier opening are ignored.
    cId = String.valueOf(m.opt("id")); cBy = m.optString("by"); cImgs = m.optInt("imgs", 0); cList = null; cErr = false; cSeq++;
    cPush();
    Api.get("/api/mcomments?moment=" + Api.enc(cId) + "&id=" + Api.enc(Api.sid()), 2, new CLoaded(cId, cSeq));
  }
  /**
   * sec is Unix seconds. Example: 90 minutes gives m=90, h=1, so "1 hour ago"; 3000 minutes gives
   * h=50, d=2, so "2 days ago". Future times yield a negative m and show "just now".
   */
  static String ago(long sec) {
    long m = (System.currentTimeMillis() - sec * 1000L) / 60000;
    if (m < 1) return "just now"; if (m < 60) return m + " min ago";
    long h = m / 60; if (h < 24) return h + (h == 1 ? " hour ago" : " hours ago");
    long d = h / 24; return d + (d == 1 ? " day ago" : " days ago");
  }
  static void cPush() {
    if (!cmtOn() || act == null || act.npage == null) return;
    try {
      JSONArray items = new JSONArray();
      // Four states: loading (no list, no error), failed (no list, error), empty list, or one row
      // per comment.
      if (cList == null && !cErr) {
        items.put(empty("Loading\u2026"));
      } else if (cList == null) {
        items.put(empty("Could not load comments.\nCheck your internet."));
      } else if (cList.length() == 0) {
        items.put(empty("No comments yet. Be the first!"));
      } else {
        for (int i = 0; i < cList.length(); i++) {
          JSONObject k = cList.optJSONObject(i); if (k == null) continue;
          String name = k.optString("name", "");
          JSONObject row = new JSONObject();
          row.put("t", "cmt");
          // The avatar is the name's first code point, and charCount keeps an emoji surrogate pair
          // whole; an empty name shows "?".
          row.put("e", name.length() > 0 ? name.substring(0, Character.charCount(name.codePointAt(0))) : "?");
          row.put("n", name);
          row.put("w", ago(k.optLong("at", 0)));
          row.put("s", k.optString("text", ""));
          // Only the user's own comments get the "del" action, and dv carries the comment id back
          // to npAct as arg. The author link is offered only when "by" is present.
          row.put("da", k.optBoolean("mine", false) ? "del" : "");
          row.put("dv", String.valueOf(k.opt("id")));
          String cby = k.optString("by", ""); row.put("aa", cby.length() > 0 ? "ou" : "");
          row.put("av", cby);
          items.put(row);
        }
      }
      JSONObject page = new JSONObject();
      page.put("pg", "cmt"); page.put("st", "sheet");
      // The count appears in the title only once a list exists.
      page.put("title", "Comments" + (cList != null ? " (" + cList.length() + ")" : ""));
      page.put("back", "close");
      page.put("items", items);
      JSONObject bar = new JSONObject();
      bar.put("hint", "Write a comment\u2026"); bar.put("max", 300); bar.put("btn", "Send"); bar.put("a", "send"); bar.put("clr", cClr);
      page.put("bar", bar);
      act.npage.apply(page.toString());
    } catch (Exception e) {}
  }
  private static JSONObject empty(String t) throws Exception { JSONObject e = new JSONObject(); e.put("t", "empty"); e.put("s", t); return e; }
  static void cSend(final String text) {
    // Blank text and sends made while cBusy is set are ignored. cBusy is cleared by CSent or by a
    // failure to build the request.
    String t = text == null ? "" : text.trim();
    if (t.length() == 0 || cBusy) return;
    if (!Api.hasSession()) { toast("Sign up to comment"); return; }
    cBusy = true;
    try {
      JSONObject b = new JSONObject();
      b.put("moment", cId); b.put("name", PeopleCtl.myName); b.put("text", t);
      // The moment id, author and image count are captured at send time, so the notification
      // reaches the right author even if another sheet opens before the reply.
      Api.post("/api/mcomments", b, 0, new CSent(cId, cBy, cImgs, t));
    } catch (Exception e) { cBusy = false; }
  }
  static final class CSent implements Api.Callback {
    final String id, by; final int imgs; final String text; CSent(String i, String b, int g, String t) { id = i; by = b; imgs = g; text = t; }
    @Override
    public void done(Api.Result r) {
      cBusy = false;
      // The author is notified whether or not the sheet is still open. The list changes only when
      // the same moment's sheet is showing.
      if (r.ok && r.json != null) {
        try { JSONObject b = new JSONObject(); b.put("moment", id); b.put("imgs", imgs); b.put("text", text); event("comment", by, b); } catch (Exception e) {}
        JSONObject c = r.json.optJSONObject("comment");
        if (id.equals(cId)) {
          // A reply that arrives before the load finishes starts a list; a later CLoaded replaces
          // it with the server list.
          if (cList == null) cList = new JSONArray();
          if (c != null) cList.put(c);
          // Bumping clr tells the input bar to clear after a successful send.
          cClr++;
          cPush();
          js("window.__momJ&&window.__momJ('cc'," + JSONObject.quote(id) + ",false," + cList.length() + ")");
          MomentsData.change("cc", id, false, cList.length());
        }
      } else {
        // No-network wording takes priority, then the server's error text, then a generic message.
        String m = r.error();
        if (r.noNet) m = "No internet - comment not sent";
        else if (m.length() <= 0) m = "Comment not sent";
        toast(m);
      }
    }
  }
  static final class CLoaded implements Api.Callback {
    final String id; final int seq; CLoaded(String i, int s) { id = i; seq = s; }
    @Override
    public void done(Api.Result r) {
      // Drops replies for another moment or an earlier opening. Example: open A (seq 1), close
      // (2), reopen A (3); the first reply carries seq 1 and is ignored even though the id
      // matches.
      if (!id.equals(cId) || seq != cSeq) return;
      // A missing "comments" array counts as an empty list.
      if (r.ok && r.json != null) { JSONArray a = r.json.optJSONArray("comments"); cList = a == null ? new JSONArray() : a; cErr = false; }
      else { cErr = true; }
      if (cList != null) {
        js("window.__momJ&&window.__momJ('cc'," + JSONObject.quote(id) + ",false," + cList.length() + ")");
        MomentsData.change("cc", id, false, cList.length());
      }
      cPush();
    }
  }
  static void cDel(final String cid) {
    // The comment id must parse as a long; a non-numeric id fails here and shows the delete error.
    try { JSONObject b = new JSONObject(); b.put("cid", Long.parseLong(cid)); Api.post("/api/mcomments/delete", b, 0, new CDeleted(cId, cid)); }
    catch (Exception e) { toast("Could not delete"); }
  }
  static final class CDeleted implements Api.Callback {
    final String id, cid; CDeleted(String i, String c) { id = i; cid = c; }
    @Override
    public void done(Api.Result r) {
      if (!r.ok) { toast("Could not delete"); return; }
      if (id.equals(cId) && cList != null) {
        JSONArray k = new JSONArray();
        // Rebuilds the list without entries whose id string equals cid, then pushes the new count
        // to MomentsData.
        for (int i = 0; i < cList.length(); i++) { JSONObject c = cList.optJSONObject(i); if (c != null && !String.valueOf(c.opt("id")).equals(cid)) k.put(c); }
        cList = k; cPush();
        js("window.__momJ&&window.__momJ('cc'," + JSONObject.quote(id) + ",false," + cList.length() + ")");
        MomentsData.change("cc", id, false, cList.length());
      }
    }
  }

  static boolean npAct(String kind, String a, String arg, String value) {
    // Closing clears cId and bumps cSeq so in-flight loads are dropped, then hides the page.
    // Unknown comment actions return false.
    if (kind.equals("cmt") && cmtOn()) { if (a.equals("close")) { cId = ""; cSeq++; hidePage("c"); js("try{momRerender()}catch(e){}"); return true; } if (a.equals("send")) { cSend(value); return true; } if (a.equals("del")) { cDel(arg); return true; } return false; }
    // Any action closes the action sheet. id and mine are copied first because moreId is cleared
    // before use; Report shows only a toast.
    if (kind.equals("mmore") && moreOn()) { final String id = moreId; final boolean mine = moreMine; moreId = ""; hidePage("m"); if (a.equals("go")) { if (mine) del(id); else toast("Thanks, we will review it"); } return true; }
    return false;
  }
  /**
   * Clears every sheet except keep, without hiding a page.
   */
  static void closedByOther(String keep) { if (!keep.equals("cmt")) { cId = ""; cSeq++; } if (!keep.equals("mmore")) moreId = ""; }
  static boolean owns(String k) { return (k.equals("cmt") && cmtOn()) || (k.equals("mmore") && moreOn()); }
  static boolean anyOn() { return cmtOn() || moreOn(); }

  /** Sends a direct message; the result is reported through js(). */
  static void dmSend(final int seq, final String to, final String text) {
    try {
      JSONObject b = new JSONObject(); b.put("to", to); b.put("text", text);
      Api.post("/api/dm/send", b, 0, new DmSent(seq));
    } catch (Exception e) {
      js("window.__dmSent&&window.__dmSent(" + seq + ",0,'Message not sent')");
    }
  }
  static final class DmSent implements Api.Callback {
    final int seq; DmSent(int s) { seq = s; }
    @Override
    public void done(Api.Result r) {
      // Success reports the server's message id, or 0 if absent. Failure reports -1 with the
      // no-network, server or generic message, in that order.
      if (r.ok && r.json != null) js("window.__dmSent&&window.__dmSent(" + seq + "," + r.json.optLong("id", 0) + ",'')");
      else { String m = r.noNet ? "No internet - message not sent" : (r.error().length() > 0 ? r.error() : "Message not sent"); js("window.__dmSent&&window.__dmSent(" + seq + ",-1," + JSONObject.quote(m) + ")"); }
    }
  }
  /** Same message as dmSend, but the result goes to DmStore. */
  static void dmSendJ(final int seq, final String to, final String text) {
    try {
      JSONObject b = new JSONObject(); b.put("to", to); b.put("text", text);
      Api.post("/api/dm/send", b, 0, new DmSentJ(seq));
    } catch (Exception e) { DmStore.sent(seq, -1, "Message not sent"); }
  }
  static final class DmSentJ implements Api.Callback {
    final int seq; DmSentJ(int s) { seq = s; }
    @Override
    public void done(Api.Result r) {
      // Same outcome rules as DmSent, delivered to DmStore instead.
      if (r.ok && r.json != null) DmStore.sent(seq, r.json.optLong("id", 0), "");
      else DmStore.sent(seq, -1, r.noNet ? "No internet - message not sent" : (r.error().length() > 0 ? r.error() : "Message not sent"));
    }
  }
  /** Marks the notifications of the given kind as read on the server. */
  static void ntRead(String kind) {
    try { JSONObject b = new JSONObject(); b.put("kind", kind); Api.post("/api/notifs/read", b, 0, new PeopleCtl.Ignore()); } catch (Exception e) {}
  }
}
