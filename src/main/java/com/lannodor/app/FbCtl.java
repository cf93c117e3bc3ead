/*
 * Drives a help-and-feedback page that is described as a JSON model and handed to act.npage.apply.
 * All state is static. npAct receives each user action along with the page's current input state,
 * changes the view fields, and push rebuilds the model. The views are an FAQ home built from
 * assets/faq.json with keyword filtering, an answer page, a feedback form with a submit tab and a
 * my-feedback list, and a detail page. Replies from the feedback list and from submit arrive in My
 * and Sent, which update state and push again. init must supply the activity before anything
 * renders, and me supplies the identity sent with each submission.
 */
package com.lannodor.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Help & feedback — a fully native page:
 *   - FaQ home: reads assets/faq.json → sections.
 *   - Answer  : one Q with its full A, or all Q&As of a section.
 *   - Feedback: submit form (category / message / image / contact).
 *   - My FB   : my submitted feedback list (status + detail + support reply).
 */
final class FbCtl {
    /**
     * While null, push, close and toast do nothing.
     */
    private static MainActivity act;

    static void init(MainActivity a) { act = a; }

    /** identity from a payload with me.{id,name}, so submits carry it. */
    static void me(JSONObject p) {
        // A payload without "me" keeps the previous identity. The id is turned into text with
        // String.valueOf, so numeric ids work, and a missing name keeps the old value.
        JSONObject m = p == null ? null : p.optJSONObject("me");
        if (m == null) return;
        Object id = m.opt("id");
        if (id != null) meId = String.valueOf(id);
        meName = m.optString("name", meName);
    }

    private static JSONArray faq = null;
    /**
     * Loaded once and cached. If the read or parse fails, an empty array is cached and never
     * retried, so home then shows only "No matching questions found." The expected shape is an
     * array of sections with name, ico and items, each item having q and a.
     */
    private static JSONArray faq() {
        if (faq != null) return faq;
        try {
            InputStream in = act.getAssets().open("faq.json");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            faq = new JSONArray(bo.toString("UTF-8"));
        } catch (Exception e) { faq = new JSONArray(); }
        return faq;
    }

    /**
     * These values are both the picker labels and the "cat" value sent with a submission; the
     * default cat below must match one of them to appear selected.
     */
    static final String[] CATS =
            {"APP Problems", "Suggestions", "Recharge", "Others"};

    private static boolean open = false;
    private static boolean busy = false;
    /** home | ans | form | detail */
    private static String view = "home";
    private static String tab = "new";        // form: new | my
    private static String cat = "APP Problems";
    private static String q = "";             // FaQ keyword
    private static String img = "";           // picked screenshot
    private static JSONObject qa = null;      // answer target
    private static JSONObject sel = null;     // detail target
    private static JSONArray list = new JSONArray(); // my feedback
    private static String meId = "", meName = "";
    /**
     * seq gives every model sent to npage a new "j" value; clr goes up after each successful
     * submit and is sent as "clr" on both text inputs.
     */
    private static int seq = 0, clr = 0;
    /**
     * Text from the msg and cnt inputs, copied from each action's state string so every rebuild
     * can put it back as "v" and submit can read it.
     */
    private static String msgKeep = "";       // survive native input rebuilds
    private static String cntKeep = "";

    static boolean on() { return open; }
    static boolean owns(String pg) { return open && "fb".equals(pg); }

    /** another feature opened over us — yield */
    static void closedByOther() { open = false; }

    /**
     * Resets only the view and the search keyword; the form text, category, screenshot and tab are
     * kept.
     */
    static void open() {
        open = true; view = "home"; q = "";
        push();
    }

    /**
     * Sends a model with an empty pg and a fresh j instead of the page. closedByOther skips this
     * and only marks the page as closed.
     */
    static void close() {
        open = false;
        // clear the page canvas
        if (act != null && act.npage != null)
            act.npage.apply("{\"pg\":\"\",\"j\":" + (++seq) + "}");
    }

    private static void toast(String s) {
        if (act != null) act.natToast(s);
    }

