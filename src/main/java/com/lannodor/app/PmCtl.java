/*
 * Drives the profile edit page. open builds a draft from the saved profile, using onboarding
 * values where a field is empty, paints the avatar and binds model() to the view, then may start a
 * background server-photo fetch and a profile refresh. The draft, view and changed flag are static
 * state shared by every nested callback. close() or a successful save nulls draft and view, and
 * each async callback checks them, so results that arrive late are dropped. Photo edits go picked
 * → CropKit → Cut, which updates the draft and uploads and saves the photo at once, while save
 * validates the submitted form and persists the rest through Account.
 */
package com.lannodor.app;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * My Profile (NProfEdit) controller: holds the edit form state, binds it to the
 * page, routes picked photos through the crop sheet, uploads the photo and
 * saves the profile through Account.
 */
final class PmCtl {
    private PmCtl() {}

    /**
     * Set once by init; toasts, photo painting and UI-thread hops all go through it, so calls made
     * before init return early.
     */
    private static MainActivity act;
    private static NProfEdit view;
    /**
     * Non-null exactly while the page is open; holds strings under the eight profile keys, with
     * photo holding the image source string.
     */
    private static JSONObject draft;     // current form state
    /**
     * Reset on each open; model() reports it, and save uses it to tell a deliberate removal apart
     * from a photo that was never set.
     */
    private static boolean changed;      // the photo was replaced or removed

    static void init(MainActivity a) { act = a; }

    /**
     * True from open until close or a successful save.
     */
    static boolean active() { return draft != null; }

    /** Seed the form from the saved profile and bind it to the page. */
    static void open(NProfEdit v) {
        view = v;
        changed = false;
        // Build the draft from the saved profile; a field that is empty there
        // falls back to the onboarding snapshot.
        JSONObject saved = Account.profile();
        JSONObject grid = OnbCtl.meSnap();
        draft = new JSONObject();
        try {
            String[] f = {"name", "bio", "hometown", "birthday", "gender",
                          "country", "emoji", "photo"};
            for (String k : f) {
                // A missing saved profile counts as all-empty, so every key is read from the
                // snapshot; a key absent from both still gets "" rather than being left out.
                String v2 = saved != null ? saved.optString(k, "") : "";
                if (v2.length() == 0 && grid != null) v2 = grid.optString(k, "");
                draft.put(k, v2);
            }
            // Keeps the draft emoji non-empty, since save copies it into the profile unchanged.
            if (draft.optString("emoji").length() == 0) draft.put("emoji", "\ud83d\ude0e");
        } catch (Exception ignored) {}

        // Avatar: show what we have now; if it is empty, fetch the server photo
        // in the background and show it only if the user hasn't picked one yet.
        pic(draft.optString("photo", ""));
        bind();
        // Checked after pic, so the page first shows whatever local source exists; the server
        // fetch only runs when there is none.
        if (draft.optString("photo", "").length() == 0) {
            Thread t = new Thread(new LoadServerPhoto());
            t.setDaemon(true); t.start();
        }

        // A signed-in user with no local profile record: refresh the profile and
        // fill only the fields still empty in the draft.
        if (draft.optString("name", "").trim().length() == 0 && Account.loggedIn()
                && Account.profile() == null) {
            // Asked only when the name is blank, the user is signed in and Account holds no
            // profile; FillDraft later merges the result without overwriting non-empty draft
            // fields.
            Account.refreshProfile(new FillDraft());
        }
    }

    /**
     * Dropping both references makes active() false and turns every pending async callback into a
     * no-op.
     */
    static void close() { draft = null; view = null; }

    /** Current form state: the whole model for NProfEdit.bind. */
    static JSONObject model() {
        try {
            // The photo reaches this model only as a has-photo boolean; the image itself is
            // painted separately by pic.
            JSONObject pm = new JSONObject()
                .put("name", draft.optString("name"))
                .put("bio", draft.optString("bio"))
                .put("hometown", draft.optString("hometown"))
                .put("birthday", draft.optString("birthday"))
                .put("gender", draft.optString("gender"))
                .put("country", draft.optString("country"))
                .put("emoji", draft.optString("emoji"))
                .put("photo", draft.optString("photo").length() > 0)
                .put("changed", changed);
            return new JSONObject().put("pm", pm);
        } catch (Exception e) { return new JSONObject(); }
    }

    static void bind() {
        // Reads view once into a local, so a close between the check and the call cannot null it.
        NProfEdit v = view;
        if (v != null && draft != null) v.bind(model());
    }

    /** Paint the draft photo on the page. */
    private static void pic(String src) {
        // Before init there is no activity to hand the task, so nothing is painted.
        if (act == null) return;
        // A daemon thread cannot keep the process alive; a null source is passed on as "".
        Thread t = new Thread(new MainActivity.PhotoTask(act, "pm", src == null ? "" : src));
        t.setDaemon(true); t.start();
    }

    // --- crop sheet routing ---------------------------------------------------

