/*
 * Keeps the music page state in static fields: the library list, recent ids, current song, play
 * flag, position and volume. MainActivity does the actual playback through its music* methods.
 * Taps arrive through tap(), which routes to play, toggle, next or stop, and playback reports come
 * back through state() and fromMini(). Almost every change ends in push(), which sends a full JSON
 * snapshot to act.roomMusic while the page is open. progress() sends a lighter position-only
 * payload. init() must run first, because most entry points return early while act is null; recent
 * and vol are persisted in SharedPreferences.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * MusicCtl - آلة الموسيقى: تتبع كل شيء والتشغيل الفعلي يتم داخل MainActivity.
 */
final class MusicCtl {
    private MusicCtl(){}

    /* ===== الحالة ===== */
    private static MainActivity act;
    private static SharedPreferences sp;
    private static volatile boolean open=false;        // صفحة الموسيقى مفتوحة
    private static String tab="local";                 // local | recent
    private static JSONArray songs=new JSONArray();    // الأغاني المحلية
    private static JSONArray recent=new JSONArray();   // المعرّفات الأخيرة (الأحدث أولاً) حد أقصى 50
    private static JSONObject cur=null;                // الأغنية الجارية
    private static volatile boolean playing=false;
    private static double pos=0,dur=0;                 // موقع ومدة
    private static int vol=80;                         // 0-100
    private static volatile boolean loaded=false, denied=false;
    /**
     * Reset to false whenever a new song becomes current, in play() and in the auto branch of
     * state().
     */
    private static volatile boolean ended=false;       // منع تكرار next على نفس الأغنية
    /**
     * Key of the list last sent to the page. Setting it to "" forces the next push() to include
     * the full list again.
     */
    private static String lastList="";
    private static volatile boolean miniOff=false;     // تم إغلاق المصغّر (بقي الصوت يعمل)

    static void init(MainActivity a){
        try{
            act=a;
            sp=a.getApplicationContext().getSharedPreferences("lannodor_music",Context.MODE_PRIVATE);
            // If the stored JSON cannot be parsed, the catch leaves recent empty and vol at its
            // default of 80.
            recent=new JSONArray(sp.getString("recent","[]"));
            vol=sp.getInt("vol",80);
        }catch(Exception e){ recent=new JSONArray(); }
    }
    static boolean isOpen(){ return open; }
    static boolean has(){ return cur!=null; }
    static boolean playing(){ return cur!=null && playing; }
    /**
     * Falls back to "Song" both when nothing is current and when the current song has an empty
     * title.
     */
    static String title(){ String t=cur==null?"":cur.optString("t",""); return t.length()>0?t:"Song"; }
    static int vol(){ return vol; }

    /* نقل infoJson للمرة الأولى: recent + vol */
    static void migrate(String infoJson){
        try{
            // Runs at most once, because the "mig" flag is saved with the data, and only after
            // init() has set sp.
            if(sp==null || sp.getBoolean("mig",false)) return;
            JSONObject o=new JSONObject(infoJson==null?"{}":infoJson);
            // The imported array is taken as is and is not trimmed to 50; the limit is applied on
            // the next rebuild in play() or state().
            if(o.optJSONArray("recent")!=null) recent=o.optJSONArray("recent");
            // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
            if(o.has("vol")) vol=Math.max(0,Math.min(100,o.optInt("vol",80)));
            sp.edit().putString("recent",recent.toString()).putInt("vol",vol).putBoolean("mig",true).apply();
        }catch(Exception e){}
    }
    private static void keep(){
        try{ if(sp!=null) sp.edit().putString("recent",recent.toString()).putInt("vol",vol).apply(); }catch(Exception e){}
    }
    private static void toast(String m){ if(act!=null) act.natToast(m); }
    private static boolean mayPlay(){
        return RoomSend.own() || RoomSig.amAdmin()
            || (NSupport101Bar.isSupportRoom() && NSupport101Bar.isOfficialOrV());
    }

