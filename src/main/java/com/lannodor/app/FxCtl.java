/*
 * Keeps on/off display toggles in a private preferences file and routes taps and info links from
 * the settings page to the activity's fxPage. init must run first, because it stores the activity
 * and opens the preferences that every getter and tap reads. Getters default to on, both when a
 * key was never written and when the preferences could not be opened. Taps tagged with the fx
 * prefix flip a stored flag and redraw the page. help and openInfo show one of the fixed texts
 * below through fxPage.info.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Settings toggles (messages, effects, gifts, entries, bc) kept in shared
 *  preferences, plus the info pages shown on the settings page. */
final class FxCtl {
    private FxCtl() {}
    /**
     * Set by init. Until then every page call here does nothing, and tap still claims fx tags
     * without acting on them.
     */
    private static MainActivity act;
    /**
     * Stays null if opening the preferences threw, which makes every toggle read as on and leaves
     * taps unable to change anything.
     */
    private static SharedPreferences sp;

    /**
     * Must be called before any other member; calling it again replaces both the activity and the
     * preferences handle.
     */
    static void init(MainActivity a) {
        act = a;
        // A failure here is swallowed and leaves sp null rather than propagating to the caller.
        try { sp = a.getApplicationContext().getSharedPreferences("lannodor_fx", Context.MODE_PRIVATE); }
        catch (Exception e) { sp = null; }
    }

    /**
     * Missing keys default to true, so a fresh install has every toggle on. A null sp also yields
     * true without reading anything.
     */
    private static boolean get(String k) { return sp == null || sp.getBoolean(k, true); }
    /**
     * Each getter reads a key that tap writes, so the page's fx:msg, fx:eff, fx:gift, fx:entry and
     * fx:bc tags control these five values.
     */
    static boolean msg()   { return get("msg"); }
    static boolean eff()   { return get("eff"); }
    static boolean gift()  { return get("gift"); }
    static boolean entry() { return get("entry"); }
    static boolean bc()    { return get("bc"); }

    /**
     * True only when the activity is set, has an fxPage and that page reports it is showing; tap
     * relies on this to ignore toggle taps while the page is hidden.
     */
    static boolean isOpen() {
        return act != null && act.fxPage != null && act.fxPage.showing();
    }

    /**
     * Both are no-ops before init or while fxPage is null. open redraws the page, which is also
     * how tap refreshes it after a change.
     */
    static void open() { if (act != null && act.fxPage != null) act.fxPage.draw(); }
    static void close() { if (act != null && act.fxPage != null) act.fxPage.hide(); }

    /** Player-protection info. */
    static void help() {
        if (act == null || act.fxPage == null) return;
        // Passes a fixed label, a heading and the HELP body to fxPage.info.
        act.fxPage.info("Vocalia", "Player Protection", HELP);
    }

    /** Opens an in-page info view for a Settings hub link (About, Terms, …). */
    static void openInfo(String key) {
        // Keys must match the hub labels exactly, including case and the spelling Term of Service.
        // Any other key, or a null one, shows nothing.
        if (act == null || act.fxPage == null || key == null) return;
        if (key.equals("About Us")) {
            // Each branch passes the key itself as the first argument, then a heading, then the
            // matching body constant.
            act.fxPage.info("About Us", "About Vocalia", ABOUT);
        } else if (key.equals("Contact Us")) {
            act.fxPage.info("Contact Us", "Contact & Support", CONTACT);
        } else if (key.equals("Term of Service")) {
            act.fxPage.info("Term of Service", "Vocalia Terms of Service", TOS);
        } else if (key.equals("Privacy Policy")) {
            act.fxPage.info("Privacy Policy", "Vocalia Privacy Policy", PRIV);
        } else if (key.equals("Community Policy")) {
            act.fxPage.info("Community Policy", "Vocalia Community Policy", COMM);
        }
    }

    /**
     * tag must not be null, since startsWith is called on it. Any tag starting with fx: is claimed
     * even when nothing changes, so it is never passed on. Other tags return false and stay
     * unclaimed.
     */
    static boolean tap(String tag) {
        if (!tag.startsWith("fx:")) return false;
        // Toggle taps that arrive while the page is hidden are swallowed without touching
        // preferences.
        if (!isOpen()) return true;
        // Drops the three-character prefix, so fx:gift yields the key gift. Any suffix becomes a
        // key, not only the five the getters read.
        String k = tag.substring(3);
        // back is checked before sp, so the page can still be closed when the preferences failed
        // to open.
        if (k.equals("back")) { close(); return true; }
        // Without preferences there is nothing to flip, but the tap is still consumed.
        if (sp == null) return true;
        // Reads with the same true default as get, so the first tap on a never-stored key writes
        // false. Example: gift stored as true gives v true and nv false, and gift() returns false
        // afterwards.
        boolean v = sp.getBoolean(k, true);
        boolean nv = !v;
        // apply updates the in-memory value at once and writes to disk later, so the redraw below
        // already sees the new value. Any exception is ignored, and the redraw still runs.
        try { sp.edit().putBoolean(k, nv).apply(); } catch (Exception e) {}
        // Turning the welcome effect OFF blanks the current row right away.
        if (v && k.equals("eff") && act.welcomeFx != null) act.welcomeFx.clear();
        // Redraws so the page shows the flipped value. isOpen above has already ensured that act
        // and fxPage are non-null.
        act.fxPage.draw();
        return true;
    }

