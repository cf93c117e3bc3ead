/*
 * Builds a full-screen sign-in overlay with three stacked pages that show one at a time: a landing
 * page, a phone-number page and a password page. MainActivity calls open() to reset and reveal it
 * and close() to hide it, and show() moves between pages. Every button and every keyboard Done
 * action goes through small listener classes into tap() with an action code. The phone page checks
 * the digits against the selected country and stores the normalized number in ph. The password
 * page then sends ph to Account.login or Account.signup depending on up, and AuthDone either closes
 * the overlay or shows the error.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;

/** Native sign-in overlay: landing page (Google), phone-number page and password page.
 *  Log in / sign up are handed to Account. */
public class NLogin extends FrameLayout {

    /**
     * The hosting activity, used to start Google sign-in, to receive back presses made on the
     * landing page, and to reach shell after a successful login.
     */
    final MainActivity act;

    /**
     * The three page containers are overlapping siblings in this FrameLayout; show() sets each
     * one's visibility so only the requested page is VISIBLE.
     */
    private final FrameLayout landing;   // hero + Google button + terms
    private final FrameLayout phonePg;   // phone-number entry page
    private final FrameLayout pwPg;      // password page (log in or create account)
    /**
     * Each page's inner column; setInsets pads these columns rather than the pages themselves.
     */
    private final LinearLayout landCol;
    private final LinearLayout phoneCol;
    private final LinearLayout pwCol;

    /**
     * err belongs to the phone page and err2 to the password page, so each page shows only its own
     * messages.
     */
    private final TextView err;
    private final TextView err2;
    private final EditText phone;
    private final EditText pw;
    private final EditText name;         // shown only in sign-up mode
    private final TextView goBtn;
    private final TextView swap;
    private final TextView pwSub;

    /**
     * Flipped by open() and by the swap link (action 5); setMode() must run after any change so
     * the labels and the name box follow it.
     */
    private boolean up = false;   // false = log in (phone + password), true = sign up (phone + password + name)
    /**
     * Set by submit() before a request and cleared by answer(), open() and close(); while it is
     * true, further submits return at once.
     */
    private boolean busy = false;
    /**
     * India numbers are stored as the bare 10 digits; other countries get the dial code prepended,
     * with no plus sign.
     */
    private String ph = "";       // the phone number carried from the phone page to the password page

    /**
     * Index into CC, changed only through setCountry so the label and the length filter stay in
     * step.
     */
    private int sel = 0;                 // selected CC index
    private TextView ccTv;               // the tappable flag + dial-code label
    /**
     * Read by onBack() to step back exactly one page.
     */
    private int page = 0;                 // 0 = landing, 1 = phone, 2 = phone-number password
    static final int INK = 0xFF2B2418;
    static final int RED = 0xFFD93025;
    static final int YEL = 0xFFFDC000;
    static final int MUTE = 0xFF9A9A9A;
    static final int WRAP = FrameLayout.LayoutParams.WRAP_CONTENT;
    static final int MATCH = FrameLayout.LayoutParams.MATCH_PARENT;