    // ── native tree dispatch ──────────────────────────────────
    /** route a native tree action */
    static boolean npAct(String a, String v, String state) {
        try {
            // State is read before the action is handled, so text typed just before tapping Submit
            // is already in msgKeep. Invalid state JSON is ignored and the old kept text stays.
            JSONObject js = new JSONObject(state == null || state.length() == 0 ? "{}" : state);
            if (js.has("msg")) msgKeep = js.optString("msg", "");
            if (js.has("cnt")) cntKeep = js.optString("cnt", "");
        } catch (Exception ignored) {}

        if (a.equals("back")) {
            // Back steps up one level: answer to home, detail to the My Feedback tab, form to
            // home, and home closes the page.
            if (view.equals("ans")) { view = "home"; }
            else if (view.equals("detail")) { view = "form"; tab = "my"; }
            else if (view.equals("form")) { view = "home"; }
            else { close(); return true; }
        } else if (a.equals("q")) {
            q = v == null ? "" : v;
        } else if (a.equals("qa")) {
            // v is "section:item" as written into the row's av; for example "1:0" selects the
            // first item of the second section. Any part that does not resolve leaves the view
            // unchanged.
            String[] p = v.split(":");
            JSONArray items = faq().optJSONObject(MedalCtl.parse(p[0], -1)) == null ? null
                    : faq().optJSONObject(MedalCtl.parse(p[0], -1)).optJSONArray("items");
            JSONObject it = items == null || p.length < 2 ? null
                    : items.optJSONObject(MedalCtl.parse(p[1], -1));
            if (it != null) { qa = it; view = "ans"; }
        } else if (a.equals("more")) {
            JSONObject sec = faq().optJSONObject(MedalCtl.parse(v, -1));
            if (sec != null) { // answer page listing all of that section's Q&As
                // Builds a synthetic answer holding a "list" of the section's items, which model
                // renders as a full Q&A list instead of a single answer.
                qa = new JSONObject();
                try { qa.put("q", sec.optString("name") + " - Frequently Asked Questions");
                      qa.put("list", sec.optJSONArray("items")); } catch (Exception ignored) {}
                view = "ans";
            }
        } else if (a.equals("cs")) {
            view = "form"; tab = "new";
        } else if (a.equals("my")) {
            view = "form"; tab = "my"; loadMy();
        } else if (a.equals("tab")) {
            tab = v;
            if (v.equals("my")) loadMy();
        } else if (a.equals("cat")) {
            cat = v;
        } else if (a.equals("img")) {
            // Returns without push because the pick is asynchronous; photo repaints when the image
            // arrives.
            if (act != null) act.pickPhotos("fb", false);
            return true;
        } else if (a.equals("noimg")) {
            img = "";
        } else if (a.equals("sub")) {
            // submit does its own pushes, so the shared push below is skipped.
            submit(); return true;
        } else if (a.equals("det")) {
            // v is the list index written as av in the My Feedback rows.
            sel = list.optJSONObject(MedalCtl.parse(v, -1));
            if (sel != null) view = "detail";
        }
        push();
        return true;
    }

    /** image picked natively → keep for submit + repaint */
    static void photo(String dataUrl) { img = dataUrl == null ? "" : dataUrl; push(); }

    /** my feedback list */
    static void loadMy() {
        // The old list stays on screen until a reply replaces it.
        Api.get("/api/feedback/my", 0, new My());
    }
    static final class My implements Api.Callback {
        @Override public void done(Api.Result r) {
            // A failed reply keeps the previous list but still repaints.
            JSONArray l = r != null && r.ok && r.json != null ? r.json.optJSONArray("list") : null;
            if (l != null) list = l;
            push();
        }
    }