    /**
     * Body text for help(). Paragraphs are separated by blank lines inside one string that is
     * handed to the page unchanged.
     */
    static final String HELP =
        "Vocalia wants games to stay fun. To look after players, we may watch for signs that someone is playing too much or spending in an unusual way - for example how often and how long they play, their top-up history, reports from other users and similar facts.\n\n"
      + "When we see such signs we may step in to protect the player. This can mean reminders about playing responsibly, a suggestion to take a break, limits on some game features, or other reasonable steps.\n\n"
      + "These steps are only meant to lower the risk of playing too much. They do not mean that the player broke any rule. If you think a step was applied to you by mistake, contact us through Help & Feedback and we will review it.\n\n"
      + "Games are for entertainment only. Please play within your means, take breaks, and never play with money you need.";

    /**
     * Body for the About Us link. Bullet lines end with single line breaks, and sections are split
     * by blank lines.
     */
    static final String ABOUT =
        "Welcome to Vocalia — CR Voice Chat Application!\n\n"
      + "Vocalia is a next-generation social voice chat and live entertainment platform designed to bring friends and communities together in real time.\n\n"
      + "What You Can Do on Vocalia:\n"
      + "• Live Voice Chat Rooms: Host or join 8-seat interactive voice rooms with crystal-clear audio, room themes, and admin controls.\n"
      + "• Watch & Listen Together: Enjoy synchronized YouTube Music and Video right inside your voice room.\n"
      + "• Gifts, Frames & Entry Vehicles: Express yourself with animated gifts, royal avatar frames, custom badges, and luxury entry rides.\n"
      + "• CP & Social Connections: Build CP partnerships, share Moments, follow friends, and climb room contribution leaderboards.\n"
      + "• Party Features & Rewards: Send Lucky Bags, participate in PK battles, invite friends for coin rewards, and enjoy in-app entertainment games.\n\n"
      + "Our Mission\n"
      + "We are committed to delivering a fast, secure, and joyful social voice experience where everyone feels welcome.\n\n"
      + "Official Website: https://vocalia.example\n"
      + "Support Email: support@vocalia.example\n"
      + "© 2026 Vocalia. All rights reserved.";

    /**
     * Body for the Contact Us link, passed unchanged to fxPage.info.
     */
    static final String CONTACT =
        "Need help with your account, coins, room, or reporting an issue? Our official support team is here to assist you.\n\n"
      + "Official Support Channels:\n"
      + "• Official Website: https://vocalia.example\n"
      + "• Support Email: support@vocalia.example\n"
      + "• Support Hours: Monday – Sunday, 10:00 AM – 10:00 PM (IST)\n\n"
      + "How to Get Faster Help:\n"
      + "When contacting support, please include:\n"
      + "1. Your Vocalia User ID (check Settings > Account)\n"
      + "2. Your registered phone number or email\n"
      + "3. Clear details of your issue (Recharge / Transaction, Account / Login, User Report, or Technical Bug)\n"
      + "4. Screenshot or transaction reference ID (for payment/coin queries)\n\n"
      + "Important Security Reminder:\n"
      + "• Official Vocalia support will NEVER ask for your password, OTP, or UPI PIN.\n"
      + "• Only trust official links hosted on https://vocalia.example.\n"
      + "• Please beware of fake agents or unofficial recharge groups outside the app.";

    /**
     * Body for the Term of Service link, with numbered sections separated by blank lines.
     */
    static final String TOS =
        "Effective Date: December 2026\n"
      + "Platform: Vocalia (CR Voice Chat Application)\n"
      + "Official Website: https://vocalia.example\n\n"
      + "1. Acceptance of Terms\n"
      + "By downloading, registering, or using Vocalia, you agree to follow these Terms of Service, our Privacy Policy, and our Community Policy. If you do not agree, please discontinue using the application.\n\n"
      + "2. Eligibility & Account Rules\n"
      + "• You must be at least 18 years old (or the age of majority in your region) to use Vocalia.\n"
      + "• Each mobile device is strictly limited to a maximum of 3 accounts. Creating or attempting to create more than 3 accounts on a single device is prohibited.\n"
      + "• Only one active login session is allowed per account at a time. You are responsible for keeping your login credentials and device secure.\n\n"
      + "3. Voice Rooms, Chat & Content\n"
      + "• Users can join live voice rooms, send text/image messages, post Moments, and listen to room media.\n"
      + "• Room owners and admins may manage seats, chat permissions, and remove disruptive users.\n"
      + "• You remain solely responsible for all voice, text, images, and links you share.\n\n"
      + "4. Virtual Coins, Gifts & Store Transactions\n"
      + "• Vocalia Coins are virtual in-app items used for sending gifts, purchasing avatar frames, entry vehicles, CP items, Lucky Bags, and participating in entertainment features.\n"
      + "• Coins and virtual items have no real-world cash value and cannot be exchanged or cashed out for real money.\n"
      + "• Recharges must only be completed through official payment methods inside the app (such as Google Pay) or verified official Coin Sellers.\n"
      + "• All completed virtual coin purchases and sent gifts are final and non-refundable, except in cases of verified technical billing errors.\n\n"
      + "5. Entertainment Games & Fair Play\n"
      + "• In-app games (such as Greedy Baby and Teen Patti) are strictly for entertainment using virtual coins.\n"
      + "• Any bug abuse, automated scripts, unauthorized modified apps, or coin-transfer exploitation will result in immediate coin forfeiture and account/device ban.\n\n"
      + "6. Suspension & Termination\n"
      + "Vocalia reserves the right to temporarily lock or permanently ban any account or mobile device that violates these Terms or harms the community.\n\n"
      + "7. Support & Contact\n"
      + "For questions regarding these Terms, visit https://vocalia.example or email support@vocalia.example.";

