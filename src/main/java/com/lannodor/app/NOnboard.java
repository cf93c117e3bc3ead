/*
 * Builds a full-screen, five-step profile wizard (photo, name, region, gender, age) that sits over
 * the app and swallows taps meant for views beneath it. apply() receives JSON commands that show
 * it with prefilled values, hide it, or deliver a new photo. Each step change runs keep() to copy
 * the current widget's value into the fields, then draw() rebuilds the dots, header, body and
 * button from those fields. Taps from every control funnel through ClickListener into tap() by
 * numeric code. The final Next clamps the age and passes name, country, gender and age to
 * OnbCtl.done before hiding.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/*
 * First-run profile onboarding (full screen). Steps:
 * Photo -> Name -> Region -> Gender -> Age. Shown and hidden through apply();
 * the finished profile is handed to OnbCtl.done.
 */
public class NOnboard extends FrameLayout {
  /**
   * Number of wizard steps; draw() makes one dot per step, and index STEPS - 1 (the age step) is
   * where Next becomes Done and submits.
   */
  static final int STEPS = 5;

  // Country codes with their display names.
  static final String[][] CC = {
    {"IN","India"},{"BD","Bangladesh"},{"NP","Nepal"},{"PK","Pakistan"},{"LK","Sri Lanka"},
    {"BT","Bhutan"},{"MM","Myanmar"},{"AE","United Arab Emirates"},{"SA","Saudi Arabia"},
    {"QA","Qatar"},{"KW","Kuwait"},{"OM","Oman"},{"BH","Bahrain"},{"MY","Malaysia"},
    {"SG","Singapore"},{"ID","Indonesia"},{"PH","Philippines"},{"TH","Thailand"},{"VN","Vietnam"},
    {"US","United States"},{"GB","United Kingdom"},{"CA","Canada"},{"AU","Australia"},
    {"NZ","New Zealand"},{"DE","Germany"},{"FR","France"},{"IT","Italy"},{"ES","Spain"},
    {"NL","Netherlands"},{"RU","Russia"},{"TR","Turkey"},{"EG","Egypt"},{"MA","Morocco"},
    {"NG","Nigeria"},{"KE","Kenya"},{"ZA","South Africa"},{"BR","Brazil"},{"MX","Mexico"},
    {"AR","Argentina"},{"JP","Japan"},{"KR","South Korea"},{"CN","China"},{"HK","Hong Kong"},
    {"TW","Taiwan"},{"IQ","Iraq"},{"JO","Jordan"},{"MV","Maldives"},{"MU","Mauritius"},{"FJ","Fiji"}
  };
  /**
   * Looks up a display name by code, ignoring case, so "in" gives "India"; null or a code not in
   * CC gives an empty string.
   */
  static String countryName(String cc) {
    if (cc == null) return "";
    for (String[] r : CC) if (r[0].equalsIgnoreCase(cc)) return r[1];
    return "";
  }

  final MainActivity act;
  final LinearLayout box;
  final TextView backBtn, skipBtn, title, sub, nextBtn;
  final LinearLayout dots;
  final FrameLayout body;
  int step = 0;
  /**
   * These fields outlive the rebuilt widgets and are the wizard's real state; country starts as
   * "IN" and the emoji is the avatar shown when no photo decodes.
   */
  String name = "", photo = "", emoji = "\uD83D\uDE0E", country = "IN", gender = "";
  int age = 0;

  /**
   * Each of these points at a widget of the current step only; draw() nulls them all before
   * building the next body.
   */
  EditText nameIn;
  NumberPicker agePick;
  ImageView avImg; TextView avEmo;