    /** The user picked a photo: open it in the square crop sheet. */
    static void picked(String path) {
        // The result arrives in Cut, which applies it only if the page is still open.
        CropKit.crop(act, path, "Profile photo", 1.0, 256, 0.82, new Cut());
    }

    static void removePhoto() {
        // With the page closed this does nothing.
        if (draft == null) return;
        try { draft.put("photo", ""); } catch (Exception e) { return; }
        // Only the draft and the page change here; the cached avatar and the server photo are
        // cleared later, by save.
        changed = true;
        pic(""); // hide the avatar on the page
        bind();
    }

    static final class Cut implements CropKit.Done {
        @Override
        public void done(String cropped) {
            // An empty result, or a page closed while cropping, leaves everything as it was.
            if (cropped.length() == 0 || draft == null) return;
            try { draft.put("photo", cropped); } catch (Exception e) { return; }
            changed = true;
            pic(cropped);
            // The cropped photo is now my avatar.
            MyPhoto.pinMe(cropped);
            // bind runs after the draft update so model() reports photo true and changed true.
            bind();
            upload(cropped);
            // The photo is saved to the profile immediately, whether or not the form is saved
            // later; a JSON failure is ignored.
            try { Account.saveProfile(new JSONObject().put("photo", cropped), null); }
            catch (Exception ignored) {}
            page("\"photo\"," + JSONObject.quote(cropped));
        }
    }

    // --- server photo sync ---------------------------------------------------

    /**
     * Upload the photo to /api/profile/photo. Prefers the session id and falls
     * back to the account id; does nothing if the id is not valid.
     */
    static void upload(String photo) {
        // Example: with an empty session id the account id is used; an id such as "000", one
        // longer than 64 characters or one containing a space or slash is rejected and nothing is
        // posted.
        String tid = Api.sid().length() > 0 ? Api.sid() : HomeData.myId();
        if (tid == null || !tid.matches("^[A-Za-z0-9_-]{1,64}$")
                || tid.matches("^0+$")) return;
        ArrayList<String> ids = new ArrayList<>();
        ids.add(tid);
        new PhotoUpload(ids, photo).next();
    }

    /** Uploads the photo for each id in turn; the first result is toasted. */
    static final class PhotoUpload implements Api.Callback {
        final ArrayList<String> ids;
        /**
         * i is the index of the next id to post; first records whether a response has been
         * reported yet.
         */
        final String url; int i = 0; boolean first = true;
        PhotoUpload(ArrayList<String> ids, String url) { this.ids = ids; this.url = url; }
        void next() {
            // Past the last id the chain stops.
            if (i >= ids.size()) return;
            try {
                // i advances as the body is built, so each id is posted once; a JSON failure here
                // ends the chain silently, because post is never reached.
                Api.post("/api/profile/photo", new JSONObject()
                    .put("id", ids.get(i++)).put("photo", url), 2, 60000, this);
            } catch (Exception ignored) {}
        }
        @Override
        public void done(Api.Result r) {
            // Only the first response is toasted and triggers MyPhoto.refresh; a failed first
            // response ends the chain, while later responses just move on to the next id.
            if (first) {
                first = false;
                if (r != null && r.ok) MyPhoto.refresh();
                if (act != null) {
                    act.natToast(r != null && r.ok ? "Photo saved"
                        : (r != null && r.noNet ? "No internet - photo will upload later"
                                                : "Photo upload failed"));
                }
                if (r == null || !r.ok) return;
            }
            next();
        }
    }

    /**
     * Fetch my saved server photo, re-encode it as a JPEG data: URL on this
     * background thread and show it via ShowServerPhoto on the UI thread.
     */
    static final class LoadServerPhoto implements Runnable {
        @Override
        public void run() {
            try {
                // Same id choice and validation as upload, done on this background thread.
                String tid = Api.sid().length() > 0 ? Api.sid() : HomeData.myId();
                if (tid == null || !tid.matches("^[A-Za-z0-9_-]{1,64}$")
                        || tid.matches("^0+$")) return;
                String url = Api.base() + "/api/profile/photo/"
                    + Api.enc(tid) + ".jpg?v=" + (System.currentTimeMillis() / 60000L);
                Bitmap bm = MyPhoto.fetch(url);
                // A failed fetch leaves the avatar empty.
                if (bm == null) return;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Re-encoded at JPEG quality 85 and base64 with NO_WRAP, so the data URL stays on
                // one line.
                bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
                final String du = "data:image/jpeg;base64,"
                    + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                // The draft and view are only touched on the UI thread, through ShowServerPhoto.
                if (act != null) act.runOnUiThread(new ShowServerPhoto(du));
            } catch (Exception ignored) {}
        }
    }

    /** Paint the fetched server photo - only if the user hasn't picked one yet. */
    static final class ShowServerPhoto implements Runnable {
        final String du;
        ShowServerPhoto(String d) { du = d; }
        @Override
        public void run() {
            // The page may have closed while the fetch ran.
            if (draft == null || view == null) return;
            // A photo picked or loaded in the meantime wins over the server copy; changed is not
            // set, so a fetched photo never counts as a user edit.
            if (draft.optString("photo", "").length() > 0) return;
            try { draft.put("photo", du); } catch (Exception e) { return; }
            pic(du);
            bind();
        }
    }

