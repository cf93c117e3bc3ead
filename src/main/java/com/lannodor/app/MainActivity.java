/*
 * The app's one activity. onCreate builds the root FrameLayout with, from the bottom up, the web
 * view, the room layers (background, top bar, seats, notice, chat, side, bar, mini player), the
 * effect players, the native shell and every sheet, dialog and page over it; then it starts every
 * controller and data model once, and finally paints the saved account's shell or shows the sign-in
 * screen through LoginCtl. doTask is the one dispatcher for the codes the controllers send; the
 * other methods are the activity services they call: toasts, the pickers, sharing, the voice and
 * music legs, the effect players, the back-key chain and the page bridge of the web view.
 */
package com.lannodor.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Package-private fields let every controller started in startControllers reach the views and
 * services after buildViews has filled them. isFront is static, so code without an activity
 * reference can read it.
 */
public class MainActivity extends Activity {
    /** True while the activity is resumed; the polling loops pick their pace from it. */
    static volatile boolean isFront = false;

    /**
     * Each code tags one startActivityForResult or requestPermissions call, and the two result
     * callbacks branch on it. They must stay distinct from each other and from GoogleAuth.REQ,
     * because onActivityResult checks that code first and returns.
     */
    static final int REQ_PHOTOS = 41, REQ_PM = 42, REQ_ROOM_PHOTO = 43, REQ_GIFT_VIDEO = 44,
            REQ_MIC = 45, REQ_MUSIC = 46, REQ_NOTIF = 47, REQ_PF_BG = 48;
    /** The share provider's authority, as the manifest declares it. */
    static final String SHARE_AUTH = "com.lannodor.app.share";
    /** Picked photos are scaled to this longest side before they are handed on. */
    private static final int PICK_MAX = 1280;
    /** The stored gift video is refused above this size. */
    private static final int GIFT_VIDEO_MAX = 5 * 1024 * 1024;

    FrameLayout root;
    WebView web;
    NativeShell shell;
    ImgCache cache;
    /**
     * These are pixel sizes clamped to zero or more by setInsets. imeH is the keyboard height
     * above the navigation bar, so 0 means the keyboard is closed.
     */
    int insTop, insBot, imeH;

    /**
     * These fields stay null until buildViews runs, so only code that runs after onCreate's
     * buildViews step may use them.
     */
    NRoomBg roomBg;
    NRoomTop roomTop;
    NRoomSeats roomSeats;
    NVrPanel vrPanel;
    NRoomChat roomChat;
    NRoomSide roomSide;
    NRoomBar roomBar;
    NRoomFx roomFx;
    NLbFx lbFx;
    NPkView pkView;
    NGiftVid giftVid;
    NGiftKeyVid giftKeyVid;
    NGiftSvga giftSvga;
    NWelcomeFx welcomeFx;
    NRocketFly rocketFly;
    NRoomBubble roomBubble;
    NRoomSheets roomSheets;
    NRoomSet roomSet;
    NRoomInbox roomInbox;
    NMusic roomMusic;
    NStore roomStore;
    NSignIn signin;
    NRocket rocketPage;
    NRocketKing rocketKing;
    NPkKing pkKing;
    NFxPage fxPage;
    NInvPage invPage;
    NPage npage;
    NRoomDlg roomDlg;
    NCrop crop;
    NativeVoice nv;

    /**
     * These private views are reached only through this class: doTask, roomLeft, back and
     * setInsets.
     */
    private NRoomNotice roomNotice;
    private NRoomMini roomMini;
    private NEvents events;
    private NMagicBall magicBall;
    private NMicNum micNum;
    private NGsMake gsMake;
    private NOnboard onboard;
    private NLogin login;
    private NExitDlg exitDlg;
    private ImageView cover;
    private NativeMusic music;
    private GoogleAuth googleAuth;
    private HomeFeed homeFeed;
    private GiftSound sound;
    /**
     * doTask posts off-thread calls here, and the cover timer runs on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Which pickPhotos caller waits for the picker's answer. */
    private String photoKind = "";
    /** The gift video picked for the Gift Star maker, until it is cleared. */
    private Uri giftVideo = null;
    /**
     * This holds the last JSON passed to liveState, or "" before any. Bridge.live returns it so
     * the page can read the current voice state on demand instead of waiting for the next push.
     */
    private String lastLive = "";
    /** The network callback registered in onCreate, unregistered in onDestroy. */
    private ConnectivityManager.NetworkCallback netWatch;

    @Override
    protected void onCreate(Bundle saved) {
        // The static kits are set up before any view or controller exists. The disk cache must
        // exist before NImg and GiftSound are handed it.
        super.onCreate(saved);
        NUi.init(this);
        Api.init(this);
        Account.init(this);
        cache = new ImgCache(getFilesDir());
        cache.setAssets(getAssets());
        NImg.disk = cache;
        NImg.am = getAssets();
        sound = new GiftSound(cache);
        sound.setContext(this);
        nv = new NativeVoice(this);
        music = new NativeMusic(this);
        googleAuth = new GoogleAuth(this);
        homeFeed = new HomeFeed(this);

        // The views are built before setContentView, and the insets listener is attached
        // afterwards. setInsets null-checks the views it touches.
        buildViews();
        setContentView(root);
        root.setOnApplyWindowInsetsListener(new Insets(this));

        // Controllers start after every view field is set, since the shell's Refill and the
        // controllers' init calls take this activity with its views in place.
        startControllers();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // If registration throws, netWatch may stay null, and onDestroy checks for that before
            // unregistering.
            if (cm != null) { netWatch = new NetWatch(this); cm.registerDefaultNetworkCallback(netWatch); }
        } catch (Exception ignored) {}