  public NOnboard(Context c, MainActivity act) {
    super(c); this.act = act;
    // The root is clickable with a no-op listener, so taps on empty areas stop here instead of
    // reaching views behind the overlay.
    setVisibility(GONE); setClickable(true); setOnClickListener(new Eat());

    // Gradient backdrop
    setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
      new int[]{ 0xFFFFE9C2, 0xFFFFF6E8, 0xFFF7F4EF }));
    NUi.shrink(this, 0.95f);

    box = new LinearLayout(c); box.setOrientation(LinearLayout.VERTICAL);
    addView(box, new LayoutParams(-1, -1));

    // Top bar: back · progress dots · skip
    FrameLayout top = new FrameLayout(c);
    backBtn = NUi.tv(c, "\u2039", 34, 0xFF16233B, false); backBtn.setGravity(Gravity.CENTER);
    // Click codes map to actions in tap(): 1 back, 2 next, 3 skip, 4 pick photo, 5 pick region, 6
    // pick gender.
    backBtn.setOnClickListener(new ClickListener(this, 1, ""));
    top.addView(backBtn, new LayoutParams(NUi.dp(48), NUi.dp(48), Gravity.LEFT | Gravity.CENTER_VERTICAL));
    dots = new LinearLayout(c); dots.setOrientation(LinearLayout.HORIZONTAL); dots.setGravity(Gravity.CENTER);
    top.addView(dots, new LayoutParams(-2, NUi.dp(48), Gravity.CENTER));
    skipBtn = NUi.tv(c, "Skip", 15, 0xFF6B7890, true); skipBtn.setGravity(Gravity.CENTER);
    skipBtn.setPadding(NUi.dp(16), 0, NUi.dp(16), 0);
    skipBtn.setOnClickListener(new ClickListener(this, 3, ""));
    top.addView(skipBtn, new LayoutParams(-2, NUi.dp(48), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    box.addView(top, new LinearLayout.LayoutParams(-1, NUi.dp(52)));

    title = NUi.tv(c, "", 25, 0xFF16233B, true); title.setGravity(Gravity.CENTER);
    title.setPadding(NUi.dp(24), NUi.dp(14), NUi.dp(24), 0);
    box.addView(title, new LinearLayout.LayoutParams(-1, -2));

    sub = NUi.tv(c, "", 14, 0xFF6B7890, false); sub.setGravity(Gravity.CENTER); sub.setLineSpacing(0, 1.2f);
    sub.setPadding(NUi.dp(30), NUi.dp(8), NUi.dp(30), NUi.dp(10));
    box.addView(sub, new LinearLayout.LayoutParams(-1, -2));

    body = new FrameLayout(c);
    // Zero height with weight 1 makes the body take whatever height the top bar, title, subtitle
    // and Next button leave over.
    box.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));

    nextBtn = NUi.tv(c, "Next", 17, 0xFFFFFFFF, true); nextBtn.setGravity(Gravity.CENTER);
    nextBtn.setOnClickListener(new ClickListener(this, 2, ""));
    LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, NUi.dp(52));
    np.setMargins(NUi.dp(24), NUi.dp(10), NUi.dp(24), NUi.dp(22));
    box.addView(nextBtn, np);
  }

  boolean showing() { return getVisibility() == VISIBLE; }

  /**
   * "hide" wins over "show" when both are 1; any other JSON carrying a "photo" key only swaps the
   * photo, and text that fails to parse is ignored.
   */
  void apply(String json) {
    try {
      JSONObject d = new JSONObject(json);
      if (d.optInt("hide", 0) == 1) { hideNow(); return; }
      if (d.optInt("show", 0) == 1) {
        // A stored name of "Guest" is treated as no name, so the name step starts empty and Next
        // stays disabled until one is typed.
        name = d.optString("name", ""); if (name.equals("Guest")) name = "";
        photo = d.optString("photo", ""); emoji = d.optString("emoji", emoji);
        // Only a two-character code is kept, upper-cased: "us" becomes "US", while "USA" or ""
        // falls back to "IN"; the code is not checked against CC.
        String cc = d.optString("country", ""); country = cc.length()==2 ? cc.toUpperCase(java.util.Locale.ROOT) : "IN";
        gender = d.optString("gender", ""); if (!gender.equals("Male") && !gender.equals("Female")) gender = "";
        age = d.optInt("age", 0);
        // Every show restarts at the photo step; bringToFront keeps the overlay above siblings
        // added after it.
        step = 0; draw(); setVisibility(VISIBLE); bringToFront();
        // Posted so the padding is computed once the view is visible and attached.
        post(new InsetsPad(this));
      } else if (d.has("photo")) {
        // Redraws only on the photo step, since no other step displays the photo.
        photo = d.optString("photo", "");
        if (step == 0) draw();
      }
    } catch (Exception e) {}
  }

  /**
   * Saves the current input first, so returning to the name or age step shows what was entered.
   */
  void back() { if (step > 0) { keep(); step--; draw(); } }

  void hideNow() {
    hideKb(); setVisibility(GONE);
  }

  void tap(int what, String val) {
    // Code 3 (Skip) advances without validation; its button is visible only on step 0, whose ok()
    // is always true.
    if (what == 1) back();
    else if (what == 2) next();
    else if (what == 3) { keep(); step++; draw(); }
    else if (what == 4) act.pickPhotos("ob", false);
    else if (what == 5) { country = val; draw(); }     // pick region
    else if (what == 6) { gender = val; draw(); }      // pick Male/Female
  }

  /**
   * Reads a widget only when the matching step is current, because on other steps nameIn and
   * agePick are null or belong to no live step.
   */
  private void keep() {
    if (nameIn != null && step == 1) name = nameIn.getText().toString().trim();
    if (agePick != null && step == 4) age = agePick.getValue();
  }

  /**
   * Decides only the Next button's look; next() itself rechecks name and gender and shows a
   * message. The region check holds for any stored two-letter code, and photo and age always pass.
   */
  private boolean ok() {
    if (step == 1) return nameIn != null && nameIn.getText().toString().trim().length() > 0;
    if (step == 2) return country.length() == 2;
    if (step == 3) return gender.length() > 0;
    return true;   // photo & age always proceed
  }

  private void next() {
    // keep() must run first so the checks below and the final JSON see the latest typed name and
    // picked age.
    keep();
    if (step == 1 && name.length() == 0) { OnbCtl.say("Please write your name"); return; }
    if (step == 3 && gender.length() == 0) { OnbCtl.say("Please choose Male or Female"); return; }
    if (step < STEPS - 1) { step++; draw(); return; }
    // The picker never goes below 13, so this only matters if age was never read from it; 0 would
    // be sent as 13.
    if (age < 13) age = 13;
    try {
      JSONObject out = new JSONObject();
      // Photo and emoji are not part of this result; only these four fields reach OnbCtl.done.
      out.put("name", name); out.put("country", country); out.put("gender", gender); out.put("age", age);
      OnbCtl.done(out);
    } catch (Exception e) {}
    // Runs even if building or delivering the result threw, so the wizard always closes after the
    // last step.
    hideNow();
  }

  private void hideKb() {
    try { android.view.inputmethod.InputMethodManager imm =
      (android.view.inputmethod.InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0); } catch (Exception e) {}
  }

  /**
   * Sets the label and swaps the gradient: orange when on, grey otherwise; the button stays
   * clickable either way.
   */
  private void btn(boolean on, String label) {
    nextBtn.setText(label);
    GradientDrawable b = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
      on ? new int[]{0xFFFFB627, 0xFFFF7A1A} : new int[]{0xFFE3DDD3, 0xFFD6CFC4});
    b.setCornerRadius(NUi.dp(26)); nextBtn.setBackground(b);
  }

  void draw() {
    Context c = getContext();
    // The keyboard is hidden on every step except the name step, which opens it itself.
    if (step != 1) hideKb();
    dots.removeAllViews();
    for (int i = 0; i < STEPS; i++) {
      View d = new View(c);
      // Dots up to and including the current step are orange; at step 2 the first three are
      // orange, and the current one is drawn 26 dp wide instead of 14.
      d.setBackground(NUi.rect(i <= step ? 0xFFFF9A1F : 0x22000000, 3));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(NUi.dp(i == step ? 26 : 14), NUi.dp(6));
      lp.leftMargin = NUi.dp(3); lp.rightMargin = NUi.dp(3);
      dots.addView(d, lp);
    }
    // INVISIBLE rather than GONE keeps the top bar's layout fixed while the buttons appear and
    // vanish.
    backBtn.setVisibility(step > 0 ? VISIBLE : INVISIBLE);
    skipBtn.setVisibility(step == 0 ? VISIBLE : INVISIBLE);

    body.removeAllViews();
    nameIn = null; agePick = null; avImg = null; avEmo = null;
    if (step == 0) stepPhoto(c);
    else if (step == 1) stepName(c);
    else if (step == 2) stepRegion(c);
    else if (step == 3) stepGender(c);
    else stepAge(c);
    // On the age step the label reads "Done"; the enabled look comes from ok() for the freshly
    // built step.
    btn(ok(), step == STEPS - 1 ? "Done" : "Next");
  }

  private void head(String t, String s) { title.setText(t); sub.setText(s); }

  private void stepPhoto(Context c) {
    head("Add your photo", "A real photo helps friends know you");
    LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL); col.setPadding(0, NUi.dp(26), 0, 0);

    FrameLayout wrap = new FrameLayout(c);
    FrameLayout ring = new FrameLayout(c);
    GradientDrawable rg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{0xFFFFC94A, 0xFFFF7A1A});
    rg.setShape(GradientDrawable.OVAL); ring.setBackground(rg);
    ring.setPadding(NUi.dp(4), NUi.dp(4), NUi.dp(4), NUi.dp(4));

    // Photo arrives as a data URL; decode the base64 part after the comma.
    Bitmap bm = null;
    // Only data URLs are decoded; the text after the first comma is taken as base64, and with no
    // comma the index becomes 0 so the whole string is decoded. Any failure or unreadable image
    // leaves bm null.
    try { if (photo.startsWith("data:")) { byte[] b = android.util.Base64.decode(photo.substring(photo.indexOf(',')+1), 0); bm = android.graphics.BitmapFactory.decodeByteArray(b, 0, b.length); } }
    catch (Exception e) { bm = null; }
    if (bm != null) {
      avImg = new ImageView(c); avImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
      avImg.setImageBitmap(bm); avImg.setBackground(NUi.oval(0xFFFFFFFF)); avImg.setClipToOutline(true);
      ring.addView(avImg, new FrameLayout.LayoutParams(-1, -1));
    } else {
      avEmo = NUi.tv(c, emoji, 60, 0xFF000000, false); avEmo.setGravity(Gravity.CENTER);
      avEmo.setBackground(NUi.oval(0xFFFFFFFF));
      ring.addView(avEmo, new FrameLayout.LayoutParams(-1, -1));
    }
    wrap.addView(ring, new FrameLayout.LayoutParams(NUi.dp(140), NUi.dp(140)));

    TextView cam = NUi.tv(c, "\uD83D\uDCF7", 18, 0xFF000000, false); cam.setGravity(Gravity.CENTER);
    GradientDrawable cg = new GradientDrawable(); cg.setShape(GradientDrawable.OVAL); cg.setColor(0xFFFFFFFF); cg.setStroke(NUi.dp(2), 0xFFFF9A1F);
    cam.setBackground(cg);
    wrap.addView(cam, new FrameLayout.LayoutParams(NUi.dp(40), NUi.dp(40), Gravity.BOTTOM|Gravity.RIGHT));
    // Both the avatar and the "Upload photo" pill open the picker; the new image comes back later
    // through apply() with a "photo" key.
    wrap.setOnClickListener(new ClickListener(this, 4, ""));
    col.addView(wrap, new LinearLayout.LayoutParams(NUi.dp(140), NUi.dp(140)));

    TextView up = NUi.tv(c, bm != null ? "Change photo" : "Upload photo", 15, 0xFFFF7A1A, true);
    up.setGravity(Gravity.CENTER); up.setPadding(NUi.dp(22), NUi.dp(10), NUi.dp(22), NUi.dp(10));
    GradientDrawable ug = new GradientDrawable(); ug.setColor(0x1AFF9A1F); ug.setCornerRadius(NUi.dp(20));
    up.setBackground(ug); up.setOnClickListener(new ClickListener(this, 4, ""));
    LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(-2, -2); ulp.topMargin = NUi.dp(22);
    col.addView(up, ulp);

    body.addView(col, new FrameLayout.LayoutParams(-1, -1));
  }

  private void stepName(Context c) {
    head("What's your name?", "This is how people will see you in rooms and chats");
    LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(NUi.dp(24), NUi.dp(28), NUi.dp(24), 0);
    nameIn = new EditText(c); nameIn.setSingleLine(true); nameIn.setText(name); nameIn.setHint("Your name");
    nameIn.setTextSize(18); nameIn.setTextColor(0xFF16233B); nameIn.setHintTextColor(0xFFB3AA9C);
    nameIn.setGravity(Gravity.CENTER);
    // Caps the text at 20 characters while typing, matching the "Max 20 letters" hint.
    nameIn.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(20) });
    GradientDrawable ib = new GradientDrawable(); ib.setColor(0xFFFFFFFF); ib.setCornerRadius(NUi.dp(16));
    ib.setStroke(NUi.dp(1), 0x22000000); nameIn.setBackground(ib);
    nameIn.setPadding(NUi.dp(16), NUi.dp(14), NUi.dp(16), NUi.dp(14));
    // Keeps the Next button's look in step with the text as it is typed, since draw() does not run
    // on each keystroke.
    nameIn.addTextChangedListener(new NameWatch(this));
    col.addView(nameIn, new LinearLayout.LayoutParams(-1, NUi.dp(56)));
    TextView hint = NUi.tv(c, "Max 20 letters", 12, 0xFF6B7890, false); hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, NUi.dp(10), 0, 0);
    col.addView(hint, new LinearLayout.LayoutParams(-1, -2));
    body.addView(col, new FrameLayout.LayoutParams(-1, -1));
    // Puts the cursor after any prefilled name.
    nameIn.setSelection(nameIn.getText().length());
    // Queues NPage.ShowKb on the field 250 ms later, after the new body has been added and laid
    // out.
    nameIn.postDelayed(new NPage.ShowKb(nameIn), 250);
  }

  private void stepRegion(Context c) {
    head("Where are you from?", "Choose your country / region");
    ScrollView sv = new ScrollView(c); sv.setVerticalScrollBarEnabled(false);
    LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(NUi.dp(16), NUi.dp(6), NUi.dp(16), NUi.dp(10));
    View sel = null;
    for (String[] cc : CC) {
      // Exact, case-sensitive match; apply() already upper-cases the stored code, so the matching
      // row gets the highlight, bold name and check mark.
      boolean on = cc[0].equals(country);
      LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(NUi.dp(14), 0, NUi.dp(14), 0);
      GradientDrawable rb = new GradientDrawable(); rb.setColor(on ? 0xFFFFF1DC : 0xFFFFFFFF);
      rb.setCornerRadius(NUi.dp(14)); if (on) rb.setStroke(NUi.dp(2), 0xFFFF9A1F); row.setBackground(rb);
      TextView fl = NUi.tv(c, NUi.flag(cc[0]), 24, 0xFF000000, false);
      row.addView(fl);
      TextView nm = NUi.tv(c, cc[1], 16, 0xFF16233B, on); nm.setPadding(NUi.dp(12), 0, 0, 0);
      row.addView(nm, new LinearLayout.LayoutParams(0, -2, 1f));
      if (on) row.addView(NUi.tv(c, "\u2713", 18, 0xFFFF7A1A, true));
      row.setOnClickListener(new ClickListener(this, 5, cc[0]));
      LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, NUi.dp(52)); rp.bottomMargin = NUi.dp(8);
      col.addView(row, rp);
      if (on) sel = row;
    }
    sv.addView(col);
    body.addView(sv, new FrameLayout.LayoutParams(-1, -1));
    // Posted because row positions are only known after layout; scrolling earlier would read a top
    // of 0.
    if (sel != null) { final ScrollView fsv = sv; sv.post(new ScrollToView(fsv, sel)); }
  }

  private View gCard(Context c, String g) {
    boolean male = g.equals("Male");
    boolean on = g.equals(gender);
    LinearLayout card = new LinearLayout(c); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER);
    GradientDrawable cg = new GradientDrawable(); cg.setColor(0xFFFFFFFF); cg.setCornerRadius(NUi.dp(22));
    // Accent color for a selected card: blue for Male, pink for Female, used for both its border
    // and label.
    int ok = male ? 0xFF2F86F6 : 0xFFFF4F93;
    cg.setStroke(NUi.dp(on?3:1), on ? ok : 0x18000000);
    card.setBackground(cg);
    TextView face = NUi.tv(c, male ? "\u2642" : "\u2640", 46, 0xFFFFFFFF, true); face.setGravity(Gravity.CENTER);
    GradientDrawable fb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      male ? new int[]{0xFF6CC3FF, 0xFF2F86F6} : new int[]{0xFFFF9CC8, 0xFFFF4F93});
    fb.setShape(GradientDrawable.OVAL); face.setBackground(fb);
    // The unselected face is dimmed only once some gender has been chosen; with none chosen both
    // stay fully opaque.
    if (!on && gender.length() > 0) face.setAlpha(0.45f);
    card.addView(face, new LinearLayout.LayoutParams(NUi.dp(86), NUi.dp(86)));
    TextView lab = NUi.tv(c, g, 17, on ? ok : 0xFF16233B, true);
    lab.setPadding(0, NUi.dp(12), 0, 0); card.addView(lab);
    card.setOnClickListener(new ClickListener(this, 6, g));
    return card;
  }

  private void stepGender(Context c) {
    head("Your gender", "Male or Female - it shows on your profile");
    LinearLayout row = new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(NUi.dp(20), NUi.dp(30), NUi.dp(20), 0);
    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, NUi.dp(190), 1f); lp1.rightMargin = NUi.dp(8);
    row.addView(gCard(c, "Male"), lp1);
    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, NUi.dp(190), 1f); lp2.leftMargin = NUi.dp(8);
    row.addView(gCard(c, "Female"), lp2);
    body.addView(row, new FrameLayout.LayoutParams(-1, -2));
  }

  private void stepAge(Context c) {
    head("How old are you?", "Choose your age");
    LinearLayout col = new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL); col.setPadding(0, NUi.dp(16), 0, 0);
    agePick = new NumberPicker(c); agePick.setMinValue(13); agePick.setMaxValue(80);
    // Stored ages outside 13..80 open at 20; age 0 from a fresh profile therefore shows 20.
    agePick.setValue(age < 13 || age > 80 ? 20 : age);
    agePick.setWrapSelectorWheel(false);
    // Keeps the picker's inner text field from taking focus, so the value changes only by
    // scrolling the wheel.
    agePick.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    try {
      // setTextColor and setTextSize on NumberPicker exist only from API 29; older devices keep
      // the default look, and the try block guards the call anyway.
      if (Build.VERSION.SDK_INT >= 29) { agePick.setTextColor(0xFF16233B); agePick.setTextSize(NUi.dp(26)); }
    } catch (Throwable t){}
    GradientDrawable pg = new GradientDrawable(); pg.setColor(0xFFFFFFFF); pg.setCornerRadius(NUi.dp(22));
    agePick.setBackground(pg);
    col.addView(agePick, new LinearLayout.LayoutParams(NUi.dp(160), NUi.dp(220)));
    TextView yrs = NUi.tv(c, "years", 15, 0xFF6B7890, false); yrs.setPadding(0, NUi.dp(12), 0, 0);
    col.addView(yrs);
    body.addView(col, new FrameLayout.LayoutParams(-1, -1));
  }

  /**
   * Carries one code and value from a control to tap(), so every control in the wizard shares a
   * single dispatch point.
   */
  static class ClickListener implements android.view.View.OnClickListener {
    final NOnboard owner; final int what; final String val;
    ClickListener(NOnboard o, int w, String v) { owner = o; what = w; val = v; }
    @Override public void onClick(View v) { owner.tap(what, val); }
  }
  static class ScrollToView implements Runnable {
    final android.widget.ScrollView sv; final View row;
    ScrollToView(android.widget.ScrollView s, View r) { sv = s; row = r; }
    @Override public void run() {
      // Places the selected row about a third of the way down: with a top of 800 and a height of
      // 900 it scrolls to 500, while rows near the top need no scroll.
      int t = row.getTop() - sv.getHeight()/3;
      if (t > 0) sv.scrollTo(0, t);
    }
  }
  static class NameWatch implements android.text.TextWatcher {
    final NOnboard owner;
    NameWatch(NOnboard o) { owner = o; }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    /**
     * Passes a trimmed, non-empty check to btn, so a name of only spaces keeps the grey look.
     */
    @Override public void afterTextChanged(android.text.Editable s) { owner.btn(s.toString().trim().length() > 0, "Next"); }
  }
  static class InsetsPad implements Runnable {
    final NOnboard owner;
    InsetsPad(NOnboard o) { owner = o; }
    @Override public void run() {
      // The two values from NPage.need become the top and bottom padding of the content column.
      int[] v = NPage.need(owner);
      owner.box.setPadding(0, v[0], 0, v[1]);
    }
  }
  // Swallows taps so they don't reach views underneath.
  static class Eat implements android.view.View.OnClickListener {
    @Override public void onClick(View v) {}
  }
}
