/*
 * What the Moments tests share: pictures a phone would upload (JPEG data URLs of a given size), a
 * moment posted straight on the server by another phone, the Moments page of the signed-in app, its
 * pencil button, and the card in it that shows a given text, with its heart and comment counts.
 */
package com.lannodor.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MomentsBase extends AppTest {
    /** A w x h JPEG as the data URL the app uploads. */
    static String jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 85, bo);
        return "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
    }

    /** u posts a moment from another phone; its id. */
    static long post(User u, String text, String... imgs) throws Exception {
        JSONArray a = new JSONArray();
        for (String i : imgs) a.put(i);
        return http("POST", "/api/moments", new JSONObject().put("text", text).put("imgs", a), u.token).getLong("id");
    }

    /** The moment as the server now lists it for u under Featured; null when it is gone. */
    static JSONObject stored(User u, long id) throws Exception {
        JSONArray a = http("GET", "/api/moments?tab=featured", null, u.token).getJSONArray("moments");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getLong("id") == id) return a.getJSONObject(i);
        return null;
    }

    NMoments moments() { return find(act.shell, NMoments.class); }

    /** The Moments tab's pencil button ("mfab"). */
    View pencil() throws Exception {
        java.lang.reflect.Field f = NativeShell.class.getDeclaredField("fabMom");
        f.setAccessible(true);
        return (View) f.get(act.shell);
    }

    /** Signs u in, with a profile already filled in (so no first-run wizard), and opens the
     *  Moments tab as the shell does (select(1)). */
    void openMoments(User u) throws Exception {
        http("POST", "/api/acct/save", new JSONObject().put("token", u.token)
                .put("profile", new JSONObject().put("gender", "Female").put("age", 24)), null);
        launch();
        signIn(u);
        find(act.root, NLogin.class).close();   // as NLogin does after its own sign-in
        act.shell.select(1);
    }

    /** The card on the Moments page whose text contains s, or null. */
    View card(String s) {
        List<TextView> t = texts(moments(), s);
        if (t.isEmpty()) return null;
        View v = t.get(0);
        while (v.getParent() instanceof View && !(((View) v.getParent()).getParent() instanceof android.widget.ScrollView))
            v = (View) v.getParent();
        return v;
    }

    /** The counts row of a card: {heart, comments}. */
    static LinearLayout[] actions(View card) {
        ViewGroup g = (ViewGroup) card;
        ViewGroup row = (ViewGroup) g.getChildAt(g.getChildCount() - 1);
        return new LinearLayout[]{(LinearLayout) row.getChildAt(0), (LinearLayout) row.getChildAt(1)};
    }

    /** The number shown next to an action icon. */
    static int count(LinearLayout action) {
        return Integer.parseInt(((TextView) action.getChildAt(1)).getText().toString().trim());
    }
}