    // Country codes: ISO2|dial|name. IN is first = default.
    static final String[] CC = new String[]{
        "IN|91|India","PK|92|Pakistan","BD|880|Bangladesh","NP|977|Nepal","LK|94|Sri Lanka",
        "AF|93|Afghanistan","AE|971|United Arab Emirates","SA|966|Saudi Arabia","QA|974|Qatar",
        "KW|965|Kuwait","OM|968|Oman","BH|973|Bahrain","AL|355|Albania","DZ|213|Algeria",
        "AS|1684|American Samoa","AD|376|Andorra","AO|244|Angola","AI|1264|Anguilla",
        "AG|1268|Antigua and Barbuda","AR|54|Argentina","AM|374|Armenia","AW|297|Aruba",
        "AU|61|Australia","AT|43|Austria","AZ|994|Azerbaijan","BS|1242|Bahamas","BB|1246|Barbados",
        "BY|375|Belarus","BE|32|Belgium","BZ|501|Belize","BJ|229|Benin","BM|1441|Bermuda",
        "BT|975|Bhutan","BO|591|Bolivia","BA|387|Bosnia and Herzegovina","BW|267|Botswana",
        "BR|55|Brazil","VG|1284|British Virgin Islands","BN|673|Brunei","BG|359|Bulgaria",
        "BF|226|Burkina Faso","BI|257|Burundi","KH|855|Cambodia","CM|237|Cameroon","CA|1|Canada",
        "CV|238|Cape Verde","KY|1345|Cayman Islands","CF|236|Central African Republic","TD|235|Chad",
        "CL|56|Chile","CN|86|China","CO|57|Colombia","KM|269|Comoros","CG|242|Congo",
        "CK|682|Cook Islands","CR|506|Costa Rica","HR|385|Croatia","CU|53|Cuba","CY|357|Cyprus",
        "CZ|420|Czechia","CD|243|DR Congo","DK|45|Denmark","DJ|253|Djibouti","DM|1767|Dominica",
        "DO|1809|Dominican Republic","EC|593|Ecuador","EG|20|Egypt","SV|503|El Salvador",
        "GQ|240|Equatorial Guinea","ER|291|Eritrea","EE|372|Estonia","SZ|268|Eswatini",
        "ET|251|Ethiopia","FJ|679|Fiji","FI|358|Finland","FR|33|France","GF|594|French Guiana",
        "PF|689|French Polynesia","GA|241|Gabon","GM|220|Gambia","GE|995|Georgia","DE|49|Germany",
        "GH|233|Ghana","GI|350|Gibraltar","GR|30|Greece","GL|299|Greenland","GD|1473|Grenada",
        "GP|590|Guadeloupe","GU|1671|Guam","GT|502|Guatemala","GN|224|Guinea","GW|245|Guinea-Bissau",
        "GY|592|Guyana","HT|509|Haiti","HN|504|Honduras","HK|852|Hong Kong","HU|36|Hungary",
        "IS|354|Iceland","ID|62|Indonesia","IR|98|Iran","IQ|964|Iraq","IE|353|Ireland",
        "IL|972|Israel","IT|39|Italy","CI|225|Ivory Coast","JM|1876|Jamaica","JP|81|Japan",
        "JO|962|Jordan","KZ|7|Kazakhstan","KE|254|Kenya","KI|686|Kiribati","XK|383|Kosovo",
        "KG|996|Kyrgyzstan","LA|856|Laos","LV|371|Latvia","LB|961|Lebanon","LS|266|Lesotho",
        "LR|231|Liberia","LY|218|Libya","LI|423|Liechtenstein","LT|370|Lithuania","LU|352|Luxembourg",
        "MO|853|Macao","MG|261|Madagascar","MW|265|Malawi","MY|60|Malaysia","MV|960|Maldives",
        "ML|223|Mali","MT|356|Malta","MQ|596|Martinique","MR|222|Mauritania","MU|230|Mauritius",
        "MX|52|Mexico","MD|373|Moldova","MC|377|Monaco","MN|976|Mongolia","ME|382|Montenegro",
        "MS|1664|Montserrat","MA|212|Morocco","MZ|258|Mozambique","MM|95|Myanmar","NA|264|Namibia",
        "NR|674|Nauru","NL|31|Netherlands","NC|687|New Caledonia","NZ|64|New Zealand","NI|505|Nicaragua",
        "NE|227|Niger","NG|234|Nigeria","KP|850|North Korea","MK|389|North Macedonia","NO|47|Norway",
        "PW|680|Palau","PS|970|Palestine","PA|507|Panama","PG|675|Papua New Guinea","PY|595|Paraguay",
        "PE|51|Peru","PH|63|Philippines","PL|48|Poland","PT|351|Portugal","PR|1787|Puerto Rico",
        "RE|262|Reunion","RO|40|Romania","RU|7|Russia","RW|250|Rwanda","KN|1869|Saint Kitts and Nevis",
        "LC|1758|Saint Lucia","VC|1784|Saint Vincent","WS|685|Samoa","SM|378|San Marino",
        "ST|239|Sao Tome and Principe","SN|221|Senegal","RS|381|Serbia","SC|248|Seychelles",
        "SL|232|Sierra Leone","SG|65|Singapore","SK|421|Slovakia","SI|386|Slovenia",
        "SB|677|Solomon Islands","SO|252|Somalia","ZA|27|South Africa","KR|82|South Korea",
        "SS|211|South Sudan","ES|34|Spain","SD|249|Sudan","SR|597|Suriname","SE|46|Sweden",
        "CH|41|Switzerland","SY|963|Syria","TW|886|Taiwan","TJ|992|Tajikistan","TZ|255|Tanzania",
        "TH|66|Thailand","TL|670|Timor-Leste","TG|228|Togo","TO|676|Tonga","TT|1868|Trinidad and Tobago",
        "TN|216|Tunisia","TR|90|Turkey","TM|993|Turkmenistan","TC|1649|Turks and Caicos",
        "VI|1340|US Virgin Islands","UG|256|Uganda","UA|380|Ukraine","GB|44|United Kingdom",
        "US|1|United States","UY|598|Uruguay","UZ|998|Uzbekistan","VU|678|Vanuatu","VA|379|Vatican City",
        "VE|58|Venezuela","VN|84|Vietnam","YE|967|Yemen","ZM|260|Zambia","ZW|263|Zimbabwe"
    };

