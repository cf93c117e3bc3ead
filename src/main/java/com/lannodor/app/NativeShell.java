/*
 * Shows a native app screen over a web view, made of four tab pages, a bottom tab bar and
 * full-screen overlay pages, all drawn from one JSON snapshot. A snapshot arrives through apply,
 * restoreCached or startJava and becomes snap. fillJava then lets each data model write its part
 * into snap, and bindCurrent plus the per-page bind calls push snap into whatever is visible.
 * Model callbacks (Refill) queue refill, which coalesces bursts into one pass 40ms later. Whether
 * the shell is shown is decided by setIdle, hold, webClick and webGo through the timing fields
 * holdUntil, idleSince and roomEnterAt, while navStack records opened overlays for back handling
 * and restoring. All timers run on one main-looper handler.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The native shell: bottom tab bar, the four tab pages and the native
 *  pages that open over them, all bound from the JSON snapshot. */
public class NativeShell extends FrameLayout {
    /**
     * Index into TABS is the tab number used everywhere: the tab field, select, the click payload
     * and the snapshot's "tab" string. ICONS must keep the same order.
     */
    static final String[] TABS = {"Home", "Moments", "Message", "Me"};
    static final String[] ICONS = {"home", "compass", "msg", "user"};

    /**
     * Replaced whole by apply, restoreCached and startJava, then changed in place by fillJava.
     * loggedOut sets it to null, which is why many methods check it first.
     */
    JSONObject snap = new JSONObject();
    /**
     * Raw text of the last applied snapshot; apply skips a string equal to it. It is reset to ""
     * whenever a base snapshot or logout takes over, so the next snapshot from the web is never
     * skipped.
     */
    String lastRaw = "";
    /**
     * Current tab, 0 to 3, indexing TABS and the pages array.
     */
    int tab = 0;
    /**
     * Home filter; onBack turns "Popular" back into "Mine" before it lets the back key through.
     */
    String top = "Mine";
    String sub = "Follow";
    String mom = "Following";   // Moments tab's own sub-filter
    /** Set once a snapshot has been applied. */
    boolean ready = false;
    /** Uptime before which setIdle will not show the shell again. */
    long holdUntil = 0;
    /** Start of the current idle stretch (0 = not idle). */
    long idleSince = 0;
    /**
     * Uptime of the last tab change made here; apply ignores the snapshot's tab for 1500ms after
     * it.
     */
    long tabAt = 0;
    /** Uptime of the last room-entry tap; for a short while after it
     *  setIdle leaves the shell up. */
    long roomEnterAt = 0;
    /** True when the shell was left while a room was open. */
    boolean fromRoom = false;
    /** Set after the first shell show; until then no idle delay applies. */
    boolean firstShown = false;
    /** Skip the idle delay on the next show. Cleared after each show. */
    boolean backFast = false;
    /** The Message tab opened as a full page from web ("msgs");
     *  msgPrev is the tab to return to when it closes. */
    boolean msgOver = false;
    int msgPrev = 0;
    /** A page was opened from web over the current place; closing the
     *  last page returns to where the user was. */
    boolean over = false;
    /**
     * Per-tab highlight circle, icon and label, restyled by applyTab on every tab change.
     */
    private final View[] circle = new View[4];
    private final NIcon[] icon = new NIcon[4];
    private final TextView[] label = new TextView[4];
    /**
     * Language the labels were last translated into; relabel does nothing while NMe.LANG still
     * equals it.
     */
    private String labLang = "";
    /**
     * Bound to the main looper, so every timer and posted task here runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 300ms after each show and removed on each hide.
     */
    private final Poke poke = new Poke(this);
    private SharedPreferences shellSp = null;
    /**
     * True from requestRefill until RefillNow runs; stops a second post while one is pending.
     */
    private boolean refillQueued = false;
    private final RefillNow refillNow = new RefillNow(this);
    /**
     * Created at most once; the null checks in restoreCached and startJava keep repeated calls
     * from starting a second chain.
     */
    private Tick tick15 = null;
    private WalTick walTick5 = null;
    /** Last seen serialized form of each snapshot part, to detect
     *  which parts moved between refills. */
    private final HashMap<String, String> partSig = new HashMap<String, String>();
    /** Back-stack of native pages opened over the shell. Each entry
     *  records which page plus its arguments. */
    final java.util.ArrayList<NavEntry> navStack = new java.util.ArrayList<NavEntry>();

    /** While crop mode is on the whole shell stays hidden; it comes
     *  back when crop turns off if it was hidden for it. */
    boolean cropOn = false, cropHid = false;

    /**
     * Owning activity, used for web alpha, the cover image, room views and preferences.
     */
    final MainActivity act;
    /**
     * Holds the four tab pages and both floating buttons; it takes all height above the 64dp bar.
     */
    private final FrameLayout body;
    private final NHome home;
    private final NMoments moments;
    private final NMessage message;
    private final NMe me;
    private final View fabHome, fabMom;
    /**
     * Unread counter on the Message tab icon; null only if the constructor loop never reached
     * index 2.
     */
    private final TextView badge;
    /**
     * The overlay pages from here down are children of the shell itself, not of body, and are
     * added after the column, so when shown they cover both the tab pages and the bar.
     * bringToFront reorders them as they open.
     */
    private final NWallet wallet;
    private final NChat chat;
    private final NProfile profile;
    private final NUsers users;
    private final NNotifs notifs;
    private final NUserProf uprof;
    private final NProfEdit pmod;
    private final NLevel level;
    private final NCp cp;
    private final NFamily family;
    /**
     * Added last, so it starts on top; it has no navStack entry and onBack checks it before
     * anything else.
     */
    private final NPhotoView photo;