    private static void submit() {
        if (busy) return;
        String msg = msgKeep.trim();
        // A message of only spaces is treated as empty and nothing is sent.
        if (msg.length() == 0) { toast("Please describe your problem."); return; }
        // Pushed before posting so the button shows "Submitting..." while the request runs.
        busy = true; push();
        try {
            JSONObject b = new JSONObject();
            b.put("sh", meId); b.put("name", meName); b.put("cat", cat);
            b.put("msg", msg); b.put("contact", cntKeep); b.put("img", img);
            Api.post("/api/feedback/submit", b, 0, new Sent());
        } catch (Exception e) { busy = false; push(); }
    }
    static final class Sent implements Api.Callback {
        @Override public void done(Api.Result r) {
            busy = false;
            // Success needs both a good transport result and "ok": true in the body.
            boolean okk = r != null && r.ok && r.json != null
                    && r.json.optBoolean("ok", false);
            if (okk) {
                toast("Feedback submitted!");
                // Clears the kept inputs and screenshot and bumps clr, then shows the My Feedback
                // tab and refetches it so the new entry appears.
                msgKeep = ""; cntKeep = ""; img = ""; clr++;
                tab = "my"; view = "form"; loadMy();
            } else {
                String err = r != null ? r.error() : "";
                // A network failure always reads "Network error"; otherwise the server's error is
                // shown, or a generic text if it is empty.
                if (r != null && r.noNet) err = "Network error";
                else if (err.length() <= 0) err = "Could not submit";
                toast(err);
            }
            push();
        }
    }

    // ── render native tree ────────────────────────────────────
    static void push() {
        // Does nothing while closed, and any exception while building or applying the model is
        // dropped.
        if (!open || act == null || act.npage == null) return;
        try {
            JSONObject m = model();
            m.put("j", ++seq);
            act.npage.apply(m.toString());
        } catch (Exception ignored) {}
    }

    private static JSONObject obj() { return new JSONObject(); }

    /**
     * An "ans" view without qa, or a "detail" view without sel, falls through to the FAQ home
     * rendering at the end.
     */
    static JSONObject model() throws Exception {
        JSONObject m = obj();
        m.put("pg", "fb");
        m.put("st", "page");
        m.put("title", "Help and feedback");
        m.put("back", "back");
        JSONArray it = new JSONArray();

        if (view.equals("ans") && qa != null) {
            // A list exists only on the synthetic answer built by "more".
            JSONArray sub = qa.optJSONArray("list");
            if (sub != null) { // a "More" page: the section's header, then each Q&A
                it.put(obj().put("t", "sec").put("s", qa.optString("q")));
                for (int i = 0; i < sub.length(); i++) {
                    JSONObject e = sub.optJSONObject(i); if (e == null) continue;
                    it.put(obj().put("t", "row").put("s", e.optString("q")).put("sub", e.optString("a")));
                }
            } else { // a single Q&A
                it.put(obj().put("t", "sec").put("s", qa.optString("q")));
                it.put(obj().put("t", "note").put("s", qa.optString("a")).put("left", 1).put("sz", 15));
            }
            return m.put("items", it);
        }

        if (view.equals("detail") && sel != null) {
            m.put("title", "Feedback Details");
            it.put(obj().put("t", "note").put("s", sel.optString("cat")+" \u00b7 Status: "
                    +sel.optString("status")).put("left", 1));
            it.put(obj().put("t", "note").put("s", sel.optString("msg")).put("left", 1).put("sz", 15)
                    .put("c", "#222222"));
            // has_img is accepted either as a boolean or as the number 1.
            if (sel.optBoolean("has_img", false) || sel.optInt("has_img", 0) == 1)
                it.put(obj().put("t", "big").put("sz", 220)
                        .put("img", Api.base() + "/api/feedback/img/" + sel.opt("id")));
            if (sel.optString("reply","").length() > 0) {
                it.put(obj().put("t", "sec").put("s", "Support Reply"));
                it.put(obj().put("t", "note").put("s", sel.optString("reply")).put("left", 1)
                        .put("c", "#2357bc").put("sz", 15));
            } else
                it.put(obj().put("t", "note").put("s", "Waiting for support review...").put("left", 1));
            return m.put("items", it);
        }

        if (view.equals("form")) {
            JSONArray segs = new JSONArray(); // big segmented tabs: Feedback | My Feedback
            segs.put(obj().put("s", "Feedback").put("a", "tab").put("v", "new").put("on", tab.equals("new")?1:0));
            segs.put(obj().put("s", "My Feedback").put("a", "tab").put("v", "my").put("on", tab.equals("my")?1:0));
            it.put(obj().put("t", "tabs").put("list", segs));
            if (tab.equals("my")) {
                if (list.length() == 0)
                    it.put(obj().put("t", "empty").put("s", "No feedback yet"));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject f = list.optJSONObject(i); if (f == null) continue;
                    // av holds the position in list, so det resolves against whatever list holds
                    // when the tap arrives.
                    it.put(obj().put("t", "row").put("s", f.optString("msg"))
                            .put("v", f.optString("status")).put("ch", 1).put("a", "det")
                            .put("av", String.valueOf(i)));
                }
                return m.put("items", it);
            }
            // Feedback: category picker + message + optional screenshot + contact + submit
            JSONArray catSegs = new JSONArray(); // small segmented picker
            for (String c : CATS)
                catSegs.put(obj().put("s", c).put("a", "cat").put("v", c).put("on", c.equals(cat)?1:0));
            it.put(obj().put("t", "tabs").put("list", catSegs));
            it.put(obj().put("t", "sec").put("s", "Problem Description"));
            // Both inputs get their kept text back as "v", so rebuilding the page does not lose
            // what was typed.
            it.put(obj().put("t", "text").put("k", "msg").put("hint", "Enter your problem")
                    .put("v", msgKeep).put("max", 1000).put("lines", 5).put("clr", clr));
            it.put(obj().put("t", "note").put("s", "*Please describe your problem.").put("left", 1)
                    .put("c", "#e03131").put("sz", 12));
            it.put(obj().put("t", "sec").put("s", "Screenshot(Optional)"));
            if (img.length() > 0) {
                it.put(obj().put("t", "row").put("s", "\ud83d\uddbc\ufe0f Screenshot added")
                        .put("btn", obj().put("s", "Remove").put("a", "noimg")));
            } else
                it.put(obj().put("t", "row").put("s", "+ Add a screenshot")
                        .put("ch", 1).put("a", "img"));
            it.put(obj().put("t", "sec").put("s", "How to contact you? (optional)"));
            it.put(obj().put("t", "text").put("k", "cnt").put("hint", "Phone number/Email")
                    .put("v", cntKeep).put("max", 100).put("lines", 1).put("clr", clr));
            it.put(obj().put("t", "btn").put("s", busy ? "Submitting..." : "Submit")
                    .put("a", "sub").put("c", "#3a7bff").put("c2", "#2357bc"));
            return m.put("items", it);
        }