        // With a saved account the shell is painted from its cache before the sign-in gate runs.
        if (Account.loggedIn()) shell.restoreCached();
        LoginCtl.gate(null);
        GiftFx.startGlobal();
        cache.trim();
        // The launch intent is handled last, so a notification or link that started the app finds
        // the shell and controllers ready.
        handleIntent(getIntent());
    }

    /** Every view the controllers reach through the fields, in drawing order. */
    private void buildViews() {
        Context c = this;
        root = new FrameLayout(c);
        // applyPageBg can later replace this starting colour.
        root.setBackgroundColor(0xFFF4F6FA);
        web = new WebView(c);
        // The web view is transparent, so the root's colour shows wherever the page paints
        // nothing.
        web.setBackgroundColor(0);
        try {
            web.getSettings().setJavaScriptEnabled(true);
            // The page reaches Bridge as window.Lannodor. If this setup throws, the activity still
            // starts, only without script or the bridge.
            web.addJavascriptInterface(new Bridge(this), "Lannodor");
        } catch (Exception ignored) {}
        add(web);
        // This is a full-screen still that coverStart shows over the web view. It starts hidden.
        cover = new ImageView(c);
        cover.setScaleType(ImageView.ScaleType.FIT_XY);
        cover.setVisibility(View.GONE);
        add(cover);

        // A FrameLayout draws later children over earlier ones, so the order of these add calls is
        // the stacking order, from the backdrop upward.
        roomBg = new NRoomBg(c); add(roomBg);
        roomSeats = new NRoomSeats(c, this); add(roomSeats);
        // The header lies over the seat board, which reaches up under it, so its buttons take their taps.
        roomTop = new NRoomTop(c, this); add(roomTop);
        vrPanel = new NVrPanel(c, this); add(vrPanel);
        roomNotice = new NRoomNotice(c, this); add(roomNotice);
        roomChat = new NRoomChat(c, this); add(roomChat);
        roomSide = new NRoomSide(c, this); add(roomSide);
        roomBar = new NRoomBar(c, this);
        // Unlike the other layers, the bar is only as tall as its content and pinned to the
        // bottom. Its layout area does not span the whole screen the way the full-screen layers
        // do.
        root.addView(roomBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        roomMini = new NRoomMini(c, this); add(roomMini);
        roomFx = new NRoomFx(c); add(roomFx);
        lbFx = new NLbFx(c, this); add(lbFx);
        pkView = new NPkView(c, this); add(pkView);
        giftVid = new NGiftVid(c, this); add(giftVid);
        giftKeyVid = new NGiftKeyVid(c, this); add(giftKeyVid);
        giftSvga = new NGiftSvga(c, this); add(giftSvga);
        welcomeFx = new NWelcomeFx(c, this); add(welcomeFx);
        rocketFly = new NRocketFly(c, this); add(rocketFly);

        shell = new NativeShell(c, this); add(shell);
        // The shell starts hidden, and the room layers added before it lie beneath it.
        shell.setVisibility(View.GONE);
        // The shell takes its own touches, so none reach a kept room's layers under it.
        shell.setClickable(true);

        // The sheets, pages and dialogs below are added after the shell, so they draw over it.
        roomBubble = new NRoomBubble(c, this); add(roomBubble);
        roomBubble.setVisibility(View.GONE);
        roomSet = new NRoomSet(c, this); add(roomSet);
        roomSet.setVisibility(View.GONE);
        roomSheets = new NRoomSheets(c, this); add(roomSheets);
        roomSheets.setVisibility(View.GONE);
        roomInbox = new NRoomInbox(c, this); add(roomInbox);
        roomMusic = new NMusic(c, this); add(roomMusic);
        roomMusic.setVisibility(View.GONE);
        roomStore = new NStore(c, this); add(roomStore);
        signin = new NSignIn(c, this); add(signin);
        rocketPage = new NRocket(c, this); add(rocketPage);
        rocketKing = new NRocketKing(c, this); add(rocketKing);
        pkKing = new NPkKing(c, this); add(pkKing);
        events = new NEvents(c, this); add(events);
        magicBall = new NMagicBall(this); add(magicBall);
        magicBall.setVisibility(View.GONE);
        micNum = new NMicNum(c, this); add(micNum);
        gsMake = new NGsMake(c, this); add(gsMake);
        fxPage = new NFxPage(c, this); add(fxPage);
        invPage = new NInvPage(c, this); add(invPage);
        npage = new NPage(c, this); add(npage);
        roomDlg = new NRoomDlg(c, this); add(roomDlg);
        onboard = new NOnboard(c, this); add(onboard);
        crop = new NCrop(c, this); add(crop);
        // Sign-in sits near the top of the stack, under only the exit dialog, and stays hidden
        // until LoginCtl or task 90 opens it.
        login = new NLogin(c, this); add(login);
        login.setVisibility(View.GONE);
        exitDlg = new NExitDlg(c, this); add(exitDlg);
        // The room layers show themselves when a room pushes them; until then no room is on screen.
        for (View v : roomLayers()) v.setVisibility(View.GONE);
    }

    /** The views that make up the room screen. */
    private View[] roomLayers() {
        // buildViews hides these as a group, and roomViews hides them when a room is left. The
        // effect players are not in the list.
        return new View[]{roomTop, roomSeats, roomNotice, roomChat, roomSide, roomBar, roomMini, roomBg, vrPanel, pkView};
    }

    /**
     * Every layer added this way fills the whole root.
     */
    private void add(View v) {
        root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Each controller's init and each model's binder, once. */
    private void startControllers() {
        // The data models get the application context, while the controllers below get this
        // activity.
        Context app = getApplicationContext();
        EventsData.init(app); FamilyData.init(app); FrameKit.init(app); GiftsData.init(app);
        LevelData.init(app); MomentsData.init(app); NotifData.init(app); PushNotif.init(app);
        RoomSupportData.init(app); RoyalData.init(app); SigninData.init(app); StoreData.init(app);
        WalletData.init(app); RocketSound.init(app);

        LoginCtl.init(this); RoomState.init(this); RoomViews.init(this); RoomOpen.init(this);
        RoomSend.init(this); RoomSig.init(this); RoomNet.init(this); RoomMeta.init(this);
        RoomLook.init(this); RoomGate.init(this); RoomPerm.init(this); RoomTopCtl.init(this);
        RoomMenuCtl.init(this); LockCtl.init(this); ModCtl.init(this); AdmCtl.init(this);
        SeatCtl.init(this); SeatCardCtl.init(this); InviteCtl.init(this); EmoCtl.init(this);
        PmenuCtl.init(this); RprofCtl.init(this); RsetCtl.init(this); RspCtl.init(this);
        WelcomeCtl.init(this); ContribCtl.init(this); MusicCtl.init(this); FxCtl.init(this);
        GameCtl.init(this); GameWeb.init(this); GiftCtl.init(this); GiftFx.init(this);
        GsMakeCtl.init(this); GstarCtl.init(this); EvCtl.init(this); LbCtl.init(this);
        PkCtl.init(this); RocketCtl.init(this); MbCtl.init(this); HackGuard.init(this);
        JAct.init(this); PeopleCtl.init(this); PfCtl.init(this); PmCtl.init(this);
        MyPhoto.init(this); AlbumCtl.init(this); UserFeed.init(this); OnbCtl.init(this);
        MomCtl.init(this); MomNew.init(this); FbCtl.init(this); InvCtl.init(this);
        RoyalCtl.init(this); SignCtl.init(this); StoreCtl.init(this); WalletCtl.init(this);
        SysChat.init(this); NtCtl.init(this); OfficialCtl.init(this); PreCtl.init(this);
        RcImg.init(this); HomeData.init(this); SetCtl.init(this); MedalCtl.init(this);
        SellerCtl.init(this); CpCtl.init(this); VisitLog.init(this); VoiceCtl.init(this);
        NSupport101Bar.init(this); EmoAssets.init(this);
        SeatsData.act = this;

        // A single Refill wrapping the shell goes to the user, home, DM, moments and level models,
        // so each of them reaches the shell through the same object.
        NativeShell.Refill refill = new NativeShell.Refill(shell);
        UsersData.init(refill);
        HomeData.onDone(refill);
        DmStore.start(this, refill);
        MomentsData.start(this, refill);
        LvKit.init(this, refill);
        EventsData.bind(this);
        RoyalData.bind(this);
        // The sink is set last, since its onLogin calls PeopleCtl and SetCtl, which must already
        // be initialised.
        Account.setSink(new Sink(this));
    }

    /** Account events: a login starts the heartbeat, joins the game session (the token flag-1 calls
     *  carry), paints the shell and asks for the notification permission with push on; a session the
     *  server dropped shows sign-in. */
    static final class Sink implements Account.Sink {
        final MainActivity a;
        Sink(MainActivity a) { this.a = a; }
        public void onLogin(String loginJson) {
            // beat returns "" when the login JSON has no "user" object, so meSync then gets an
            // empty body.
            Account.meSync(beat(loginJson));
            Api.joinGame(null);
            // Signed in and in front: the tray alerts that the push switch allows need the permission, asked here.
            a.runOnUiThread(new Runnable() { public void run() { if (a.shell != null) a.shell.startJava(); if (SetCtl.pushOn()) a.pushPerm(); } });
            // The me payload: my name, emoji and public id for follows, visits, reports and my own moments.
            try { PeopleCtl.me(new JSONObject(loginJson).getJSONObject("user").toString()); } catch (Exception ignored) {}
        }
        public void onKicked() {
            // The toast and the sign-in screen are posted to the UI thread together.
            a.runOnUiThread(new Runnable() { public void run() { a.natToast("Please log in again."); LoginCtl.show(null); } });
        }

        /** The heartbeat's presence body: who is online, under which name. */
        static String beat(String loginJson) {
            try {
                JSONObject u = new JSONObject(loginJson).getJSONObject("user");
                // Missing keys become "". For example, {"user":{"uid":"u1","name":"A"}} gives
                // {"uid":"u1","id":"","name":"A","emoji":""}.
                return new JSONObject().put("uid", u.optString("uid", "")).put("id", u.optString("id", ""))
                        .put("name", u.optString("name", "")).put("emoji", u.optString("emoji", "")).toString();
            } catch (Exception e) { return ""; }
        }
    }

    /** Window insets: status bar, navigation bar and keyboard. */
    static final class Insets implements View.OnApplyWindowInsetsListener {
        final MainActivity a;
        Insets(MainActivity a) { this.a = a; }
        public WindowInsets onApplyWindowInsets(View v, WindowInsets in) {
            // Before API 30, the keyboard is the system bottom inset minus the stable navigation
            // inset. A 948 px bottom over a 48 px bar gives ime 900.
            int top = in.getSystemWindowInsetTop(), bot = in.getStableInsetBottom();
            int ime = Math.max(0, in.getSystemWindowInsetBottom() - bot);
            if (Build.VERSION.SDK_INT >= 30) {
                top = in.getInsets(WindowInsets.Type.statusBars()).top;
                bot = in.getInsets(WindowInsets.Type.navigationBars()).bottom;
                // From API 30, the IME inset includes the navigation bar, so that bar is
                // subtracted: 948 − 48 = 900. Math.max keeps the result at zero when the keyboard
                // is closed.
                ime = in.getInsets(WindowInsets.Type.ime()).bottom;
                ime = Math.max(0, ime - bot);
            }
            a.setInsets(top, bot, ime);
            // The insets are returned unconsumed, so the root still passes them on to its
            // children.
            return in;
        }
    }

    void setInsets(int top, int bot, int ime) {
        // kb is true only when the keyboard flips between open and closed. Going from 0 to 900
        // calls inputOpen(true), while a resize from 900 to 880 does not.
        boolean kb = (ime > 0) != (imeH > 0);
        insTop = Math.max(0, top); insBot = Math.max(0, bot); imeH = Math.max(0, ime);
        if (login != null) login.setInsets(insTop, insBot);
        if (roomMusic != null) roomMusic.setInsets(insTop, insBot);
        if (roomDlg != null) roomDlg.setInsets(insTop, insBot);
        if (roomSheets != null) roomSheets.setInsets(insTop, insBot);
        // The inbox only takes the bottom inset.
        if (roomInbox != null) roomInbox.setInsets(insBot);
        if (kb && roomBar != null) roomBar.inputOpen(imeH > 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isFront drives the polling pace. PushNotif.front and AnimLife.bg are set in step with it
        // here and in onPause.
        isFront = true;
        PushNotif.front = true;
        AnimLife.bg(false);
        // Coming to the front clears every tray notification the app posted.
        PushNotif.cancelAll(this);
        PreCtl.resumed();
        RcPacks.resumed();
        SignCtl.resumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
        PushNotif.front = false;
        AnimLife.bg(true);
    }

    @Override
    protected void onDestroy() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // The callback is unregistered only if onCreate managed to register it.
            if (cm != null && netWatch != null) cm.unregisterNetworkCallback(netWatch);
        } catch (Exception ignored) {}
        netWatch = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(i);
        handleIntent(i);
    }

    /** A tapped notification (extra "nopen") or a link with an invite code, room or sign-in ticket. */
    private void handleIntent(Intent i) {
        if (i == null) return;
        String n = i.getStringExtra("nopen");
        // Notification opens run only with a built shell and a signed-in account. "nt:55" opens
        // notifs with "55", while an "m:" value goes to chat whole, prefix included.
        if (n != null && n.length() > 0 && shell != null && Account.loggedIn()) {
            if (n.startsWith("nt:")) shell.openFromWeb("notifs", n.substring(3));
            else if (n.startsWith("m:")) shell.openFromWeb("chat", n);
        }
        Uri u = i.getData();
        // getQueryParameter throws on opaque URIs, so only hierarchical links go on.
        if (u == null || !u.isHierarchical()) return;
        String tk = u.getQueryParameter("ticket");
        // A sign-in ticket ends the handling, so a link with both ticket and room only signs in.
        if (tk != null && tk.length() > 0) { Account.ticket(tk, new Ticket(this)); return; }
        String code = u.getQueryParameter("code");
        // Code and room are independent, so a link with both can apply an invite and open a room.
        if (code != null && code.length() > 0) InvCtl.ref(code);
        String room = u.getQueryParameter("room");
        if (room != null && room.length() > 0) RoomOpen.ref(room);
    }

    static final class Ticket implements Account.Done {
        final MainActivity a;
        Ticket(MainActivity a) { this.a = a; }
        public void done(Account.Result r) {
            // On success, sign-in closes and the shell starts. On failure, the server's error is
            // shown, or Account.E_LOGIN when it is empty.
            if (r.ok) { if (a.login != null) a.login.close(); if (a.shell != null) a.shell.startJava(); }
            else a.natToast(r.error.length() > 0 ? r.error : Account.E_LOGIN);
        }
    }

    // ---------------------------------------------------------------- tasks

    /** Runs one task code on the UI thread; a call from another thread is posted there. */
    void doTask(final int code, final String p) {
        // Off-thread callers are posted to the main handler. A null payload becomes "", and any
        // exception from a task is logged rather than thrown.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(new UiTask(this, code, p)); return; }
        try { task(code, p == null ? "" : p); } catch (Exception e) { CrashLog.soft("task " + code, e); }
    }

    private void task(int code, String p) throws Exception {
        switch (code) {
            // The dialog is shown only once, even if the code arrives twice.
            case 1: if (!exitDlg.showing()) exitDlg.show(); return;
            // This stops the room's foreground service, tells VoiceCtl the voice leg is closed and
            // idles the shell.
            case 4: stopService(new Intent(this, KeepAliveService.class)); VoiceCtl.closed(); shell.setIdle(true); return;
            case 42: shell.refill(); return;
            case 47: roomTop.apply(p); return;
            case 48: roomSeats.apply(p); return;
            case 49: roomBar.apply(p); return;
            case 50: roomNotice.apply(p); return;
            case 51: roomSide.apply(p); return;
            case 53: roomChat.apply(p); return;
            case 60: roomMini.apply(p); return;
            case 62: NAnnBox.show(this, p); return;
            case 65: roomSheets.apply(p); return;
            case 70:
                // The payload is JSON. "close":1 closes the ball; anything else brings it above
                // the later-added pages and opens it with the same JSON.
                if (new JSONObject(p).optInt("close", 0) == 1) magicBall.close();
                else { magicBall.bringToFront(); magicBall.open(new JSONObject(p)); }
                return;
            case 72: signin.apply(p); return;
            case 75: roomLeft(); return;
            case 76: roomInbox.open(shell.snap); return;
            case 90: {
                // The -1 limit keeps empty fields. "a\nb" opens with ("a","b"), and "a" opens with
                // ("a",""). A signed-out state is marked on the shell first.
                String[] s = p.split("\n", -1);
                if (!Account.loggedIn()) shell.loggedOut();
                login.open(s[0], s.length > 1 ? s[1] : "");
                return;
            }
            case 95: natToast(p); return;
            case 151: roomBarVoiceOff(); return;
            case 211: {
                // The payload is pipe-separated. "a|b|c|d" plays "a|b|d|1", dropping the third
                // field, and fewer than four fields does nothing.
                String[] s = p.split("\\|");
                if (s.length >= 4) roomSeats.emoPlay(s[0] + "|" + s[1] + "|" + s[3] + "|1");
                return;
            }
            case 212: events.apply(p); return;
            // micNum is brought to front because it was added under the later pages.
            case 230: micNum.bringToFront(); micNum.open(p); return;
            case 231: gsMake.apply(p); return;
            case 236: onboard.apply(p); return;
            case 357: RoomOpen.openPeople(); return;
            // Unknown codes are logged and otherwise ignored.
            default: CrashLog.soft("task", new IllegalArgumentException("unknown task " + code));
        }
    }

    /** The room was left: its sheets, dialogs and pages go away with it. */
    private void roomLeft() {
        // An empty kind closes whichever sheet or music view is open.
        roomSheets.apply("{\"kind\":\"\"}");
        roomDlg.hideNow();
        roomInbox.hideNow();
        roomMusic.apply("{\"kind\":\"\"}");
        StoreCtl.close();
        roomSet.setVisibility(View.GONE);
        // Pages with a showing() check are hidden only when open. The magic ball and welcome
        // effects are cleared every time.
        if (micNum.showing()) micNum.close();
        magicBall.close();
        if (rocketPage.showing()) rocketPage.hide();
        if (rocketKing.showing()) rocketKing.hide();
        if (pkKing.showing()) pkKing.hide();
        if (fxPage.showing()) fxPage.hide();
        welcomeFx.clear();
        VrCtl.leftRoom();
    }

    /** Shows or hides the room layers; the foreground service runs while a room is live. */
    void roomViews(boolean on) {
        // A kept (minimised) room stays live under the shell; only a room that was left goes away.
        if (!on && !RoomState.open()) {
            // The views that skip a layout equal to their last one are hidden through it, so the next room's
            // layout (often the same text) shows them again.
            for (int code : new int[]{47, 49, 50, 51, 60}) doTask(code, "{\"show\":false}");
            for (View v : roomLayers()) v.setVisibility(View.GONE);
        }
        // The keep-alive service follows RoomState.open() alone, not the on flag. A kept room
        // keeps the service running even when its layers are hidden.
        RoomViews.screen(on);
        Intent svc = new Intent(this, KeepAliveService.class);
        try {
            if (RoomState.open()) {
                // API 26 and up needs startForegroundService for a service started while the app
                // may be in the background.
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc); else startService(svc);
            } else stopService(svc);
        } catch (Exception e) { CrashLog.soft("keepalive", e); }
    }

    void natToast(final String s) {
        // Empty or null text shows nothing. The toast is posted to the UI thread, so workers may
        // call this.
        if (s == null || s.length() == 0) return;
        runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show(); } });
    }

    // ---------------------------------------------------------------- voice and music

    void seatSit(int k) { nv.seatSit(k); }
    void seatLeave() { nv.seatLeave(); }
    void micToggle() { nv.micToggle(); }
    void speakerToggle() { nv.speakerToggle(); }
    /** Seat number, 0 when in the room but not seated, -1 with no voice leg. */
    int mySeatNow() { return nv.isActive() ? nv.mySeat() : -1; }
    boolean myMicNow() { return nv.micOnNow(); }
    boolean myTalkNow() { return nv.talkingNow(); }
    String voiceStatus() { return nv.statusText(); }
    void muteSync() { nv.micMuted(RoomSig.mutedMe()); }
    void nvRefreshMic() { nv.refreshMic(); }
    /**
     * Booleans map to 1 or 0. roomBarVoiceOff below sends -1 for both, the same call task 151
     * makes.
     */
    void roomBarVoice(boolean mic, boolean spk) { if (roomBar != null) roomBar.voice(mic ? 1 : 0, spk ? 1 : 0); }
    void roomBarVoiceOff() { if (roomBar != null) roomBar.voice(-1, -1); }
    void nativeMusicStop() { music.stop(); }

    void askMicNative() {
        // If the permission is already granted, the voice leg hears at once. Otherwise the answer
        // comes back through onRequestPermissionsResult under REQ_MIC.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) nv.onMicPermission(true);
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
    }

    /** The voice leg's state for the page (kept for the bridge). */
    void liveState(String json) {
        lastLive = json == null ? "" : json;
        // JSONObject.quote turns the JSON into a script string literal. The window.__live&& guard
        // skips the call while the page has not defined the hook.
        js("window.__live&&window.__live(" + JSONObject.quote(lastLive) + ")");
    }

    NativeMusic nmusic() { return music; }
    void musicPlay(int id) { music.play(id); }
    void musicQueue(String idsJson) { music.queue(idsJson); }
    void musicVol(int pct) { music.vol(pct); }
    void musicPause() { music.pause(); }
    void musicResume() { music.resume(); }
    void musicStop() { music.stop(); }
    void musicSeek(int sec) { music.seek(sec); }
    void musicState(String json) { MusicCtl.state(json); }

    /** The device's audio files as [{id,t,a,d}], or "" while the permission is not granted. */
    String musicList() {
        // API 33 split media access, so audio needs READ_MEDIA_AUDIO there and
        // READ_EXTERNAL_STORAGE before.
        String perm = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, the request goes out and "" returns at once. MusicCtl.perm
            // later hears the answer, and the list must be asked for again.
            requestPermissions(new String[]{perm}, REQ_MUSIC);
            return "";
        }
        JSONArray a = new JSONArray();
        Cursor c = null;
        try {
            String[] cols = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
            c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
                    MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
            while (c != null && c.moveToNext()) {
                // Null title or artist becomes "", and duration goes from milliseconds to whole
                // seconds: 215430 becomes 215.
                a.put(new JSONObject().put("id", c.getLong(0)).put("t", c.getString(1) == null ? "" : c.getString(1))
                        .put("a", c.getString(2) == null ? "" : c.getString(2)).put("d", c.getLong(3) / 1000));
            }
        } catch (Exception e) {
            CrashLog.soft("musicList", e);
        } finally { if (c != null) c.close(); }
        return a.toString();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        // Only the first result counts. An empty result array, as from a cancelled dialog, counts
        // as denied.
        boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (req == REQ_MIC) nv.onMicPermission(ok);
        else if (req == REQ_MUSIC) MusicCtl.perm(ok);
    }

    // ---------------------------------------------------------------- effects and sounds

    void giftSvgaPlay(String url, int id, int maxMs) { over(giftSvga); giftSvga.play(url, id, maxMs); }

    /** A preview started from a shell page plays above the shell. */
    private void over(View player) { if (shell.getVisibility() == View.VISIBLE) player.bringToFront(); }

    void entryVideoPlayKey(String url, int id, int maxMs, String keyJson) { videoKey(url, id, maxMs, keyJson); }
    void giftVideoPlayKey(String url, int id, int maxMs, String keyJson) { videoKey(url, id, maxMs, keyJson); }

    /** A key with colours to cut out goes to the key-colour player, any other to the plain one. */
    private void videoKey(String url, int id, int maxMs, String keyJson) {
        JSONArray c = null;
        // An empty or unparsable key counts as {} with no "c" array.
        try { c = new JSONObject(keyJson == null || keyJson.length() == 0 ? "{}" : keyJson).optJSONArray("c"); } catch (Exception ignored) {}
        // {"c":["#00ff00"]} goes to the key-colour player, while {"c":[]} or no "c" goes to the
        // plain player with the same key text.
        if (c != null && c.length() > 0) { over(giftKeyVid); giftKeyVid.play(url, id, maxMs, keyJson); }
        else { over(giftVid); giftVid.playSpec(url, id, maxMs, keyJson); }
    }

    void gvEnd(int id) { GiftFx.ended(id); }
    void playCoinSound() { sound.play("file:///android_asset/snd/coin.wav", 80); }
    void playBagSound() { sound.play("file:///android_asset/snd/bag.wav", 80); }

    /** Plays the Magic Ball collect chime. */
    static final class MbSound implements Runnable {
        final MainActivity a;
        MbSound(MainActivity a) { this.a = a; }
        public void run() { a.playCoinSound(); }
    }

    /**
     * The URLs arrive newline-separated.
     */
    void precache(String urls) { if (urls != null && urls.length() > 0) cache.preload(urls.split("\n")); }

    void seatsRefresh() { if (roomSeats != null) roomSeats.again(); }
    void shellRebind() { if (shell != null) shell.rebind(); }

    void applyPageBg(String css) {
        // An unparsable colour string leaves the current background.
        try { root.setBackgroundColor(Color.parseColor(css)); } catch (Exception ignored) {}
    }

    /** The native room backdrop covers the page, so the web view is hidden under it. */
    void setBgNative(boolean active) { web.setVisibility(active ? View.INVISIBLE : View.VISIBLE); }

    void setWebAlpha(float a) { web.setAlpha(a); }

    /** A still of the shell over the web while the shell is held away. */
    void coverStart(Bitmap b, NativeShell sh) {
        if (b == null) return;
        cover.setImageBitmap(b);
        cover.setVisibility(View.VISIBLE);
        // The old timer is removed first, so each new still gets a fresh 2.5-second life before
        // coverStop clears it.
        main.removeCallbacks(coverOff);
        main.postDelayed(coverOff, 2500);
    }

    void coverStop() {
        main.removeCallbacks(coverOff);
        cover.setVisibility(View.GONE);
        // The bitmap is dropped so the image view no longer holds a reference to it.
        cover.setImageBitmap(null);
    }

    /**
     * One shared Runnable, so removeCallbacks in coverStart and coverStop matches the pending
     * post.
     */
    private final Runnable coverOff = new Runnable() { public void run() { coverStop(); } };

    // ---------------------------------------------------------------- page bridge

    void homePush(final String json) { js("window.__homePush&&window.__homePush(" + JSONObject.quote(json) + ")"); }
    void homeFail() { js("window.__homeFail&&window.__homeFail()"); }
    void homeTell(String roomsJson) { js("window.__homeRooms&&window.__homeRooms(" + JSONObject.quote(roomsJson) + ")"); }
    void homeJoinedPush(String joined) { js("window.__homeJoined&&window.__homeJoined(" + JSONObject.quote(joined) + ")"); }

    /** Runs a line of script in the web view, on the UI thread. */
    private void js(final String code) {
        // evaluateJavascript must run on the UI thread, hence the post. Script errors thrown here
        // are ignored.
        runOnUiThread(new Runnable() { public void run() { try { web.evaluateJavascript(code, null); } catch (Exception ignored) {} } });
    }

    /** What the page can call: snapshots into the shell, actions through JAct, the home feed. */
    static final class Bridge {
        final MainActivity a;
        Bridge(MainActivity a) { this.a = a; }

        @JavascriptInterface public void shell(final String json) {
            // JavascriptInterface calls arrive on a WebView worker thread, so the shell update is
            // posted to the UI thread.
            a.runOnUiThread(new Runnable() { public void run() { a.shell.apply(json); } });
        }

        @JavascriptInterface public void act(String action, String args, String cb) {
            // The page's callback name goes to JsBack, which calls it back with the action's
            // result.
            JAct.run(JAct.listen(new JsBack(a, cb)), action, args);
        }

        @JavascriptInterface public void home(String url) { a.homeFeed.pull(url); }

        /**
         * This returns the state liveState last stored.
         */
        @JavascriptInterface public String live() { return a.lastLive; }
    }

    static final class JsBack implements JAct.Back {
        final MainActivity a; final String cb;
        JsBack(MainActivity a, String cb) { this.a = a; this.cb = cb == null ? "" : cb; }
        public void done(boolean ok, JSONObject json) {
            // The callback runs only if it is a dotted identifier. "app.done" becomes
            // window.app.done&&window.app.done(true,{...}), while "", "x();" or "a b" match
            // nothing and no script runs.
            if (cb.matches("[A-Za-z_$][A-Za-z0-9_$.]*"))
                a.js("window." + cb + "&&window." + cb + "(" + ok + "," + (json == null ? "null" : json.toString()) + ")");
        }
    }

    // ---------------------------------------------------------------- Google sign-in

    void googleStart() { Account.googleConfig(new GoogleCfg(this)); }

    static final class GoogleCfg implements Account.Done {
        final MainActivity a;
        GoogleCfg(MainActivity a) { this.a = a; }
        public void done(Account.Result r) {
            // With the server's client id, the account picker starts. Otherwise the error shows,
            // and a sign-in that is not set up falls back to the browser page.
            if (r.ok) { a.googleAuth.pick(r.clientId); return; }
            a.googleMsg(r.error.length() > 0 ? r.error : Account.E_GOOGLE);
            if (r.notSetUp) a.openGoogle();
        }
    }

    void googleTok(String idToken) { Account.googleToken(idToken, new GoogleDone(this)); }

    static final class GoogleDone implements Account.Done {
        final MainActivity a;
        GoogleDone(MainActivity a) { this.a = a; }
        public void done(Account.Result r) {
            // Success closes sign-in and starts the shell. An expired token gets a fresh attempt
            // only when Account.takeGoogleRetry allows it; otherwise the error shows.
            if (r.ok) { a.login.close(); a.shell.startJava(); return; }
            if (r.expired && Account.takeGoogleRetry()) { a.googleAuth.retryFresh(""); return; }
            a.googleMsg(r.error.length() > 0 ? r.error : Account.E_GOOGLE);
        }
    }

    void googleMsg(String m) { natToast(m); }

    /** The browser sign-in page; it comes back as a link with a ticket (handleIntent). */
    void openGoogle() {
        String b = Api.base();
        // With no API base there is no page to open, so only the error shows.
        if (b.length() == 0) { natToast(Account.E_GOOGLE); return; }
        view(b + "/google");
    }

    private void view(String url) {
        // Without an app for the link, a toast replaces the crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { natToast("No app can open this link"); }
    }

    // ---------------------------------------------------------------- pickers

    void pickPhotos(String kind, boolean multi) {
        // The kind is read back when the picker answers. A second pickPhotos before the first
        // answer replaces it, and both answers then go to the newer caller.
        photoKind = kind == null ? "" : kind;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // With multiple allowed, the result comes as ClipData, which onActivityResult checks
        // first.
        if (multi) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pick(i, REQ_PHOTOS);
    }

    void pickPm() { pick(imageIntent(), REQ_PM); }
    void pickRoomPhoto() { pick(imageIntent(), REQ_ROOM_PHOTO); }
    /** The profile cover; PfCtl crops and uploads it. */
    void pickPfBg() { pick(imageIntent(), REQ_PF_BG); }

    void pickGiftVideo() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("video/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        pick(i, REQ_GIFT_VIDEO);
    }

    private Intent imageIntent() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        return i;
    }

    private void pick(Intent i, int req) {
        try { startActivityForResult(i, req); } catch (Exception e) { natToast("No app can pick this"); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Google's result goes through before the RESULT_OK check, so its handler also sees
        // cancellations.
        if (req == GoogleAuth.REQ) { googleAuth.onResult(req, data); return; }
        // Any other cancelled or empty pick is dropped silently.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_PHOTOS) {
            java.util.ArrayList<Uri> uris = new java.util.ArrayList<Uri>();
            ClipData cd = data.getClipData();
            // A multi-pick fills the list from ClipData, and a single pick gives one URI. An empty
            // list starts a thread that does nothing.
            if (cd != null) for (int k = 0; k < cd.getItemCount(); k++) uris.add(cd.getItemAt(k).getUri());
            else if (data.getData() != null) uris.add(data.getData());
            // Decoding runs on a daemon thread, which does not keep the process alive.
            Thread t = new Thread(new Photos(this, photoKind, uris));
            t.setDaemon(true);
            t.start();
        } else if (req == REQ_PM && data.getData() != null) {
            PmCtl.picked(data.getData().toString());
        } else if (req == REQ_PF_BG && data.getData() != null) {
            PfCtl.picked(data.getData().toString());
        } else if (req == REQ_ROOM_PHOTO && data.getData() != null) {
            // The crop's data URL reaches RoomCut, which sets it as the room photo only when it is
            // not empty.
            CropKit.crop(this, data.getData().toString(), "Room photo", 1.0, 512, 0.82, new RoomCut());
        } else if (req == REQ_GIFT_VIDEO && data.getData() != null) {
            // The URI is kept for readGiftVideo until clearGiftVideo. The maker gets the URI now
            // and the poster frame later from VideoThumb.
            giftVideo = data.getData();
            gsMake.setVideo(giftVideo.toString());
            Thread t = new Thread(new VideoThumb(this, giftVideo));
            t.setDaemon(true);
            t.start();
        }
    }

    static final class RoomCut implements CropKit.Done {
        public void done(String dataUrl) { if (dataUrl != null && dataUrl.length() > 0) RoomMeta.setPhoto(dataUrl); }
    }

    /** Reads the picked photos off the UI thread and hands each to the caller that asked. */
    static final class Photos implements Runnable {
        final MainActivity a; final String kind; final java.util.List<Uri> uris;
        Photos(MainActivity a, String kind, java.util.List<Uri> uris) { this.a = a; this.kind = kind; this.uris = uris; }
        public void run() {
            for (Uri u : uris) {
                final String d = a.photoData(u);
                // An unreadable photo toasts and the loop moves on, so the others still arrive.
                if (d.length() == 0) { a.natToast("Could not read the photo"); continue; }
                // Each photo is posted on its own, so callers get them one by one in pick order.
                a.runOnUiThread(new Runnable() { public void run() { a.gotPhoto(kind, d); } });
            }
        }
    }

    private void gotPhoto(String kind, String d) {
        // Kinds not listed here drop the photo.
        if (kind.equals("alb")) AlbumCtl.photo(d);
        else if (kind.equals("fb")) FbCtl.photo(d);
        else if (kind.equals("mom")) MomNew.photo(d);
        else if (kind.equals("ob")) OnbCtl.photo(d);
        else if (kind.equals("dmimg")) RcImg.gotDm(d);
        else if (kind.equals("rcimg")) RcImg.got(d);
    }

    /** A picked image as a JPEG data URL, scaled to PICK_MAX; "" when it can't be read. */
    String photoData(Uri u) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without decoding pixels.
            o.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(u);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            int s = 1;
            while (Math.max(o.outWidth, o.outHeight) / (s * 2) >= PICK_MAX) s *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = s;
            in = getContentResolver().openInputStream(u);
            Bitmap b = BitmapFactory.decodeStream(in, null, d);
            in.close();
            // A format BitmapFactory cannot read decodes to null and gives "".
            if (b == null) return "";
            b = MomNew.scale(b, PICK_MAX);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The JPEG is written at quality 85, then base64-encoded without line breaks into a
            // data URL.
            b.compress(Bitmap.CompressFormat.JPEG, 85, bo);
            return "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    /** Decodes a data URL off the UI thread, pins it under kind ("@kind") and repaints the pages showing it. */
    static final class PhotoTask implements Runnable {
        final MainActivity a; final String kind, src;
        PhotoTask(MainActivity a, String kind, String src) { this.a = a; this.kind = kind; this.src = src == null ? "" : src; }
        public void run() {
            // Empty source text pins null under the kind.
            Bitmap b = src.length() == 0 ? null : NImg.decodeData(src, 512);
            NImg.pin(kind, b);
            // The repaint is posted to the UI thread after the pin, so pages see the new bitmap.
            a.runOnUiThread(new Runnable() { public void run() { PmCtl.bind(); a.shellRebind(); } });
        }
    }

    /** A poster frame of the picked gift video for the maker's preview. */
    static final class VideoThumb implements Runnable {
        final MainActivity a; final Uri u;
        VideoThumb(MainActivity a, Uri u) { this.a = a; this.u = u; }
        public void run() {
            String d = "";
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(a, u);
                // Frame time 0 asks for the frame at the start of the video.
                Bitmap b = r.getFrameAtTime(0);
                if (b != null) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    // The frame is scaled to 512 and saved as a JPEG at quality 80.
                    MomNew.scale(b, 512).compress(Bitmap.CompressFormat.JPEG, 80, bo);
                    d = "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
                }
            } catch (Exception ignored) {
            } finally { try { r.release(); } catch (Exception ignored) {} }
            final String thumb = d;
            // GsMakeCtl always gets an answer, "" when no frame could be taken.
            a.runOnUiThread(new Runnable() { public void run() { GsMakeCtl.video(thumb); } });
        }
    }

    /** The stored gift video as a data URL; "" when there is none, it can't be read or it passes 5 MB. */
    String readGiftVideo() {
        // The field is copied once, so a clearGiftVideo during the read does not change which file
        // is read.
        Uri u = giftVideo;
        if (u == null) return "";
        try {
            InputStream in = getContentResolver().openInputStream(u);
            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    // The size is checked after each 64 KB chunk. Any file over 5 MB stops within
                    // one chunk of the limit and returns "", without encoding.
                    if (bo.size() > GIFT_VIDEO_MAX) return "";
                }
                // An unknown content type falls back to video/mp4 in the data URL.
                String type = getContentResolver().getType(u);
                return "data:" + (type == null ? "video/mp4" : type) + ";base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
            } finally { in.close(); }
        } catch (Exception e) { return ""; }
    }

    void clearGiftVideo() { giftVideo = null; }

    // ---------------------------------------------------------------- sharing and system

    boolean copyText(String s) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Without a clipboard service, nothing is copied and false returns.
            if (cm == null) return false;
            cm.setPrimaryClip(ClipData.newPlainText("Lannodor", s == null ? "" : s));
            return true;
        } catch (Exception e) { return false; }
    }

    /** Shares text to one app (by package) or through the chooser when pkg is "". */
    void shareText(String text, String pkg) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        if (pkg != null && pkg.length() > 0) {
            i.setPackage(pkg);
            // If the named app cannot take the share, the package is cleared and the chooser is
            // used instead.
            try { startActivity(i); return; } catch (Exception e) { i.setPackage(null); }
        }
        try { startActivity(Intent.createChooser(i, "Share")); } catch (Exception e) { natToast("No app can share this"); }
    }

    /** Shares text with an image from the assets, served from cache/share by ShareProvider. */
    void shareImageText(String text, String fileName) {
        Uri img = null;
        try {
            File dir = new File(getCacheDir(), "share");
            // The asset is copied into cache/share under the same name, and the content URI is
            // built from SHARE_AUTH plus that name.
            dir.mkdirs();
            File f = new File(dir, fileName);
            InputStream in = getAssets().open(fileName);
            OutputStream out = new FileOutputStream(f);
            try {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally { in.close(); out.close(); }
            img = Uri.parse("content://" + SHARE_AUTH + "/" + fileName);
        } catch (Exception e) { CrashLog.soft("shareImage", e); }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        if (img != null) {
            // Only a ".jpg" name is sent as JPEG; every other name is labelled PNG.
            i.setType(fileName.endsWith(".jpg") ? "image/jpeg" : "image/png");
            i.putExtra(Intent.EXTRA_STREAM, img);
            // The receiving app needs this flag to read the provider's URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else i.setType("text/plain");
        try { startActivity(Intent.createChooser(i, "Share")); } catch (Exception e) { natToast("No app can share this"); }
    }

    /** "1" when notifications may be posted; asks for the permission once when they may not. */
    String pushPerm() {
        // Below API 33, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < 33) return "1";
        if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) return "1";
        // The request goes out only while the activity is in front. "0" returns at once; the
        // answer is not waited for.
        if (isFront) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_NOTIF);
        return "0";
    }

    void netState(boolean online) { if (!online) natToast("No internet connection"); }

    void leaveApp() {
        // An open room is exited before the task goes to the background, so no room is left
        // running.
        if (RoomState.open()) RoomState.exit();
        moveTaskToBack(true);
        if (exitDlg != null) exitDlg.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------- back key

    @Override
    public void onBackPressed() {
        // If the chain throws, the error is logged and the exit dialog shows, as it does when
        // nothing took the key.
        try { if (back()) return; } catch (Exception e) { CrashLog.soft("back", e); }
        exitDlg.show();
    }

    /** The back chain, topmost first; true when something took the key. */
    boolean back() {
        // The checks run from the topmost layer down, so the first visible layer takes the key.
        // Adding a layer means placing its check at its stacking height.
        if (exitDlg.showing()) { exitDlg.hide(); return true; }
        if (login.getVisibility() == View.VISIBLE) { login.onBack(); return true; }
        if (crop.showing()) { crop.back(); return true; }
        if (onboard.showing()) { onboard.back(); return true; }
        if (roomDlg.showing()) { roomDlg.hideNow(); return true; }
        if (roomChat.onBack()) return true;
        if (npage.onBack()) return true;
        if (invPage.onBack()) return true;
        if (fxPage.onBack()) return true;
        if (gsMake.showing()) { gsMake.back(); return true; }
        if (micNum.showing()) { micNum.close(); return true; }
        if (events.onBack()) return true;
        if (magicBall.getVisibility() == View.VISIBLE && magicBall.onBack()) return true;
        if (pkKing.showing()) { pkKing.hide(); return true; }
        if (rocketKing.showing()) { rocketKing.hide(); return true; }
        if (rocketPage.showing()) { rocketPage.back(); return true; }
        if (signin.getVisibility() == View.VISIBLE && signin.onBack()) return true;
        if (StoreCtl.on()) { StoreCtl.back(); return true; }
        if (GameWeb.back()) return true;
        if (vrPanel.onBack()) return true;
        if (roomInbox.getVisibility() == View.VISIBLE && roomInbox.onBack()) return true;
        if (roomMusic.getVisibility() == View.VISIBLE) { roomMusic.apply("{\"kind\":\"\"}"); return true; }
        if (roomSet.getVisibility() == View.VISIBLE) { RsetCtl.close(); return true; }
        // The same path as tapping the header's sheet close button.
        if (roomSheets.getVisibility() == View.VISIBLE) { new NRoomTop.Tap(this, "sheet:close").onClick(null); return true; }
        // While the shell is visible its answer is final, so a kept room under it never reaches
        // the exit step below.
        if (shell.getVisibility() == View.VISIBLE) return shell.onBack();
        // Only an open room that is not kept is exited through its own exit tap.
        if (RoomState.open() && !RoomState.kept()) { RoomOpen.tap("exit"); return true; }
        // False sends onBackPressed on to show the exit dialog.
        return false;
    }
}