    /**
     * Builds the view tree in drawing order: header, then the column with body and bar, then the
     * hidden overlays, so later children paint over earlier ones.
     */
    public NativeShell(Context context, MainActivity act) {
        super(context);
        this.act = act;
        // Must run before any NUi.dp or drawable call below.
        NUi.init(context);
        setBackgroundColor(-723206);
        View header = new View(context);
        header.setBackground(NUi.headerGrad());
        addView(header, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, NUi.dp(190f), Gravity.TOP));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        body = new FrameLayout(context);
        // Height 0 with weight 1 lets body fill whatever the 64dp bar leaves.
        column.addView(body, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        home = new NHome(context, this);
        moments = new NMoments(context, this);
        message = new NMessage(context, this);
        me = new NMe(context, this);
        View[] pages = {home, moments, message, me};
        // All four pages are added; applyTab at the end hides every one but the current tab.
        for (int i = 0; i < 4; i++)
            body.addView(pages[i], new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added to body after the pages so they float above them. "fab" and "mfab" are the same
        // keys webGo treats as targets.
        fabHome = fab(context, -6595099, "tasks", "fab");
        fabMom = fab(context, -30177, "edit", "mfab");
        // Bottom tab bar
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(-1);
        bar.setPadding(0, NUi.dp(6f), 0, NUi.dp(4f));
        column.addView(bar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, NUi.dp(64f)));
        TextView unreadView = null;
        for (int i = 0; i < 4; i++) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout iconBox = new FrameLayout(context);
            circle[i] = new View(context);
            iconBox.addView(circle[i], new FrameLayout.LayoutParams(NUi.dp(44f), NUi.dp(34f), Gravity.CENTER));
            icon[i] = new NIcon(context, ICONS[i], -9734000, 26);
            iconBox.addView(icon[i], new FrameLayout.LayoutParams(NUi.dp(26f), NUi.dp(26f), Gravity.CENTER));
            if (i == 2) {
                // Unread badge on the Message tab
                unreadView = NUi.tv(context, "", 10f, -1, true);
                unreadView.setGravity(Gravity.CENTER);
                unreadView.setBackground(NUi.rect(-1096636, 8f));
                unreadView.setPadding(NUi.dp(4f), NUi.dp(1f), NUi.dp(4f), NUi.dp(1f));
                unreadView.setVisibility(View.GONE);
                iconBox.addView(unreadView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, NUi.dp(16f),
                        Gravity.TOP | Gravity.RIGHT));
            }
            item.addView(iconBox, new LinearLayout.LayoutParams(NUi.dp(52f), NUi.dp(36f)));
            label[i] = NUi.tv(context, TABS[i], 12f, -9734000, false);
            label[i].setPadding(0, NUi.dp(2f), 0, 0);
            item.addView(label[i]);
            item.setOnClickListener(new NClick(this, 1, String.valueOf(i), null, false));
            // The Moments tab button is not shown in the bar
            if (i == 1) item.setVisibility(View.GONE);
            // The hidden Moments item is still added so bar children stay at indices 0 to 3; tab 1
            // stays reachable through select(1) or the snapshot's tab.
            bar.addView(item, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Set through a local because a final field cannot be assigned inside the loop.
        badge = unreadView;
        wallet = new NWallet(context, this);
        wallet.setVisibility(View.GONE);
        addView(wallet, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        chat = new NChat(context, this);
        chat.setVisibility(View.GONE);
        addView(chat, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        profile = new NProfile(context, this);
        profile.setVisibility(View.GONE);
        addView(profile, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        users = new NUsers(context, this);
        users.setVisibility(View.GONE);
        addView(users, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        notifs = new NNotifs(context, this);
        notifs.setVisibility(View.GONE);
        addView(notifs, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        uprof = new NUserProf(context, this);
        uprof.setVisibility(View.GONE);
        addView(uprof, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pmod = new NProfEdit(context, this);
        pmod.setVisibility(View.GONE);
        addView(pmod, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        level = new NLevel(context, this);
        level.setVisibility(View.GONE);
        addView(level, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cp = new NCp(context, this);
        cp.setVisibility(View.GONE);
        addView(cp, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        family = new NFamily(context, this);
        family.setVisibility(View.GONE);
        addView(family, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        photo = new NPhotoView(context);
        photo.setVisibility(View.GONE);
        addView(photo, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Runs last because it touches the pages, circles, icons, labels and both buttons, which
        // must all exist.
        applyTab();
    }

    /** Re-translate the tab labels when the language changed. */
    void relabel() {
        // Example: LANG goes from "" to a new code; the first call translates all four labels, and
        // later calls return at once until LANG changes again.
        if (labLang.equals(NMe.LANG)) return;
        labLang = NMe.LANG;
        for (int i = 0; i < 4; i++) {
            TextView view = label[i];
            if (view != null) view.setText(NMe.tr(TABS[i]));
        }
    }

    /**
     * The super call comes first so the new state is set before the side effects. On becoming
     * visible it stops the activity's cover and clears room seat emotes. On any change it places
     * vrPanel again if shown. Each step is guarded separately, so a failure in one activity part
     * does not block the others.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            try { act.coverStop(); } catch (Throwable t) {}
            try { if (act.roomSeats != null) act.roomSeats.clearEmo(); } catch (Throwable t) {}
        }
        try {
            if (act.vrPanel != null && act.vrPanel.getVisibility() == VISIBLE) act.vrPanel.place();
        } catch (Throwable t) {}
    }

    /**
     * Returns the button so applyTab can toggle it. It is a 58dp circle with elevation, 12dp in
     * from the body's bottom-right corner.
     */
    private View fab(Context context, int color, String iconName, String key) {
        FrameLayout button = new FrameLayout(context);
        button.setBackground(NUi.oval(color));
        button.setElevation(NUi.dp(6f));
        button.addView(new NIcon(context, iconName, -1, 28),
                new FrameLayout.LayoutParams(NUi.dp(28f), NUi.dp(28f), Gravity.CENTER));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(NUi.dp(58f), NUi.dp(58f),
                Gravity.BOTTOM | Gravity.RIGHT);
        params.rightMargin = NUi.dp(12f);
        params.bottomMargin = NUi.dp(12f);
        body.addView(button, params);
        button.setOnClickListener(new NClick(this, 5, key, null, true));
        return button;
    }

    /**
     * Reads "base" with a built-in default; it needs snap to be non-null, so it must not run after
     * loggedOut.
     */
    String base() {
        return snap.optString("base", "https://shell.example");
    }

    /**
     * Only styles and shows or hides views; it neither binds nor pulls data, which select adds.
     * The Home button shows only on tab 0 and the Moments button only on tab 1.
     */
    private void applyTab() {
        View[] pages = {home, moments, message, me};
        for (int i = 0; i < 4; i++) {
            boolean on = i == tab;
            pages[i].setVisibility(on ? View.VISIBLE : View.GONE);
            circle[i].setBackground(NUi.rect(on ? -2299652 : 0, 17f));
            icon[i].set(ICONS[i], on ? -14460996 : -9734000);
            label[i].setTextColor(on ? -14460996 : -9734000);
        }
        fabHome.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        fabMom.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * msgOver is cleared before pageClosed so anyPage no longer counts the message page. The tab
     * is restored only when it differs from msgPrev, which also stamps tabAt.
     */
    void closeMsgOver() {
        msgOver = false;
        if (tab != msgPrev) {
            tab = msgPrev;
            tabAt = SystemClock.uptimeMillis();
            applyTab();
        }
        pageClosed("msgs");
    }

    public void select(int tab) {
        // While the message page is over, any other tab closes it and returns to msgPrev, not to
        // the tab tapped. Example: msgPrev 0, tap Me (3) ends on Home. Tapping 2 again falls
        // through to the equal-tab return.
        if (msgOver && tab != 2) { closeMsgOver(); return; }
        int prev = this.tab;
        if (tab == prev) return;
        this.tab = tab;
        tabAt = SystemClock.uptimeMillis();
        applyTab();
        View[] pages = {home, moments, message, me};
        // Slide direction is 1 when moving to a higher index (0 to 3) and -1 otherwise (3 to 0).
        if (this.tab >= 0 && this.tab < 4) NUi.tabSlide(pages[this.tab], this.tab > prev ? 1 : -1);
        // Entering Home forces a home pull and entering Me forces a wallet pull, before the rebind
        // paints the current data.
        if (tab == 0) HomeData.pull(true);
        if (tab == 3) syncWalletNow();
        bindCurrent();
    }

    /**
     * The top filter changes home content, so it forces a pull; setSub only rebinds, and setMom
     * refills so the list of the newly shown filter is painted.
     */
    public void setTop(String top) {
        this.top = top;
        HomeData.pull(true);
        bindCurrent();
    }

    public void setSub(String sub) {
        this.sub = sub;
        bindCurrent();
    }

    public void setMom(String mom) {
        this.mom = mom;
        refill();
    }

    /**
     * Moments filter with "Following" as fallback when mom is null or empty.
     */
    private String sub0() {
        if (mom != null && mom.length() != 0) return mom;
        return "Following";
    }

    /**
     * Binds only the current tab page plus the four overlays that read snap. Any exception ends
     * the pass silently.
     */
    void bindCurrent() {
        try {
            if (tab == 0) home.bind(snap);
            else if (tab == 1) moments.bind(snap);
            else if (tab == 2) message.bind(snap);
            else me.bind(snap);
            if (profile.getVisibility() == VISIBLE) profile.bind(snap);
            if (users.getVisibility() == VISIBLE) users.bind(snap);
            if (uprof.getVisibility() == VISIBLE) uprof.bind(snap);
            if (pmod.getVisibility() == VISIBLE) pmod.bind(snap);
        } catch (Exception ig) {}
    }

    /**
     * cropHid records whether crop itself hid the shell. If the shell was already hidden when crop
     * began, it stays hidden after crop ends. setIdle does nothing while cropOn.
     */
    public void setCrop(boolean on) {
        if (on == cropOn) return;  cropOn = on;
        if (on) { if (getVisibility()==VISIBLE) { cropHid = true; setVisibility(GONE); } }
        else    { if (cropHid) { cropHid = false; setVisibility(VISIBLE); } }
    }

    /** One opened native layer: the page key plus its arguments (user id /
     *  family id / chat thread / "1" when opened from a room). */
    static final class NavEntry {
        /**
         * Null target or extra is stored as "", and same() maps null the same way, so
         * pushNav("wallet", null, null) matches an entry made with "" and "".
         */
        final String type; final String target; final String extra;
        NavEntry(String t, String tg, String ex) {
            type = t; target = tg == null ? "" : tg; extra = ex == null ? "" : ex; }
        boolean same(String t, String tg, String ex) {
            return type.equals(t) && target.equals(tg == null ? "" : tg)
                && extra.equals(ex == null ? "" : ex); }
    }

    /** Paint the shell from the cached account snapshot, or from the
     *  base snapshot when there is none, and start the Java timers. */
    public void restoreCached() {
        String raw = "";
        try {
            // Same preference file and key that apply writes and loggedOut clears.
            String cached = act.getSharedPreferences("lannodor_shell", 0).getString("snap", "");
            JSONObject s = (cached == null || cached.length() == 0)
                ? null : new JSONObject(cached);
            // The cached text is used only when its "acct" flag is true, and only then is it kept
            // as lastRaw. Malformed cached text throws into the outer catch, so the method ends
            // without painting.
            if (s != null && s.optBoolean("acct", false)) raw = cached;
            else {
                s = ShellSnap.base();
                // Without a base snapshot nothing is painted and no timers start.
                if (s == null) return;
            }
            snap = s;  lastRaw = raw;
            fillJava();
            ready = true;
            firstShown = true;
            // Runs after fillJava so the first bind sees the filled parts.
            showShell();
            javaTick();
            if (Account.loggedIn() && Account.profileStale())
                Account.refreshProfile(new ProfRefill(this));
            MyPhoto.refresh();
            StoreCtl.loadIfOld();
            // Starts the 15s data tick and the 5s wallet tick once; both then repost themselves.
            if (tick15 == null) { tick15 = new Tick(this); handler.postDelayed(tick15, 15000); }
            if (walTick5 == null) { walTick5 = new WalTick(this); handler.postDelayed(walTick5, 5000); }
        } catch (Throwable t) {}
    }

    public void apply(String json) {
        // Identical text is skipped, so repeated pushes do not rebind. lastRaw is stored before
        // parsing, so the same malformed text is not parsed twice.
        if (json == null || json.equals(lastRaw)) return;
        lastRaw = json;
        JSONObject s;
        try { s = new JSONObject(json); } catch (Exception e) { return; }
        snap = s;
        // Account snapshots persist so the next launch can paint from
        // them (see restoreCached); any other snapshot clears the cache.
        try {
            if (shellSp == null) shellSp = act.getSharedPreferences("lannodor_shell", 0);
            // Only account snapshots are written for restoreCached. A non-account snapshot drops
            // the cache and sets the web alpha back to 1.
            if (s.optBoolean("acct", false)) shellSp.edit().putString("snap", json).apply();
            else { shellSp.edit().remove("snap").apply(); act.setWebAlpha(1f); }
        } catch (Throwable ig) {}
        // The push preference changes only when the key is present; its absence leaves it as it
        // was.
        if (s.has("push")) PushNotif.setWant(s.optBoolean("push", false));
        // The Account is configured and filled from the snapshot before fillJava runs the models
        // over it.
        Account.configure(snap);
        Account.fillMe(snap);
        fillJava();
        if (Account.profileStale())
            Account.refreshProfile(new Account.Done() { public void done(Account.Result r) {
                // Unlike ProfRefill, this callback fills and binds directly instead of posting a
                // ProfApply.
                if (!r.ok || snap == null) return;
                Account.fillMe(snap);
                if (getVisibility() == VISIBLE) bindCurrent();
            } });
        // Api is configured only while Account is not holding.
        if (!Account.holding()) Api.configure(snap);
        javaTick();
        ready = true;
        // optInt gives 0 when the key is missing. Example: 150 shows "99+", 7 shows "7", and 0
        // hides the badge.
        int unread = snap.optInt("unread");
        if (badge != null) {
            if (unread > 0) { badge.setText(unread > 99 ? "99+" : String.valueOf(unread)); badge.setVisibility(View.VISIBLE); }
            else badge.setVisibility(View.GONE);
        }
        // Follow the snapshot's active tab, unless the user switched
        // tabs within the last 1.5s.
        String t = snap.optString("tab");
        // Example: a tab tap at uptime 10000 makes a snapshot at 10800 that names another tab be
        // ignored, while one at 11600 is followed. Following it calls only applyTab; the bind
        // below paints it.
        if (SystemClock.uptimeMillis() - tabAt > 1500) {
            for (int i = 0; i < 4; i++)
                if (TABS[i].equals(t) && i != tab) { tab = i; applyTab(); }
        }
        // Overlays are bound by their own visibility even when the shell is hidden.
        if (getVisibility() == VISIBLE) bindCurrent();
        if (wallet.getVisibility() == VISIBLE)
            wallet.bind(snap);
        if (chat.getVisibility() == VISIBLE)
            chat.bind(snap);
        if (profile.getVisibility() == VISIBLE)
            profile.bind(snap);
        if (users.getVisibility() == VISIBLE)
            users.bind(snap);
        if (uprof.getVisibility() == VISIBLE) uprof.bind(snap);
        if (pmod.getVisibility() == VISIBLE) pmod.bind(snap);
        if (level.getVisibility() == VISIBLE) level.bind(snap);
        if (cp.getVisibility() == VISIBLE) cp.bind(snap);
    }

    // ---------- JAVA-OWNED LOOPS ----------

    /** Refresh whatever data models are stale; results come back
     *  through Refill. */
    void javaTick() {
        // After loggedOut snap is null, so every tick does nothing here.
        if (snap == null) return;
        if (Account.loggedIn() && Account.profileStale())
            Account.refreshProfile(new ProfRefill(this));
        // Everything below needs an Api session.
        if (!Api.hasSession()) return;
        MyPhoto.ensure();
        UsersData.countsTick();
        if (RoyalData.stale()) RoyalData.refresh(new Refill(this));
        if (WalletData.stale()) {
            JSONObject me = snap.optJSONObject("me");
            // Missing "me" or its fields give empty id and name.
            WalletData.refresh(me == null ? "" : me.optString("id", ""),
                me == null ? "" : me.optString("name", ""), new Refill(this));
        }
        String current = TABS[tab];
        // On the Moments tab the shown filter is refreshed. Elsewhere "Following" is loaded only
        // if it has no data yet. Notifications refresh on the Message tab or whenever none are
        // loaded.
        if (current.equals("Moments"))
            MomentsData.refresh(mom != null && mom.length() != 0 ? mom : sub0(), new Refill(this));
        else if (!MomentsData.has("Following"))
            MomentsData.refresh("Following", new Refill(this));
        if (current.equals("Message") || !NotifData.hasAny())
            NotifData.refresh(new Refill(this));
    }

    /** Coalesces refill requests landing close together into one. */
    void requestRefill() {
        // Example: three callbacks within 10ms post once, and a single refill runs 40ms after the
        // first.
        if (refillQueued) return;
        refillQueued = true;
        handler.postDelayed(refillNow, 40);
    }

    /** Paint from the current snapshot (or the base snapshot when it is
     *  not an account one) and start the 15s tick. */
    void startJava() {
        try {
            // An account snapshot already in snap is kept. Anything else is replaced by the base
            // snapshot, and nothing happens if there is none.
            boolean cachedAcct = snap != null && snap.optBoolean("acct", false);
            if (!cachedAcct) {
                JSONObject fresh = ShellSnap.base();
                if (fresh == null) return;
                // Cleared so the next web snapshot is never skipped as a repeat.
                snap = fresh;  lastRaw = "";
            }
            fillJava();
            ready = true;
            firstShown = true;
            showShell();
            javaTick();
            if (Account.loggedIn() && Account.profileStale())
                Account.refreshProfile(new ProfRefill(this));
            MyPhoto.refresh();
            StoreCtl.loadIfOld();
            // Unlike restoreCached it does not start WalTick. It posts OnbLater on every call.
            if (tick15 == null) { tick15 = new Tick(this); handler.postDelayed(tick15, 15000); }
            handler.postDelayed(new OnbLater(), 1500);
        } catch (Throwable t) {}
    }

    /** Drop the snapshot and its cache, then hide the shell. */
    void loggedOut() {
        // Timers keep running, but Tick and WalTick check ready and javaTick checks snap, so they
        // stay idle until a new snapshot arrives.
        ready = false;  snap = null;  lastRaw = "";
        try { act.getSharedPreferences("lannodor_shell", 0).edit().remove("snap").apply(); } catch (Throwable t) {}
        hideShell();
    }

    /** Apply every snapshot part the client renders, in one pass. */
    void fillJava() {
        // Needs snap to be non-null; every caller sets or checks it first. For each model its me
        // call runs before its fill call.
        ShellSnap.me(snap);
        PfCtl.fill(snap);
        // Make sure the msg, home and mom parts exist.
        try {
            // Placeholders make sure "msg" (with nt, sys and ms) and "home" exist for the pages
            // that read them, even when nothing fills them.
            if (snap.optJSONObject("msg") == null) snap.put("msg",
                new JSONObject().put("nt", new JSONObject())
                    .put("sys", new JSONArray()).put("ms", new JSONArray()));
            if (snap.optJSONObject("home") == null) snap.put("home", new JSONObject());
            // "mom" names the Moments filter the shell shows; MomentsData.fill lists that one.
            if (snap.optJSONObject("mom") == null) snap.put("mom", new JSONObject());
            snap.getJSONObject("mom").put("tab", sub0());
        } catch (Exception ig) {}
        SetCtl.me(snap);
        HomeData.me(snap);
        HomeData.fill(snap);
        FrameKit.me(snap);
        UsersData.me(snap);
        UsersData.fill(snap);
        UserFeed.fill(snap);
        MedalCtl.fill(snap);
        // Vehicle and frame grids for the profile part
        try {
            // The vehicle and frame grids are written again on every fill, and only when a "pf"
            // part exists.
            org.json.JSONObject s = snap.optJSONObject("pf");
            if (s != null) {
                s.put("vehicles", StoreCtl.grid("entry", null));
                s.put("frames",   StoreCtl.grid("frame", null));
            }
        } catch (Exception ig) {}
        InvCtl.me(snap);
        FbCtl.me(snap);
        CpCtl.me(snap);
        RoomMeta.me(snap);
        RoomSig.me(snap);
        RoomGate.me(snap);
        OnbCtl.me(snap);
        SignCtl.me(snap);
        WalletCtl.fill(snap);
        CpCtl.fill(snap);
        RoyalData.fill(snap);
        LevelData.fill(snap);
        WalletData.fill(snap);
        MomentsData.fill(snap);
        NotifData.fill(snap);
        DmStore.me(snap);
        DmStore.fill(snap);
        SysChat.fill(snap);
    }

    /** Re-fill the snapshot from the Java models and rebind the badge
     *  and every visible page; users/uprof/profile rebind only when
     *  their part changed. */
    void refill() { if (snap == null) return; fillJava();
        // Runs only when snap is non-null, and fillJava runs before this block so every bind below
        // sees fresh parts.
        try {
            // Same badge rule as apply: over 99 shows "99+", and zero or missing hides it.
            int unread = snap.optInt("unread");
            if (badge != null) {
                if (unread > 0) { badge.setText(unread > 99 ? "99+" : String.valueOf(unread)); badge.setVisibility(View.VISIBLE); }
                else badge.setVisibility(View.GONE);
            }
            if (chat.getVisibility() == VISIBLE) chat.bind(snap);
            // The activity's room inbox is bound here too when it is shown.
            if (act.roomInbox != null && act.roomInbox.getVisibility() == VISIBLE) act.roomInbox.bind(snap);
            // changedPart also stores the new signature, but only when the page is visible,
            // because the check comes after the visibility test. Example: users hidden while "us"
            // changes twice, then shown again, compares against the last signature seen while
            // visible.
            if (users.getVisibility() == VISIBLE && changedPart("us")) users.bind(snap);
            if (uprof.getVisibility() == VISIBLE && changedPart("up")) uprof.bind(snap);
            if (profile.getVisibility() == VISIBLE && changedPart("pf")) profile.bind(snap);
            if (getVisibility() == VISIBLE) bindCurrent();
            if (level.getVisibility() == VISIBLE) level.bind(snap);
            if (cp.getVisibility() == VISIBLE) cp.bind(snap);
            if (wallet.getVisibility() == VISIBLE) wallet.bind(snap);
        } catch (Exception ig) {}
    }

    /** Which moment sub-filter the Moments tab is currently showing,
     *  or null when it isn't on screen. */
    String momShown() {
        // Null when the shell is hidden, the tab is not Moments, or the message page covers it.
        if (getVisibility() != View.VISIBLE || tab != 1 || msgOver) return null;
        return mom == null || mom.length() == 0 ? sub0() : mom;
    }

    /** True when this snapshot part serialized differently from the
     *  previous call for the same part. */
    private boolean changedPart(String part) {
        // A missing part serializes as "". The first call for a part always returns true because
        // no signature exists yet.
        Object v = snap == null ? null : snap.opt(part);
        String s = v == null ? "" : v.toString();
        String prev = partSig.get(part);
        partSig.put(part, s);
        return prev == null || !prev.equals(s);
    }

    /**
     * Also true when the message page covers another tab.
     */
    boolean msgShown() {
        return getVisibility() == View.VISIBLE && (tab == 2 || msgOver); }

    /** True while the Home tab is the foreground screen. */
    boolean homeShown() {
        return getVisibility() == View.VISIBLE && tab == 0 && !msgOver;
    }

    /** The user's own photo URLs from the home part ("minePhs" then
     *  "minePh"), without duplicates. */
    ArrayList<String> minePhotoUrls() {
        // minePhs entries come first, then minePh if new; empty strings are dropped. Example:
        // minePhs ["a","b","a"] with minePh "b" gives [a, b].
        ArrayList<String> out = new ArrayList<String>();
        try {
            JSONObject h = snap == null ? null : snap.optJSONObject("home");
            if (h == null) return out;
            JSONArray a = h.optJSONArray("minePhs");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                String u = a.optString(i, "");
                if (u.length() > 0 && !out.contains(u)) out.add(u);
            }
            String first = h.optString("minePh", "");
            if (first.length() > 0 && !out.contains(first)) out.add(first);
        } catch (Throwable ig) {}
        return out;
    }

    // ---------- page routing ----------
    /** Open a layer on TOP of the current one (pushes it; closing pops). */
    void pushNav(String type, String target, String extra) {
        // Duplicates are checked only against the top. Example: opening uprof for user 5 twice
        // keeps one entry, but user 5, then user 6, then user 5 again keeps three.
        if (!navStack.isEmpty() && navStack.get(navStack.size() - 1).same(type, target, extra)) return;
        navStack.add(new NavEntry(type, target, extra));
    }
    /** Close a layer: remove its topmost entry from the stack. */
    void popNav(String type) {
        // Removes the topmost entry of that type even when it is not the top of the stack, and
        // does nothing when none exists.
        for (int i = navStack.size() - 1; i >= 0; i--)
            if (navStack.get(i).type.equals(type)) { navStack.remove(i); return; }
    }

    /** Show the current top of the stack again. `skip` is a page the
     *  caller handles itself - leave it alone. */
    void restoreTopBeforeHide(View skip) {
        // Looks only at the top entry and runs at most one branch. uprof, users and family restore
        // with the stored arguments; the others are shown again with their animation cancelled.
        // users gets extra (owner) before target (tab).
        if (navStack.isEmpty()) return;
        NavEntry top = navStack.get(navStack.size() - 1);
        if ("uprof".equals(top.type) && uprof != skip)
            uprof.restore(top.target, "1".equals(top.extra));
        else if ("users".equals(top.type) && users != skip)
            users.restore(top.extra, top.target);
        else if ("profile".equals(top.type) && profile != skip) { NUi.cancelAnim(profile); profile.setVisibility(View.VISIBLE); }
        else if ("chat".equals(top.type) && chat != skip) { NUi.cancelAnim(chat); chat.setVisibility(View.VISIBLE); }
        else if ("notifs".equals(top.type) && notifs != skip) { NUi.cancelAnim(notifs); notifs.setVisibility(View.VISIBLE); }
        else if ("wallet".equals(top.type) && wallet != skip) { NUi.cancelAnim(wallet); wallet.setVisibility(View.VISIBLE); }
        else if ("level".equals(top.type) && level != skip) { NUi.cancelAnim(level); level.setVisibility(View.VISIBLE); }
        else if ("cp".equals(top.type) && cp != skip) { NUi.cancelAnim(cp); cp.setVisibility(View.VISIBLE); }
        else if ("family".equals(top.type) && family != skip) family.restore(top.target);
        else if ("pmod".equals(top.type) && pmod != skip) { NUi.cancelAnim(pmod); pmod.setVisibility(View.VISIBLE); }
        // Keep the skipped page above the one shown again.
        if (skip != null) skip.bringToFront();
    }

    /**
     * syncWalletNow forces the wallet model stale, so the pull runs even when the data is fresh,
     * but only with a snapshot and an Api session.
     */
    public void openWallet() { pushNav("wallet", "", ""); wallet.bringToFront(); wallet.open(); syncWalletNow(); }
    /**
     * A chat already shown is hidden first so open starts fresh for the new thread.
     */
    public void openChat(String tid) { pushNav("chat", tid, ""); if (chat.getVisibility()==View.VISIBLE) chat.setVisibility(View.GONE); chat.bringToFront(); chat.open(tid); }
    public void openProfile() { pushNav("profile", "", ""); profile.bringToFront(); profile.open(); }
    /** Force the wallet model stale and re-pull it now. */
    void syncWalletNow() { if (snap != null && Api.hasSession()) { WalletData.forceStale(); WalletData.refresh(snap.optJSONObject("me") == null ? "" : snap.optJSONObject("me").optString("id", ""), snap.optJSONObject("me") == null ? "" : snap.optJSONObject("me").optString("name", ""), new Refill(this)); } }

    public void openLevel() { pushNav("level", "", ""); level.bringToFront(); level.open(); }
    public void openCp() { pushNav("cp", "", ""); cp.bringToFront(); cp.open(); }
    /**
     * A null family id becomes "" before being stored, matching NavEntry's rule.
     */
    public void openFamily(String fid) { fid = fid == null ? "" : fid; pushNav("family", fid, ""); family.bringToFront(); family.open(fid); }
    public void openProfEdit() { pushNav("pmod", "", ""); pmod.bringToFront(); pmod.open(); }
    public void openUserProf(String uid) {
        // Skips only when the same user is on top, was opened with extra "0", and the page is
        // visible.
        if (!navStack.isEmpty() && navStack.get(navStack.size()-1).same("uprof", uid, "0") && uprof.getVisibility()==View.VISIBLE) return;
        // A profile opened from inside a from-room profile inherits the room mark. Example: the
        // top entry is uprof with fromRoom set, so the next user opens with "1".
        boolean fr = !navStack.isEmpty() && "uprof".equals(navStack.get(navStack.size()-1).type) && uprof.fromRoom;
        pushNav("uprof", uid, fr ? "1" : "0");
        // Hiding first makes open start fresh.
        if (uprof.getVisibility()==View.VISIBLE) uprof.setVisibility(View.GONE);
        uprof.bringToFront(); uprof.open(uid, fr);     // re-open fresh
    }
    /** True while the native user-profile page is shown. */
    public boolean uprofOpen() { return uprof.getVisibility() == View.VISIBLE; }
    public void openUserProfFromWeb(String uid) {
        // Opened over a room while the shell is hidden: the profile is
        // marked as from a room and the shell is not flagged as over.
        boolean fromRoom = act.roomTop != null && act.roomTop.getVisibility() == View.VISIBLE && getVisibility() != VISIBLE;
        // over is set only outside a room. A room profile keeps the shell up through setIdle's
        // uprof.fromRoom check instead.
        if (getVisibility() != VISIBLE) { if (!fromRoom) over = true; setVisibility(VISIBLE); }
        // The hold is cleared so setIdle may show the shell; the poke timer restarts only outside
        // a room.
        holdUntil = 0; if (!fromRoom) { handler.removeCallbacks(poke); handler.postDelayed(poke, 300); }
        pushNav("uprof", uid, fromRoom ? "1" : "0");
        if (uprof.getVisibility() == VISIBLE) uprof.setVisibility(View.GONE);
        uprof.bringToFront(); uprof.open(uid, fromRoom);
    }
    /** Open a native page from a web button press; closing it returns
     *  to wherever the user was. */
    public void openFromWeb(String key, String tid) {
        // over is set only when the shell was hidden, so closing the last page can return to the
        // web or room.
        if (getVisibility() != VISIBLE) over = true;   // a page opened on top of the current place
        holdUntil = 0; idleSince = 0; setVisibility(VISIBLE);
        handler.removeCallbacks(poke); handler.postDelayed(poke, 300);
        // These open calls push no navStack entry here. A "chat" key with an empty thread, or an
        // unknown key, opens nothing, so the anyPage check below calls pageClosed at once.
        if      (key.equals("wallet")) { wallet.open(); syncWalletNow(); }
        else if (key.equals("profile")) { profile.bringToFront(); profile.open(); }
        else if (key.equals("pmod"))    pmod.open();
        else if (key.equals("users"))   users.open(tid == null || tid.length() == 0 ? "followers" : tid);
        else if (key.equals("notifs"))  notifs.open(tid == null ? "" : tid);
        else if (key.equals("level"))   level.open();
        else if (key.equals("cp"))      cp.open();
        else if (key.equals("family"))  family.open(tid == null ? "" : tid);
        else if (key.equals("chat"))    { if (tid != null && tid.length() > 0) chat.open(tid); }
        else if (key.equals("msgs")) {
            // The Message tab as a full page; msgPrev remembers the tab
            // to return to.
            msgPrev = tab; msgOver = true;
            // tab is switched only when not already on Message, which also stamps tabAt so apply
            // keeps it.
            if (msgPrev != 2) { tab = 2; tabAt = SystemClock.uptimeMillis(); applyTab(); }
            bindCurrent();
        }
        // Nothing ended up open: close it right away.
        if (!anyPage()) pageClosed(key);
    }
    /**
     * The family page and the photo viewer are not counted.
     */
    boolean anyPage() { return wallet.getVisibility()==VISIBLE || chat.getVisibility()==VISIBLE
        || profile.getVisibility()==VISIBLE || users.getVisibility()==VISIBLE || notifs.getVisibility()==VISIBLE
        || uprof.getVisibility()==VISIBLE || pmod.getVisibility()==VISIBLE
        || level.getVisibility()==VISIBLE || cp.getVisibility()==VISIBLE || msgOver; }

    /** Shared page-close path. When the last page opened from web
     *  closes, the shell stays if no room is open (or the room is kept)
     *  and hides otherwise. */
    void pageClosed(String which) {
        // Three outcomes. With no room open, or a kept room, the shell stays and rebinds. With a
        // live room it hides, and backFast lets it return without delay. While pages remain, or
        // when nothing was opened from the web, it only rebinds. Example: a wallet opened from web
        // over an open room closes, so the shell hides.
        popNav(which);
        restoreTopBeforeHide(null);  // show the layer we return to
        if (over && !anyPage() && (!RoomState.open() || RoomState.kept())) { over = false; bindCurrent(); }
        else if (over && !anyPage()) {
            over = false; idleSince = 0; backFast = true; holdUntil = 0;
            setVisibility(GONE); handler.removeCallbacks(poke);
        } else rebind();
    }
    /** True while a profile page or the profile editor is shown. */
    boolean secureNow() {
        // isShown also needs every ancestor visible, so this is false whenever the shell itself is
        // hidden.
        try { return profile.isShown() || uprof.isShown() || pmod.isShown(); }
        catch (Exception ig) { return false; }
    }
    /** Hide the whole shell so it never blocks the room. */
    void hideOverRoom() { setVisibility(GONE); handler.removeCallbacks(poke); }

    /** Open the native users page on a tab (e.g. followers). */
    public void openUsers(String tab) {
        // Plain openUsers stores "" as owner, so its entries never equal those of openUsersFor
        // with an owner.
        if (!navStack.isEmpty() && navStack.get(navStack.size()-1).same("users", tab, "") && users.getVisibility()==View.VISIBLE) return;
        pushNav("users", tab, "");
        if (users.getVisibility()==View.VISIBLE) users.setVisibility(View.GONE);
        users.bringToFront(); users.open(tab);
    }
    /** Open the users page for another owner on a tab. */
    public void openUsersFor(String owner, String tab) {
        // A null owner becomes "" before the duplicate check, so it matches plain openUsers
        // entries.
        owner = owner == null ? "" : owner;
        if (!navStack.isEmpty() && navStack.get(navStack.size()-1).same("users", tab, owner) && users.getVisibility()==View.VISIBLE) return;
        pushNav("users", tab, owner);
        if (users.getVisibility()==View.VISIBLE) users.setVisibility(View.GONE);
        users.bringToFront(); users.openFor(owner, tab);
    }

    View momCard(Context context, JSONObject item, int index) {
        // Delegates to the Moments page so other pages can build the same card.
        return moments.card(context, item, index);
    }

    /** Hide the shell, clear the page stack and keep it away for 1.8s. */
    void hold() {
        // Unlike hideOverRoom, it also clears over and the stack, and sets a hold that setIdle
        // respects until uptime passes holdUntil.
        over = false;
        navStack.clear();
        holdUntil = SystemClock.uptimeMillis() + 1800;
        idleSince = 0;
        setVisibility(GONE);
        handler.removeCallbacks(poke);
    }

    /**
     * Skips binding while hidden; the next show binds through showShell.
     */
    public void rebind() { if (getVisibility() == VISIBLE) bindCurrent(); }

    /** Not idle hides the shell; idle shows it again once ready, past
     *  holdUntil and idle long enough. */
    public void setIdle(final boolean idle) {
        // Crop mode owns the screen, so idle changes do nothing while it is on.
        if (cropOn) return;        // crop mode owns the screen
        long now = SystemClock.uptimeMillis();
        // A profile opened from a room, or a page opened over the
        // current place: keep the shell shown.
        if (uprof.getVisibility() == View.VISIBLE && uprof.fromRoom
            || (over && anyPage())) { idleSince = 0; if (getVisibility() != VISIBLE) setVisibility(VISIBLE); return; }
        boolean roomOpen = act.roomTop != null && act.roomTop.getVisibility() == View.VISIBLE;
        if (!idle) {
            idleSince = 0;
            // Leaving while a room is up sets fromRoom, so the next show has no delay and slides
            // in.
            if (roomOpen) fromRoom = true;
            if (getVisibility() == VISIBLE) {
                // Shortly after a room-entry tap, while the room is not
                // up yet, leave the shell shown.
                if (roomEnterAt > 0 && !roomOpen && now - roomEnterAt < 1500) return;
                // Example: roomEnterAt 5000 with the room not up yet; a non-idle call at 5800
                // keeps the shell, one at 6600 hides it. The reset makes the window apply only
                // once.
                roomEnterAt = 0;
                hideShell();
            }
            return;
        }
        // idleSince marks the first idle call and any non-idle call resets it.
        if (idleSince == 0) idleSince = now;   // start the idle timer
        // Example: the shell was shown before, with no room exit and no backFast. Idle calls at
        // 1000, 1200 and 1400 set idleSince to 1000, return at 1200, and show at 1400. Nothing is
        // scheduled here, so showing needs another idle call.
        long delay = (fromRoom || backFast || !firstShown) ? 0 : 350;
        // Also waits for a snapshot and for any hold to expire, and never shows twice.
        if (!ready || getVisibility() == VISIBLE || now < holdUntil) return;
        if (now - idleSince < delay) return;        // not idle long enough yet

        // Left a room that has since closed: slide the shell in.
        boolean exiting = fromRoom && !roomOpen;
        // All one-shot flags are cleared on every show.
        fromRoom = false; backFast = false; firstShown = true; showShell();
        if (exiting) {
            // The slide starts 30% of the width to the left at 0.7 alpha and eases to rest over
            // 260ms.
            animate().cancel(); setTranslationX(-getWidth() * 0.3f); setAlpha(0.7f);
            animate().translationX(0f).alpha(1f).setDuration(260)
                .setInterpolator(new DecelerateInterpolator(2.2f)).start();
        }
    }

    private void showShell() {
        // The web alpha is 0 while the shell is shown; hideShell and non-account snapshots set it
        // back to 1.
        act.setWebAlpha(0f);
        setVisibility(VISIBLE); bindCurrent();
        handler.removeCallbacks(poke); handler.postDelayed(poke, 300);
    }

    private void hideShell() {
        act.setWebAlpha(1f);
        // Cancel any running show animation and reset its transform.
        animate().cancel(); setTranslationX(0f); setAlpha(1f);
        navStack.clear();
        // Only these five overlays are hidden at once; the others keep their visibility.
        wallet.hideNow(); chat.hideNow(); uprof.hideNow(); family.hideNow(); users.hideNow();
        setVisibility(GONE); handler.removeCallbacks(poke);
    }

    /** A web click: shows the web; when `navPage` is set, covers it with
     *  a snapshot of the shell and holds the shell away for 1.8s. */
    public void webClick(final String target, final String url, boolean navPage) {
        // The next return uses the normal idle delay.
        backFast = false;
        act.setWebAlpha(1f);
        if (navPage) {
            // This local bitmap shadows the snap field.
            Bitmap snap = NUi.snap(this);
            if (snap != null) act.coverStart(snap, this);
            // The cover bitmap stands in for the shell while it stays hidden for 1800ms.
            holdUntil = SystemClock.uptimeMillis() + 1800; idleSince = 0; setVisibility(GONE); handler.removeCallbacks(poke);
        }
    }

    public void webGo(final String target, final String url, boolean modal) {
        backFast = false;
        // The Home and Moments floating buttons open native flows and skip everything else.
        if (target.equals("fab")) { SignCtl.open(); return; }
        if (target.equals("mfab")) { MomNew.open(); return; }
        // Room entry (join / mine): no cover and no hold, just note the time.
        if (modal && (target.equals("join") || target.equals("mine"))) {
            roomEnterAt = SystemClock.uptimeMillis();
            idleSince = 0; modal = false;
        }
        if (modal) {
            // Modal covers use AppUiSnap, while webClick uses NUi.snap.
            Bitmap snap = AppUiSnap.of(this);
            if (snap != null) act.coverStart(snap, this);
            holdUntil = SystemClock.uptimeMillis() + 1800; idleSince = 0; setVisibility(GONE); handler.removeCallbacks(poke);
        }
        // Native rooms open directly.
        if (RoomOpen.on() && (target.equals("join") || target.equals("mine")))
            { RoomOpen.go(target, url); return; }
        if (target.equals("mfab")) { MomNew.open(); return; }
        if (target.equals("fab")) { SignCtl.open(); return; }
    }

    /**
     * Forwards straight to CpCtl with both arguments.
     */
    public void cpAct(String href, String ownerId) { CpCtl.act(href, ownerId); }

    /** Show a short toast; empty text is ignored. */
    public void toast(String text) {
        // Toast errors are swallowed.
        if (text != null && text.length() != 0)
            try { Toast.makeText(act, text, Toast.LENGTH_SHORT).show(); } catch (Exception ig) {}
    }

    /** Back pressed on the web: let the shell return without delay. */
    void backFromWeb() { holdUntil = 0; idleSince = 0; backFast = true; }

    void showPhoto(String[] urls) {
        // The viewer is not on navStack; onBack checks it first.
        photo.show(urls);
    }

    String momTab() {
        // Same value as sub0, for callers outside the class.
        return sub0();
    }

    /** Back key: photo viewer first, then the top page of the stack,
     *  then any open page, then the message page, then the Home tab. */
    public boolean onBack() {
        // Returns the viewer's own answer.
        if (photo.getVisibility() == VISIBLE) return photo.onBack();
        // Walks down from the top, dropping entries whose page is no longer shown, until one
        // matches a visible page, whose onBack decides.
        while (!navStack.isEmpty()) {
            String type = navStack.get(navStack.size() - 1).type;
            if ("uprof".equals(type) && uprof.getVisibility() == VISIBLE) return uprof.onBack();
            if ("users".equals(type) && users.getVisibility() == VISIBLE) return users.onBack();
            if ("profile".equals(type) && profile.getVisibility() == VISIBLE) return profile.onBack();
            if ("chat".equals(type) && chat.getVisibility() == VISIBLE) return chat.onBack();
            if ("notifs".equals(type) && notifs.getVisibility() == VISIBLE) return notifs.onBack();
            if ("wallet".equals(type) && wallet.getVisibility() == VISIBLE) return wallet.onBack();
            if ("level".equals(type) && level.getVisibility() == VISIBLE) return level.onBack();
            if ("cp".equals(type) && cp.getVisibility() == VISIBLE) return cp.onBack();
            if ("family".equals(type) && family.getVisibility() == VISIBLE) return family.onBack();
            if ("pmod".equals(type) && pmod.getVisibility() == VISIBLE) return pmod.onBack();
            // Stale entry: its page is no longer shown.
            navStack.remove(navStack.size() - 1);
        }
        // Fallback for pages that are visible with no matching stack entry.
        if (cp.getVisibility() == VISIBLE) return cp.onBack();
        if (family.getVisibility() == VISIBLE) return family.onBack();
        if (level.getVisibility() == VISIBLE) return level.onBack();
        if (pmod.getVisibility() == VISIBLE) return pmod.onBack();
        if (uprof.getVisibility() == VISIBLE) return uprof.onBack();
        if (chat.getVisibility() == VISIBLE) return chat.onBack();
        if (users.getVisibility() == VISIBLE) return users.onBack();
        if (notifs.getVisibility() == VISIBLE) return notifs.onBack();
        if (profile.getVisibility() == VISIBLE) return profile.onBack();
        if (wallet.getVisibility() == VISIBLE) return wallet.onBack();
        if (msgOver) { closeMsgOver(); return true; }
        // Example: on Me with nothing open, back goes to Home and returns true. On Home with
        // "Popular" it resets to "Mine". On Home with "Mine" it returns false so the caller
        // handles the key.
        if (tab != 0) { select(0); return true; }
        if (top.equals("Popular")) { setTop("Mine"); return true; }
        return false;
    }

    static final class RefillNow implements Runnable {
        final NativeShell shell;
        RefillNow(NativeShell s) { shell = s; }
        /**
         * The flag is cleared before refill so a request made during it queues a new pass.
         */
        public void run() { shell.refillQueued = false; shell.refill(); }
    }
    /** Shared callback for the data models: a change queues a refill. */
    static class Refill implements Runnable, HomeData.Done, NotifData.Done,
            WalletData.Done, RoyalData.Done, LevelData.Done, MomentsData.Done,
            DmStore.Done, UserFeed.Done {
        /**
         * run refills right away without coalescing; done always queues one; done(boolean) queues
         * only when something changed.
         */
        final NativeShell shell; Refill(NativeShell s) { shell = s; }
        public void run() { shell.refill(); }
        public void done() { shell.requestRefill(); }
        public void done(boolean changed) { if (changed) shell.requestRefill(); }
    }
    /** Runs javaTick every 15s while the shell is ready and the app is
     *  in front. */
    static final class Tick implements Runnable {
        final NativeShell shell;
        Tick(NativeShell s) { shell = s; }
        public void run() {
            try {
                // Reposts whatever the outcome, even when not ready, so one chain lasts for the
                // shell's life.
                if (shell.ready && PushNotif.front) shell.javaTick();
            } catch (Exception ig) { }
            shell.handler.postDelayed(this, 15000);
        }
    }

    /** Refreshes a stale wallet every 5s in front, every 20s otherwise. */
    static final class WalTick implements Runnable {
        final NativeShell shell;
        WalTick(NativeShell s) { shell = s; }
        public void run() {
            try {
                // Refreshes only when the activity and app are in front, a session exists and the
                // wallet is stale.
                if (shell.ready && MainActivity.isFront && PushNotif.front
                    && Api.hasSession() && WalletData.stale()) {
                    JSONObject me = shell.snap == null ? null : shell.snap.optJSONObject("me");
                    WalletData.refresh(me == null ? "" : me.optString("id", ""), me == null ? "" : me.optString("name", ""), new Refill(shell));
                }
            } catch (Exception ig) { }
            // The interval is chosen after each run: 5000ms while the activity is in front,
            // otherwise 20000ms.
            shell.handler.postDelayed(this, MainActivity.isFront ? 5000 : 20000);
        }
    }

    /** Reposts itself every 5s while the shell is visible; while the wallet is open it repaints
     *  the shell, so balances pushed by live wallet frames (which refill nothing) show. */
    static class Poke implements Runnable {
        final NativeShell s; Poke(NativeShell s) { this.s = s; }
        /**
         * The chain ends the first time the shell is found hidden; showShell and the web opens
         * start it again.
         */
        public void run() { if (s.getVisibility() != VISIBLE) return; if (s.wallet.getVisibility() == VISIBLE) s.refill(); s.handler.postDelayed(this, 5000); }
    }
    /** Deferred onboarding check and pending room open. */
    static final class OnbLater implements Runnable {
        /**
         * Posted 1.5s after startJava.
         */
        public void run() { OnbCtl.check(); RoomOpen.pending(); }
    }
    /** After a successful profile refresh, applies it on the main thread. */
    static final class ProfRefill implements Account.Done {
        final NativeShell s; ProfRefill(NativeShell s) { this.s = s; }
        /**
         * Any failed or missing result is dropped. Success is posted to the main-looper handler.
         */
        public void done(Account.Result r) { if (r == null || !r.ok || s == null || s.snap == null) return; s.handler.post(new ProfApply(s)); }
    }
    /** Puts the refreshed profile into the snapshot, refills, and
     *  re-pulls the wallet and photo. */
    static final class ProfApply implements Runnable {
        final NativeShell s; ProfApply(NativeShell s) { this.s = s; }
        /**
         * Marks the wallet stale before javaTick so that same tick pulls it again.
         */
        public void run() { try { if (s.snap != null) { Account.fillMe(s.snap); s.refill(); WalletData.forceStale(); MyPhoto.refresh(); s.javaTick(); } } catch (Exception ig) {} }
    }
}
