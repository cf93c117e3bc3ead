/*
 * Builds and refreshes the bottom sheets of a room screen from JSON updates. apply() takes a JSON
 * string, closes whichever controller sheet the update displaces, picks a draw method from its
 * "kind" field, and animates the sheet in when it first appears or changes kind. A full-screen
 * scrim sits behind a single container, box, whose children are replaced for each kind. The gift
 * sheet instead keeps fixed section containers and refills only the sections whose JSON signature
 * changed. Taps become string keys passed to NRoomTop.Tap with the activity, and static maps cache
 * decoded emoji bitmaps so the emoji grid can show them as they arrive.
 */
package com.lannodor.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The overlay is a FrameLayout holding two children: the scrim, which fills the screen, and box,
 * which hosts the current sheet. Visibility of the whole overlay, together with the kind field,
 * records whether a sheet is showing.
 */
public class NRoomSheets extends FrameLayout {
  /**
   * These equal the platform's MATCH_PARENT and WRAP_CONTENT values, so they can be passed
   * straight to any LayoutParams constructor in this class.
   */
  static final int MATCH = -1;
  static final int WRAP = -2;
  /**
   * Every tap listener built here receives this activity together with its key string.
   */
  final MainActivity act;
  private final View scrim;
  private final FrameLayout box;
  private final NRoomPanels panels;
  /**
   * Holds the JSON last drawn by apply(), after PeopleData.build has filled it in. An update whose
   * filled string equals this one is dropped before any parsing or view work.
   */
  private String last = "";
  /**
   * Names the sheet that is currently shown. An empty string means no sheet, and hide() checks for
   * that before doing any work. A change of kind makes apply() rebuild box from scratch.
   */
  private String kind = "";

  public NRoomSheets(Context c, MainActivity m) {
    super(c);
    act = m;
    NUi.init(c);
    scrim = new View(c);
    // A light translucent black is the default backdrop. apply() swaps in a darker one for the
    // centred exit sheet and back again for every other kind.
    scrim.setBackgroundColor(0x59000000);
    // A tap on the dimmed area outside the sheet sends "sheet:close" rather than hiding the
    // overlay directly.
    scrim.setOnClickListener(new NRoomTop.Tap(m, "sheet:close"));
    addView(scrim, new LayoutParams(MATCH, MATCH));
    box = new FrameLayout(c);
    // Making box clickable lets it consume touches, so a tap on empty space inside the sheet never
    // reaches the scrim beneath it and never sends the close key.
    box.setClickable(true);
    // The box starts as full width, wrapped height and bottom-aligned. placeBox() later changes
    // its gravity and margins in place.
    addView(box, new LayoutParams(MATCH, WRAP, Gravity.BOTTOM));
    // NRoomPanels is given the same box, so panel kinds draw into the container this class clears
    // and animates.
    panels = new NRoomPanels(c, m, box);
  }

  /**
   * Returns the fallback d whenever Color.parseColor throws, for example on an empty or malformed
   * string, so a bad colour in the JSON never aborts a draw.
   */
  static int col(String s, int d) {
    try { return Color.parseColor(s); } catch (Exception e) { return d; }
  }

  /**
   * A null array yields a zero-length array rather than null. Any element that is missing or not
   * convertible becomes an empty string.
   */
  static String[] strs(org.json.JSONArray a) {
    if (a == null) return new String[0];
    String[] o = new String[a.length()];
    for (int i = 0; i < o.length; i++) o[i] = a.optString(i, "");
    return o;
  }

  /**
   * Makes a solid rounded rectangle with the radius given in dp. The stroke is applied only when
   * sdp is above zero, and its width is clamped to at least one pixel so thin borders stay visible
   * on low-density screens.
   */
  static android.graphics.drawable.GradientDrawable shape(int fill, float rdp, int stroke, float sdp) {
    android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
    g.setColor(fill);
    g.setCornerRadius(NUi.dp(rdp));
    if (sdp > 0f) g.setStroke(Math.max(1, NUi.dp(sdp)), stroke);
    return g;
  }

