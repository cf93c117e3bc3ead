/*
 * Builds the Me page as a vertical layout: a thin header strip sits above a scroll view whose
 * inner list is cleared and refilled on every bind call from a JSON object holding a "me" profile.
 * bind stacks a profile tile, an ID row, three counters and two rounded cards of menu rows. row
 * picks each row's click listener from its English label, while tr changes only the shown text,
 * according to the static LANG. The last bound page and its data are kept in static fields, so
 * again() can later rebuild the page by posting to it. Showing the page resets the scroll to the
 * top, while a rebind keeps the current offset.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

/** Me page: header strip, profile tile, ID row, three stats and two menu cards. */
public class NMe extends LinearLayout {
  /**
   * Set once in the constructor and handed to the NClick, CpOpen and FamOpen listeners that rows
   * and counters create.
   */
  private final NativeShell shell;
  /**
   * bind empties this strip on every call with profile data but adds nothing back into it.
   */
  private final FrameLayout header;
  /**
   * Its offset is reset to 0 whenever the page becomes visible, but preserved across a bind.
   */
  private final ScrollView scroll;
  /**
   * Everything below the header lives here; bind removes all children before rebuilding, so
   * nothing piles up across binds.
   */
  private final LinearLayout list;
  
  // Height of the header strip in dp.
  static final int ME_HEAD_H = 8;
  /**
   * These hold the latest page to call bind and the data it was given. Both are written at the
   * start of bind, before any null check, and read by Again when it runs. Both stay null until the
   * first bind.
   */
  static volatile NMe inst; static volatile org.json.JSONObject lastS;

  /**
   * Only builds the empty frame; nothing is shown until bind runs.
   */
  public NMe(Context c, NativeShell sh) {
    super(c);
    com.lannodor.app.NUi.shrink(this, 0.88f);
    this.shell = sh;
    setOrientation(VERTICAL);
    header = new FrameLayout(c);
    // -1 is MATCH_PARENT, so the header spans the full width at a fixed 8dp height.
    addView(header, new LayoutParams(-1, com.lannodor.app.NUi.dp((float)8)));
    scroll = new ScrollView(c);
    scroll.setVerticalScrollBarEnabled(false);
    // Fill viewport stretches list to at least the visible height even when its rows are shorter.
    scroll.setFillViewport(true);
    list = new LinearLayout(c); list.setOrientation(VERTICAL);
    // Width matches the scroll view and height wraps the content, so the list can grow past the
    // screen and scroll.
    scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
    // Zero height with weight 1 gives the scroll view all the vertical space left after the 8dp
    // header.
    addView(scroll, new LayoutParams(-1, 0, 1f));
  }

  // Reset the scroll to top every time Me opens.
  static class Top implements Runnable {
    /**
     * Holds the scroll view so the reset can run later from the view's message queue.
     */
    final ScrollView sv; Top(ScrollView s) { sv = s; }
    public void run() { sv.scrollTo(0, 0); }
  }
  /**
   * Fires when this view or an ancestor changes visibility; only the VISIBLE case acts.
   */
  @Override protected void onVisibilityChanged(android.view.View v, int visibility) {
    super.onVisibilityChanged(v, visibility);
    // Scrolls at once and then again through post, so the top position also holds after work
    // already queued on the view has run.
    if (visibility == VISIBLE && scroll != null) {
      scroll.scrollTo(0, 0);
      scroll.post(new Top(scroll));
    }
  }

  /**
   * Builds one tappable counter cell: a large bold number over a smaller grey label, both centred.
   * num arrives as ready text from bind. kind goes to NClick with code 10, so each cell's tap
   * carries which counter it was, for example "followers".
   */
  private View stat(Context c, String num, String label, final String kind) {
    LinearLayout t = new LinearLayout(c); t.setOrientation(VERTICAL); t.setGravity(Gravity.CENTER);
    t.setPadding(0, com.lannodor.app.NUi.dp((float)6), 0, com.lannodor.app.NUi.dp((float)6));
    TextView n = com.lannodor.app.NUi.tv(c, num, 27, 0xFF16233B, true); t.addView(n);
    TextView l = com.lannodor.app.NUi.tv(c, label, 16, 0xFF6B7890, false);
    l.setPadding(0, com.lannodor.app.NUi.dp((float)6), 0, 0); t.addView(l);
    t.setOnClickListener(new NClick(shell, 10, kind, null, false));
    return t;
  }