    // --- profile refresh -----------------------------------------------------

    /** After a successful profile refresh, fill the draft on the UI thread. */
    static final class FillDraft implements Account.Done {
        @Override
        public void done(Account.Result r) {
            // A failed refresh leaves the draft as it was.
            if (r == null || !r.ok || act == null) return;
            act.runOnUiThread(new FillDraftUi());
        }
    }

    static final class FillDraftUi implements Runnable {
        @Override
        public void run() {
            // The shell is refilled even if the page has closed in the meantime.
            if (act != null && act.shell != null) act.shell.refill();
            if (view == null || draft == null) return;
            JSONObject tip = Account.profile();
            if (tip == null) return;
            try {
                String[] f = {"name", "bio", "hometown", "birthday", "gender",
                              "country", "emoji", "photo"};
                for (String k : f) {
                    // Only empty draft fields are filled. Example: a draft bio "hi" stays even
                    // when the refreshed profile has a different bio.
                    if (draft.optString(k, "").length() == 0
                            && tip.optString(k, "").length() > 0) {
                        draft.put(k, tip.optString(k, ""));
                    }
                }
            } catch (Exception ignored) {}
            // Repaints because the refresh may have supplied the photo.
            pic(draft.optString("photo", ""));
            bind();
        }
    }

    // --- save ----------------------------------------------------------------

    /**
     * Save a submitted form through Account.saveProfile. Returns true when the
     * profile was saved and the page closed.
     */
    static boolean save(JSONObject m) {
        // When the page is not open or init has not run, nothing is saved.
        if (draft == null || act == null) return false;
        String name = m.optString("name", "").trim();
        // Example: a name of only spaces trims to empty, so the user is prompted and the page
        // stays open.
        if (name.length() == 0) { act.natToast("Enter a nickname"); return false; }
        try {
            String bday = m.optString("birthday", "");
            // With a birthday the age is computed from it, and is empty if the birthday is
            // malformed; without one the onboarding snapshot's age is reused, or empty.
            String age = bday.length() > 0 ? ageFrom(bday)
                : (OnbCtl.meSnap() != null ? OnbCtl.meSnap().optString("age", "") : "");
            // Emoji and photo come from the draft, because the photo is edited through the crop
            // sheet and removePhoto; the other fields come from the submitted form.
            JSONObject partial = new JSONObject()
                .put("name", name)
                .put("bio", m.optString("bio", "").trim())
                .put("emoji", draft.optString("emoji"))
                .put("photo", draft.optString("photo"))
                .put("hometown", m.optString("hometown", ""))
                .put("birthday", bday)
                .put("gender", m.optString("gender", ""))
                .put("age", age);
            String country = m.optString("country", "");
            // Any value other than two uppercase letters, including empty, leaves country out of
            // the partial.
            if (country.matches("^[A-Z]{2}$")) partial.put("country", country);
            Account.saveProfile(partial, null);
            if (act.shell != null) act.shell.refill();
            page("\"save\"," + partial.toString());
            final String newPhoto = draft.optString("photo");
            // Only a deliberate removal (changed, with an empty photo) clears the cached avatar
            // and posts an empty photo; a profile that never had a photo is left alone.
            if (changed && newPhoto.length() == 0) {
                // The photo was removed: clear my cached avatar and the server photo.
                MyPhoto.clearMe();
                upload("");
            }
            act.natToast("Profile saved");
        } catch (Exception e) { return false; }
        // Closing only after success drops the draft, so pending callbacks from this session are
        // ignored.
        close();
        return true;
    }

    private static void page(String js) {}

    /** Derive an age from YYYY-MM-DD (empty if malformed). */
    static String ageFrom(String bday) {
        try {
            // Anything other than four, two and two digits separated by hyphens yields empty.
            if (bday == null || !bday.matches("^\\d{4}-\\d{2}-\\d{2}$")) return "";
            int y = Integer.parseInt(bday.substring(0, 4));
            int mo = Integer.parseInt(bday.substring(5, 7));
            int d = Integer.parseInt(bday.substring(8, 10));
            java.util.Calendar now = java.util.Calendar.getInstance();
            int age = now.get(java.util.Calendar.YEAR) - y;
            // Calendar months count from zero, hence the +1.
            int nm = now.get(java.util.Calendar.MONTH) + 1;
            // The year difference drops by one until this year's birthday is reached: birth month
            // 6 day 15 checked on month 6 day 10 gives one year less, while on day 15 itself there
            // is no reduction.
            if (nm < mo || (nm == mo && now.get(java.util.Calendar.DAY_OF_MONTH) < d)) age--;
            // Results outside 0 to 119, such as from a future birth date, become empty.
            if (age < 0 || age >= 120) return "";
            return String.valueOf(age);
        } catch (Exception e) { return ""; }
    }
}