    /* ===== فتح وإغلاق الصفحة ===== */
    static void openPage(){
        if(act==null) return;
        if(!RoomState.open()){ toast("Join the room first, then everyone will hear the music"); return; }
        open=true;
        // Clears the key so the first push after opening always carries the full list.
        lastList="";
        if(!loaded) load();
        push();
    }
    static void close(){
        if(!open) return;
        open=false;
        // Playback is not stopped here; only the page payload is replaced by one with an empty
        // kind.
        if(act!=null && act.roomMusic!=null) act.roomMusic.apply("{\"kind\":\"\",\"j\":1}");
    }

    /* ===== تحميل المكتبة المحلية من جافا ===== */
    static void load(){
        if(act==null) return;
        String j=act.musicList();
        // loaded stays false on an empty answer, so the next openPage() or perm(true) tries again.
        if(j.length()==0) return;            // بانتظار الإذن
        // A malformed list still marks the library as loaded, with no songs.
        try{ songs=new JSONArray(j); }catch(Exception e){ songs=new JSONArray(); }
        loaded=true; lastList="";
        push();
    }
    static void perm(boolean granted){
        if(granted) load();
        else{ loaded=true; denied=true; push(); }
    }

    /* ===== العرض ===== */
    static JSONObject song(long id){
        // Linear scan that returns the first match. optLong gives 0 for a missing id, so song(0)
        // can match such entries.
        for(int i=0;i<songs.length();i++){ JSONObject s=songs.optJSONObject(i); if(s!=null && s.optLong("id")==id) return s; }
        return null;
    }
    static JSONArray view(){
        // Any tab value other than "recent" shows the whole library.
        if(!"recent".equals(tab)) return songs;
        JSONArray r=new JSONArray();
        // Recent ids with no matching library song are dropped from the view without a message.
        for(int i=0;i<recent.length();i++){ JSONObject s=song(recent.optLong(i)); if(s!=null) r.put(s); }
        return r;
    }

    /* ===== التحكم ===== */
    static void play(JSONObject s){
        if(act==null || s==null) return;
        /* الصلاحية على تشغيل النغمات: المالك/الإدارة فقط (وفي غرفة الدعم: الرسميون وأصحاب الـ V). */
        if(!mayPlay()){
            toast("Only the room owner or admin can play music");
            return;
        }
        if(VrCtl.on()){ toast("Video mode is on - close the video first, then play music"); return; }
        if(SeatCtl.mySeat()<=0){ toast("Take a seat first, then you can play music"); return; }
        // Duration starts from the song's "d" field and is replaced by the reported one in
        // state().
        cur=s; playing=true; pos=0; dur=s.optDouble("d",0); ended=false;
        JSONArray nr=new JSONArray(); nr.put(s.optLong("id"));
        // Moves the id to the front and keeps the others in order, up to 50. For example, recent
        // [5,3,7] and playing 3 gives [3,5,7].
        for(int i=0;i<recent.length() && nr.length()<50;i++) if(recent.optLong(i)!=s.optLong("id")) nr.put(recent.optLong(i));
        recent=nr; keep();
        JSONArray ids=new JSONArray();
        // The whole library, in library order, is sent as the queue on every play.
        for(int i=0;i<songs.length();i++) ids.put(songs.optJSONObject(i).optLong("id"));
        act.musicQueue(ids.toString());
        act.musicVol(vol);
        act.musicPlay((int)s.optLong("id"));
        // The recent order changed, so the list key is cleared.
        lastList=""; push();
    }
    static void next(){
        if(songs.length()==0) return;
        int idx=-1;
        // Without a current song, or if its id is not in the library, idx stays -1 and playback
        // starts from the first song.
        for(int i=0;i<songs.length() && cur!=null;i++) if(songs.optJSONObject(i).optLong("id")==cur.optLong("id")) idx=i;
        // Wraps around: with 4 songs and the current one at index 3, (3+1)%4 picks index 0.
        // Because it goes through play(), the permission and seat checks apply here too.
        play(songs.optJSONObject((idx+1)%songs.length()));
    }
    static void stop(){
        if(act!=null) act.musicStop();
        cur=null; playing=false; pos=0; dur=0; push();
    }
    static void toggle(){
        if(cur==null || act==null) return;
        // Resuming is blocked in video mode, but pausing is always allowed.
        if(!playing && VrCtl.on()){ toast("Video mode is on - close the video first, then play music"); return; }
        if(playing){ act.musicPause(); playing=false; } else { act.musicResume(); playing=true; }
        push();
    }
    static void setVol(int v){
        vol=Math.max(0,Math.min(100,v)); keep();
        if(act!=null) act.musicVol(vol);
        tellPage();
    }
    /* كتم / إعادة الصوت */
    static void mute(){ setVol(vol>0?0:80); }
    /* ===== التحكم القادم من المشغّل المصغّر ===== */
    static void fromMini(String k,int a){
        /* المصغّر يعكس حالته فقط: playing/cur/pos/dur/vol */
        if(k.equals("toggle")) playing= a==1;
        else if(k.equals("stop")){ cur=null; playing=false; pos=0; dur=0; }
        else if(k.equals("vol")){ vol=Math.max(0,Math.min(100,a)); keep(); }
        push();
    }