    /**
     * Builds a flag emoji from a two-letter code by mapping A..Z onto consecutive code points
     * starting at 0x1F1E6, one per letter; "IN" gives offsets 8 and 13. Input that is not exactly
     * two characters yields an empty string, so the label just lacks a flag. Expects uppercase
     * letters, as every CC entry uses.
     */
    static String flag(String cc) {
        if (cc == null || cc.length() != 2) return "";
        int a = 0x1F1E6, b = cc.charAt(0) - 'A', c = cc.charAt(1) - 'A';
        return new String(Character.toChars(a + b)) + new String(Character.toChars(a + c));
    }
    /**
     * Turns a code point beyond the 16-bit range into a String, since a single char cannot hold
     * it.
     */
    static String cp(int codePoint) { return new String(Character.toChars(codePoint)); }
    /**
     * Picks the default country index: network country first, then SIM country, then the device
     * locale, each accepted only if it is exactly two characters long. The code is upper-cased
     * before matching. If no CC entry starts with it followed by a bar, index 0 (India) is
     * returned.
     */
    int detectCountry() {
        String want = "";
        try { TelephonyManager tm =
            (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The telephony calls sit inside try so that any exception falls through to the locale
            // lookup.
            if (tm != null) { want = tm.getNetworkCountryIso(); if (want == null || want.length() != 2) want = tm.getSimCountryIso(); } }
        catch (Exception ignored) { want = ""; }
        if (want == null || want.length() != 2) want = Locale.getDefault().getCountry();
        want = (want != null ? want : "").toUpperCase(Locale.US);
        // Matching on the ISO prefix plus the bar, not the dial code, keeps countries that share a
        // dial code apart, such as KZ and RU (both 7) or CA and US (both 1); the first match wins.
        for (int i = 0; i < CC.length; i++) if (CC[i].startsWith(want + "|")) return i;
        return 0;  // default IN
    }
    /**
     * Splits an entry on the bar, escaped because split takes a regex. For example "GB|44|United
     * Kingdom" becomes ["GB", "44", "United Kingdom"].
     */
    String[] cc(int i) { return CC[i].split("\\|"); }  // [iso,dial,name]

    /**
     * Applies country index i: stores it in sel, relabels the dial-code tap target and replaces
     * the phone field's length limit (10 for India, 13 otherwise). It writes to ccTv and phone, so
     * it must not run before both exist.
     */
    void setCountry(int i) {
        sel = i; String[] p = cc(i);
        ccTv.setText(flag(p[0]) + "  +" + p[1] + "  ⌄");
        // phone length follows the chosen country (India = 10)
        phone.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(p[0].equals("IN") ? 10 : 13) });
        // A new filter does not shorten text already typed, so a longer number is cut here; 12
        // digits entered under another country become the first 10 when switching to India.
        if (phone.getText().length() > (p[0].equals("IN") ? 10 : 13))
            phone.setText(phone.getText().subSequence(0, p[0].equals("IN") ? 10 : 13));
        // err is still null during the constructor's first call, hence the guard.
        if (err != null) err.setText("");
    }
    /**
     * Builds the dialog labels in CC order, so the row index the dialog reports to Pick is
     * directly a CC index. A failure to show the dialog is swallowed and the selection stays
     * unchanged.
     */
    void pickCountry() {
        String[] names = new String[CC.length];
        for (int i = 0; i < CC.length; i++) { String[] p = cc(i); names[i] = flag(p[0]) + "  " + p[2] + "  (+" + p[1] + ")"; }
        try { new AlertDialog.Builder(getContext()).setTitle("Select country")
            .setItems(names, new Pick(this)).show(); }
        catch (Exception e) {}
    }

    /**
     * Builds all three pages once, adding them in the order landing, phone, password; they overlap
     * fully and only visibility decides which is seen. NUi.init runs first because NUi.dp and
     * NUi.tv are used throughout.
     */
    public NLogin(Context c, final MainActivity a) {
        super(c); this.act = a; NUi.init(c);
        // Clickable so that taps on empty parts of the overlay are consumed instead of reaching
        // views underneath.
        setClickable(true); setBackgroundColor(0xFFFAFAFA);

        // ── PAGE 0: landing — hero, Google button, (hidden) phone button, terms ──
        landing = new FrameLayout(c);
        landing.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ 0xFF6A1F7E, 0xFF4A1E96, 0xFF2E1470, 0xFF3A1568 }));
        // NRise fills the landing page behind landCol, which is added after it and is therefore
        // drawn on top.
        NRise rise = new NRise(c);
        landing.addView(rise, new LayoutParams(MATCH, MATCH));
        landCol = new LinearLayout(c); landCol.setOrientation(LinearLayout.VERTICAL);
        landCol.setGravity(Gravity.CENTER_HORIZONTAL);
        landCol.setPadding(NUi.dp(24), NUi.dp(70), NUi.dp(24), NUi.dp(28));
        landing.addView(landCol, new LayoutParams(MATCH, MATCH));

        ImageView logo = new ImageView(c); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A missing or undecodable logo leaves the image view empty rather than failing
        // construction.
        Bitmap lb = loadLogo(c); if (lb != null) logo.setImageBitmap(lb);
        landCol.addView(logo, new LinearLayout.LayoutParams(NUi.dp(110), NUi.dp(110)));
        TextView brand = NUi.tv(c, "Lannodor", 32, 0xFFF3E6FF, false);
        LinearLayout.LayoutParams bL = new LinearLayout.LayoutParams(WRAP, WRAP);
        bL.topMargin = NUi.dp(14); landCol.addView(brand, bL);
        TextView tag = NUi.tv(c, "Meet new friends and join live party.", 16, 0xFFE6D6F5, false);
        tag.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tL = new LinearLayout.LayoutParams(WRAP, WRAP);
        tL.topMargin = NUi.dp(8); landCol.addView(tag, tL);

        // The zero-height view with weight 1 absorbs leftover height, pushing the buttons and
        // terms toward the bottom.
        landCol.addView(new View(c), new LinearLayout.LayoutParams(1, 0, 1f)); // spacer → CTAs near bottom

        // Google = solid white pill + G logo
        TextView gbtn = NUi.tv(c, "G   Sign in with Google", 17, 0xFF2B2B2B, true);
        gbtn.setGravity(Gravity.CENTER); gbtn.setBackground(NUi.rect(0xFFFFFFFF, 30));
        // Action 1 makes tap() call act.googleStart().
        gbtn.setOnClickListener(new Go(this, 1));
        landCol.addView(gbtn, new LinearLayout.LayoutParams(MATCH, NUi.dp(52)));

        // divider + "Or sign in with"
        LinearLayout orRow = new LinearLayout(c); orRow.setGravity(Gravity.CENTER_VERTICAL);
        View l1 = new View(c); l1.setBackgroundColor(0x66FFFFFF);
        View l2 = new View(c); l2.setBackgroundColor(0x66FFFFFF);
        orRow.addView(l1, new LinearLayout.LayoutParams(0, 1, 1f));
        TextView ortx = NUi.tv(c, "Or sign in with", 14, 0xFFFFFFFF, false); ortx.setPadding(NUi.dp(14),0,NUi.dp(14),0);
        orRow.addView(ortx);
        orRow.addView(l2, new LinearLayout.LayoutParams(0, 1, 1f));
        LinearLayout.LayoutParams orL = new LinearLayout.LayoutParams(MATCH, WRAP);
        orL.topMargin = NUi.dp(26); landCol.addView(orRow, orL);  // hidden — CTA directly below
        // Laid out but GONE, so it takes no space; setting it VISIBLE would restore the divider in
        // place.
        orRow.setVisibility(View.GONE);

        // phone button (hidden)
        TextView callBtn = NUi.tv(c, cp(128241), 26, 0xFF000000, false);
        callBtn.setGravity(Gravity.CENTER); callBtn.setBackground(NUi.oval(0xFFFFFFFF));
        // Action 2 makes tap() open the phone page directly.
        callBtn.setOnClickListener(new Go(this, 2));
        LinearLayout.LayoutParams clL = new LinearLayout.LayoutParams(NUi.dp(58), NUi.dp(58));
        clL.topMargin = NUi.dp(18); landCol.addView(callBtn, clL);
        callBtn.setVisibility(View.GONE);

        TextView terms = NUi.tv(c, "Sign in means you agree to Terms of Service, Privacy Policy and Community Policy", 12.5f, 0xB3FFFFFF, false);
        terms.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams trL = new LinearLayout.LayoutParams(WRAP, WRAP);
        trL.topMargin = NUi.dp(22); landCol.addView(terms, trL);
        addView(landing, new LayoutParams(MATCH, MATCH));

        // ── PAGE 1: phone number entry ────────────────────────────────────────
        phonePg = new FrameLayout(c); phonePg.setBackgroundColor(0xFFFAFAFA);
        phoneCol = new LinearLayout(c); phoneCol.setOrientation(LinearLayout.VERTICAL);
        phonePg.addView(phoneCol, new LayoutParams(MATCH, MATCH));
        // backTo 0 makes this page's back arrow return to the landing page.
        header(c, phoneCol, "Sign In with Phone", 0);
        TextView q = NUi.tv(c, "Enter phone number", 26, 0xFF333333, false);
        LinearLayout.LayoutParams qL = new LinearLayout.LayoutParams(WRAP, WRAP); qL.topMargin = NUi.dp(40); qL.gravity = Gravity.CENTER_HORIZONTAL;
        phoneCol.addView(q, qL);
        // phone input row: [+91 ⌄] │ [Phone Number]
        LinearLayout pr = new LinearLayout(c); pr.setGravity(Gravity.CENTER_VERTICAL); pr.setPadding(NUi.dp(4),0,NUi.dp(4),0);
        ccTv = NUi.tv(c, "", 20, 0xFF222222, false); ccTv.setPadding(0,NUi.dp(10),NUi.dp(4),NUi.dp(10));
        ccTv.setOnClickListener(new OpenPick(this));
        pr.addView(ccTv);
        View vsep = new View(c); vsep.setBackgroundColor(0xFFDDDDDD);
        LinearLayout.LayoutParams vL = new LinearLayout.LayoutParams(1, NUi.dp(18)); vL.leftMargin=NUi.dp(12); vL.rightMargin=NUi.dp(12);
        pr.addView(vsep, vL);
        phone = new EditText(c); phone.setHint("Phone Number"); phone.setHintTextColor(0xFFC4C4C4); phone.setTextColor(0xFF222222);
        phone.setTextSize(20); phone.setSingleLine(true); phone.setBackground(null);
        // Number-only keyboard, but tap(3) still strips any non-digit before validating.
        phone.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Starting limit only; setCountry replaces it a few lines below with the detected
        // country's limit.
        phone.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
        phone.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the phone keyboard behaves like tapping Next (action 3).
        phone.setOnEditorActionListener(new Ime(this, 3));
        pr.addView(phone, new LinearLayout.LayoutParams(0, NUi.dp(50), 1f));
        // Placed after ccTv and phone are built, since setCountry writes to both.
        setCountry(detectCountry());  // default from network/SIM country or locale
        LinearLayout.LayoutParams prL = new LinearLayout.LayoutParams(MATCH, WRAP); prL.topMargin = NUi.dp(34); prL.leftMargin=NUi.dp(24); prL.rightMargin=NUi.dp(24);
        phoneCol.addView(pr, prL);
        View ln = new View(c); ln.setBackgroundColor(0xFFE2E2E2);
        LinearLayout.LayoutParams lnL = new LinearLayout.LayoutParams(MATCH, 1); lnL.leftMargin=NUi.dp(24); lnL.rightMargin=NUi.dp(24);
        phoneCol.addView(ln, lnL);
        err = NUi.tv(c, "", 14, RED, false);
        LinearLayout.LayoutParams errL = new LinearLayout.LayoutParams(WRAP, WRAP); errL.topMargin = NUi.dp(10); errL.leftMargin=NUi.dp(26);
        phoneCol.addView(err, errL);
        TextView nxt = NUi.tv(c, "Next", 19, 0xFFFFFFFF, false);
        nxt.setGravity(Gravity.CENTER); nxt.setBackground(NUi.rect(YEL, 30));
        // Action 3 validates the number and, if it passes, moves to the password page.
        nxt.setOnClickListener(new Go(this, 3));
        LinearLayout.LayoutParams nxtL = new LinearLayout.LayoutParams(MATCH, NUi.dp(54));
        nxtL.topMargin = NUi.dp(22); nxtL.leftMargin=NUi.dp(24); nxtL.rightMargin=NUi.dp(24);
        phoneCol.addView(nxt, nxtL);
        phoneCol.addView(new View(c), new LinearLayout.LayoutParams(1, 0, 1f));
        TextView or2 = NUi.tv(c, "Or sign in with", 14, MUTE, false);
        LinearLayout.LayoutParams o2L = new LinearLayout.LayoutParams(WRAP, WRAP); o2L.gravity=Gravity.CENTER_HORIZONTAL; phoneCol.addView(or2, o2L);
        TextView gb2 = NUi.tv(c, "G", 24, 0xFFEA5A5A, true);
        gb2.setGravity(Gravity.CENTER);
        GradientDrawable gc = new GradientDrawable();
        gc.setShape(GradientDrawable.OVAL); gc.setColor(0xFFFFFFFF); gc.setStroke(NUi.dp(1.5f), 0xFFEA8A8A);
        // Same action as the landing page's Google button.
        gb2.setBackground(gc); gb2.setOnClickListener(new Go(this, 1));
        LinearLayout.LayoutParams g2L = new LinearLayout.LayoutParams(NUi.dp(50), NUi.dp(50));
        g2L.gravity=Gravity.CENTER_HORIZONTAL; g2L.topMargin=NUi.dp(14); g2L.bottomMargin=NUi.dp(34); phoneCol.addView(gb2, g2L);
        addView(phonePg, new LayoutParams(MATCH, MATCH));

        // ── PAGE 2: password (log in or create account) ──────────────────────
        pwPg = new FrameLayout(c); pwPg.setBackgroundColor(0xFFFAFAFA);
        pwCol = new LinearLayout(c); pwCol.setOrientation(LinearLayout.VERTICAL);
        pwPg.addView(pwCol, new LayoutParams(MATCH, MATCH));
        // backTo 2 maps to action 7, so this back arrow returns to the phone page rather than the
        // landing page.
        header(c, pwCol, "Sign In with Phone", 2);
        pwSub = NUi.tv(c, "Enter password", 26, 0xFF333333, false);
        LinearLayout.LayoutParams wL = new LinearLayout.LayoutParams(WRAP, WRAP); wL.topMargin = NUi.dp(40); wL.gravity = Gravity.CENTER_HORIZONTAL;
        pwCol.addView(pwSub, wL);
        // display name — only used when creating an account
        name = box(c, "Display name", 24); name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        pwCol.addView(name, boxLp(30));
        // Capped at 64 characters by the box filter; sign-up also requires at least 6 in submit().
        pw = box(c, "Your password", 64);
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pw.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the password keyboard submits (action 4).
        pw.setOnEditorActionListener(new Ime(this, 4));
        pwCol.addView(pw, boxLp(14));
        err2 = NUi.tv(c, "", 14, RED, false);
        LinearLayout.LayoutParams e2L = new LinearLayout.LayoutParams(WRAP, WRAP); e2L.topMargin = NUi.dp(10); e2L.leftMargin=NUi.dp(26);
        pwCol.addView(err2, e2L);
        goBtn = NUi.tv(c, "Log in", 19, 0xFFFFFFFF, false);
        goBtn.setGravity(Gravity.CENTER); goBtn.setBackground(NUi.rect(YEL, 30));
        goBtn.setOnClickListener(new Go(this, 4));
        LinearLayout.LayoutParams goL = new LinearLayout.LayoutParams(MATCH, NUi.dp(54));
        goL.topMargin = NUi.dp(18); goL.leftMargin=NUi.dp(24); goL.rightMargin=NUi.dp(24);
        pwCol.addView(goBtn, goL);
        swap = NUi.tv(c, "New here? Create account", 15, 0xFF6A3FC0, true);
        swap.setPadding(NUi.dp(12),NUi.dp(12),NUi.dp(12),NUi.dp(12));
        // Action 5 switches between log in and sign up without leaving the page.
        swap.setOnClickListener(new Go(this, 5));
        LinearLayout.LayoutParams swL = new LinearLayout.LayoutParams(WRAP, WRAP); swL.gravity=Gravity.CENTER_HORIZONTAL; swL.topMargin=NUi.dp(10);
        pwCol.addView(swap, swL);
        addView(pwPg, new LayoutParams(MATCH, MATCH));

        // Starts on the landing page but hidden; only open() makes the overlay visible.
        show(0); setVisibility(GONE);
    }

    /** A shared "header" strip used on pages 1 and 2 (back arrow + centered title). */
    private void header(Context c, LinearLayout col, String title, final int backTo) {
        // Builds a 56dp bar with a back arrow on the left, the title centered and a 1px rule
        // beneath. backTo 0 gives action 6 (landing); any other value gives action 7 (phone page).
        FrameLayout h = new FrameLayout(c);
        TextView back = NUi.tv(c, "‹", 38, 0xFF222222, false); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(new Go(this, backTo == 0 ? 6 : 7));
        FrameLayout.LayoutParams bk = new FrameLayout.LayoutParams(NUi.dp(56), NUi.dp(56)); bk.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL; h.addView(back, bk);
        TextView t = NUi.tv(c, title, 19, 0xFF111111, false);
        FrameLayout.LayoutParams tt = new FrameLayout.LayoutParams(WRAP, WRAP); tt.gravity = Gravity.CENTER; h.addView(t, tt);
        col.addView(h, new LinearLayout.LayoutParams(MATCH, NUi.dp(56)));
        View rule = new View(c); rule.setBackgroundColor(0xFFEAEAEA);
        col.addView(rule, new LinearLayout.LayoutParams(MATCH, 1));
    }
    /**
     * Creates a single-line, rounded, outlined field limited to maxLen characters; callers set the
     * input type and listeners afterward.
     */
    private EditText box(Context c, String hint, int maxLen) {
        EditText e = new EditText(c); e.setHint(hint); e.setHintTextColor(0xFFB5B5B5); e.setTextColor(0xFF222222);
        e.setTextSize(18); e.setSingleLine(true); e.setPadding(NUi.dp(16),0,NUi.dp(16),0);
        e.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen) });
        GradientDrawable gd = new GradientDrawable(); gd.setColor(0xFFFFFFFF); gd.setCornerRadius(NUi.dp(14));
        gd.setStroke(NUi.dp(1), 0xFFE2E2E2); e.setBackground(gd); return e;
    }
    /**
     * Shared layout for boxed fields: full width minus 24dp side margins, 54dp tall, with the
     * given top gap in dp.
     */
    private LinearLayout.LayoutParams boxLp(int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, NUi.dp(54));
        p.topMargin = NUi.dp(topDp); p.leftMargin=NUi.dp(24); p.rightMargin=NUi.dp(24); return p;
    }

    /**
     * Reads the logo from the app assets; any exception, such as a missing asset, returns null.
     */
    private static Bitmap loadLogo(Context c) {
        try { InputStream in = c.getAssets().open("lannodor_logo.webp"); Bitmap b = BitmapFactory.decodeStream(in); in.close(); return b; }
        catch (Exception e) { return null; }
    }

    /**
     * Resets transient state and shows the overlay on the landing page. A mode of "up" selects
     * sign-up; any other value, including null, selects log in. preName fills the display name
     * only when the field is empty, so a name typed earlier is kept. bringToFront places the
     * overlay above its sibling views.
     */
    void open(String mode, String preName) {
        busy = false; goBtn.setAlpha(1f); err.setText(""); err2.setText("");
        if (preName != null && preName.length() > 0 && name.getText().length() == 0) name.setText(preName);
        up = "up".equals(mode); setMode(); show(0); setVisibility(VISIBLE); bringToFront();
    }
    /**
     * Clears only the password; the phone number, chosen country and display name carry over to
     * the next open().
     */
    void close() { hideKb(); setVisibility(GONE); pw.setText(""); busy = false; }
    /**
     * top and bottom are pixel insets added to the base dp padding. The landing column's top
     * becomes 56dp plus the inset, replacing the 70dp set in the constructor.
     */
    void setInsets(int top, int bottom) {
        // keep the logo/CTAs clear of the notch (top) + the bottom nav bar
        landCol.setPadding(NUi.dp(24), NUi.dp(56) + top, NUi.dp(24), NUi.dp(28) + bottom);
        phoneCol.setPadding(0, top, 0, bottom);
        pwCol.setPadding(0, top, 0, bottom);
    }
    /**
     * Steps back one page; on the landing page it instead posts UiTask code 1 to the activity's UI
     * thread.
     */
    void onBack() {
        if (page == 2) show(1); else if (page == 1) show(0); else
            act.runOnUiThread(new UiTask(act, 1, null));
    }

    /**
     * A missing input method service or any exception is ignored, so hiding the keyboard never
     * blocks navigation.
     */
    private void hideKb() { try {
        InputMethodManager im = (InputMethodManager)
            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) im.hideSoftInputFromWindow(getWindowToken(), 0);
    } catch (Exception ignored) {} }

    // ---- internals ---------------------------------------------------------
    void show(int pg) {
        hideKb();   // never leave the keyboard with the page
        // Set before the animation starts, so onBack sees the new page at once.
        page = pg;
        landing.setVisibility(pg == 0 ? VISIBLE : GONE);
        phonePg.setVisibility(pg == 1 ? VISIBLE : GONE);
        pwPg.setVisibility(pg == 2 ? VISIBLE : GONE);
        // Fades the new page in over 220ms; pages 1 and 2 also slide in from 40dp to the right,
        // while the landing page only fades.
        View shown = pg == 1 ? phonePg : pg == 2 ? pwPg : landing;
        shown.setAlpha(0f); shown.setTranslationX(pg == 0 ? 0 : NUi.dp(40));
        shown.animate().alpha(1f).translationX(0).setDuration(220).start();
    }

    /**
     * Applies up to every mode-dependent label and clears err2, so an error from one mode does not
     * linger after switching.
     */
    void setMode() {
        name.setVisibility(up ? VISIBLE : GONE);   // display name only when creating
        pw.setHint(up ? "At least 6 characters" : "Your password");
        pwSub.setText(up ? "Create account" : "Enter password");
        goBtn.setText(up ? "Create account" : "Log in");
        swap.setText(up ? "Already have an account? Log in" : "New here? Create account");
        err2.setText("");
    }

    /** Single-listener router: 1=google 2=phone 3=next 4=go 5=swap 6=back(landing) 7=back(phone). */
    void tap(int a) {
        if (a == 1) { act.googleStart(); return; }
        if (a == 2) { show(1); return; }
        // Normalizes and checks the number. India "98765-43210" becomes the digits "9876543210",
        // which is exactly 10, so ph = "9876543210". UK "07700 900123" becomes "07700900123", then
        // "7700900123" after the zero is dropped; that is 10 digits, inside 7..13, so ph =
        // "447700900123".
        if (a == 3) {
            String d = phone.getText().toString().replaceAll("\\D", "");
            String[] p = cc(sel); boolean ind = p[0].equals("IN");
            if (ind && d.length() != 10) { err.setText("Enter a 10-digit phone number."); return; }
            // The loop removes every leading zero, not just one.
            if (!ind) { while (d.startsWith("0")) d = d.substring(1);          // drop trunk 0
                        if (d.length() < 7 || d.length() > 13) { err.setText("Enter a valid phone number."); return; } }
            err.setText("");
            ph = ind ? d : (p[1] + d);      // dial code prefixed for non-India
            // setMode runs before show(2) so the password page opens with labels that match the
            // current mode.
            setMode(); show(2); return;
        }
        if (a == 4) { submit(); return; }
        // Switching mode keeps whatever password has already been typed.
        if (a == 5) { up = !up; setMode(); return; }
        if (a == 6) { show(0); return; }
        if (a == 7) { show(1); return; }
    }

    /**
     * Reports validation and request errors on the password page only.
     */
    private void fail(String m) { err2.setText(m); }

    /**
     * Checks run in order: display name (sign-up only), then empty password, then a 6-character
     * minimum (sign-up only). The first failing check sets err2 and stops. Log in has no minimum
     * length. Once the checks pass, busy is set and the button dimmed until AuthDone reports back
     * through answer().
     */
    void submit() {
        if (busy) return;
        // The name is trimmed, but the password is sent exactly as typed, spaces included.
        String n  = up ? name.getText().toString().trim() : "";
        String pa = pw.getText().toString();
        if (up && n.length() == 0)  { fail("Enter a display name."); return; }
        if (pa.length() == 0)       { fail(up ? "Choose a password." : "Enter your password."); return; }
        if (up && pa.length() < 6)  { fail("Password must be at least 6 characters."); return; }
        err2.setText(""); busy = true; goBtn.setAlpha(.6f);
        if (up) Account.signup(ph, pa, n, new AuthDone(this));
        else    Account.login(ph, pa, new AuthDone(this));
    }

    /**
     * Callback for both Account.login and Account.signup; it holds the overlay as an explicit
     * field rather than being an inner class.
     */
    static class AuthDone implements Account.Done {
        final NLogin owner; AuthDone(NLogin o) { owner = o; }
        @Override
        public void done(final Account.Result r) {
            // On success, answer("") closes the overlay, then the shell is started if the activity
            // has one. On failure an empty error string is replaced with a generic message, so the
            // error line is never left blank.
            if (r.ok) {
                owner.busy = false; owner.goBtn.setAlpha(1f); owner.answer("");
                if (owner.act.shell != null) owner.act.shell.startJava();
            } else owner.answer(r.error.length() > 0 ? r.error : "Could not log in. Try again.");
        }
    }
    /**
     * Always clears busy and restores the button. A null or empty message means success and closes
     * the overlay; anything else is shown on the password page.
     */
    void answer(String m) { busy = false; goBtn.setAlpha(1f); if (m == null || m.length() == 0) close(); else fail(m); }

    /**
     * One listener class for every button, carrying the action code that tap() dispatches on.
     */
    static class Go implements View.OnClickListener {
        final NLogin owner; final int action; Go(NLogin o, int a) { owner = o; action = a; }
        @Override
        public void onClick(View v) { owner.tap(action); }
    }
    /**
     * Opens the country dialog when the dial-code label is tapped.
     */
    static class OpenPick implements View.OnClickListener {
        final NLogin owner; OpenPick(NLogin o) { owner = o; }
        @Override
        public void onClick(View v) { owner.pickCountry(); }
    }
    /**
     * w is the tapped row index, which equals the CC index because pickCountry builds the list in
     * CC order.
     */
    static class Pick implements DialogInterface.OnClickListener {
        final NLogin owner; Pick(NLogin o) { owner = o; }
        @Override
        public void onClick(DialogInterface d, int w) { owner.setCountry(w); }
    }
    /**
     * Maps the keyboard's Done action to a tap() code and returns true to consume it; any other
     * action returns false, leaving the default handling in place.
     */
    static class Ime implements TextView.OnEditorActionListener {
        final NLogin owner; final int action;
        Ime(NLogin o, int a) { owner = o; action = a; }
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
            if (actionId == EditorInfo.IME_ACTION_DONE) { owner.tap(action); return true; }
            return false;
        }
    }
}