  /**
   * Makes a top-to-bottom gradient with only the two top corners rounded. The radii array lists x
   * and y pairs for top-left, top-right, bottom-right and bottom-left, so the last four zeros keep
   * the bottom edge square against the screen edge.
   */
  static android.graphics.drawable.GradientDrawable topRound(int top, int bot, float rdp) {
    android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
      new int[] { top, bot });
    float r = NUi.dp(rdp);
    g.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
    return g;
  }

  private TextView text(String s, float sp, int c, boolean b) {
    return NUi.tv(getContext(), s, sp, c, b);
  }

  private LinearLayout hbox() {
    LinearLayout l = new LinearLayout(getContext());
    l.setOrientation(LinearLayout.HORIZONTAL);
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  private LinearLayout vbox() {
    LinearLayout l = new LinearLayout(getContext());
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  /**
   * Draws a one-pixel divider that spans the full width of a vertical LinearLayout.
   */
  private View line(int c) {
    View v = new View(getContext());
    v.setBackgroundColor(c);
    v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, 1));
    return v;
  }

  /**
   * Maps an emoji key to the ImageView showing it in the current emoji grid. emoIcon() uses it to
   * put a bitmap in place once that bitmap has been decoded. It is cleared whenever box is
   * emptied, so it never points at detached views.
   */
  private final java.util.HashMap<String, ImageView> emoViews = new java.util.HashMap<>();

  private void tap(View v, String k) {
    v.setOnClickListener(new NRoomTop.Tap(act, k));
  }

  /**
   * Returns early only when the overlay is already gone and no kind is recorded. Otherwise it
   * hides the overlay and undoes the exit sheet's fade and scale, so the next sheet starts from
   * normal size and opacity. It then empties box, the emoji registry, the panels and every section
   * signature, so the next update of any kind rebuilds completely.
   */
  private void hide() {
    if (getVisibility() == View.GONE && kind.length() == 0) return;
    setVisibility(View.GONE);
    kind = "";
    box.setAlpha(1f); box.setScaleX(1f); box.setScaleY(1f);
    box.removeAllViews();
    emoViews.clear();
    panels.reset();
    sTo = ""; sLv = ""; sTabs = ""; sGrid = ""; sFoot = ""; gTab = "";
  }

  /**
   * This is a plain substring test on the raw text. It matches only the exact compact form
   * "kind":"people", with no whitespace around the colon.
   */
  private static boolean kindIsPeople(String pmJson) {
    return pmJson != null && pmJson.indexOf("\"kind\":\"people\"") >= 0;
  }

  /**
   * Stores the most recent raw update that passed the controller checks in apply(). again()
   * replays this string, not the filled one, so PeopleData.build runs afresh each time.
   */
  private String lastRaw = null;

  /**
   * Cancels any pending retry first, so at most one is ever queued. It then replays the last raw
   * update, but only while the overlay is visible. Because apply() compares the filled result with
   * last, a replay redraws only if the fill now yields different text.
   */
  void again() {
    removeCallbacks(again);
    if (lastRaw != null && getVisibility() == View.VISIBLE) apply(lastRaw);
  }

  /**
   * The retry is held in a single Runnable instance so that removeCallbacks in again() and apply()
   * can find it and cancel it.
   */
  private final Runnable again = new Again(this);

  static class Again implements Runnable {
    final NRoomSheets sheet;

    Again(NRoomSheets sheet) {
      this.sheet = sheet;
    }

    @Override
    public void run() {
      sheet.again();
    }
  }

  public void apply(String pmJson) {
    // A null update is ignored outright. Every other string, including an empty or unparsable one,
    // goes through the controller checks below.
    if (pmJson == null) return;
    // An open controller of another kind is closed only when the update names a real kind.
    if (GiftCtl.isOpen() && pmJson.indexOf("\"kind\":\"gift\"") < 0) {
      if (pmJson.indexOf("\"kind\":\"\"") >= 0 || pmJson.indexOf("\"kind\"") < 0) return;
      GiftCtl.closedByOther();
    }
    if (ContribCtl.isOpen() && pmJson.indexOf("\"kind\":\"contrib\"") < 0) {
      if (pmJson.indexOf("\"kind\":\"\"") >= 0 || pmJson.indexOf("\"kind\"") < 0) return;
      ContribCtl.closedByOther();
    }
    if (RoomMenuCtl.isOpen() && pmJson.indexOf("\"kind\":\"menu\"") < 0) {
      if (pmJson.indexOf("\"kind\":\"\"") >= 0 || pmJson.indexOf("\"kind\"") < 0) return;
      RoomMenuCtl.closedByOther();
    }
    // The seat card and the exit or people controllers are told they were closed whenever the
    // update names a different kind. Unlike the checks around them, these never make the whole
    // update return early.
    if (SeatCardCtl.isOpen() && pmJson.indexOf("\"kind\":\"seat\"") < 0) SeatCardCtl.closedByOther();
    if ((RoomOpen.exitOpen() && pmJson.indexOf("\"kind\":\"exit\"") < 0) ||
        (RoomOpen.peopleOpen() && pmJson.indexOf("\"kind\":\"people\"") < 0)) RoomOpen.closedByOther();
    if (EmoCtl.sheetOpen() && pmJson.indexOf("\"kind\":\"emo\"") < 0) {
      if (pmJson.indexOf("\"kind\":\"\"") >= 0 || pmJson.indexOf("\"kind\"") < 0) return;
      EmoCtl.sheetClosedByOther();
    }
    if (PmenuCtl.isOpen() && pmJson.indexOf("\"kind\":\"pmenu\"") < 0) {
      if (pmJson.indexOf("\"kind\":\"\"") >= 0 || pmJson.indexOf("\"kind\"") < 0) return;
      PmenuCtl.closedByOther();
    }
    if (GameCtl.isOpen() && pmJson.indexOf("\"kind\":\"game\"") < 0) {
      if (pmJson.indexOf("\"kind\":\"\"") >= 0 || pmJson.indexOf("\"kind\"") < 0) return;
      GameCtl.closedByOther();
    }
    if (RprofCtl.isOpen() && pmJson.indexOf("\"kind\":\"rprof\"") < 0) {
      if (pmJson.indexOf("\"kind\":\"\"") >= 0 || pmJson.indexOf("\"kind\"") < 0) return;
      RprofCtl.closedByOther();
    }
    if (InviteCtl.isOpen() && pmJson.indexOf("\"kind\":\"inv\"") < 0) {
      if (pmJson.indexOf("\"kind\":\"\"") >= 0 || pmJson.indexOf("\"kind\"") < 0) return;
      InviteCtl.closedByOther();
    }
    if (SeatCtl.menuOpen() && pmJson.indexOf("\"kind\":\"smenu\"") < 0) {
      if (pmJson.indexOf("\"kind\":\"\"") >= 0 || pmJson.indexOf("\"kind\"") < 0) return;
      SeatCtl.closedByOther();
    }
    // Execution reaches this point only if no open controller vetoed the update, so lastRaw always
    // holds something apply() actually went on to process.
    lastRaw = pmJson;
    String filled = PeopleData.build(pmJson);
    // Any retry from an earlier update is cancelled here, so that only the newest update can
    // schedule one.
    removeCallbacks(again);
    // This is a reference comparison: a retry is scheduled only when PeopleData.build returns a
    // different String object than it was given and the result is a people sheet. The retry then
    // calls again() every 600 ms for as long as that stays true and the text keeps changing.
    if (filled != pmJson && kindIsPeople(filled)) postDelayed(again, 600);
    if (filled.equals(last)) return;
    // last is set before parsing. If the JSON then fails to parse, the same string is still
    // skipped on its next arrival.
    last = filled;
    try {
      JSONObject j = new JSONObject(filled);
      String k = j.optString("kind", "");
      // A missing or empty kind hides the overlay, which is the normal way to close a sheet.
      if (k.length() == 0) { hide(); return; }
      // show is computed before kind is overwritten, so it is true when the overlay is hidden or
      // when the kind differs from the one on screen. Only then does the entry animation run. A
      // same-kind update only redraws the content.
      boolean show = getVisibility() != View.VISIBLE || !k.equals(kind);
      if (!k.equals(kind)) {
        box.removeAllViews();
        emoViews.clear();
      // The section signatures are cleared so that the cache checks in the draw methods cannot
      // skip building the new kind's content because of a match left over from the previous sheet.
      sTo = ""; sLv = ""; sTabs = ""; sGrid = ""; sFoot = ""; gTab = "";
        kind = k;
        boolean center = k.equals("exit");
        // For example, switching from "gift" to "exit" darkens the scrim and centres the box.
        // Switching back restores the lighter scrim and bottom placement.
        scrim.setBackgroundColor(center ? 0xB8000000 : 0x59000000);
        // placeBox() runs after kind has been updated, because it reads kind to decide whether the
        // pmenu sheet drops the bottom inset margin.
        placeBox(center);
        // The gift sheet's section containers are built only once per kind change. drawGift()
        // below merely refills them, so calling it without buildGift would fail on null
        // containers.
        if (k.equals("gift")) buildGift();
      }
      if (k.equals("gift")) drawGift(j);
      else if (k.equals("emo")) drawEmo(j);
      else if (k.equals("menu")) drawMenu(j);
      else if (k.equals("game")) drawGame(j);
      else if (k.equals("smenu")) drawSmenu(j);
      else if (k.equals("pmenu")) drawPmenu(j);
      else if (k.equals("exit")) drawExit();
      else if (NRoomPanels.handles(k)) panels.draw(k, j);
      if (show) {
        setVisibility(View.VISIBLE);
        scrim.setAlpha(0f);
        scrim.animate().alpha(1f).setDuration(180).start();
        if (k.equals("exit")) {
          // The centred exit dialog fades in from 85% scale, so any slide offset left from a
          // bottom sheet is cleared first.
          box.setTranslationY(0);
          box.setAlpha(0f); box.setScaleX(0.85f); box.setScaleY(0.85f);
          box.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
        } else {
          box.setAlpha(1f); box.setScaleX(1f); box.setScaleY(1f);
          // Bottom sheets start 320 dp below their resting place and slide up. The hardware layer
          // set next is kept only for the slide and is removed by LayerOff when it ends.
          box.setTranslationY(NUi.dp(320));
          box.setLayerType(LAYER_TYPE_HARDWARE, null);
          // The slide is posted rather than started inline, so it begins on a later turn of the
          // main thread, after the newly added content has been attached.
          box.post(new SlideUp(box));
        }
      }
    } catch (Exception e) { }
  }

  /**
   * Slides its target to translationY 0 over 240 ms with a decelerating curve, then hands the view
   * to LayerOff.
   */
  static class SlideUp implements Runnable {
    final View target;

    SlideUp(View target) {
      this.target = target;
    }

    @Override
    public void run() {
      target.animate().translationY(0).setDuration(240)
        .setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f))
        .withEndAction(new LayerOff(target)).start();
    }
  }

  /**
   * Runs as the slide's end action and puts the view back to no layer, so the offscreen hardware
   * buffer is not kept while the sheet is idle.
   */
  static class LayerOff implements Runnable {
    final View target;

    LayerOff(View target) {
      this.target = target;
    }

    @Override
    public void run() {
      target.setLayerType(View.LAYER_TYPE_NONE, null);
    }
  }

  /**
   * These hold the top and bottom window insets in pixels. placeBox() applies them as box margins,
   * and drawPmenu() adds the bottom one to its scroll padding.
   */
  private int insTop = 0, insBot = 0;

  /**
   * Stores the new insets and repositions the box at once, keeping the centred placement if the
   * exit sheet is showing.
   */
  void setInsets(int top, int bot) {
    insTop = top;
    insBot = bot;
    placeBox(kind.equals("exit"));
  }

  /**
   * Does nothing when gravity and both margins already match, which avoids a needless layout
   * request. The pmenu sheet gets a zero bottom margin because drawPmenu pads its own content by
   * insBot, so its white background reaches the screen edge.
   */
  private void placeBox(boolean center) {
    LayoutParams lp = (LayoutParams) box.getLayoutParams();
    int g = center ? Gravity.CENTER : Gravity.BOTTOM;
    int bot = kind.equals("pmenu") ? 0 : insBot;
    if (lp.gravity == g && lp.bottomMargin == bot && lp.topMargin == insTop) return;
    lp.gravity = g;
    lp.topMargin = insTop;
    lp.bottomMargin = bot;
    box.setLayoutParams(lp);
  }

  /**
   * Lays out a single row of tiles, one per item, each with an icon drawn by SmIcon and a label.
   * Tapping a tile sends "sm:" plus the item's k.
   */
  private void drawSmenu(JSONObject j) {
    Context c = getContext();
    box.removeAllViews();
    LinearLayout row = hbox();
    row.setGravity(Gravity.CENTER_HORIZONTAL);
    row.setBackground(topRound(0xFFFFFFFF, 0xFFFFFFFF, 16));
    row.setClickable(true);
    row.setPadding(NUi.dp(8), NUi.dp(14), NUi.dp(8), NUi.dp(12));
    int dw = c.getResources().getDisplayMetrics().widthPixels;
    // Each tile takes a quarter of the width that remains inside the row's 8 dp side padding. For
    // example, on a 1080 px screen at density 3, 16 dp is 48 px, which gives (1080 − 48) / 4 = 258
    // px per tile. A fifth item would overflow the single row.
    int cell = (dw - NUi.dp(16)) / 4;
    JSONArray arr = j.optJSONArray("items");
    for (int i = 0; arr != null && i < arr.length(); i++) {
      JSONObject it = arr.optJSONObject(i);
      if (it == null) continue;
      final String k = it.optString("k", "");
      LinearLayout m = vbox();
      m.setGravity(Gravity.CENTER_HORIZONTAL);
      m.setPadding(0, NUi.dp(4), 0, NUi.dp(4));
      m.addView(new SmIcon(c, k), new LinearLayout.LayoutParams(NUi.dp(34), NUi.dp(34)));
      TextView t = text(it.optString("t", ""), 15, 0xFF4A4A4A, false);
      t.setSingleLine(true);
      LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(WRAP, WRAP);
      ltp.topMargin = NUi.dp(6);
      m.addView(t, ltp);
      tap(m, "sm:" + k);
      row.addView(m, new LinearLayout.LayoutParams(cell, WRAP));
    }
    box.addView(row, new LayoutParams(MATCH, WRAP));
  }

  /**
   * Builds one column of the exit dialog: an orange round bubble holding the icon, with a bold
   * label below. The stay flag selects both the icon drawing and the tap key, "rx:keep" or
   * "rx:exit".
   */
  private View exitItem(boolean stay) {
    Context c = getContext();
    LinearLayout col = vbox();
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(NUi.dp(26), NUi.dp(6), NUi.dp(26), NUi.dp(6));
    FrameLayout bubble = new FrameLayout(c);
    bubble.setBackground(NUi.oval(0xFFFF9500));
    bubble.addView(new ExIcon(c, stay), new LayoutParams(NUi.dp(34), NUi.dp(34), Gravity.CENTER));
    col.addView(bubble, new LinearLayout.LayoutParams(NUi.dp(68), NUi.dp(68)));
    TextView t = text(stay ? "Keep" : "Exit", 18, 0xFFFFFFFF, true);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
    tp.topMargin = NUi.dp(10);
    col.addView(t, tp);
    tap(col, stay ? "rx:keep" : "rx:exit");
    return col;
  }

  /**
   * The keep option is stacked above the exit option, 28 dp apart, and the pair is centred within
   * the box.
   */
  private void drawExit() {
    LinearLayout col = vbox();
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.addView(exitItem(true), new LinearLayout.LayoutParams(WRAP, WRAP));
    LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(WRAP, WRAP);
    ep.topMargin = NUi.dp(28);
    col.addView(exitItem(false), ep);
    box.addView(col, new LayoutParams(WRAP, WRAP, Gravity.CENTER));
  }

  /**
   * The gift sheet's fixed section containers are created in buildGift() and reused for as long as
   * the kind stays "gift". Each fill method clears and refills only its own container.
   */
  private LinearLayout gTo, gLv, gTabs, gGrid, gFoot;
  private ScrollView gScroll;
  /**
   * Each of these holds the last JSON signature drawn for a section. drawMenu, drawEmo, drawPmenu
   * and drawGame reuse sFoot to hold their whole JSON. gTab remembers the grid's last tab so the
   * scroll position can be kept within a tab.
   */
  private String sTo = "", sLv = "", sTabs = "", sGrid = "", sFoot = "", gTab = "";

  /**
   * Builds the gift sheet's skeleton from top to bottom: recipient row, level row, scrolling tab
   * strip, divider, a gift grid fixed at 272 dp that scrolls vertically, divider, and footer. The
   * dark three-stop gradient has only its top corners rounded.
   */
  private void buildGift() {
    Context c = getContext();
    LinearLayout root = vbox();
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
      android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF2A1F3D, 0xFF17112A, 0xFF0D0A16 });
    float r = NUi.dp(22);
    bg.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
    root.setBackground(bg);
    root.setPadding(0, 0, 0, NUi.dp(10));

    gTo = hbox();
    gTo.setPadding(NUi.dp(12), NUi.dp(12), NUi.dp(12), 0);
    root.addView(gTo, new LinearLayout.LayoutParams(MATCH, WRAP));

    gLv = hbox();
    gLv.setPadding(NUi.dp(14), NUi.dp(12), NUi.dp(14), NUi.dp(8));
    root.addView(gLv, new LinearLayout.LayoutParams(MATCH, WRAP));

    HorizontalScrollView ts = new HorizontalScrollView(c);
    ts.setHorizontalScrollBarEnabled(false);
    gTabs = hbox();
    gTabs.setPadding(NUi.dp(14), NUi.dp(6), NUi.dp(14), NUi.dp(6));
    ts.addView(gTabs, new android.widget.FrameLayout.LayoutParams(WRAP, WRAP));
    root.addView(ts, new LinearLayout.LayoutParams(MATCH, WRAP));

    root.addView(line(0x14FFFFFF));

    gScroll = new ScrollView(c);
    gScroll.setVerticalScrollBarEnabled(false);
    gGrid = vbox();
    gGrid.setPadding(NUi.dp(10), NUi.dp(12), NUi.dp(10), NUi.dp(8));
    gScroll.addView(gGrid, new android.widget.FrameLayout.LayoutParams(MATCH, WRAP));
    root.addView(gScroll, new LinearLayout.LayoutParams(MATCH, NUi.dp(272)));

    root.addView(line(0x14FFFFFF));

    gFoot = hbox();
    gFoot.setPadding(NUi.dp(12), NUi.dp(6), NUi.dp(12), NUi.dp(4));
    root.addView(gFoot, new LinearLayout.LayoutParams(MATCH, WRAP));

    box.addView(root, new LayoutParams(MATCH, WRAP));
  }

  private void drawGift(JSONObject j) {
    JSONArray to = j.optJSONArray("to");
    // The recipient signature joins the array text and the all flag. For example, "[...]|1" and
    // "[...]|0" differ, so toggling All alone still refills the row.
    String tk = (to == null ? "[]" : to.toString()) + "|" + j.optInt("all", 0) + "|" + j.optInt("addid", 0);
    if (!tk.equals(sTo)) { sTo = tk; fillTo(to, j.optInt("all", 0) == 1, j.optInt("addid", 0) == 1); }

    JSONObject lv = j.optJSONObject("lv");
    String lk = lv == null ? "" : lv.toString();
    // If the update has no lv object, the signature is empty and fillLv hides the row.
    if (!lk.equals(sLv)) { sLv = lk; fillLv(lv); }

    JSONArray tabs = j.optJSONArray("tabs");
    String tbk = tabs == null ? "" : tabs.toString();
    if (!tbk.equals(sTabs)) { sTabs = tbk; fillTabs(tabs); }

    JSONArray g = j.optJSONArray("g");
    String tab = j.optString("tab", "");
    // The royal flag is part of the grid signature because it changes the tile size and emoji
    // size.
    String gk = (g == null ? "" : g.toString()) + "|" + j.optInt("royal", 0);
    if (!gk.equals(sGrid)) {
      sGrid = gk;
      // The scroll offset is read before the grid is cleared. It is restored only when the tab is
      // unchanged, so a price or selection change keeps the user's place, while a new tab starts
      // at the top.
      int keep = gScroll.getScrollY();
      boolean same = tab.equals(gTab);
      gTab = tab;
      fillGrid(g, j.optInt("royal", 0) == 1);
      // Posted so the scroll is applied after the new rows have been laid out. Scrolling
      // immediately would clamp against the empty grid.
      gScroll.post(new Restore(gScroll, same ? keep : 0));
    }

    // qty defaults to 1 and can defaults to 0, so a footer with no can field shows the Send button
    // dimmed.
    String fk = j.optString("bal", "") + "|" + j.optInt("qty", 1) + "|" + j.optInt("can", 0);
    if (!fk.equals(sFoot)) { sFoot = fk; fillFoot(j.optString("bal", ""), j.optInt("qty", 1), j.optInt("can", 0) == 1); }
  }

  /**
   * Renders each recipient as a 42 dp slot with a 34 dp avatar. Selected slots get a gold ring and
   * full opacity, while the rest are faded to 55%. An optional badge sits in the bottom-right
   * corner. The model's addid flag adds a "+ID" chip after All ("gp:addid:", a recipient by user
   * ID). The whole row is hidden when the list is null or empty and no "+ID" is offered.
   */
  private void fillTo(JSONArray to, boolean allSel, boolean addId) {
    Context c = getContext();
    gTo.removeAllViews();
    if ((to == null || to.length() == 0) && !addId) { gTo.setVisibility(GONE); return; }
    gTo.setVisibility(VISIBLE);
    HorizontalScrollView sv = new HorizontalScrollView(c);
    sv.setHorizontalScrollBarEnabled(false);
    LinearLayout list = hbox();
    list.setPadding(NUi.dp(3), NUi.dp(4), NUi.dp(3), NUi.dp(5));
    for (int i = 0; to != null && i < to.length(); i++) {
      JSONObject u = to.optJSONObject(i);
      if (u == null) continue;
      final boolean on = u.optInt("on", 0) == 1;
      FrameLayout slot = new FrameLayout(c);
      slot.setBackground(shape(0xFF2A2238, 21, on ? 0xFFFFB43A : 0x33FFFFFF, 2));
      com.lannodor.app.NAvatar av = new com.lannodor.app.NAvatar(c, 34, -1);
      // The loop index i is passed to the avatar. Skipped null entries therefore leave gaps in the
      // index sequence.
      av.set(strs(u.optJSONArray("u")), u.optString("e", ""), i, -1f);
      av.setAlpha(on ? 1f : 0.55f);
      android.widget.FrameLayout.LayoutParams ap = new android.widget.FrameLayout.LayoutParams(NUi.dp(34), NUi.dp(34));
      ap.gravity = Gravity.CENTER;
      slot.addView(av, ap);
      String badge = u.optString("b", "");
      if (badge.length() > 0) {
        TextView b = text(badge, 9, 0xFF2A1A00, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(shape(0xFFFF9A2A, 8, 0, 0));
        android.widget.FrameLayout.LayoutParams bp = new android.widget.FrameLayout.LayoutParams(NUi.dp(15), NUi.dp(15));
        bp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        slot.addView(b, bp);
      }
      // Each slot sends "gp:to:" plus the user's k. The All chip after the list sends "gp:all:"
      // with nothing appended.
      tap(slot, "gp:to:" + u.optString("k", ""));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(NUi.dp(42), NUi.dp(42));
      lp.rightMargin = NUi.dp(9);
      list.addView(slot, lp);
    }
    sv.addView(list, new android.widget.FrameLayout.LayoutParams(WRAP, WRAP));
    // The avatar list takes all of the spare width through weight 1, so the All chip stays pinned
    // at the right edge while the list scrolls.
    gTo.addView(sv, new LinearLayout.LayoutParams(0, WRAP, 1f));
    TextView all = text("All", 13, allSel ? 0xFF2A1A00 : 0xFFFFB43A, true);
    all.setPadding(NUi.dp(13), NUi.dp(6), NUi.dp(13), NUi.dp(6));
    if (allSel) {
      android.graphics.drawable.GradientDrawable ag = new android.graphics.drawable.GradientDrawable(
        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFD24D, 0xFFFFAE1A });
      ag.setCornerRadius(NUi.dp(16));
      all.setBackground(ag);
    } else all.setBackground(shape(0x00000000, 16, 0xFFFFB43A, 1.5f));
    tap(all, "gp:all:");
    LinearLayout.LayoutParams ap2 = new LinearLayout.LayoutParams(WRAP, WRAP);
    ap2.leftMargin = NUi.dp(8);
    gTo.addView(all, ap2);
    if (!addId) return;
    TextView id = text("+ID", 13, 0xFFFFB43A, true);
    id.setPadding(NUi.dp(11), NUi.dp(6), NUi.dp(11), NUi.dp(6));
    id.setBackground(shape(0x00000000, 16, 0xFFFFB43A, 1.5f));
    tap(id, "gp:addid:");
    LinearLayout.LayoutParams ip2 = new LinearLayout.LayoutParams(WRAP, WRAP);
    ip2.leftMargin = NUi.dp(6);
    gTo.addView(id, ip2);
  }

  private void fillLv(JSONObject lv) {
    gLv.removeAllViews();
    if (lv == null) { gLv.setVisibility(GONE); return; }
    gLv.setVisibility(VISIBLE);
    // The level badge gets the parsed level from the n text, defaulting to "Lv.1", and is clamped
    // to at least 1.
    gLv.addView(new NLv(getContext(),
      Math.max(1, NLv.parse(lv.optString("n", "Lv.1"))), 20));
    // pct is clamped to the range 0 to 100 and split across two weighted children. For example, a
    // pct of 37.5 gives the fill weight 37.5 and the empty spacer 62.5, so the fill covers 37.5%
    // of the bar. A pct of 140 is treated as 100.
    float pct = (float) Math.max(0, Math.min(100, lv.optDouble("pct", 0)));
    LinearLayout bar = new LinearLayout(getContext());
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setBackground(shape(0x26FFFFFF, 3, 0, 0));
    View fill = new View(getContext());
    android.graphics.drawable.GradientDrawable fg = new android.graphics.drawable.GradientDrawable(
      android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFFFFD36A, 0xFFFF9A2A });
    fg.setCornerRadius(NUi.dp(3));
    fill.setBackground(fg);
    bar.addView(fill, new LinearLayout.LayoutParams(0, MATCH, pct));
    bar.addView(new View(getContext()), new LinearLayout.LayoutParams(0, MATCH, 100f - pct));
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, NUi.dp(6), 1f);
    bp.leftMargin = bp.rightMargin = NUi.dp(10);
    gLv.addView(bar, bp);
    gLv.addView(text(lv.optString("t", ""), 12, 0xFFCDBFA0, false));
  }

  /**
   * Tabs are rebuilt in JSON order. The active one gets white bold text and a gold underline, and
   * inactive ones keep a transparent underline of the same size, so the labels do not shift when
   * the selection changes. A FREE chip follows the label when fr is 1, and each tab sends
   * "gp:tab:" plus its t.
   */
  private void fillTabs(JSONArray tabs) {
    gTabs.removeAllViews();
    if (tabs == null) return;
    for (int i = 0; i < tabs.length(); i++) {
      JSONObject tb = tabs.optJSONObject(i);
      if (tb == null) continue;
      boolean on = tb.optInt("on", 0) == 1;
      LinearLayout col = vbox();
      col.setGravity(Gravity.CENTER_HORIZONTAL);
      LinearLayout name = hbox();
      name.addView(text(tb.optString("l", ""), 17, on ? 0xFFFFFFFF : 0xFF9A92A8, on));
      if (tb.optInt("fr", 0) == 1) {
        TextView free = text("FREE", 10, 0xFFFFFFFF, true);
        free.setPadding(NUi.dp(5), NUi.dp(1), NUi.dp(5), NUi.dp(1));
        free.setBackground(shape(0xFF18C76A, 8, 0, 0));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(WRAP, WRAP);
        fp.leftMargin = NUi.dp(4);
        name.addView(free, fp);
      }
      col.addView(name, new LinearLayout.LayoutParams(WRAP, WRAP));
      View bar = new View(getContext());
      bar.setBackground(shape(on ? 0xFFFFB43A : 0x00000000, 2, 0, 0));
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(NUi.dp(22), NUi.dp(3));
      bp.topMargin = NUi.dp(3);
      col.addView(bar, bp);
      col.setPadding(0, NUi.dp(4), 0, 0);
      tap(col, "gp:tab:" + tb.optString("t", ""));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
      lp.rightMargin = NUi.dp(18);
      gTabs.addView(col, lp);
    }
  }

  /**
   * Tracks the repeating pulse animators of selected gift tiles, so they can be cancelled before
   * their views are discarded on the next refill.
   */
  private final java.util.ArrayList<android.animation.Animator> selAnim = new java.util.ArrayList<>();

  private void fillGrid(JSONArray g, boolean roy) {
    Context c = getContext();
    // The previous pulses are stopped before the grid is cleared. Otherwise their infinite
    // animators would keep running against detached views.
    for (int i = 0; i < selAnim.size(); i++) selAnim.get(i).cancel();
    selAnim.clear();
    gGrid.removeAllViews();
    if (g == null) return;
    // Royal grids use 64 dp artwork and 36 sp emoji, while normal grids use 60 dp and 32 sp. The
    // same value sizes the radial gradient and the image load request.
    int shape = roy ? 64 : 60;
    LinearLayout row = null;
    for (int i = 0; i < g.length(); i++) {
      JSONObject it = g.optJSONObject(i);
      if (it == null) continue;
      // A new row starts at every fourth index, so four gifts sit side by side with equal weight.
      if (i % 4 == 0) {
        row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH, WRAP);
        rp.bottomMargin = NUi.dp(10);
        gGrid.addView(row, rp);
      }
      final boolean on = it.optInt("on", 0) == 1;
      FrameLayout item = new FrameLayout(c);
      item.setClipChildren(false);
      if (on) {
        android.graphics.drawable.GradientDrawable cg = new android.graphics.drawable.GradientDrawable(
          android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x40FFB43A, 0x14FF8A00 });
        cg.setCornerRadius(NUi.dp(16));
        cg.setStroke(NUi.dp(2), 0xFFFFC24A);
        item.setBackground(cg);
      } else {
        android.graphics.drawable.GradientDrawable cg = new android.graphics.drawable.GradientDrawable(
          android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x1CFFFFFF, 0x08FFFFFF });
        cg.setCornerRadius(NUi.dp(16));
        cg.setStroke(Math.max(1, NUi.dp(1)), 0x1AFFFFFF);
        item.setBackground(cg);
      }
      // A disabled gift is only dimmed to 45%. It still gets the pick tap below.
      if (it.optInt("dis", 0) == 1) item.setAlpha(0.45f);
      LinearLayout col = vbox();
      col.setGravity(Gravity.CENTER_HORIZONTAL);
      col.setPadding(NUi.dp(2), NUi.dp(10), NUi.dp(2), NUi.dp(8));
      FrameLayout art = new FrameLayout(c);
      android.graphics.drawable.GradientDrawable ag = new android.graphics.drawable.GradientDrawable();
      ag.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
      ag.setGradientType(android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT);
      ag.setGradientCenter(0.35f, 0.3f);
      ag.setGradientRadius(NUi.dp(shape));
      ag.setColors(new int[] { col(it.optString("c1", "#6a4ad8"), 0xFF6A4AD8), col(it.optString("c2", "#2a1a6a"), 0xFF2A1A6A) });
      ag.setCornerRadius(NUi.dp(18));
      ag.setStroke(Math.max(1, NUi.dp(1.2f)), on ? 0xCCFFE29A : 0x33FFFFFF);
      art.setBackground(ag);
      // The rounded outline clips both the image and the shine overlay to the artwork's 18 dp
      // corners.
      art.setOutlineProvider(new com.lannodor.app.NAvatar.Clip(NUi.dp(18)));
      art.setClipToOutline(true);
      art.setElevation(NUi.dp(on ? 8 : 3));
      String gph = it.optString("ph", "");
      // A photo URL takes priority. Only without one is the e text drawn as a large centred glyph.
      if (gph.length() > 0) {
        ImageView gi = new ImageView(c);
        gi.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.addView(gi, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The image is requested at twice the tile size in pixels.
        com.lannodor.app.NImg.load(gi, new String[] { gph }, NUi.dp(shape) * 2);
      } else {
        TextView e = text(it.optString("e", ""), roy ? 36 : 32, 0xFFFFFFFF, false);
        e.setGravity(Gravity.CENTER);
        e.setShadowLayer(NUi.dp(4), 0, NUi.dp(2), 0x55000000);
        art.addView(e, new FrameLayout.LayoutParams(MATCH, MATCH));
      }
      View shine = new View(c);
      shine.setBackground(new android.graphics.drawable.GradientDrawable(
        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x55FFFFFF, 0x00FFFFFF }));
      // A white-to-clear gradient covers the top half of the artwork as a gloss highlight.
      art.addView(shine, new FrameLayout.LayoutParams(MATCH, NUi.dp(shape) / 2));
      col.addView(art, new LinearLayout.LayoutParams(NUi.dp(shape), NUi.dp(shape)));
      // The selected gift pulses between 100% and 110% scale every 520 ms, reversing each time.
      // Both animators are kept in selAnim so the next fillGrid can stop them.
      if (on) {
        android.animation.ObjectAnimator sx = android.animation.ObjectAnimator.ofFloat(art, "scaleX", 1f, 1.1f);
        android.animation.ObjectAnimator sy = android.animation.ObjectAnimator.ofFloat(art, "scaleY", 1f, 1.1f);
        sx.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        sx.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        sx.setDuration(520);
        sy.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        sy.setRepeatMode(android.animation.ValueAnimator.REVERSE);
        sy.setDuration(520);
        sx.start();
        sy.start();
        com.lannodor.app.AnimLife.bind(sx);
        com.lannodor.app.AnimLife.bind(sy);
        selAnim.add(sx);
        selAnim.add(sy);
      }
      TextView nm = text(it.optString("n", ""), 12.5f, on ? 0xFFFFE6A8 : 0xFFF2EEF8, on);
      nm.setSingleLine(true);
      nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
      nm.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(MATCH, WRAP);
      nlp.topMargin = NUi.dp(6);
      col.addView(nm, nlp);
      boolean free = it.optInt("free", 0) == 1;
      LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(WRAP, WRAP);
      pp.topMargin = NUi.dp(4);
      if (free) {
        TextView pr = text("FREE", 10.5f, 0xFFFFFFFF, true);
        pr.setPadding(NUi.dp(8), NUi.dp(2), NUi.dp(8), NUi.dp(2));
        pr.setBackground(new android.graphics.drawable.GradientDrawable(
          android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFF2EE07E, 0xFF12A85A }));
        ((android.graphics.drawable.GradientDrawable) pr.getBackground()).setCornerRadius(NUi.dp(9));
        col.addView(pr, pp);
      } else {
        LinearLayout pr = hbox();
        View coin = new View(c);
        android.graphics.drawable.GradientDrawable cd = new android.graphics.drawable.GradientDrawable();
        cd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        cd.setGradientType(android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT);
        cd.setGradientCenter(0.35f, 0.3f);
        cd.setGradientRadius(NUi.dp(11));
        cd.setColors(new int[] { 0xFFFFF3A0, 0xFFFFC928, 0xFFD98200 });
        coin.setBackground(cd);
        pr.addView(coin, new LinearLayout.LayoutParams(NUi.dp(12), NUi.dp(12)));
        // The price text has the coin symbol and commas removed and is trimmed, so only digits
        // show next to the drawn coin.
        pr.addView(text(" " + it.optString("pr", "").replace("🪙", "").replace(",", "").trim(), 12, 0xFFFFC94A, true));
        col.addView(pr, pp);
      }
      item.addView(col, new android.widget.FrameLayout.LayoutParams(MATCH, WRAP));
      String tag = it.optString("tag", "");
      // When tag is set, a small badge is pinned to the tile's top-right corner. It is green when
      // tf is 1 and red otherwise, and its elevation of 9 dp lifts it above the 8 dp artwork.
      if (tag.length() > 0) {
        TextView ck = text(tag, 9, 0xFFFFFFFF, true);
        ck.setPadding(NUi.dp(6), NUi.dp(1), NUi.dp(6), NUi.dp(1));
        boolean tFree = it.optInt("tf", 0) == 1;
        android.graphics.drawable.GradientDrawable tg = new android.graphics.drawable.GradientDrawable(
          android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
          tFree ? new int[] { 0xFF2EE07E, 0xFF12A85A } : new int[] { 0xFFFF5A7A, 0xFFE0234A });
        tg.setCornerRadius(NUi.dp(8));
        tg.setStroke(Math.max(1, NUi.dp(1)), 0x66FFFFFF);
        ck.setBackground(tg);
        ck.setElevation(NUi.dp(9));
        android.widget.FrameLayout.LayoutParams cp = new android.widget.FrameLayout.LayoutParams(WRAP, WRAP);
        cp.gravity = Gravity.TOP | Gravity.RIGHT;
        cp.topMargin = NUi.dp(3);
        cp.rightMargin = NUi.dp(4);
        item.addView(ck, cp);
      }
      // The whole tile sends "gp:pick:" plus the gift's id.
      tap(item, "gp:pick:" + it.optString("id", ""));
      LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, WRAP, 1f);
      ip.leftMargin = ip.rightMargin = NUi.dp(4);
      row.addView(item, ip);
    }
    // The last row is padded with blank weighted views so its tiles keep a quarter width. For
    // example, 6 gifts leave 6 % 4 = 2 in the last row, so two spacers are added.
    if (row != null) {
      int n = g.length() % 4;
      if (n != 0) for (int i = n; i < 4; i++)
        row.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
    }
  }

  /**
   * The footer is laid out left to right: coin and balance, which both send the recharge key, a
   * Recharge link, a flexible spacer, and a pill that pairs the quantity picker with the Send
   * button.
   */
  private void fillFoot(String bal, int qty, boolean can) {
    gFoot.removeAllViews();
    View coin = new View(getContext());
    android.graphics.drawable.GradientDrawable cd = new android.graphics.drawable.GradientDrawable();
    cd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
    cd.setGradientType(android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT);
    cd.setGradientCenter(0.35f, 0.3f);
    cd.setGradientRadius(NUi.dp(18));
    cd.setColors(new int[] { 0xFFFFF3A0, 0xFFFFC928, 0xFFD98200 });
    cd.setStroke(Math.max(1, NUi.dp(1)), 0xFFB96A00);
    coin.setBackground(NUi.coinBg(getContext(), cd));
    gFoot.addView(coin, new LinearLayout.LayoutParams(NUi.dp(20), NUi.dp(20)));
    // Commas are stripped from the balance text before it is shown.
    TextView b0 = text(" " + bal.replace(",", ""), 17, 0xFFFFFFFF, true);
    gFoot.addView(b0);
    tap(coin, "gp:recharge:");
    tap(b0, "gp:recharge:");
    TextView rc = text("Recharge>", 13.5f, 0xFFFFB43A, true);
    rc.setPadding(NUi.dp(8), NUi.dp(6), NUi.dp(8), NUi.dp(6));
    tap(rc, "gp:recharge:");
    gFoot.addView(rc);
    // The weight-1 spacer pushes the quantity and Send pill against the right edge.
    gFoot.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1f));
    LinearLayout qb = hbox();
    qb.setBackground(shape(0x00000000, 22, 0xFFFFB43A, 1.5f));
    TextView qn = text("×" + qty + "  ▴", 17, 0xFFFFFFFF, true);
    qn.setGravity(Gravity.CENTER);
    qn.setMinWidth(NUi.dp(64));
    qn.setPadding(NUi.dp(14), 0, NUi.dp(10), 0);
    // The listener keeps the quantity shown when the footer was built, so the popup marks that
    // value as the current choice.
    qn.setOnClickListener(new QOpen(this, qty));
    qb.addView(qn, new LinearLayout.LayoutParams(WRAP, MATCH));
    TextView sd = text("Send", 16, 0xFF2A1A00, true);
    sd.setGravity(Gravity.CENTER);
    sd.setPadding(NUi.dp(18), 0, NUi.dp(18), 0);
    android.graphics.drawable.GradientDrawable sg = new android.graphics.drawable.GradientDrawable(
      android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFD24D, 0xFFFFAE1A });
    float br = NUi.dp(22);
    // The radii are ordered top-left, top-right, bottom-right, bottom-left. Only the right corners
    // are rounded, so Send joins the pill's left half flush.
    sg.setCornerRadii(new float[] { 0, 0, br, br, br, br, 0, 0 });
    sd.setBackground(sg);
    // When sending is not allowed, Send is only dimmed. Its tap still sends "gp:send:".
    sd.setAlpha(can ? 1f : 0.45f);
    tap(sd, "gp:send:");
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP, MATCH);
    sp.leftMargin = NUi.dp(4);
    qb.addView(sd, sp);
    gFoot.addView(qb, new LinearLayout.LayoutParams(WRAP, NUi.dp(42)));
  }

  /**
   * These are the quantity options, listed from largest to smallest, so the popup shown above the
   * button puts 777 at the top.
   */
  static final int[] QTY = { 777, 77, 17, 7, 1 };

  static class QOpen implements View.OnClickListener {
    final NRoomSheets sheet;
    final int current;

    QOpen(NRoomSheets sheet, int current) {
      this.sheet = sheet;
      this.current = current;
    }

    @Override
    public void onClick(View v) {
      sheet.qPop(v, current);
    }
  }

  /**
   * Builds a focusable popup listing the QTY values, with the current one highlighted in gold. The
   * column is measured at its exact width before showing, because its height is needed to place
   * the popup above the anchor.
   */
  void qPop(View anchor, int cur) {
    LinearLayout col = new LinearLayout(getContext());
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(NUi.dp(6), NUi.dp(6), NUi.dp(6), NUi.dp(6));
    col.setBackground(shape(0xF2241634, 16, 0xFFFFB43A, 1.5f));
    int w = NUi.dp(116);
    final android.widget.PopupWindow pw = new android.widget.PopupWindow(col, w, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    pw.setOutsideTouchable(true);
    pw.setBackgroundDrawable(new ColorDrawable(0x00000000));
    pw.setElevation(NUi.dp(12));
    for (int q : QTY) {
      boolean on = q == cur;
      TextView r = text("×" + q, 17, on ? 0xFF2A1A00 : 0xFFFFFFFF, true);
      r.setGravity(Gravity.CENTER);
      r.setPadding(0, NUi.dp(9), 0, NUi.dp(9));
      if (on) {
        android.graphics.drawable.GradientDrawable pg = new android.graphics.drawable.GradientDrawable(
          android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFD24D, 0xFFFFAE1A });
        pg.setCornerRadius(NUi.dp(12));
        r.setBackground(pg);
      }
      r.setOnClickListener(new QPick(act, q, pw));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
      lp.topMargin = NUi.dp(2);
      col.addView(r, lp);
    }
    col.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    int ph = col.getMeasuredHeight();
    int[] loc = new int[2];
    anchor.getLocationInWindow(loc);
    // The popup is centred on the anchor horizontally, but never closer than 4 dp to the left
    // edge. For example, with an anchor at x 700 that is 200 px wide and a popup 348 px wide, x is
    // 700 + 100 − 174 = 626.
    int x = Math.max(NUi.dp(4), loc[0] + anchor.getWidth() / 2 - w / 2);
    // It sits 8 dp above the anchor's top and is clamped to 0, so a tall popup near the top of the
    // window stays on screen.
    int y = Math.max(0, loc[1] - ph - NUi.dp(8));
    pw.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, x, y);
  }

  /**
   * Dismisses the quantity popup and forwards "gp:qset:" plus the chosen quantity. The key is sent
   * only while the gift controller is still open.
   */
  static class QPick implements View.OnClickListener {
    final MainActivity act;
    final int q;
    final android.widget.PopupWindow pw;

    QPick(MainActivity a, int q2, android.widget.PopupWindow w) {
      act = a;
      q = q2;
      pw = w;
    }

    @Override
    public void onClick(View v) {
      try { pw.dismiss(); } catch (Exception ex) { }
      if (GiftCtl.isOpen()) GiftCtl.tap("gp:qset:" + q);
    }
  }

  /**
   * These caches are static and shared by every sheet instance. EMO holds one still bitmap per
   * base name, EMOA holds the frames of animated emoji, and EMOMS holds the frame duration in
   * milliseconds.
   */
  static final java.util.concurrent.ConcurrentHashMap<String, Bitmap> EMO =
    new java.util.concurrent.ConcurrentHashMap<String, Bitmap>();
  static final java.util.concurrent.ConcurrentHashMap<String, Bitmap[]> EMOA =
    new java.util.concurrent.ConcurrentHashMap<String, Bitmap[]>();
  static final java.util.concurrent.ConcurrentHashMap<String, Integer> EMOMS =
    new java.util.concurrent.ConcurrentHashMap<String, Integer>();

  // Key format is "name@frames@ms"; the image holds the frames stacked vertically.
  static void decodeEmo(String k, String b64) {
    try {
      // The cache key is the part before the first "@". A key without "@" is used whole, as a
      // single still image.
      String base = k.split("@")[0];
      int n = 1;
      int ms = 70;
      try {
        String[] p = k.split("@");
        if (p.length > 1) n = Integer.parseInt(p[1]);
        if (p.length > 2) ms = Integer.parseInt(p[2]);
      } catch (Exception e) { n = 1; ms = 70; }
      byte[] b = Base64.decode(b64, Base64.DEFAULT);
      // If the bytes do not decode to an image, full is null and emoBitmap returns without caching
      // anything.
      android.graphics.Bitmap full = BitmapFactory.decodeByteArray(b, 0, b.length);
      emoBitmap(base, full, n, ms);
    } catch (Exception e) { }
  }

  static void emoBitmap(String base, Bitmap full, int n, int ms) {
    if (full == null) return;
    try {
      // The strip is cut into n equal slices. For example, a 640 px tall image with 10 frames
      // gives 64 px frames. When n is 1 or less, or the image is shorter than n pixels, fh is 0
      // and the whole image is stored as a still.
      int fh = n > 1 ? full.getHeight() / n : 0;
      if (fh > 0) {
        Bitmap[] frames = new Bitmap[n];
        for (int i = 0; i < n; i++) {
          frames[i] = Bitmap.createBitmap(full, 0, i * fh, full.getWidth(), fh);
        }
        EMOA.put(base, frames);
        // The frame duration is floored at 25 ms.
        EMOMS.put(base, Math.max(25, ms));
        // The still image stored for an animated emoji is the frame two fifths of the way through.
        // With 10 frames, that is frame (10 × 2) / 5 = 4.
        EMO.put(base, frames[(n * 2) / 5]);
      } else {
        EMO.put(base, full);
      }
    } catch (Exception e) { }
  }

  /**
   * Drops any "@" suffix from the key and refreshes the matching cell, but only if the emoji grid
   * currently on screen registered a view under that name. Otherwise the bitmap simply waits in
   * the static caches.
   */
  public void emoIcon(String k) {
    if (k == null) return;
    int at = k.indexOf('@');
    if (at > 0) k = k.substring(0, at);
    ImageView v = emoViews.get(k);
    if (v != null) setEmo(v, k);
  }

  /**
   * A frame array with more than one frame becomes a looping AnimationDrawable that uses the
   * cached duration, or 70 ms when none is cached. Otherwise the still bitmap is set if one
   * exists, and if none does, the view is left untouched.
   */
  private void setEmo(ImageView v, String k) {
    Bitmap[] frames = EMOA.get(k);
    if (frames != null && frames.length > 1) {
      Integer ms = EMOMS.get(k);
      android.graphics.drawable.AnimationDrawable ad = new android.graphics.drawable.AnimationDrawable();
      for (Bitmap f : frames) ad.addFrame(new android.graphics.drawable.BitmapDrawable(getResources(), f), ms == null ? 70 : ms);
      ad.setOneShot(false);
      v.setImageDrawable(ad);
      ad.start();
      return;
    }
    Bitmap b = EMO.get(k);
    if (b != null) v.setImageBitmap(b);
  }

  private void drawEmo(JSONObject j) {
    // The entire JSON is the cache key. An identical update leaves the grid, and any running
    // animations, exactly as they are.
    String all = j.toString();
    if (all.equals(sFoot)) return;
    sFoot = all;
    Context c = getContext();
    box.removeAllViews();
    emoViews.clear();
    LinearLayout root = vbox();
    root.setBackgroundColor(0xFF000000);

    LinearLayout tabs = hbox();
    tabs.setGravity(Gravity.BOTTOM);
    tabs.setPadding(NUi.dp(18), NUi.dp(12), NUi.dp(18), 0);
    // Three fixed tabs are drawn with optional corner badges. The first tab always carries the
    // yellow underline, and each tab sends "emo:tab:" plus its index.
    String[] tr = { "😊", "🐯", "🥰" };
    String[] tg = { "", "SVIP", "CP" };
    for (int i = 0; i < tr.length; i++) {
      LinearLayout col = vbox();
      col.setGravity(Gravity.CENTER_HORIZONTAL);
      FrameLayout ic = new FrameLayout(c);
      ic.addView(text(tr[i], 26, 0xFFFFFFFF, false), new FrameLayout.LayoutParams(WRAP, WRAP));
      if (tg[i].length() > 0) {
        TextView b = text(tg[i], 9, i == 2 ? 0xFFFFFFFF : 0xFF3A2600, true);
        b.setPadding(NUi.dp(4), 0, NUi.dp(4), 0);
        b.setBackground(shape(i == 2 ? 0xFFFF7FB6 : 0xFFE8B84A, 3, 0, 0));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(WRAP, WRAP);
        bp.gravity = Gravity.TOP | Gravity.RIGHT;
        // A negative right margin lets the badge stick out past the glyph's right edge.
        bp.rightMargin = -NUi.dp(14);
        ic.addView(b, bp);
      }
      col.addView(ic);
      View bar = new View(c);
      bar.setBackground(shape(i == 0 ? 0xFFFFC21A : 0x00000000, 2, 0, 0));
      LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(MATCH, NUi.dp(3));
      bl.topMargin = NUi.dp(9);
      col.addView(bar, bl);
      tap(col, "emo:tab:" + i);
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
      tp.rightMargin = NUi.dp(30);
      tabs.addView(col, tp);
    }
    root.addView(tabs, new LinearLayout.LayoutParams(MATCH, WRAP));
    root.addView(line(0x1AFFFFFF));

    android.widget.ScrollView sv = new android.widget.ScrollView(c);
    sv.setVerticalScrollBarEnabled(false);
    LinearLayout grid = vbox();
    grid.setPadding(NUi.dp(10), NUi.dp(16), NUi.dp(10), NUi.dp(18));
    JSONArray keys = j.optJSONArray("keys");
    int n = keys == null ? 0 : keys.length();
    LinearLayout row = null;
    for (int i = 0; i < n; i++) {
      if (i % 4 == 0) {
        row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH, WRAP);
        rp.bottomMargin = NUi.dp(12);
        grid.addView(row, rp);
      }
      final String key = keys.optString(i, "");
      FrameLayout cell = new FrameLayout(c);
      ImageView iv = new ImageView(c);
      iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // The image is filled from whatever is cached now. Registering the view under its key lets
      // emoIcon fill it in later if the bitmap has not arrived yet.
      setEmo(iv, key);
      emoViews.put(key, iv);
      FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(NUi.dp(64), NUi.dp(64));
      ip.gravity = Gravity.CENTER;
      cell.addView(iv, ip);
      tap(cell, "emo:pick:" + key);
      row.addView(cell, new LinearLayout.LayoutParams(0, NUi.dp(74), 1f));
    }
    // Blank weighted views complete the last row so its emoji keep a quarter width each.
    if (row != null) {
      int rem = n % 4;
      if (rem != 0) for (int i = rem; i < 4; i++)
        row.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
    }
    sv.addView(grid, new android.widget.FrameLayout.LayoutParams(MATCH, WRAP));
    // The emoji grid scrolls inside a fixed height of 250 dp.
    root.addView(sv, new LinearLayout.LayoutParams(MATCH, NUi.dp(250)));
    box.addView(root, new LayoutParams(MATCH, WRAP));
  }

  private void drawPmenu(JSONObject j) {
    String all = j.toString();
    // The whole JSON is the cache key here too. An unchanged menu is left alone, so its bobbing
    // icons keep running without restarting.
    if (all.equals(sFoot)) return;
    sFoot = all;
    Context c = getContext();
    box.removeAllViews();
    LinearLayout root = vbox();
    root.setBackground(topRound(0xFFFFFFFF, 0xFFFFFFFF, 20));
    root.setClickable(true);
    android.widget.ScrollView sv = new android.widget.ScrollView(c);
    sv.setVerticalScrollBarEnabled(false);
    LinearLayout body = vbox();
    // The bottom inset is added to the content padding instead of the box margin, because placeBox
    // gives pmenu a zero bottom margin. The last row can therefore scroll clear of the navigation
    // bar.
    body.setPadding(NUi.dp(8), NUi.dp(18), NUi.dp(8), NUi.dp(22) + insBot);
    sv.addView(body, new android.widget.FrameLayout.LayoutParams(MATCH, WRAP));

    int dw = c.getResources().getDisplayMetrics().widthPixels;
    int cell = (dw - NUi.dp(16)) / 4;

    // Lucky Games sections show a help "?" button and bitmap icons. Party Game sections use drawn
    // tiles instead. Either section is skipped when its array is missing or empty.
    pmSection(body, "Lucky Games", true, j.optJSONArray("lucky"), cell, false);
    pmSection(body, "Party Game", false, j.optJSONArray("party"), cell, true);

    TextView tools = text("Tools", 20, 0xFF111111, true);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
    tp.leftMargin = NUi.dp(14);
    tp.topMargin = NUi.dp(6);
    tp.bottomMargin = NUi.dp(12);
    body.addView(tools, tp);
    JSONArray items = j.optJSONArray("items");
    LinearLayout row = null;
    // Rows of four are counted over the non-null items only.
    int placed = 0;
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject it = items.optJSONObject(i);
      if (it == null) continue;
      if (placed % 4 == 0) {
        row = hbox();
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams hrp = new LinearLayout.LayoutParams(MATCH, WRAP);
        if (placed > 0) hrp.topMargin = NUi.dp(18);
        body.addView(row, hrp);
      }
      placed++;
      final String k = it.optString("k", "");
      LinearLayout m = vbox();
      m.setGravity(Gravity.CENTER_HORIZONTAL);
      FrameLayout ic = new FrameLayout(c);
      android.graphics.drawable.GradientDrawable ig = new android.graphics.drawable.GradientDrawable();
      ig.setShape(android.graphics.drawable.GradientDrawable.OVAL);
      // The pastel circle behind each tool icon is chosen by key, and any unlisted key gets a
      // light cyan.
      int bg = k.equals("music") ? 0xFFE4E2FF : k.equals("store") ? 0xFFFFE4E0 : k.equals("effect") ? 0xFFE4F5E4 :
        k.equals("myitems") ? 0xFFDDEDFF : k.equals("games") ? 0xFFEEE4FF : 0xFFDDF4FA;
      ig.setColor(bg);
      ic.setBackground(ig);
      View ic2;
      if (k.equals("music")) {
        android.widget.ImageView mi = new android.widget.ImageView(c);
        mi.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        try {
          // The music tool loads its icon from the app's assets. If the file is missing or
          // unreadable, the exception is swallowed and the circle is left without an icon.
          java.io.InputStream is = c.getAssets().open("music_btn.png");
          android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeStream(is);
          is.close();
          if (bm != null) mi.setImageBitmap(bm);
        } catch (Exception e2) { }
        ic2 = mi;
      } else ic2 = k.equals("games") ? new com.lannodor.app.NRoomBar.NGamepad(c) :
        (k.equals("effect") || k.equals("clean")) ? new ToolIcon(c, k) :
        new PmIcon(c, k.equals("store"));
      ic.addView(ic2, new android.widget.FrameLayout.LayoutParams(NUi.dp(48), NUi.dp(48), Gravity.CENTER));
      m.addView(ic, new LinearLayout.LayoutParams(NUi.dp(70), NUi.dp(70)));
      TextView t = text(it.optString("t", ""), 14, 0xFF777777, false);
      t.setSingleLine(true);
      LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(WRAP, WRAP);
      ltp.topMargin = NUi.dp(8);
      m.addView(t, ltp);
      tap(m, "pm:" + k);
      row.addView(m, new LinearLayout.LayoutParams(cell, WRAP));
    }
    // The scroll area is fixed at 62% of the screen height. On a 2400 px tall screen, for example,
    // that is 1488 px.
    int h = (int) (c.getResources().getDisplayMetrics().heightPixels * 0.62f);
    root.addView(sv, new LinearLayout.LayoutParams(MATCH, h));
    box.addView(root, new LayoutParams(MATCH, WRAP));
  }

  /**
   * Adds a titled block of up to four tiles per row to body, and sends "pm:help" from the optional
   * "?" button. The artwork is chosen from the item's id, but the tap key is built from its k
   * field.
   */
  private void pmSection(LinearLayout body, String title, boolean withQ,
                         JSONArray arr, int cell, boolean party) {
    if (arr == null || arr.length() == 0) return;
    Context c = getContext();
    LinearLayout head = hbox();
    head.addView(text(title, 20, 0xFF111111, true));
    if (withQ) {
      TextView q = text("?", 14, 0xFFAAAAAA, true);
      q.setGravity(Gravity.CENTER);
      q.setBackground(shape(0x00000000, 12, 0xFFBBBBBB, 2));
      LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(NUi.dp(24), NUi.dp(24));
      qp.leftMargin = NUi.dp(10);
      head.addView(q, qp);
      tap(q, "pm:help");
    }
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH, WRAP);
    hp.leftMargin = NUi.dp(14);
    hp.bottomMargin = NUi.dp(12);
    body.addView(head, hp);
    LinearLayout row = null;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject x = arr.optJSONObject(i);
      if (x == null) continue;
      if (i % 4 == 0) {
        row = hbox();
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH, WRAP);
        rp.bottomMargin = NUi.dp(16);
        body.addView(row, rp);
      }
      final String k = x.optString("id", "");
      LinearLayout m = vbox();
      m.setGravity(Gravity.CENTER_HORIZONTAL);
      View art;
      if (party) art = partyTile(k);
      else {
        FrameLayout f = new FrameLayout(c);
        f.setOutlineProvider(new com.lannodor.app.NAvatar.Clip(NUi.dp(14)));
        f.setClipToOutline(true);
        ImageView bi = new ImageView(c);
        bi.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Only three game ids map to entries in NRoomSide.ICONS. Any other id looks up "?", and if
        // no bitmap is stored there, the tile stays as an empty clipped frame.
        String ik = k.equals("greedy") ? "gb" : k.equals("teenpatti") ? "tp" : k.equals("lucky777") ? "l7" : "?";
        Bitmap bm = com.lannodor.app.NRoomSide.ICONS.get(ik);
        if (bm != null) bi.setImageBitmap(bm);
        f.addView(bi, new FrameLayout.LayoutParams(MATCH, MATCH));
        art = f;
      }
      m.addView(art, new LinearLayout.LayoutParams(NUi.dp(64), NUi.dp(64)));
      TextView t = text(x.optString("t", ""), 14, 0xFF666666, false);
      t.setSingleLine(true);
      LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(WRAP, WRAP);
      ltp.topMargin = NUi.dp(7);
      m.addView(t, ltp);
      tap(m, "pm:" + x.optString("k", ""));
      row.addView(m, new LinearLayout.LayoutParams(cell, WRAP));
    }
  }

  /**
   * Picks a diagonal two-colour gradient by key, with a yellow-orange default. luckybag returns
   * early with its drawn bag icon. pk shows bold italic "PK" text, while the other keys show a
   * large glyph, or nothing for an unknown key.
   */
  private View partyTile(String k) {
    Context c = getContext();
    FrameLayout f = new FrameLayout(c);
    int[] cols = k.equals("luckybag") ? new int[] { 0xFFFF9A3C, 0xFFE8422F } :
      k.equals("pk") ? new int[] { 0xFF2F7BFF, 0xFFFF3B6B } :
      k.equals("video") ? new int[] { 0xFFB04BFF, 0xFF6A2BD9 } : new int[] { 0xFFFFE07A, 0xFFFFA928 };
    android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
      android.graphics.drawable.GradientDrawable.Orientation.TL_BR, cols);
    g.setCornerRadius(NUi.dp(14));
    f.setBackground(g);
    String e = k.equals("luckybag") ? "🧧" : k.equals("video") ? "▶️" : k.equals("ludo") ? "🎲" : "";
    if (k.equals("luckybag")) {
      f.addView(new NLbFx.BagIcon(c), new FrameLayout.LayoutParams(NUi.dp(38), NUi.dp(44), Gravity.CENTER));
      return f;
    }
    TextView t = k.equals("pk") ? text("PK", 24, 0xFFFFFFFF, true) : text(e, 32, 0xFFFFFFFF, false);
    if (k.equals("pk")) {
      t.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
      t.setShadowLayer(NUi.dp(2), NUi.dp(1), NUi.dp(1), 0x99000000);
    }
    t.setGravity(Gravity.CENTER);
    f.addView(t, new FrameLayout.LayoutParams(MATCH, MATCH));
    return f;
  }

  private void drawFx(JSONObject j) {
    Context c = getContext();
    box.removeAllViews();
    LinearLayout root = vbox();
    root.setBackground(topRound(0xFFFFFFFF, 0xFFFFFFFF, 20));
    root.setClickable(true);
    root.setPadding(NUi.dp(20), NUi.dp(18), NUi.dp(20), NUi.dp(26));
    root.addView(text("Effect", 20, 0xFF111111, true), new LinearLayout.LayoutParams(WRAP, WRAP));
    JSONArray arr = j.optJSONArray("rows");
    for (int i = 0; arr != null && i < arr.length(); i++) {
      JSONObject r = arr.optJSONObject(i);
      if (r == null) continue;
      LinearLayout row = hbox();
      row.setPadding(0, NUi.dp(14), 0, NUi.dp(14));
      LinearLayout col = vbox();
      col.addView(text(r.optString("t", ""), 17, 0xFF222222, false));
      TextView s = text(r.optString("s", ""), 13, 0xFF999999, false);
      LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(WRAP, WRAP);
      stp.topMargin = NUi.dp(3);
      col.addView(s, stp);
      row.addView(col, new LinearLayout.LayoutParams(0, WRAP, 1f));
      row.addView(new NRoomSet.Toggle(c, r.optInt("on", 1) == 1));
      tap(row, r.optString("k", ""));
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH, WRAP);
      if (i == 0) rp.topMargin = NUi.dp(6);
      root.addView(row, rp);
    }
    TextView n = text("Only changes what you see on this phone.", 13, 0xFFAAAAAA, false);
    LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(WRAP, WRAP);
    np.topMargin = NUi.dp(6);
    root.addView(n, np);
    box.addView(root, new LayoutParams(MATCH, WRAP));
  }
  /**
   * Draws a list of rows, each with an icon glyph, a title and an optional subtitle, followed by a
   * divider. Each row sends "menu:" plus its k. When center is 1, rows are centred, shorter (42 dp
   * instead of 52 dp) and the padding is tighter.
   */
  private void drawMenu(JSONObject j) {
    String all = j.toString();
    if (all.equals(sFoot)) return;
    sFoot = all;
    box.removeAllViews();
    boolean center = j.optInt("center", 0) == 1;
    LinearLayout root = vbox();
    root.setBackground(topRound(0xFFFFFFFF, 0xFFFFFFFF, 18));
    root.setPadding(NUi.dp(14), NUi.dp(center ? 6 : 14), NUi.dp(14), NUi.dp(center ? 8 : 14));
    String title = j.optString("title", "");
    if (title.length() > 0) {
      TextView t = text(title, 17, 0xFF222222, true);
      t.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH, WRAP);
      tp.bottomMargin = NUi.dp(8);
      root.addView(t, tp);
    }
    JSONArray rows = j.optJSONArray("rows");
    int n = rows == null ? 0 : rows.length();
    for (int i = 0; i < n; i++) {
      JSONObject r = rows.optJSONObject(i);
      if (r == null) continue;
      LinearLayout row = hbox();
      if (center) row.setGravity(Gravity.CENTER);
      TextView ic = text(r.optString("i", ""), 22, 0xFF222222, false);
      ic.setGravity(Gravity.CENTER);
      row.addView(ic, new LinearLayout.LayoutParams(NUi.dp(28), WRAP));
      LinearLayout col = vbox();
      TextView t = text(r.optString("t", ""), center ? 15 : 16, 0xFF222222, false);
      col.addView(t);
      String s = r.optString("s", "");
      if (s.length() > 0) {
        col.addView(text(s, 12.5f, 0xFF888888, false));
      }
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(WRAP, WRAP);
      cp.leftMargin = NUi.dp(center ? 14 : 12);
      row.addView(col, cp);
      tap(row, "menu:" + r.optString("k", ""));
      root.addView(row, new LinearLayout.LayoutParams(MATCH, NUi.dp(center ? 42 : 52)));
      root.addView(line(0xFFEEEEEE));
    }
    // When the x object is present, a closing row is added with the default text "Close". Its key
    // is also prefixed with "menu:".
    JSONObject x = j.optJSONObject("x");
    if (x != null) {
      TextView t = text(x.optString("t", "Close"), center ? 15 : 16, 0xFF888888, false);
      t.setGravity(Gravity.CENTER);
      tap(t, "menu:" + x.optString("k", ""));
      root.addView(t, new LinearLayout.LayoutParams(MATCH, NUi.dp(center ? 42 : 52)));
    }
    box.addView(root, new LayoutParams(MATCH, WRAP));
  }

  /**
   * Builds headed sections of game tiles in rows of four, inside a scroll view. The height is
   * capped at the smaller of 62% of the screen and 420 dp.
   */
  private void drawGame(JSONObject j) {
    String all = j.toString();
    if (all.equals(sFoot)) return;
    sFoot = all;
    Context c = getContext();
    box.removeAllViews();
    LinearLayout root = vbox();
    root.setBackground(topRound(0xFFFFFFFF, 0xFFFFFFFF, 20));
    android.widget.ScrollView sv = new android.widget.ScrollView(c);
    sv.setVerticalScrollBarEnabled(false);
    LinearLayout col = vbox();
    col.setPadding(NUi.dp(8), NUi.dp(16), NUi.dp(8), NUi.dp(20));
    JSONArray sec = j.optJSONArray("sec");
    int ns = sec == null ? 0 : sec.length();
    for (int s = 0; s < ns; s++) {
      JSONObject o = sec.optJSONObject(s);
      if (o == null) continue;
      LinearLayout head = hbox();
      head.setPadding(NUi.dp(10), 0, NUi.dp(10), 0);
      View bar = new View(c);
      bar.setBackground(shape(0xFFFF9D1F, 2, 0, 0));
      head.addView(bar, new LinearLayout.LayoutParams(NUi.dp(4), NUi.dp(20)));
      TextView t = text(o.optString("t", ""), 17, 0xFF666666, true);
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP, WRAP);
      tp.leftMargin = NUi.dp(8);
      head.addView(t, tp);
      if (o.optInt("q", 0) == 1) {
        TextView q = text("?", 13, 0xFF888888, true);
        q.setGravity(Gravity.CENTER);
        q.setBackground(shape(0x00000000, 10, 0xFF888888, 1.5f));
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(NUi.dp(20), NUi.dp(20));
        qp.leftMargin = NUi.dp(8);
        head.addView(q, qp);
      }
      LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH, WRAP);
      hp.topMargin = NUi.dp(4);
      hp.bottomMargin = NUi.dp(12);
      col.addView(head, hp);
      JSONArray items = o.optJSONArray("it");
      // The tile count is the larger of the declared n and the number of items. For example, n = 6
      // with 4 items adds two blank tiles that have no image, an empty name, and the bare "gm:"
      // tap key.
      int n = Math.max(o.optInt("n", 0), items == null ? 0 : items.length());
      int col4 = 4;
      LinearLayout row = null;
      for (int i = 0; i < n; i++) {
        if (i % col4 == 0) {
          row = new LinearLayout(c);
          row.setOrientation(LinearLayout.HORIZONTAL);
          LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH, WRAP);
          rp.bottomMargin = NUi.dp(16);
          col.addView(row, rp);
        }
        JSONObject it = (items != null && i < items.length()) ? items.optJSONObject(i) : null;
        LinearLayout m = vbox();
        m.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout ic = new FrameLayout(c);
        android.graphics.drawable.GradientDrawable ig = new android.graphics.drawable.GradientDrawable(
          android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[] { 0xFFF1F1F5, 0xFFDCDCE6 });
        ig.setCornerRadius(NUi.dp(14));
        ic.setBackground(ig);
        ic.setOutlineProvider(new com.lannodor.app.NAvatar.Clip(NUi.dp(14)));
        ic.setClipToOutline(true);
        String gid = it == null ? "" : it.optString("id", "");
        if (it != null) {
          ImageView bi = new ImageView(c);
          bi.setScaleType(ImageView.ScaleType.FIT_CENTER);
          // A bundled icon is used first. An img URL is loaded only when no bundled bitmap exists
          // for that id.
          String ik = gid.equals("greedy") ? "gb" : gid.equals("teenpatti") ? "tp" : gid.equals("lucky777") ? "l7" : "?";
          Bitmap bm = com.lannodor.app.NRoomSide.ICONS.get(ik);
          if (bm != null) bi.setImageBitmap(bm);
          else if (it.optString("img", "").length() > 0)
            com.lannodor.app.NImg.load(bi, new String[] { it.optString("img", "") }, NUi.dp(64) * 2);
          ic.addView(bi, new FrameLayout.LayoutParams(MATCH, MATCH));
        }
        m.addView(ic, new LinearLayout.LayoutParams(NUi.dp(64), NUi.dp(64)));
        TextView nm = text(it == null ? "" : it.optString("name", ""), 13, 0xFF555555, false);
        nm.setGravity(Gravity.CENTER);
        // The minimum height keeps blank tiles aligned with named ones when the name is empty.
        nm.setMinHeight(NUi.dp(16));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lp.topMargin = NUi.dp(6);
        m.addView(nm, lp);
        tap(m, "gm:" + gid);
        row.addView(m, new LinearLayout.LayoutParams(0, WRAP, 1f));
      }
      if (row != null) {
        // For example, n = 6 leaves 2 tiles in the last row, so two 1 px weighted spacers hold
        // them at quarter width.
        int rem = n % col4;
        if (rem != 0) for (int i = rem; i < col4; i++) {
          row.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1f));
        }
      }
    }
    sv.addView(col, new android.widget.FrameLayout.LayoutParams(MATCH, WRAP));
    int h = (int) (getResources().getDisplayMetrics().heightPixels * 0.62f);
    root.addView(sv, new LinearLayout.LayoutParams(MATCH, Math.min(h, NUi.dp(420))));
    box.addView(root, new LayoutParams(MATCH, WRAP));
  }

  /**
   * Draws a menu icon on a 24-unit grid scaled to the view's width. Shared helpers reuse a single
   * Paint and RectF, so each call resets the style it needs before drawing.
   */
  static class SmIcon extends View {
    final String type;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF r = new RectF();
    private void box(Canvas cv, float a, int c, float x0, float y0, float x1, float y1, float rr) {
      p.setStyle(Paint.Style.FILL);
      p.setColor(c);
      r.set(x0 * a, y0 * a, x1 * a, y1 * a);
      cv.drawRoundRect(r, rr * a, rr * a, p);
    }

    private void stroke(Canvas cv, float a, int c, float w) {
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setColor(c);
      p.setStrokeWidth(w * a);
    }

    private static final int INK = 0xFF9A9A9A;
    private static final int WHI = 0xFFFFFFFF;

    SmIcon(Context c, String t) {
      super(c);
      type = t;
    }

    @Override
    protected void onDraw(Canvas c) {
      // One grid unit is a twenty-fourth of the width. A 34 dp view at density 3 gives 102 / 24 =
      // 4.25 px per unit.
      float a = getWidth() / 24f;
      if (type.equals("lock")) {
        box(c, a, INK, 5, 11, 19, 20.5f, 2.5f);
        stroke(c, a, INK, 2.2f);
        r.set(8 * a, 4 * a, 16 * a, 12 * a);
        c.drawArc(r, 180, 180, false, p);
        c.drawLine(8 * a, 8 * a, 8 * a, 11 * a, p);
        c.drawLine(16 * a, 8 * a, 16 * a, 11 * a, p);
      } else if (type.equals("all")) {
        box(c, a, 0xFFB5B5B5, 3, 11, 15, 20.5f, 2.5f);
        box(c, a, INK, 9, 9, 21, 18.5f, 2.5f);
        stroke(c, a, INK, 2);
        r.set(12 * a, 3.5f * a, 18 * a, 9.5f * a);
        c.drawArc(r, 180, 180, false, p);
        c.drawLine(12 * a, 6.5f * a, 12 * a, 9 * a, p);
        c.drawLine(18 * a, 6.5f * a, 18 * a, 9 * a, p);
      } else if (type.equals("mic")) {
        box(c, a, INK, 9, 3, 15, 14, 3);
        stroke(c, a, INK, 2);
        r.set(5.5f * a, 4.5f * a, 18.5f * a, 17.5f * a);
        c.drawArc(r, 0, 180, false, p);
        c.drawLine(12 * a, 18 * a, 12 * a, 21 * a, p);
      } else {
        p.setStyle(Paint.Style.FILL);
        p.setColor(INK);
        c.drawCircle(10 * a, 8 * a, 4 * a, p);
        Path body = new Path();
        r.set(2.5f * a, 12.5f * a, 17.5f * a, 27.5f * a);
        body.arcTo(r, 180, 180);
        body.close();
        c.drawPath(body, p);
        p.setColor(0xFF777777);
        c.drawCircle(18.5f * a, 17 * a, 4.5f * a, p);
        stroke(c, a, WHI, 1.6f);
        c.drawLine(18.5f * a, 14.8f * a, 18.5f * a, 19.2f * a, p);
        c.drawLine(16.3f * a, 17 * a, 20.7f * a, 17 * a, p);
      }
    }
  }

  /**
   * Draws a tool icon on a 64-unit grid. store selects the first drawing, and every other use gets
   * the second one along with a gentle bob.
   */
  static class PmIcon extends View {
    final boolean store;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF r = new RectF();
    final Path path = new Path();
    ObjectAnimator bob;

    PmIcon(Context c, boolean store) {
      super(c);
      this.store = store;
    }


    /**
     * The bob animator exists only while the view is attached. It moves the view up 3 dp and back
     * every 900 ms, and the store icon never bobs.
     */
    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (!store) {
        bob = ObjectAnimator.ofFloat(this, "translationY", 0f, -NUi.dp(3));
        bob.setDuration(900);
        bob.setRepeatCount(ObjectAnimator.INFINITE);
        bob.setRepeatMode(ObjectAnimator.REVERSE);
        bob.start();
        com.lannodor.app.AnimLife.bind(bob);
      }
    }

    @Override
    protected void onDetachedFromWindow() {
      // The animator is cancelled and dropped on detach, so an infinite animation never outlives
      // the view.
      if (bob != null) {
        bob.cancel();
        bob = null;
      }
      super.onDetachedFromWindow();
    }

    private void box(Canvas c, float a, int col, float x0, float y0, float x1, float y1, float rr) {
      p.setStyle(Paint.Style.FILL);
      p.setColor(col);
      r.set(x0 * a, y0 * a, x1 * a, y1 * a);
      c.drawRoundRect(r, rr * a, rr * a, p);
    }

    @Override
    protected void onDraw(Canvas c) {
      float s = getWidth() / 64f;
      if (store) {
        box(c, s, 0xFFFFB347, 10, 26, 54, 56, 2);
        box(c, s, 0xFFE8892A, 10, 26, 54, 31, 0);
        box(c, s, 0xFF7FD6F5, 14, 34, 34, 48, 2);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xFFFFFFFF);
        p.setStrokeWidth(2 * s);
        r.set(14 * s, 34 * s, 34 * s, 48 * s);
        c.drawRoundRect(r, 2 * s, 2 * s, p);
        box(c, s, 0xFF8A4A24, 38, 34, 50, 56, 1.5f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFD978);
        c.drawCircle(41 * s, 46 * s, 1.2f * s, p);
        p.setColor(0xFFE53935);
        path.reset();
        path.moveTo(6 * s, 14 * s);
        path.lineTo(58 * s, 14 * s);
        path.lineTo(62 * s, 26 * s);
        path.lineTo(2 * s, 26 * s);
        path.close();
        c.drawPath(path, p);
        // Six circles, 10.3 units apart, are drawn along the lower edge of the red band to give it
        // a scalloped hem.
        for (int i = 0; i < 6; i++) {
          c.drawCircle((7.15f + i * 10.3f) * s, 26 * s, 5.15f * s, p);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xF2FFFFFF);
        p.setStrokeWidth(5 * s);
        c.drawLine(14 * s, 14 * s, 12 * s, 26 * s, p);
        c.drawLine(26 * s, 14 * s, 25 * s, 26 * s, p);
        c.drawLine(38 * s, 14 * s, 39 * s, 26 * s, p);
        c.drawLine(50 * s, 14 * s, 52 * s, 26 * s, p);
        box(c, s, 0xFFE53935, 18, 3, 46, 14, 2);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(8 * s);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText("STORE", 32 * s, 11 * s, p);
        // The alignment is reset because the Paint is reused on every draw, and the other branch
        // assumes left-aligned text.
        p.setTextAlign(Paint.Align.LEFT);
        return;
      }
      box(c, s, 0xFFFFB347, 8, 32, 56, 56, 3);
      box(c, s, 0xFFE8892A, 8, 32, 56, 37, 0);
      p.setStyle(Paint.Style.FILL);
      p.setColor(0xFF8E5BD8);
      path.reset();
      path.moveTo(8 * s, 33 * s);
      path.cubicTo(8 * s, 20 * s, 18 * s, 18 * s, 32 * s, 18 * s);
      path.cubicTo(46 * s, 18 * s, 56 * s, 20 * s, 56 * s, 33 * s);
      path.close();
      c.drawPath(path, p);
      p.setStyle(Paint.Style.STROKE);
      p.setColor(0x8CFFFFFF);
      p.setStrokeWidth(1.5f * s);
      c.drawPath(path, p);
      p.setColor(0xFF6D34C9);
      p.setStrokeWidth(3 * s);
      c.drawLine(19 * s, 19.5f * s, 19 * s, 56 * s, p);
      c.drawLine(45 * s, 19.5f * s, 45 * s, 56 * s, p);
      box(c, s, 0xFFFFD666, 27, 35, 37, 47, 2);
      p.setStyle(Paint.Style.FILL);
      p.setColor(0xFF7A4A00);
      c.drawCircle(32 * s, 40 * s, 1.8f * s, p);
      c.drawRect(31.2f * s, 40 * s, 32.8f * s, 44 * s, p);
      path.reset();
      path.moveTo(22 * s, 21 * s);
      path.lineTo(20 * s, 7 * s);
      path.lineTo(28 * s, 14 * s);
      path.lineTo(32 * s, 4 * s);
      path.lineTo(36 * s, 14 * s);
      path.lineTo(44 * s, 7 * s);
      path.lineTo(42 * s, 21 * s);
      path.close();
      p.setColor(0xFFFFD666);
      c.drawPath(path, p);
      p.setStyle(Paint.Style.STROKE);
      p.setColor(0xFFC98A00);
      p.setStrokeWidth(1.6f * s);
      p.setStrokeJoin(Paint.Join.ROUND);
      c.drawPath(path, p);
      p.setStyle(Paint.Style.FILL);
      p.setColor(0xFFE53935);
      c.drawCircle(32 * s, 12 * s, 2 * s, p);
      p.setColor(0xFF7FD6F5);
      c.drawCircle(22 * s, 9 * s, 1.4f * s, p);
      c.drawCircle(42 * s, 9 * s, 1.4f * s, p);
    }
  }

  /**
   * Draws one of the two exit-dialog glyphs in white round-capped strokes, 2 grid units wide, on a
   * 24-unit grid.
   */
  static class ExIcon extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF r = new RectF();
    final boolean stay;

    ExIcon(Context c, boolean stay) {
      super(c);
      this.stay = stay;
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeJoin(Paint.Join.ROUND);
      p.setColor(0xFFFFFFFF);
    }

    @Override
    protected void onDraw(Canvas c) {
      float a = getWidth() / 24f;
      p.setStrokeWidth(2 * a);
      if (stay) {
        Path pin = new Path();
        pin.moveTo(6 * a, 11 * a);
        pin.lineTo(12 * a, 5 * a);
        pin.lineTo(18 * a, 11 * a);
        c.drawPath(pin, p);
        c.drawLine(12 * a, 5 * a, 12 * a, 17 * a, p);
        c.drawLine(5 * a, 20.5f * a, 19 * a, 20.5f * a, p);
      } else {
        r.set(5 * a, 6 * a, 19 * a, 20 * a);
        // The arc starts at −60° and sweeps 300°, which leaves a 60° gap centred at the top. The
        // vertical line drawn next runs down through that gap.
        c.drawArc(r, -60, 300, false, p);
        c.drawLine(12 * a, 3 * a, 12 * a, 12 * a, p);
      }
    }
  }

  /**
   * Draws a tool icon on a 48-unit grid. The effect type returns early after drawing its shapes,
   * and every other type gets the drawing that follows.
   */
  static class ToolIcon extends View {
    final String type;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    final RectF rect = new RectF();

    ToolIcon(Context c, String t) {
      super(c);
      type = t;
    }

    @Override
    protected void onDraw(Canvas cv) {
      float u = getWidth() / 48f;
      p.setStyle(Paint.Style.FILL);
      if (type.equals("effect")) {
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5 * u);
        p.setColor(0xFF2F6FD6);
        cv.drawLine(9 * u, 39 * u, 22 * u, 24 * u, p);
        p.setStyle(Paint.Style.FILL);
        path.reset();
        float cx = 28 * u, cy = 16 * u, ro = 12 * u, ri = 5.2f * u;
        // Five-pointed star: outer and inner radius alternate, starting at the top.
        for (int i = 0; i < 10; i++) {
          // The angles step 36° apart, starting at 90°. Because y is subtracted, the first outer
          // point lies straight above the centre.
          double ang = i * Math.PI / 5 + Math.PI / 2;
          float rr = (i % 2 == 0) ? ro : ri;
          float x = cx + (float) (Math.cos(ang) * rr);
          float y = cy - (float) (Math.sin(ang) * rr);
          if (i == 0) path.moveTo(x, y);
          else path.lineTo(x, y);
        }
        path.close();
        p.setColor(0xFFFFC21A);
        cv.drawPath(path, p);
        p.setColor(0xFFFFE27A);
        cv.drawCircle(cx - 2 * u, cy - 2 * u, 2.6f * u, p);
        p.setColor(0xFF6FCF8A);
        rect.set(24 * u, 33 * u, 44 * u, 43 * u);
        cv.drawRoundRect(rect, 5 * u, 5 * u, p);
        p.setColor(0xFFFFFFFF);
        cv.drawCircle(39 * u, 38 * u, 3.8f * u, p);
        return;
      }
      p.setColor(0xFF2F8BE6);
      path.reset();
      path.moveTo(33 * u, 4 * u);
      path.lineTo(38 * u, 8 * u);
      path.lineTo(27 * u, 22 * u);
      path.lineTo(22 * u, 18 * u);
      path.close();
      cv.drawPath(path, p);
      p.setColor(0xFF1E6FC0);
      path.reset();
      path.moveTo(18 * u, 16 * u);
      path.lineTo(30 * u, 25 * u);
      path.lineTo(27 * u, 29 * u);
      path.lineTo(15 * u, 20 * u);
      path.close();
      cv.drawPath(path, p);
      p.setColor(0xFFFFB648);
      path.reset();
      path.moveTo(14 * u, 21 * u);
      path.lineTo(27 * u, 30 * u);
      path.lineTo(18 * u, 44 * u);
      path.lineTo(4 * u, 34 * u);
      path.close();
      cv.drawPath(path, p);
      p.setColor(0xFFE58E22);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(1.6f * u);
      cv.drawLine(11 * u, 29 * u, 7 * u, 36 * u, p);
      cv.drawLine(16 * u, 32 * u, 12 * u, 40 * u, p);
      cv.drawLine(21 * u, 34 * u, 17 * u, 42 * u, p);
    }
  }

  /**
   * Scrolls the given ScrollView to a stored vertical offset when run. drawGift posts it so that
   * it runs after the refilled grid has been laid out.
   */
  static class Restore implements Runnable {
    final ScrollView scroller;
    final int scrollY;

    Restore(ScrollView scroller, int scrollY) {
      this.scroller = scroller;
      this.scrollY = scrollY;
    }

    @Override
    public void run() {
      scroller.scrollTo(0, scrollY);
    }
  }
}