  /** Full-width menu row: icon, label, optional value view and chevron. */
  private View row(Context c, String ic, final String label, android.view.View right, boolean extra, boolean bigGap) {
    // Row height is 55dp, or 60dp with a 17dp top margin when bigGap is set; bigGap rows also skip
    // the bottom divider. right, when non-null, sits between the stretched label and the chevron.
    LinearLayout r = new LinearLayout(c);
    r.setOrientation(HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(com.lannodor.app.NUi.dp((float)14), 0, com.lannodor.app.NUi.dp((float)10), 0);
    LayoutParams rp = new LayoutParams(-1, com.lannodor.app.NUi.dp(bigGap ? 60f : 55f));
    if (bigGap) rp.topMargin = com.lannodor.app.NUi.dp((float)17);
    r.setLayoutParams(rp);
    NIcon g = new NIcon(c, ic, 0xFF2357BC, 28); r.addView(g);
    // Only the displayed text goes through tr. label itself stays English because the listener
    // choice below compares against English strings, so rows open the same pages in every
    // language.
    TextView l = com.lannodor.app.NUi.tv(c, tr(label), 18, 0xFF16233B, false);
    l.setPadding(com.lannodor.app.NUi.dp((float)13), 0, 0, 0);
    // Zero width with weight 1 lets the label take all free space, pushing the value view and
    // chevron to the right edge.
    r.addView(l, new LayoutParams(0, -2, 1f));
    if (right != null) r.addView(right);
    NIcon ch = new NIcon(c, "chev", 0xFFBDB4A6, 20); r.addView(ch);
    // The first matching label wins. Medal, Feedback and Invite Friends share PgOpen with the keys
    // "medal", "fb" and "inv"; Store and My Items share StoreOpen with "store" and "myi". Any
    // label not listed falls through to NClick code 15 with "row", the label and extra, so extra
    // only affects such rows.
    if (label.equals("Wallet"))
      r.setOnClickListener(new NClick(shell, 7, null, null, false));
    else if (label.equals("Level"))
      r.setOnClickListener(new NClick(shell, 13, null, null, false));
    else if (label.equals("Medal") || label.equals("Invite Friends") || label.equals("Feedback"))
      r.setOnClickListener(new PgOpen(label.equals("Medal") ? "medal" : (label.equals("Feedback") ? "fb" : "inv")));
    else if (label.equals("Royal Crown"))
      r.setOnClickListener(new PgOpen("royal"));
    else if (label.equals("Store") || label.equals("My Items"))
      r.setOnClickListener(new StoreOpen(label.equals("Store") ? "store" : "myi"));
    else if (label.equals("Settings") || label.equals("Language"))
      r.setOnClickListener(new SetOpen(label.equals("Settings") ? "settings" : "lang"));
    else if (label.equals("CP"))
      r.setOnClickListener(new CpOpen(shell));
    else if (label.equals("Family"))
      r.setOnClickListener(new FamOpen(shell));
    else if (label.equals("Coin Seller"))
      r.setOnClickListener(new SellerOpen());
    else
      r.setOnClickListener(new NClick(shell, 15, "row", label, extra));
    // Flat rows get a 1px bottom line from DividerBg; every row of a card carries it, including
    // the last.
    if (!bigGap) r.setBackground(new DividerBg());
    return r;
  }

  /** Plain right-side value text (e.g. "English"). */
  private View valueText(Context c, String v) {
    // Grey text at size 17; the only caller passes the langName field.
    return com.lannodor.app.NUi.tv(c, v, 17, 0xFF6B7890, false);
  }

  /** Coin icon plus the coin balance. */
  private View walletValue(Context c, org.json.JSONObject me) {
    // The coin is an empty 22dp view whose background is NUi.coinBg over a blue oval, followed by
    // the balance text.
    LinearLayout w = new LinearLayout(c);
    w.setOrientation(HORIZONTAL); w.setGravity(Gravity.CENTER_VERTICAL);
    View dollar = new View(c);
    dollar.setBackground(com.lannodor.app.NUi.coinBg(c, com.lannodor.app.NUi.oval(0xFF2357BC)));
    w.addView(dollar, new LayoutParams(com.lannodor.app.NUi.dp(22), com.lannodor.app.NUi.dp(22)));
    // A missing "coins" key gives optString's empty string, so the balance text is then a single
    // space.
    TextView bal = com.lannodor.app.NUi.tv(c, " " + me.optString("coins"), 18, 0xFF6B7890, false);
    w.addView(bal);
    return w;
  }

  // Maps an English label to the Hindi or Bengali text for the current LANG; English and
  // labels without a row pass through unchanged. The lookup map is built once from all tables.
  static String LANG = "en";
  /**
   * Returns null for null input, and the input unchanged when LANG is neither "hi" nor "bn".
   * Otherwise it returns column 1 for "hi" or column 2 for "bn" of the matching row; for example,
   * with LANG "bn", tr("Store") returns column 2 of the Store row. Matching is exact and
   * case-sensitive.
   */
  static String tr(String s){ if(s==null) return s; final int i="hi".equals(LANG)?1:("bn".equals(LANG)?2:0); if(i==0) return s;
    // MAP is built on the first non-English call and never rebuilt. The tables are scanned TR,
    // TR2, TR3 in order and an existing key is never replaced, so the first row wins: "Following"
    // appears in both TR and TR3, and the TR row is the one used.
    if(MAP==null){ java.util.HashMap<String,String[]> m=new java.util.HashMap<String,String[]>(); for(String[][] set: new String[][][]{TR, TR2, TR3}) for(int j=0;j<set.length;j++) if(!m.containsKey(set[j][0])) m.put(set[j][0], set[j]); MAP=m; }
    // A string with no row comes back unchanged, so untranslated labels still show in English.
    String[] row=MAP.get(s); return row!=null?row[i]:s;
  }
  /**
   * Maps each English key to its whole row; stays null until tr first needs it.
   */
  private static HashMap<String,String[]> MAP=null;
  /**
   * Each row holds English, Hindi and Bengali in that order, matching the column indexes tr uses.
   * A row shorter than three entries would make tr throw for that language.
   */
  static final String[][] TR = {
	{"Moment", "मोमेंट", "মোমেন্ট"},
	{"Wallet", "वॉलेट", "ওয়ালেট"},
	{"My Items", "मेरे आइटम", "আমার আইটেম"},
	{"Level", "लेवल", "লেভেল"},
	{"Medal", "मेडल", "মেডেল"},
	{"Gift Star", "गिफ्ट स्टार", "গিফট স্টার"},
	{"Your photo gift", "आपका फोटो गिफ्ट", "আপনার ছবির গিফট"},
	{"Royal Crown", "रॉयल क्राउन", "রয়্যাল ক্রাউন"},
	{"Invite Friends", "दोस्तों को बुलाएँ", "বন্ধুদের আমন্ত্রণ"},
	{"Store", "स्टोर", "স্টোর"},
	{"CP", "CP", "CP"},
	{"Family", "फैमिली", "ফ্যামিলি"},
	{"Coin Seller", "कॉइन सेलर", "কয়েন সেলার"},
	{"Language", "भाषा", "ভাষা"},
	{"Feedback", "फ़ीडबैक", "ফিডব্যাক"},
	{"Settings", "सेटिंग्स", "সেটিংস"},
	{"Followers", "फॉलोअर्स", "ফলোয়ার"},
	{"Following", "फॉलोइंग", "ফলোয়িং"},
	{"Visitors", "विज़िटर", "ভিজিটর"},
	{"View or edit your profile", "प्रोफ़ाइल देखें या बदलें", "প্রোফাইল দেখুন বা বদলান"},
	{"Posts", "पोस्ट", "পোস্ট"},
	{"Earn Coins", "कॉइन कमाएँ", "কয়েন আয়"},
	{"Me", "मैं", "আমি"},
	{"Home", "होम", "হোম"},
	{"Moments", "मोमेंट्स", "মোমেন্টস"},
	{"Message", "मैसेज", "মেসেজ"}
  };
  /**
   * Merged into MAP after TR, so a key here loses to TR on a clash.
   */
  static final String[][] TR2 = {
	{"Follow", "फ़ॉलो", "ফলো"},
	{"Follow back", "फ़ॉलो बैक", "ফলো ব্যাক"},
    {"CP Center", "CP सेंटर", "CP সেন্টার"},
    {"Profile", "प्रोफ़ाइल", "প্রোফাইল"},
    {"About Me", "मेरे बारे में", "আমার সম্পর্কে"},
    {"Bio", "बायो", "বায়ো"},
    {"Hometown", "गृहनगर", "নিজের শহর"},
    {"Birthday", "जन्मदिन", "জন্মদিন"},
    {"Chat", "चैट", "চ্যাট"},
    {"Account", "अकाउंट", "অ্যাকাউন্ট"},
    {"Clean Cache", "कैश साफ़ करें", "ক্যাশ পরিষ্কার করুন"},
    {"Log out", "लॉग आउट", "লগ আউট"},
    {"Privacy Settings", "प्राइवेसी सेटिंग्स", "প্রাইভেসি সেটিংস"},
    {"Push Notification", "पुश नोटिफिकेशन", "পুশ নোটিফিকেশন"},
    {"Blocked List", "ब्लॉक सूची", "ব্লক তালিকা"},
    {"Comment Restriction", "कमेंट पाबंदी", "মন্তব্যে বিধিনিষেধ"},
    {"Messages Permission", "मैसेज की अनुमति", "বার্তার অনুমতি"},
    {"Save Video Restriction", "वीडियो सेव पाबंदी", "ভিডিও সেভ বিধিনিষেধ"},
    {"OK", "ठीक है", "ঠিক আছে"},
    {"No blocked users", "कोई ब्लॉक यूज़र नहीं", "কোনো ব্লক করা ব্যবহারকারী নেই"},
    {"UnBlock", "अनब्लॉक", "আনব্লক"},
    {"Log in again with the same account to get your profile back.", "उसी अकाउंट से दोबारा लॉग इन करें, आपकी प्रोफ़ाइल वापस आ जाएगी।", "একই অ্যাকাউন্টে আবার লগ ইন করলে আপনার প্রোফাইল ফিরে পাবেন।"},
    {"The Me page and the bottom bar change to this language.", "Me पेज, सेटिंग्स, प्रोफ़ाइल और नीचे की बार इसी भाषा में बदलेंगे।", "Me পেজ, সেটিংস, প্রোফাইল এবং নিচের বার এই ভাষায় বদলে যাবে।"}
  };
  /**
   * Merged last, so its rows apply only where TR and TR2 have no row with the same English key.
   */
  static final String[][] TR3 = {
	{"Mine", "मेरा", "আমার"},
	{"Popular", "लोकप्रिय", "জনপ্রিয়"},
	{"Recently", "हाल ही में", "সাম্প্রতিক"},
	{"Tap to open your room", "अपना रूम खोलने के लिए टैप करें", "আপনার রুম খুলতে ট্যাপ করুন"},
	{"Notification", "सूचनाएँ", "বিজ্ঞপ্তি"},
	{"Comments", "कमेंट्स", "মন্তব্য"},
	{"Likes", "लाइक्स", "লাইক"},
	{"Matches", "मैच", "ম্যাচ"},
	{"Lucky Games", "लकी गेम्स", "লাকি গেমস"},
	{"Board Games", "बोर्ड गेम्स", "বোর্ড গেমস"},
	{"Number of Mic", "माइक की संख्या", "মাইকের সংখ্যা"},
	{"Lock", "लॉक", "লক"},
	{"Admin", "एडमिन", "অ্যাডমিন"},
	{"Clear comments history", "कमेंट हिस्ट्री साफ़ करें", "মন্তব্যের ইতিহাস মুছুন"},
	{"Cancel", "रद्द करें", "বাতিল"},
	{"Gifts", "गिफ्ट्स", "গিফট"},
	{"Lucky", "लकी", "লাকি"},
	{"Event", "इवेंट", "ইভেন্ট"},
	{"Country", "देश", "দেশ"},
	{"Royal Vault", "रॉयल वॉल्ट", "রয়্যাল ভল্ট"},
	{"Recharge", "रिचार्ज", "রিচার্জ"},
	{"Send", "भेजें", "পাঠান"},
	{"Room Name", "रूम का नाम", "রুমের নাম"},
	{"Announcement", "घोषणा", "ঘোষণা"},
	{"Kick History", "निकालने का इतिहास", "কিক ইতিহাস"},
	{"Room Support", "रूम सपोर्ट", "রুম সাপোর্ট"},
	{"Accept", "स्वीकार करें", "গ্রহণ করুন"},
	{"Add", "जोड़ें", "যোগ করুন"},
	{"Adjust photo", "फोटो सेट करें", "ছবি ঠিক করুন"},
	{"Block", "ब्लॉक करें", "ব্লক করুন"},
	{"Choose number of mic", "माइक की संख्या चुनें", "মাইকের সংখ্যা বেছে নিন"},
	{"Claim", "पाएँ", "নিন"},
	{"Convert diamonds?", "डायमंड बदलें?", "ডায়মন্ড বদলাবেন?"},
	{"Current Diamonds", "मौजूदा डायमंड", "বর্তমান ডায়মন্ড"},
	{"Decline", "अस्वीकार करें", "প্রত্যাখ্যান করুন"},
	{"Delete", "हटाएँ", "মুছুন"},
	{"Drag to move, zoom to fit", "खिसकाएँ और ज़ूम करके सेट करें", "টেনে সরান, জুম করে ঠিক করুন"},
	{"Enter password", "पासवर्ड डालें", "পাসওয়ার্ড দিন"},
	{"Enter phone number", "फ़ोन नंबर डालें", "ফোন নম্বর দিন"},
	{"Exchange Diamonds to Coins", "डायमंड को कॉइन में बदलें", "ডায়মন্ড কয়েনে বদলান"},
	{"Exchange diamonds to coins", "डायमंड को कॉइन में बदलें", "ডায়মন্ড কয়েনে বদলান"},
	{"Exit", "बाहर निकलें", "বেরিয়ে যান"},
	{"Gender", "लिंग", "লিঙ্গ"},
	{"Invite your CP", "अपने CP को बुलाएँ", "আপনার CP কে আমন্ত্রণ জানান"},
	{"Joined", "जुड़े", "যোগ দিয়েছেন"},
	{"Later", "बाद में", "পরে"},
	{"Leaving so soon?", "इतनी जल्दी जा रहे हैं?", "এত তাড়াতাড়ি চলে যাচ্ছেন?"},
	{"Log in", "लॉग इन", "লগ ইন"},
	{"Max 20 letters", "ज़्यादा से ज़्यादा 20 अक्षर", "সর্বাধিক ২০ অক্ষর"},
	{"Meet new friends and join live party.", "नए दोस्त बनाएँ और लाइव पार्टी में जुड़ें।", "নতুন বন্ধু বানান এবং লাইভ পার্টিতে যোগ দিন।"},
	{"New here? Create account", "नए हैं? अकाउंट बनाएँ", "নতুন? অ্যাকাউন্ট খুলুন"},
	{"Next", "आगे", "পরবর্তী"},
	{"Nobody is waiting in the room right now.", "अभी रूम में कोई इंतज़ार नहीं कर रहा।", "এই মুহূর্তে রুমে কেউ অপেক্ষা করছে না।"},
	{"Not set", "सेट नहीं है", "সেট করা নেই"},
	{"Official", "आधिकारिक", "অফিসিয়াল"},
	{"Online", "ऑनलाइन", "অনলাইন"},
	{"Or sign in with", "या इससे साइन इन करें", "অথবা এর মাধ্যমে সাইন ইন করুন"},
	{"Profile Modify", "प्रोफ़ाइल बदलें", "প্রোফাইল পরিবর্তন"},
	{"Ranking", "रैंकिंग", "\u09b0\u200d\u09cd\u09af\u09be\u0999\u09cd\u0995\u09bf\u0982"},
	{"Recharge Methods", "रिचार्ज के तरीके", "রিচার্জের উপায়"},
	{"Record", "रिकॉर्ड", "রেকর্ড"},
	{"Remove", "हटाएँ", "সরান"},
	{"Remove photo", "फोटो हटाएँ", "ছবি সরান"},
	{"Report", "रिपोर्ट करें", "রিপোর্ট করুন"},
	{"Retry", "दोबारा कोशिश करें", "আবার চেষ্টা করুন"},
	{"Rules", "नियम", "নিয়ম"},
	{"Save", "सेव करें", "সেভ করুন"},
	{"Skip", "छोड़ें", "এড়িয়ে যান"},
	{"Special Offer", "खास ऑफ़र", "বিশেষ অফার"},
	{"Stay", "रुकें", "থাকুন"},
	{"Submit", "जमा करें", "জমা দিন"},
	{"Talk to the seller to get coins", "कॉइन पाने के लिए सेलर से बात करें", "কয়েন পেতে বিক্রেতার সাথে কথা বলুন"},
	{"Tap to choose a photo from your phone", "फ़ोन से फोटो चुनने के लिए टैप करें", "ফোন থেকে ছবি বাছতে ট্যাপ করুন"},
	{"This week countdown", "इस हफ़्ते का काउंटडाउन", "এই সপ্তাহের কাউন্টডাউন"},
	{"Try again", "फिर से कोशिश करें", "আবার চেষ্টা করুন"},
	{"Unlock", "अनलॉक", "আনলক"},
	{"Using", "इस्तेमाल में", "ব্যবহারে"},
	{"Why are you reporting this account?", "आप इस अकाउंट की रिपोर्ट क्यों कर रहे हैं?", "আপনি কেন এই অ্যাকাউন্ট রিপোর্ট করছেন?"},
	{"Choose photo", "फोटो चुनें", "ছবি বাছুন"},
	{"📷 Choose photo", "📷 फोटो चुनें", "📷 ছবি বাছুন"},
	{"Sign in with Google", "Google से साइन इन करें", "Google দিয়ে সাইন ইন করুন"},
	{"Greedy Baby", "Greedy Baby", "Greedy Baby"},
	{"Following", "फ़ॉलोइंग", "ফলোয়িং"},
	{"Search", "खोजें", "খুঁজুন"}
  };
  /**
   * ColorDrawable that paints only a 1px line in the bottom pixel row of its bounds, from left to
   * right, so the rest of the row's area shows nothing.
   */
  static class DividerBg extends ColorDrawable {
    DividerBg() { super(0); }
    /**
     * Overrides draw entirely, so the color passed to super is never painted; a new Paint is
     * created on every draw.
     */
    public void draw(Canvas canvas) {
      Paint p = new Paint();
      p.setColor(0xFFE3E8F2);
      Rect b = getBounds();
      canvas.drawRect(b.left, b.bottom - 1, b.right, b.bottom, p);
    }
  }
  /** Opens the Medal, Feedback, Royal Crown or Invite page. */
  static final class PgOpen implements android.view.View.OnClickListener {
    /**
     * Any key other than "medal", "fb" or "royal" opens InvCtl, which is how the "inv" key from
     * row is handled.
     */
    final String key; PgOpen(String k) { key = k; }
    public void onClick(android.view.View v) { if(key.equals("medal")) MedalCtl.open(); else if(key.equals("fb")) FbCtl.open(); else if(key.equals("royal")) RoyalCtl.open(); else InvCtl.open(); }
  }
  /** Opens the Store page on a given tab. */
  static final class StoreOpen implements android.view.View.OnClickListener {
    /**
     * key is the tab passed to StoreCtl.open: "store" or "myi", as chosen by row.
     */
    final String key; StoreOpen(String k) { key = k; }
    public void onClick(android.view.View v) { StoreCtl.open(key); }
  }
  /** Opens the Settings/Language page. */
  static final class SetOpen implements android.view.View.OnClickListener {
    /**
     * pg is "settings" or "lang", as chosen by row, and is passed straight to SetCtl.open.
     */
    final String pg; SetOpen(String p) { pg = p; }
    public void onClick(android.view.View v) { SetCtl.open(pg); }
  }
  /** Opens the CP page. */
  static final class CpOpen implements android.view.View.OnClickListener {
    /**
     * Keeps the shell so the tap can call openCp on it.
     */
    final NativeShell shell; CpOpen(NativeShell s) { shell = s; }
    public void onClick(android.view.View v) { shell.openCp(); }
  }
  /** Opens the Family page. */
  static final class FamOpen implements android.view.View.OnClickListener {
    final NativeShell shell; FamOpen(NativeShell s) { shell = s; }
    /**
     * Always passes an empty string to openFamily.
     */
    public void onClick(android.view.View v) { shell.openFamily(""); }
  }
  /** Opens the coin-seller center. */
  static final class SellerOpen implements android.view.View.OnClickListener {
    /**
     * Holds no state; the tap calls the static SellerCtl.open.
     */
    public void onClick(android.view.View v) { SellerCtl.open(); }
  }
  /** Medal image, or null when there is none. */
  private View medalValue(Context c, String url) {
    // A null or empty url returns null, so the Medal row then gets no value view; bind passes ""
    // when medalImg is missing.
    if (url == null || url.length() == 0) return null;
    ImageView im = new ImageView(c);
    im.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // NImg receives a single-item url array and an 80dp size, while the view itself is laid out at
    // 40dp square.
    NImg.load(im, new String[]{ url }, com.lannodor.app.NUi.dp((float)80));
    im.setLayoutParams(new LayoutParams(com.lannodor.app.NUi.dp((float)40), com.lannodor.app.NUi.dp((float)40)));
    return im;
  }

  /** Seller tag plus the short stock count. */
  private View sellerValue(Context c) {
    // Seller tag followed by SellerCtl.stock() formatted by SellerCtl.shortNum, with a leading
    // space as separator.
    LinearLayout r = new LinearLayout(c); r.setOrientation(HORIZONTAL);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.addView(new NSellerTag(c, 20));
    r.addView(com.lannodor.app.NUi.tv(c, " " + SellerCtl.shortNum(SellerCtl.stock()), 15, 0xFF6B7890, false));
    return r;
  }

  /**
   * Bold orange text on a pale yellow gradient running left to right, with 14dp rounded corners;
   * bind uses it for the Earn Coins hint on the Invite Friends row.
   */
  private View chipValue(Context c, String text) {
    TextView t = com.lannodor.app.NUi.tv(c, text, 13, 0xFFB35A00, true);
    t.setPadding(com.lannodor.app.NUi.dp((float)10), com.lannodor.app.NUi.dp((float)4), com.lannodor.app.NUi.dp((float)10), com.lannodor.app.NUi.dp((float)4));
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFFFFF0C2, 0xFFFFD98A});
    g.setCornerRadius(com.lannodor.app.NUi.dp((float)14));
    t.setBackground(g);
    return t;
  }
  /** Level badge for the given level. */
  private View levelValue(Context c, int lv) { return new NLv(c, lv, 24); }

  /** Rebinds the page with the last data, posted to the page's thread. */
  static final class Again implements Runnable { public void run() { NMe m = inst; org.json.JSONObject s = lastS; if (m != null && s != null) m.bind(s); } }
  /**
   * Does nothing before the first bind. Again reads inst and lastS only when it runs, so it
   * rebinds the newest page with the newest data even if bind ran again in between, and it skips
   * the rebind when either is null.
   */
  static void again() { NMe m = inst; if (m != null) m.post(new Again()); }

  /**
   * Rebuilds the whole list from s's "me" object. It edits views directly, so it belongs on the
   * page's thread, which is why again posts rather than calling it.
   */
  public void bind(org.json.JSONObject s) {
    // inst and lastS are stored before the null check, so again() later retries with this same
    // object even when it had no "me". Both maybeLoad calls run on every bind.
    Context c = getContext(); inst = this; lastS = s; SellerCtl.maybeLoad(); OfficialCtl.maybeLoad();
    JSONObject me = s.optJSONObject("me");
    // LANG is refreshed only when profile data exists; a bind without "me" keeps the previous
    // language.
    if(me!=null) LANG = SetCtl.lang();
    // relabel runs even for a bind without "me", and any exception from it is ignored so the
    // rebuild still proceeds.
    try{shell.relabel();}catch(Exception __){}
    // Without "me", the previous content stays on screen untouched.
    if (me == null) return;
    header.removeAllViews();
    // Remember the scroll offset; restored after rebuilding the list below.
    final int savedScrollY = scroll.getScrollY();
    list.removeAllViews();

    // Profile tile: avatar + name/bio + chevron — opens Edit Profile.
    LinearLayout pr = new LinearLayout(c);
    pr.setOrientation(HORIZONTAL); pr.setGravity(Gravity.CENTER_VERTICAL);
    pr.setPadding(com.lannodor.app.NUi.dp((float)12), com.lannodor.app.NUi.dp((float)6), com.lannodor.app.NUi.dp((float)12), com.lannodor.app.NUi.dp((float)6));
    FrameLayout ah = new FrameLayout(c);
    ah.setBackground(com.lannodor.app.NUi.oval(-1));
    ah.setPadding(com.lannodor.app.NUi.dp((float)3), com.lannodor.app.NUi.dp((float)3), com.lannodor.app.NUi.dp((float)3), com.lannodor.app.NUi.dp((float)3));
    // The avatar is 70 in size with "@me" as its source. The 3dp padding on each side of the 76dp
    // white oval frame (70 + 3 + 3) leaves a white ring around it.
    NAvatar av = new NAvatar(c, 70, -1); av.set(new String[]{"@me"}, me.optString("emoji"), 7, -1);
    ah.addView(av);
    pr.addView(ah, new LayoutParams(com.lannodor.app.NUi.dp((float)76), com.lannodor.app.NUi.dp((float)76)));
    LinearLayout pi = new LinearLayout(c); pi.setOrientation(VERTICAL);
    pi.setPadding(com.lannodor.app.NUi.dp((float)14), 0, 0, 0);
    TextView nm = com.lannodor.app.NUi.tv(c, me.optString("name"), 27, 0xFF16233B, true);
    nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END); pi.addView(nm);
    String bio = me.optString("bio");
    // An empty or missing bio falls back to the translated prompt.
    TextView bv = com.lannodor.app.NUi.tv(c, bio.length() > 0 ? bio : tr("View or edit your profile"), 17, 0xFF6B7890, false);
    bv.setSingleLine(true); bv.setEllipsize(TextUtils.TruncateAt.END);
    bv.setPadding(0, com.lannodor.app.NUi.dp((float)6), 0, 0); pi.addView(bv);
    pr.addView(pi, new LayoutParams(0, -2, 1f));
    NIcon chev = new NIcon(c, "chev", 0xFF16233B, 24); pr.addView(chev);
    // A tap anywhere on the tile goes to NClick with code 9.
    pr.setOnClickListener(new NClick(shell, 9, null, null, false));
    list.addView(pr);
    // Turn clipping off on up to three ancestors so the avatar decoration may overflow the tile.
    try { ViewParent pv = pr.getParent(); int up = 0; while (pv instanceof ViewGroup && up < 3) { ((ViewGroup)pv).setClipChildren(false); ((ViewGroup)pv).setClipToPadding(false); pv = pv.getParent(); up++; } } catch (Throwable __) {}
    // ID chip + copy · gender/age pill · seller tag · official tag · country flag.
    {
      LinearLayout ir = new LinearLayout(c);
      ir.setOrientation(HORIZONTAL); ir.setGravity(Gravity.CENTER_VERTICAL);
      ir.setPadding(com.lannodor.app.NUi.dp((float)14), com.lannodor.app.NUi.dp((float)6), com.lannodor.app.NUi.dp((float)12), com.lannodor.app.NUi.dp((float)8));
      // One container, so the whole chip is tappable for copy.
      final String rawId = me.optString("id"); final String copyId = OfficialCtl.displayId(rawId, Api.sid());
      LinearLayout idBox = new LinearLayout(c); idBox.setOrientation(HORIZONTAL); idBox.setGravity(Gravity.CENTER_VERTICAL);
      GradientDrawable idBg = new GradientDrawable();
      // 0x0F000000 is black at about 6% alpha (15 of 255), giving a faint grey backing.
      idBg.setColor(0x0F000000); idBg.setCornerRadius(com.lannodor.app.NUi.dp((float)14)); idBox.setBackground(idBg);
      idBox.setPadding(com.lannodor.app.NUi.dp((float)3), com.lannodor.app.NUi.dp((float)3), com.lannodor.app.NUi.dp((float)10), com.lannodor.app.NUi.dp((float)3));
      TextView idTag = com.lannodor.app.NUi.tv(c, "ID", 11, 0xFFFFFFFF, true);
      idTag.setGravity(Gravity.CENTER);
      GradientDrawable ibg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF3B76E1, 0xFF2357BC});
      ibg.setCornerRadius(com.lannodor.app.NUi.dp((float)11)); idTag.setBackground(ibg);
      idTag.setPadding(com.lannodor.app.NUi.dp((float)7), 0, com.lannodor.app.NUi.dp((float)7), 0);
      // The "ID" tag has a fixed 22dp height, while its width wraps its text plus 7dp padding on
      // each side.
      idBox.addView(idTag, new LinearLayout.LayoutParams(-2, com.lannodor.app.NUi.dp((float)22)));
      TextView idNum = com.lannodor.app.NUi.tv(c, copyId, 15, 0xFF2357BC, true);
      idNum.setPadding(com.lannodor.app.NUi.dp((float)7), 0, 0, 0); idNum.setLetterSpacing(0.04f); idBox.addView(idNum);
      NIcon copy = new NIcon(c, "copy", 0xFF9A9186, 16);
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(com.lannodor.app.NUi.dp((float)16), com.lannodor.app.NUi.dp((float)16));
      cp.leftMargin = com.lannodor.app.NUi.dp((float)7); idBox.addView(copy, cp);
      idBox.setOnClickListener(new NClick(shell, 15, "copy", "1", false));
      ir.addView(idBox);
      String gnd = me.optString("gender"); String age = me.optString("age");
      // The pill is added when either field is non-empty, so a user with only an age still gets
      // one.
      if (gnd.length() > 0 || age.length() > 0) {
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, com.lannodor.app.NUi.dp((float)20));
        pp.leftMargin = com.lannodor.app.NUi.dp((float)8);
        ir.addView(com.lannodor.app.NUi.genderPill(c, gnd, age), pp);
      }
      // Checks the shown user's raw id; this is separate from amSeller, which gates the Coin
      // Seller row below.
      if (SellerCtl.isSeller(me.optString("id"))) {
        NSellerTag st = new NSellerTag(c, 20);
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(-2, -2);
        stp.leftMargin = com.lannodor.app.NUi.dp((float)8); ir.addView(st, stp);
      }
      // An empty tag means no official badge is added.
      String otag = OfficialCtl.tagOf(me.optString("id"), Api.sid());
      if (otag.length() > 0) {
        NOfficialTag ot = new NOfficialTag(c, 20, otag);
        LinearLayout.LayoutParams otp = new LinearLayout.LayoutParams(-2, -2);
        otp.leftMargin = com.lannodor.app.NUi.dp((float)6);
        ir.addView(ot, otp);
      }
      // NUi.flag maps the country field; an empty result adds nothing to the row.
      String flag = NUi.flag(me.optString("country"));
      if (flag.length() > 0) {
        TextView fl = com.lannodor.app.NUi.tv(c, flag, 17, 0xFF000000, false);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2);
        fp.leftMargin = com.lannodor.app.NUi.dp((float)8);
        ir.addView(fl, fp);
      }
      list.addView(ir);
    }

    // 3 stats; cached user counts win over the values in "me".
    LinearLayout st = new LinearLayout(c); st.setOrientation(HORIZONTAL);
    st.setPadding(0, com.lannodor.app.NUi.dp((float)8), 0, com.lannodor.app.NUi.dp((float)14));
    // A cached count of zero or more is used, and a negative one falls back to the "me" value,
    // which optInt makes 0 when the key is missing. For example, count("followers") returning -1
    // with me.followers 42 shows "42". count is called twice per cell.
    st.addView(stat(c, String.valueOf(UsersData.count("followers") >= 0 ? UsersData.count("followers") : me.optInt("followers")), tr("Followers"), "followers"), new LayoutParams(0, -2, 1f));
    st.addView(stat(c, String.valueOf(UsersData.count("following") >= 0 ? UsersData.count("following") : me.optInt("following")), tr("Following"), "following"), new LayoutParams(0, -2, 1f));
    st.addView(stat(c, String.valueOf(UsersData.count("visitors") >= 0 ? UsersData.count("visitors") : me.optInt("visitors")), tr("Visitors"), "visitors"), new LayoutParams(0, -2, 1f));
    list.addView(st);

    // Card 1: Wallet, Coin Seller, Invite Friends, Medal, Level, CP, Store, My Items.
    LinearLayout cd = new LinearLayout(c); cd.setOrientation(VERTICAL);
    // Clipping to an NAvatar.Clip outline with a 16dp radius keeps the row backgrounds and divider
    // lines inside the card's rounded corners.
    cd.setBackground(com.lannodor.app.NUi.rect(-1, 16)); cd.setClipToOutline(true);
    cd.setOutlineProvider(new NAvatar.Clip(com.lannodor.app.NUi.dp((float)16)));
    LayoutParams cp = new LayoutParams(-1, -2);
    cp.setMargins(com.lannodor.app.NUi.dp((float)12), com.lannodor.app.NUi.dp((float)2), com.lannodor.app.NUi.dp((float)12), com.lannodor.app.NUi.dp((float)12));
    cd.setLayoutParams(cp);
    cd.addView(row(c, "wallet", "Wallet", walletValue(c, me), true, false));
    // The Coin Seller row shows only for sellers.
    if (SellerCtl.amSeller()) cd.addView(row(c, "seller", "Coin Seller", sellerValue(c), false, false));
    cd.addView(row(c, "gift", "Invite Friends", chipValue(c, "💰 " + tr("Earn Coins")), true, false));
    // May pass a null value view when no medalImg is set, leaving the Medal row with just its
    // label and chevron.
    cd.addView(row(c, "medal", "Medal", medalValue(c, me.optString("medalImg", "")), false, false));
    // The level badge uses the lv field, which is 0 when missing.
    cd.addView(row(c, "crown", "Level", levelValue(c, me.optInt("lv")), true, false));
    cd.addView(row(c, "cp", "CP", null, true, false));
    cd.addView(row(c, "store", "Store", null, false, false));
    cd.addView(row(c, "shirt", "My Items", null, false, false));
    list.addView(cd);

    // Card 2: Language + Feedback + Settings.
    LinearLayout cd2 = new LinearLayout(c); cd2.setOrientation(VERTICAL);
    cd2.setBackground(com.lannodor.app.NUi.rect(-1, 16)); cd2.setClipToOutline(true);
    cd2.setOutlineProvider(new NAvatar.Clip(com.lannodor.app.NUi.dp((float)16)));
    LayoutParams c2 = new LayoutParams(-1, -2);
    c2.setMargins(com.lannodor.app.NUi.dp((float)12), 0, com.lannodor.app.NUi.dp((float)12), com.lannodor.app.NUi.dp((float)12));
    cd2.setLayoutParams(c2);
    // langName falls back to "English" when missing; this value text is not passed through tr.
    cd2.addView(row(c, "globe", "Language", valueText(c, me.optString("langName", "English")), false, false));
    cd2.addView(row(c, "msg", "Feedback", null, true, false));
    cd2.addView(row(c, "gear", "Settings", null, false, false));
    list.addView(cd2);

    // A spacer of 20 after the last card.
    list.addView(com.lannodor.app.NUi.gap(c, 20));
    // Restores the offset saved before the rebuild; onVisibilityChanged still resets it to 0
    // whenever the page is shown again.
    scroll.scrollTo(0, savedScrollY);
  }

}