        // FaQ home (keyword search + sections)
        String ql = q.trim().toLowerCase();
        JSONArray f = faq();
        it.put(obj().put("t", "fbh").put("s", "Question category"));
        int shown = 0;
        for (int si = 0; si < f.length(); si++) {
            JSONObject sec = f.optJSONObject(si); if (sec == null) continue;
            JSONArray items = sec.optJSONArray("items");
            JSONArray kept = new JSONArray(); // a sub-page row per question: tap → answer page
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject e = items.optJSONObject(i); if (e == null) continue;
                if (ql.length() > 0) {
                    if (!(e.optString("q").toLowerCase().contains(ql)
                            || e.optString("a").toLowerCase().contains(ql))) continue;
                } else if (i >= 2) continue; // home: show up to 2 per category, "More" for all
                kept.put(obj().put("t", "row").put("s", e.optString("q"))
                        .put("ch", 1).put("a", "qa").put("av", si + ":" + i));
            }
            if (ql.length() > 0 && kept.length() == 0) continue;
            shown++;
            if (ql.length() == 0)
                kept.put(obj().put("s", "More >").put("a", "more").put("av", String.valueOf(si)));
            it.put(obj().put("t", "fbcat").put("ico", sec.optString("ico"))
                    .put("name", sec.optString("name")).put("rows", kept));
        }
        // Reached only with a keyword that matches nothing, or when the FAQ is empty.
        if (shown == 0)
            it.put(obj().put("t", "empty").put("s", "No matching questions found."));
        m.put("foot", obj().put("note", "No matching questions found? Please click")
                .put("cs", obj().put("s", "Customer Service").put("a", "cs"))
                .put("my", obj().put("s", "My Feedback").put("a", "my")));
        // The box gets the current keyword back as "v" so it survives each rebuild.
        m.put("search", obj().put("k", "q").put("hint", "Search keywords to find answers").put("v", q));
        return m.put("items", it);
    }
}