    /**
     * Body for the Privacy Policy link, laid out in the same numbered-section style.
     */
    static final String PRIV =
        "Effective Date: December 2026\n"
      + "Official Website: https://vocalia.example\n\n"
      + "1. Information We Collect\n"
      + "• Account Information: Phone number or Google account details, display name, profile photo, gender, birthday, bio, and country.\n"
      + "• Device & Security Data: Android Device ID, app version, IP address, and session tokens used to keep your account secure, prevent fraud, and enforce the 3-account-per-device limit.\n"
      + "• Activity & Transaction Logs: Voice room participation, messages, Moments, gift history, coin recharge records, and store inventory.\n\n"
      + "2. How We Use Your Information\n"
      + "• To operate voice rooms, real-time messaging, gifting, CP relationships, and user profiles.\n"
      + "• To verify coin recharges, prevent unauthorized access, and protect users from scams or abuse.\n"
      + "• To deliver important service updates and optional push notifications.\n\n"
      + "3. Device Permissions\n"
      + "• Microphone: Required only when you take a voice seat in a room.\n"
      + "• Photos / Storage: Used only when you choose to upload a profile picture, background, Moment photo, or chat image.\n"
      + "• Notifications: Optional; can be turned on or off anytime in Settings > Push Notification.\n\n"
      + "4. Data Sharing & Security\n"
      + "• We do not sell your personal information to third parties.\n"
      + "• All communication between the Vocalia app and our servers is encrypted over HTTPS.\n"
      + "• Data is shared only when required by law or to protect platform safety and payment integrity.\n\n"
      + "5. Your Privacy Controls\n"
      + "• Manage who can message you and view your Blocked List in Settings > Privacy Settings.\n"
      + "• Clear temporary app files anytime using Settings > Clean Cache.\n"
      + "• To request account deletion or data assistance, contact support@vocalia.example with your User ID.\n\n"
      + "6. Contact Us\n"
      + "Website: https://vocalia.example\n"
      + "Email: support@vocalia.example";

    /**
     * Body for the Community Policy link, the last of the texts openInfo can show.
     */
    static final String COMM =
        "Vocalia is built for friendly, safe, and respectful voice conversations. Every member must follow these Community Guidelines:\n\n"
      + "1. Respect Everyone\n"
      + "• Treat all room hosts, admins, and listeners with respect.\n"
      + "• Harassment, bullying, hate speech, religious or regional insults, threats, and abusive language in voice or text are strictly prohibited.\n\n"
      + "2. Keep Content Safe\n"
      + "• Do not upload or share sexually explicit, violent, graphic, or illegal images, videos, or profile photos.\n"
      + "• Do not promote illegal activities, external gambling links, spam, or unauthorized advertisements.\n\n"
      + "3. Zero Tolerance for Scams & Impersonation\n"
      + "• Never impersonate Vocalia staff, administrators, or official coin sellers.\n"
      + "• Never ask other users for passwords, OTPs, or personal banking details.\n"
      + "• Fake recharge promises, coin scams, or fraudulent disputes will result in permanent device bans.\n\n"
      + "4. Fair Play & Multi-Account Limit\n"
      + "• A maximum of 3 accounts is permitted per mobile device.\n"
      + "• Using unofficial apps, emulators, web bypass tools, or exploiting bugs to gain unfair coins or rewards is strictly forbidden.\n\n"
      + "5. Moderation & Penalties\n"
      + "Depending on severity, violations may result in:\n"
      + "• Room mute or kick by room admins\n"
      + "• Temporary account/device lock (1 hour to 30 days)\n"
      + "• Permanent account ban and full mobile device ban\n\n"
      + "6. Report Abuse\n"
      + "If you witness any rule violation, report it immediately via support@vocalia.example or https://vocalia.example with the user's ID and screenshots.";
}