    /* ===== حالة ترجع من جافا ===== */
    static void state(String j){
        try{
            JSONObject o=new JSONObject(j);
            // Reports are ignored while nothing is current, for example after stop().
            if(cur==null) return;
            long id=o.optLong("id");
            /* تزامن هوية الأغنية قبل أي قرار: الانتقال التلقائي (auto=true) يجعل الأغنية الواردة هي الجارية. */
            if(id!=cur.optLong("id")){
                // A report for another song without the auto flag is ignored.
                if(!o.optBoolean("auto",false)) return;   // لا تتدخل إلا لانتقال تلقائي
                JSONObject ts=song(id);
                if(ts==null) return;
                // Takes the reported song as current without the permission checks, rebuilds
                // recent the same way as play(), then goes on to handle the rest of this report.
                cur=ts; playing=true; pos=0; dur=ts.optDouble("d",0); ended=false;
                JSONArray nr=new JSONArray(); nr.put(id);
                for(int i=0;i<recent.length() && nr.length()<50;i++) if(recent.optLong(i)!=id) nr.put(recent.optLong(i));
                recent=nr; keep(); lastList=""; push();
            }
            if(o.optBoolean("err",false)){ toast("Could not play this song"); stop(); return; }
            double d=o.optDouble("dur",0), p=o.optDouble("pos",0);
            // Counts as finished when not playing, the duration is over 1 s and the position is
            // within 0.8 s of the end. For example, d=200 and p=199.3 is finished; d=0 never is.
            boolean finished=!o.optBoolean("playing",false) && d>1 && p>=d-0.8;
            // A finished-looking report counts only while playing is still true locally, so a
            // report after a local pause does not advance.
            boolean natEnd=o.optBoolean("ended",false) || (finished && playing);
            // The ended latch lets a song trigger next() once; play() clears it.
            if(natEnd && !ended){ ended=true; next(); return; }
            /* الالتقاط قبل الكتابة فوق الحالة */
            boolean wasPlaying=playing;
            playing=o.optBoolean("playing",false); pos=p;
            if(d>0) dur=d;
            // A change in play state sends the full payload; otherwise only the progress payload
            // is sent.
            if(wasPlaying!=playing) push(); else progress();
        }catch(Exception e){}
    }

    /* ===== الأزرار ===== */
    static boolean miniOff(){ return miniOff; }

    static boolean tap(String tag){
        // Hides only the mini player and returns true as handled; the audio keeps playing.
        if(tag.equals("mi:hide")){ miniOff=true; return true; }          // المصغّر: اخفاء الواجهة فقط والصوت يكمل
        if(tag.equals("mi:open")) tag="mu:open";                         // البطاقة تفتح الصفحة
        // Shows a hidden mini player again when a song is current; otherwise it falls through to
        // opening the page.
        if(tag.equals("mu")){                                            // إظهار المصغّر مجدداً إن كان مخفياً، وإلا افتح الصفحة
            if(has() && miniOff){ miniOff=false; return true; }
            tag="mu:open";
        }
        if(tag.equals("pm:music") || tag.equals("mu:open")){
            if(!mayPlay()){ toast("Only the room owner or admin can play music"); return true; }
            openPage(); return true;
        }
        // Only tags outside the "mu:" family return false; unknown "mu:" keys still return true.
        if(!tag.startsWith("mu:")) return false;
        // The limit of 3 keeps any further colons in the value. "mu:song:42" gives k="song" and
        // v="42".
        String[] p=tag.split(":",3);
        String k= p.length>1?p[1]:"", v= p.length>2?p[2]:"";
        if(k.equals("back")){ close(); return true; }
        if(k.equals("tab")){ tab="recent".equals(v)?"recent":"local"; lastList=""; push(); return true; }
        if(k.equals("song")){
            JSONObject s=song(parseL(v));
            if(s!=null){
                // Tapping the current song toggles it, unless it has ended; then play() restarts
                // it.
                if(cur!=null && cur.optLong("id")==s.optLong("id") && !ended) toggle(); /* نفس الأغنية = شغّل/اوقف */
                else play(s);
            }
            return true;
        }
        if(k.equals("toggle")){ toggle(); return true; }
        if(k.equals("next")){ next(); return true; }
        if(k.equals("stop")){ stop(); return true; }
        // The seek is passed straight through; the local pos changes only when the next state()
        // report arrives.
        if(k.equals("seek") && act!=null){ act.musicSeek((int)parseL(v)); return true; }
        // Pushes the reset state first, then reloads. If the list is still empty, loaded stays
        // false.
        if(k.equals("retry")){ denied=false; loaded=false; push(); load(); return true; }
        return true;
    }

    /**
     * Trims the input, and any parse failure gives 0.
     */
    private static long parseL(String s){ try{ return Long.parseLong(s.trim()); }catch(Exception e){ return 0; } }

    /* ===================== بث الحالة إلى صفحة الغرفة ===================== */
    static void push(){
        tellPage();
        if(!open || act==null || act.roomMusic==null) return;
        try{
            JSONObject o=new JSONObject()
                .put("kind","music").put("j",1).put("tab",tab)
                .put("loaded",loaded?1:0).put("denied",denied?1:0)
                .put("empty","recent".equals(tab)?"No songs played yet.":"No songs found on this phone.")
                .put("cur",cur==null?0:cur.optLong("id"))
                .put("ct",cur==null?"":cur.optString("t","Song"))
                .put("pl",cur!=null && playing?1:0)
                .put("dur",(int)Math.floor(dur));
            JSONArray list=view();
            // Only the tab, the count and the first id are compared. For example, "local:12:881"
            // resends the list only when one of these three parts changes.
            String key=tab+":"+list.length()+":"+(list.length()>0?list.optJSONObject(0).optLong("id"):0);
            if(!key.equals(lastList)){                      // أرسل القائمة فقط عند تغيّرها
                lastList=key;
                JSONArray l=new JSONArray();
                for(int i=0;i<list.length();i++){
                    JSONObject s=list.optJSONObject(i);
                    // Each row is a compact array [id, t, a], with "Song" and "" as the defaults.
                    JSONArray a=new JSONArray(); a.put(s.optLong("id")); a.put(s.optString("t","Song")); a.put(s.optString("a",""));
                    l.put(a);
                }
                o.put("l",l);
            }
            act.roomMusic.apply(o.toString());
            progress();
        }catch(Exception e){}
    }
    /* شريط التقدّم خفيف ويوخذ كثير: {kind:'mp'} فقط */
    private static void progress(){
        // The progress payload is skipped while no song is current.
        if(!open || act==null || act.roomMusic==null || cur==null) return;
        act.roomMusic.apply("{\"kind\":\"mp\",\"j\":1,\"pos\":"+(int)Math.floor(pos)+",\"dur\":"+(int)Math.floor(dur)+",\"pl\":"+(playing?1:0)+"}");
    }

    /* يبني كائن الحالة الحالية (لا يُرسَل إلى أي مكان) */
    static void tellPage(){
        if(act==null) return;
        try{
            JSONObject o=new JSONObject();
            o.put("cur",cur==null?JSONObject.NULL:cur);
            o.put("pl",playing?1:0);
            o.put("vol",vol);
            o.put("pos",(int)Math.floor(pos));
            o.put("dur",(int)Math.floor(dur));
            o.put("open",open?1:0);
        }catch(Exception e){}
    }
}
