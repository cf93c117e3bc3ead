/*
 * Runs the room's gift effects from one shared main-thread Handler. A gift shown through fly()
 * draws either a send ribbon or a fly-to-seat effect, and gift effects with a stage asset go to
 * gate(). gate() plays one stage effect at a time, tracked by curKey and curId, and End or Guard
 * frees the stage and starts the next queued gift. Banner cards from room comments (take), the
 * global stream thread (GlobalRun) and the global poll thread (GbRun) all end in gbRecv/banner.
 * They share the bq lane, which bannerNext drains one card at a time. init() must run before any
 * effect shows, because every path returns early while act is null.
 */
package com.lannodor.app;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gift effects: the on-screen gift stage (SVGA/video, queued and guarded), the
 * send ribbon, the fly-to-seat animation with its seat-gift relay, the gift and
 * rocket banners, and the global banner channel.
 */
final class GiftFx {
    private GiftFx(){}
    /**
     * Set by init(). Every entry point checks it for null and then does nothing, so effects are
     * silently skipped until init() has run.
     */
    private static MainActivity act;
    static void init(MainActivity a){ act = a; }

    /**
     * Longest play time handed to the players. Guards derive from these: an SVGA play is
     * force-ended after 2*20000 = 40000 ms, a video play after 12000+10000 = 22000 ms.
     */
    static final int SVGA_MAX=20000, VID_MAX=12000;
    /**
     * End, Guard, Take, GlobalDeliver and BannerNext are all posted here, so the stage and banner
     * state they touch is changed on the main thread, even when the event comes from a worker
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int nextId = 1000000; // own play ids start at 1e6 (see owns())
    /**
     * An empty curKey means the stage is free. curId is the id of the current play, and End and
     * Guard compare against it so that late callbacks from older plays do nothing. curAt is the
     * start time used by the 15 s staleness check in gate().
     */
    private static String curKey=""; private static int curId=0; private static long curAt=0;
    /**
     * FIFO of gifts waiting for the stage. End takes entries from the front.
     */
    private static final java.util.ArrayList<Object[]> gq = new java.util.ArrayList<>(); // [0]=assetKey [1]=JSONObject gift

    /**
     * Pending Guard and End posts are not removed, but once curId is 0 they compare unequal and
     * return without effect.
     */
    static void reset(){ gq.clear(); curKey=""; curId=0; curAt=0; bq.clear(); bBusy=false; handler.removeCallbacks(BNEXT); }

    // One stage effect at a time; other gifts wait in a small queue
    // (at most 4, a key already waiting or playing is not queued again).
    private static void gate(final String key, final JSONObject g){
        if(!FxCtl.gift()) return; // per-effect switch: gift stage off
        // A play that never reports ended would pin curKey forever; free it after 15s.
        if(curKey.length()>0 && curAt>0 && System.currentTimeMillis()-curAt>15000){ curKey=""; curAt=0; }
        // Example: with A playing and [B,C,D,E] waiting, a new F is dropped by the cap, while a
        // second A is dropped by the next check.
        if(curKey.length()<=0){ start(key,g); return; }
        if(curKey.equals(key)) return;
        if(gq.size()>=4) return; // backlog cap: drop the overflow
        for(Object[] it:gq) if(key.equals(it[0])) return; // this gift is already waiting
        gq.add(new Object[]{ key, g });
    }

    private static void start(String key, JSONObject g){
        // The id is taken before any player is called, so a player that reports ended(id) at once
        // still matches curId.
        curKey=key; curAt=System.currentTimeMillis(); final int id=++nextId; curId=id;
        try{
            final String sv = g.optString("sv","");
            // SVGA wins when the gift has "sv" and the SVGA player exists; a video spec in "cd" is
            // then ignored.
            if(sv.length()>0 && act!=null && act.giftSvga!=null){
                act.giftSvga.play(sv,id,SVGA_MAX);
                handler.postDelayed(new Guard(id),SVGA_MAX*2); return;
            }
            final String cd = g.optString("cd","");
            if(cd.length()>0 && act!=null){
                final JSONObject kc = g.optJSONObject("kc");
                // kc, when present, is the key-color object. Its "c" array decides which video
                // player is used, and its JSON text goes to either player.
                final JSONArray arr = kc!=null ? kc.optJSONArray("c") : null;
                final String kcs = kc!=null ? kc.toString() : null;
                // A key-color spec goes through the keyed video player; otherwise the plain player.
                if(kc!=null && arr!=null && arr.length()>0 && act.giftKeyVid!=null){
                    act.giftKeyVid.play(cd,id,VID_MAX,kc.toString());
                }else if(act.giftVid!=null){
                    act.giftVid.playSpec(cd,id,VID_MAX,kcs);
                }else{ throw new Exception("no player"); }
                handler.postDelayed(new Guard(id),VID_MAX+10000); return;
            }
        }catch(Throwable t){}
        // End is posted, not run inline, so start() never recurses into the next queued gift
        // within the same call.
        handler.post(new End(id)); // nothing to play -> free immediately
    }

    /** Called by a player when the play with this id has finished. */
    static void ended(int id){ handler.post(new End(id)); }

    /**
     * Shows the send ribbon for a gift and queues its stage effect.
     *
     * @param targets     the receivers, or null
     * @param senderName  the sender's name for a received gift; null for the local user's own gift
     */
    static void fly(JSONObject g,int q,java.util.ArrayList<JSONObject> targets,String senderName){
        if(g==null||act==null) return;
        try{
        // A small gift is one that is not marked big and has neither an SVGA nor a video asset, so
        // it never reaches the stage.
        boolean small = small(g);
        if(small){
            if(senderName!=null) return; // small gifts of other senders arrive as #@GS| seat effects
            // Our own small gift: fly it to the receivers' seats (seat number or the host "h").
            // If none can be plotted, fall through to the ribbon.
            java.util.ArrayList<String> segs=new java.util.ArrayList<>();
            // Example: targets with seat 3 and a host with seat 0 give segs ["3","h"]; a non-host
            // target without a seat is skipped.
            if(targets!=null) for(JSONObject t:targets){ if(t==null) continue; int s=t.optInt("seat",0); String sk = s>0?String.valueOf(s):(GiftCtl.isHost(t)?"h":""); if(sk.length()>0) segs.add(sk); }
            // The relay line is sent only when at least one target seat could be plotted locally.
            // Otherwise seatFx returns false and the ribbon below is shown instead.
            if(!segs.isEmpty() && seatFx(g,q,SeatCtl.mySeatKey(),segs.toArray(new String[0]))){
                // cut() strips '|' and limits the id to 40 and the emoji to 8 characters, so the
                // line always splits into the seven fields gsRecv expects. Count is at least 1;
                // the nonce is a random base-36 value.
                RoomSend.send("#@GS|"+Long.toString((long)(Math.random()*60466175),36)+"|"+cut(g.optString("id"),40)+"|"+cut(g.optString("e"),8)+"|"+Math.max(1,q)+"|"+SeatCtl.mySeatKey()+"|"+String.join(",",segs),2,0,false);
                // Returning skips the ribbon and stage; a small gift has no stage asset in any
                // case.
                return;
            }
        }
        // Ribbon: the sender (the wallet name or "You" for our own gift) x count -> receiver(s).
        String msg="";
        // Only non-null targets count. Example: three targets give " → 3 people", one target named
        // Ann gives " → Ann", and none gives no arrow.
        if(targets!=null){ int n=0; String last=""; for(JSONObject t:targets){ if(t==null)continue; n++; last=t.optString("name","User"); } if(n>1) msg=" \u2192 "+n+" people"; else if(n==1) msg=" \u2192 "+last; }
        JSONObject x=new JSONObject();
        // The photo is passed on only if it starts with "http". Example text for our own gift of 5
        // to Ann: "You × 5 → Ann", or the wallet name in place of "You" when one is set.
        x.put("t","gift"); x.put("e",g.optString("e","")); String gph=g.optString("ph",""); x.put("ph",gph.startsWith("http")?gph:""); String sendName=senderName; x.put("txt",(sendName!=null?sendName:(GiftCtl.WalletName.name().length()>0?GiftCtl.WalletName.name():"You"))+" \u00d7 "+q+msg);
        if(act.roomFx!=null) act.roomFx.play(x.toString());
        }catch(Exception ex){}
        // On-screen gift stage: SVGA first, else the video.
        String a=g.optString("sv",""); if(a.length()>0) gate(a,g);
        else{ String cd=g.optString("cd",""); if(cd.length()>0) gate(cd,g); }
    }
    private static boolean small(JSONObject g){
        return g.optInt("big",0)==0 && g.optString("cd","").length()==0 && g.optString("sv","").length()==0;
    }
    /**
     * Example: cut("ab|cd",3) removes the bar to "abcd" and truncates to "abc"; null becomes "".
     */
    private static String cut(String s,int m){ String t=(s==null?"":s.replace("|","")); return t.length()>m?t.substring(0,m):t; }
    /** Fly one gift icon from the sender's seat to each target seat (at most 9). */
    static boolean seatFx(JSONObject g,int q,String fromSeat,String[] toSeats){
        if(act==null||act.roomFx==null) return false;
        try{
            float[] f=SeatCtl.point(fromSeat);
            // When the sender's seat has no point, the effect starts from the bottom centre: half
            // the view width and the view height less 70, both divided by the screen density.
            if(f==null){ float dp=act.getResources().getDisplayMetrics().density; f=new float[]{act.roomFx.getWidth()/2f/dp, act.roomFx.getHeight()/dp-70f}; }
            JSONArray to=new JSONArray();
            // At most 9 targets are drawn; seats with no point are skipped silently. Coordinates
            // are rounded but stored as doubles in the JSON.
            for(String s:toSeats){ if(to.length()>=9) break; float[] p=SeatCtl.point(s.trim()); if(p!=null){ JSONArray pp=new JSONArray(); pp.put((double)Math.round(p[0])); pp.put((double)Math.round(p[1])); to.put(pp);} }
            // No plottable target means no effect, and fly() falls back to the ribbon.
            if(to.length()==0) return false;
            JSONObject x=new JSONObject(); x.put("t","seat"); String e=g.optString("e","");
            // An empty emoji becomes a fixed fallback emoji, and the photo is kept only if it is
            // an http URL.
            x.put("e",e.length()>0?e:"\uD83C\uDF81"); String gph=g.optString("ph",""); x.put("ph",gph.startsWith("http")?gph:"");
            x.put("q",Math.max(1,q));
            JSONArray fa=new JSONArray(); fa.put((double)Math.round(f[0])); fa.put((double)Math.round(f[1])); x.put("f",fa); x.put("to",to);
            act.roomFx.play(x.toString());
            return true;
        }catch(Exception ex){ return false; }
    }
    /** #@GS|nonce|id|e|q|fromSeat|seats — another sender's seat gift -> seat effect. */
    private static void gsRecv(String b){
        // The -1 limit keeps trailing empty fields, so all seven fields exist once the length
        // check passes. An unknown gift id becomes a stub that carries only the relayed emoji.
        String[] p=b.split("\\|",-1); if(p.length<7) return;
        JSONObject g=GiftCtl.find(p[2]); if(g==null){ g=new JSONObject(); try{ g.put("e",p[3]); }catch(Exception e){} }
        // A count that is missing, non-numeric or not positive (parseL gives 0) is shown as 1.
        int q=(int)parseL(p[4]); seatFx(g,q<=0?1:q,p[5],p[6].split(","));
    }

    /** Marks a banner nonce as handled; the set is cleared once it passes 300 entries. */
    static void seen(String id){ if(SEEN.size()>300) SEEN.clear(); SEEN.put(id,Boolean.TRUE); }

    // ===== GLOBAL CHANNEL: gift banners from every room =====
    private static final java.util.HashMap<String,Boolean> SEEN=new java.util.HashMap<>();
    /**
     * Each start and stop increments gbGen. A worker thread keeps its own gen and leaves its loops
     * once they differ, so threads from an earlier start stop even if gbOn is set again. Both
     * fields are volatile because the workers read them.
     */
    private static volatile int gbGen=0; private static volatile boolean gbOn=false;
    /**
     * The open stream connection, read and written under the GiftFx.class lock. stopGlobal
     * disconnects it to break a blocking read.
     */
    private static HttpURLConnection gbConn=null;

    /* Gift banner. Queued with a 25s expiry. A banner of our own room (by streamer id
       or source room) always queues; otherwise, with n cards already waiting (n >= 2),
       it queues only with probability 2/(n+1). */
    static void banner(String streamerId,String streamerName,String giftId,String emoji,long mult,long payout,String ownerAcct,String ownerName){ banner(streamerId,streamerName,giftId,emoji,mult,payout,ownerAcct,ownerName,"",""); }
    static void banner(String streamerId,String streamerName,String giftId,String emoji,long mult,long payout,String ownerAcct,String ownerName,String srcRoom,String srcRname){
        if(!FxCtl.bc()) return; // per-effect switch: gift banner off
        try{ JSONObject it=new JSONObject(); it.put("sid",streamerId); it.put("sn",streamerName); it.put("gid",giftId); it.put("ge",emoji); it.put("q",mult); it.put("c",payout); it.put("rk",ownerAcct); it.put("rn",ownerName); it.put("room",srcRoom==null?"":srcRoom); it.put("rname",srcRname==null?"":srcRname); it.put("exp",System.currentTimeMillis()+25000); // expire so a stale card never shows
          // The card is treated as our own room when the streamer id equals our rid, or when the
          // source room equals our current room. Such cards skip the random drop.
          boolean starlit= streamerId.equals(RoomSend.rid()) || (srcRoom!=null&&srcRoom.length()>0&&srcRoom.equals(RoomSend.room()));
          // Example: with 2 cards waiting a foreign card is kept with probability 2/3, and with 5
          // waiting with probability 1/3.
          int nq=bq.size(); if(!starlit&&nq>=2 && Math.random()>2.0/(nq+1)) return;
          // If all six waiting cards are rocket cards, nothing is removed and the queue grows past
          // six.
          if(bq.size()>=6){ for(int i=0;i<bq.size();i++) if(!"rk".equals(bq.get(i).optString("t"))){ bq.remove(i); break; } } // crowded: shed the oldest gift card, never a rocket card
          // bannerNext returns at once while a card is showing; the queued card waits for BNEXT.
          bq.add(it); bannerNext(); }catch(Exception e){} }

    /* Room-rocket card on the banner lane: inserted after the rocket cards already
       waiting, ahead of gift cards; it expires 9s after its time stamp. */
    static void rocketBanner(String srcRoom,String srcRname,int level,String line,long launchAt,boolean mine){
        try{
            JSONObject it=new JSONObject().put("t","rk").put("room",srcRoom).put("rname",srcRname)
                .put("lv",level).put("line",line).put("at",launchAt).put("mine",mine)
                .put("exp",launchAt+9000);
            // Example: with queue [rk, rk, gift], at becomes 2 and the new rocket card goes before
            // the gift card. Rocket cards keep their arrival order.
            int at=0; while(at<bq.size() && "rk".equals(bq.get(at).optString("t"))) at++;
            bq.add(at,it); bannerNext();
        }catch(Exception e){}
    }

    /**
     * One lane for gift and rocket cards; index 0 is the next to show.
     */
    private static final java.util.ArrayList<JSONObject> bq = new java.util.ArrayList<>();
    /**
     * True while a card's display time runs. Only BNEXT clears it, so at most one card is on
     * screen.
     */
    private static boolean bBusy=false;
    static final class BannerNext implements Runnable { @Override public void run(){ bBusy=false; bannerNext(); } }
    /**
     * A single shared instance, so reset() can cancel the pending step with removeCallbacks.
     */
    private static final Runnable BNEXT = new BannerNext();
    private static void bannerNext(){
        if(bBusy||bq.isEmpty()||act==null) return;
        if(RoomSend.room().length()==0&&RoomSend.rid().length()==0){ bq.clear(); return; } // in no room -> flush
        long now=System.currentTimeMillis(); JSONObject b=null;
        // Cards without an "exp" field read as Long.MAX_VALUE and never expire.
        while(!bq.isEmpty()){ JSONObject c=bq.remove(0); if(c.optLong("exp",Long.MAX_VALUE)>now){ b=c; break; } } // drop expired cards
        // When every card had expired the lane stays not busy, so the next banner() or
        // rocketBanner() call restarts it.
        if(b==null) return;
        bBusy=true;
        if("rk".equals(b.optString("t"))){ // room-rocket card
            try{ if(act.roomFx!=null) NGiftBanner.showRocket(act.roomFx,b.optString("room"),b.optString("rname"),b.optInt("lv",1),b.optString("line"),b.optLong("at"),b.optBoolean("mine")); }catch(Throwable tr){ CrashLog.soft("rocket banner",tr); }
            // A rocket card holds the lane for 10300 ms, even if showing it failed.
            handler.postDelayed(BNEXT,10300);
            return;
        }
        try{ String me=RoomSend.rid(); JSONObject g=GiftCtl.find(b.optString("gid")); String sid=b.optString("sid"), rk=b.optString("rk");
          // Defaults: the sender name becomes "Someone", the room name "Room", and the count at
          // least 1. The royal flag is set when the looked-up gift has big==1. The emoji comes
          // from the card, else the gift, else the fallback. "y" is always 50.
          JSONObject x=new JSONObject(); x.put("t","bn"); x.put("sn",b.optString("sn","Someone").length()>0?b.optString("sn"):"Someone"); x.put("rn",b.optString("rn","").length()>0?b.optString("rn"):"Room"); x.put("q",Math.max(1L,b.optLong("q",1))); x.put("c",b.optLong("c",0)); x.put("royal",(g!=null && g.optInt("big",0)==1)?1:0); x.put("av", photosOf(sid,sid.equals(me))); x.put("rv", rk.length()>0? photosOf(rk,rk.equals(me)) : new org.json.JSONArray()); String bge=b.optString("ge",""); if(bge.length()<=0) bge=(g!=null)?g.optString("e","\uD83C\uDF81"):"\uD83C\uDF81"; x.put("e",bge); String gbph=(g!=null)?g.optString("ph",""):""; x.put("ph",gbph.startsWith("http")?gbph:""); x.put("room",b.optString("room","")); x.put("rname",b.optString("rname","")); x.put("y",50);
          if(act.roomFx!=null) act.roomFx.play(x.toString()); }catch(Exception e){}
        // Posted even when play failed, so the lane never stalls on a bad card. A gift card holds
        // the lane for 5500 ms.
        handler.postDelayed(BNEXT,5500);
    }
    // Profile-photo URLs for the banner; "@me" marks the local user's own photo.
    private static org.json.JSONArray photosOf(String acct,boolean isMe){
        org.json.JSONArray a=new org.json.JSONArray();
        if(isMe) a.put("@me");
        // An empty account yields only the "@me" marker, or an empty array when the account is not
        // ours.
        if(acct!=null && acct.length()>0) a.put(Api.base()+"/api/profile/photo/"+Api.enc(acct)+".jpg?v=1");
        return a;
    }

    /** Hands a stream JSON payload to take() on the UI thread. */
    static void stream(String json){ handler.post(new Take(json)); }

    /** UI thread — parses a stream JSON ({"comments":[...]}) and passes its comments to take(). */
    static final class Take implements Runnable { final String json; Take(String j){ json=j; } @Override public void run(){ try{ JSONObject r=new JSONObject(json); JSONArray cs=r.optJSONArray("comments"); if(cs!=null) take(cs); }catch(Exception e){} } }

    /**
     * The id watermark take() keeps for the current room; lastRoom tells when it has to be reset.
     */
    private static long lastSeenId=0; private static String lastRoom="";
    /**
     * The stream-reader thread for the "__gbn__" comment room. gen is the generation it was
     * started with.
     */
    static final class GlobalRun implements Runnable { final int gen; GlobalRun(int g){ gen=g; }
      /** Newest global comment id, so old banners are not replayed. */
      private long seedLast(){ HttpURLConnection c=null; try{
          // Lists the room from id 0 and keeps the highest id. Any failure or non-200 reply
          // returns 0, and the stream is then opened from after=0.
          c=(HttpURLConnection)new URL(Api.base()+"/api/comments?room=__gbn__&after=0").openConnection(); AppSig.sign(c); c.setConnectTimeout(6000); c.setReadTimeout(8000); c.setRequestProperty("User-Agent","VoiceRoomApp");
          if(c.getResponseCode()==200){ BufferedReader br=new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8")); StringBuilder sb=new StringBuilder(); String ln; while((ln=br.readLine())!=null) sb.append(ln); br.close();
            JSONArray a=new JSONObject(sb.toString()).optJSONArray("comments"); long m=0; if(a!=null) for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); if(o!=null){ long id=o.optLong("id",0); if(id>m) m=id; } } return m;
          } }catch(Throwable t){}finally{ try{ if(c!=null) c.disconnect(); }catch(Throwable t){} } return 0; }
      @Override public void run(){ long after=seedLast();
        while(gbOn && gbGen==gen){ HttpURLConnection conn=null;
          // The 45 s read timeout ends an idle stream; the loop then reconnects from the latest
          // watermark.
          try{ conn=(HttpURLConnection)new URL(Api.base()+"/api/comments/stream?room=__gbn__&after="+after).openConnection(); AppSig.sign(conn); conn.setConnectTimeout(8000); conn.setReadTimeout(45000); conn.setRequestProperty("Accept","text/event-stream"); conn.setRequestProperty("User-Agent","VoiceRoomApp");
            // The connection is published only while this generation is current, so a stop that
            // already ran does not see a connection it can no longer close.
            synchronized(GiftFx.class){ if(gbGen==gen) gbConn=conn; }
            if(conn.getResponseCode()!=200) throw new IOException("http "+conn.getResponseCode());
            BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8")); String ln;
            while(gbOn && gbGen==gen && (ln=br.readLine())!=null){ if(!ln.startsWith("data:")) continue; String d=ln.substring(5).trim(); if(d.length()==0) continue;
              try{ JSONObject ev=new JSONObject(d); JSONArray arr=ev.optJSONArray("comments");
                // Batch form: every id above the watermark advances it, even for non-banner
                // bodies, and only #@GB| bodies are delivered.
                if(arr!=null){ for(int i=0;i<arr.length();i++){ JSONObject o=arr.optJSONObject(i); if(o!=null){ long id=o.optLong("id",0); if(id>after){ after=id; if(o.optString("body","").startsWith("#@GB|")) handler.post(new GlobalDeliver(o)); } } } }
                else if(ev.optString("body","").startsWith("#@GB|")){ long id=ev.optLong("id",0); if(id==0||id>after){ if(id>after) after=id; handler.post(new GlobalDeliver(ev)); } } }catch(Throwable t){} }
            try{ br.close(); }catch(Throwable t){}
          }catch(Throwable t){ /* reconnect below */ }
          finally{ try{ if(conn!=null) conn.disconnect(); }catch(Throwable t){} synchronized(GiftFx.class){ if(gbConn==conn) gbConn=null; } }
          // Waits 2 s before reconnecting. An interrupt ends the thread.
          if(!gbOn||gbGen!=gen) break; try{ Thread.sleep(2000); }catch(InterruptedException e){ break; } } }
    }
    /** Starts the global-channel banner scanners. Does nothing when already running or without an API base. */
    static void startGlobal(){ if(gbOn||Api.base().length()==0) return; gbOn=true; int g=++gbGen; Thread t=new Thread(new GlobalRun(g)); t.setDaemon(true); t.start(); Thread t2=new Thread(new GbRun(g)); t2.setDaemon(true); t2.start(); }
    /** UI thread — a #@GB| banner line folds into the banner queue. */
    static final class GlobalDeliver implements Runnable { final JSONObject c; GlobalDeliver(JSONObject c){ this.c=c; } @Override public void run(){ try{ gbRecv(c.optString("body","")); }catch(Throwable t){} } }
    /** Stops the global-channel scanners without waiting for the stream's read timeout. */
    static void stopGlobal(){ gbOn=false; gbGen++; HttpURLConnection c=null; synchronized(GiftFx.class){ c=gbConn; gbConn=null; } if(c!=null){ try{ c.disconnect(); }catch(Throwable t){} } }
    /**
     * The polling thread for the /api/gb list. It runs alongside GlobalRun; the same nonce
     * arriving from both is shown once, because gbRecv checks SEEN.
     */
    static final class GbRun implements Runnable { final int gen; GbRun(int g){ gen=g; }
      /** Polls the global banner list once and returns the new watermark.
       *  `after<0` = baseline: set the watermark, deliver nothing. */
      private long gb(long after){
        HttpURLConnection c=null;
        try{
          c=(HttpURLConnection)new URL(Api.base()+"/api/gb?after="+after).openConnection(); AppSig.sign(c);
          c.setConnectTimeout(6000); c.setReadTimeout(8000); c.setRequestProperty("User-Agent","VoiceRoomApp");
          // A non-200 reply leaves the watermark unchanged. At the baseline that is -1, which
          // run() counts as a failure.
          if(c.getResponseCode()!=200) return after;
          BufferedReader r=new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8")); StringBuilder sb=new StringBuilder(); String ln; while((ln=r.readLine())!=null) sb.append(ln); r.close();
          JSONObject root=new JSONObject(sb.toString());
          JSONArray items=root.optJSONArray("items");
          // The after>=0 condition stops all delivery during the baseline call, so banners from
          // before startup are never shown.
          for(int i=0;after>=0 && items!=null&&i<items.length();i++){ JSONObject it=items.optJSONObject(i); if(it!=null&&it.optString("body","").startsWith("#@GB|")) handler.post(new GlobalDeliver(it)); }
          // The watermark never moves backwards. A baseline reply without "last" stays at -1 and
          // also counts as a failure.
          return Math.max(after, root.optLong("last",after));
        }catch(Throwable t){ return after; }
        finally{ try{ if(c!=null) c.disconnect(); }catch(Throwable t){} }
      }
      @Override public void run(){
        long after=-1; int fail=0;
        // The baseline is retried every 2.5 s, and the thread gives up on the fourth straight
        // failure (fail goes 1,2,3,4). Once a baseline is set, gb() returns at least the old
        // watermark, so later failures never count.
        while(gbOn && gbGen==gen){ long next=gb(after); if(after<0&&next<0){ if(++fail>3) break; } else { fail=0; after=next; } try{ Thread.sleep(2500); }catch(InterruptedException e){ break; } }
      }
    }

    /** Room comments: control lines (#@GB|, #@GS|, #@LK|) and other users' gift messages. */
    static void take(JSONArray cs){
        String rkMy=RoomSend.room(); if(!rkMy.equals(lastRoom)){ lastRoom=rkMy; lastSeenId=0; } // new room -> reset the id watermark
        // The local identities: room account, device id and wallet user id. Empty values never
        // match in the check below.
        String mA=RoomSend.rid(), mD=RoomSend.did(), mU=GiftCtl.WalletName.id();
        for(int i=0;i<cs.length();i++){ JSONObject c=cs.optJSONObject(i); if(c==null) continue;
          long cid=c.optLong("id",0); if(cid>0&&cid<=lastSeenId) continue; if(cid>lastSeenId) lastSeenId=cid; // comments without an id are always handled
          // A comment is ours if its "did" equals our rid or device id, or its "userid" or "uid"
          // equals our wallet id.
          String b=c.optString("body",""); boolean mine=(mA.length()>0&&mA.equals(c.optString("did")))||(mD.length()>0&&mD.equals(c.optString("did")))||(mU.length()>0&&(mU.equals(c.optString("userid"))||mU.equals(c.optString("uid"))));
          if(b.startsWith("#@GB|")){ gbRecv(b); continue; } // gift banner: shown for my own too
          if(b.startsWith("#@GS|")){ if(!mine) gsRecv(b); continue; } // seat-gift relay: only other senders'
          if(b.startsWith("#@LK|")){ String[] p=b.split("\\|",-1); if(p.length>1&&!p[1].equals(mA)) lkRecv(p); continue; } // lucky hit: other users only
          if(b.startsWith("#@")) continue; // other control lines
          if(mine) continue; // my own gift posts must not re-trigger
          // Only plain chat lines that match NRoomChat.GIFT go further; other text is ignored
          // inside remote().
          remote(c,b);
        } }
    /**
     * The time of the last remote gift that was accepted; the throttle in remote() reads it.
     */
    private static long remoteAt;
    private static void remote(JSONObject c,String b){
        java.util.regex.Matcher m=NRoomChat.GIFT.matcher(b); if(!m.matches()) return;
        // Group 3 is the count; a line whose count does not parse is dropped before the throttle,
        // so it does not use up the 450 ms window.
        int n; try{ n=Integer.parseInt(m.group(3)); }catch(Exception e){ return; }
        String nm=m.group(1).trim(); String gid=m.group(4)==null?"":m.group(4); String ge="";
        // No id in the line: the last token of the name is the emoji.
        if(gid.length()==0){ int sp=nm.lastIndexOf(' '); if(sp>0){ ge=nm.substring(sp+1); nm=nm.substring(0,sp).trim(); } }
        long now=System.currentTimeMillis(); if(now-remoteAt<450) return; remoteAt=now; // at most one remote gift per 450ms
        // Lookup tries the id first and then the trimmed name; an empty id simply fails the first
        // lookup.
        JSONObject g=GiftCtl.findById(gid); if(g==null) g=GiftCtl.findByName(nm); // by id, then by name
        if(g==null){ // unknown gift: stub with price 0
            g=new JSONObject(); try{ g.put("n",nm); g.put("e",ge); g.put("p",0); }catch(Exception e){} }
        // An unknown-gift stub has no big, sv or cd, so fly() treats it as small from another
        // sender and returns without any effect. Known gifts show a ribbon without an arrow, since
        // targets is null.
        String actorName=c.optString("name",""); fly(g,n<=0?1:n,null,actorName.length()>0?actorName:"Someone"); }

    /* #@GB|nonce|streamerId|streamerName|…|emoji|giftId|mult|payout|ownerAcct|ownerName[|room|roomName]:
       each nonce once; shown for lucky gifts or a payout of at least 1,000,000. */
    private static void gbRecv(String b){
        // The nonce is marked seen before the payout check, so a dropped banner is not tried again
        // when the same nonce arrives from another source. Field 4 is not read.
        String[] p=b.split("\\|",-1); if(p.length<11||SEEN.containsKey(p[1])) return;
        seen(p[1]);
        // An unparsable payout counts as 0 and an unparsable multiplier as 1.
        long payout=0; try{ payout=Long.parseLong(p[8].trim()); }catch(Exception e){}
        long mult=1; try{ mult=Long.parseLong(p[7].trim()); }catch(Exception e){}
        // Example: payout 999999 with gift id "g1" is dropped, while gift id "lucky:g1" or payout
        // 1000000 shows a banner.
        if(p[6].startsWith("lucky:")||payout>=1000000){
            String srcRoom=p.length>11?p[11].trim():""; String srcRname=p.length>12?p[12].trim():"";
            banner(p[2],p[3],p[6],p[5],mult,payout,p[9],p[10],srcRoom,srcRname);
        }
    }

    /** Lucky hit (#@LK|): each weight in p[6] pairs with weight*p[5]; without those, the pair p[3],p[4]. */
    private static void lkRecv(String[] p){
        // Example: p[5]="3" and p[6]="10.20" give hits [[10,30],[20,60]]; zero or bad weights are
        // skipped. With no valid weight the single pair [p[3],p[4]] is used, with missing fields
        // read as 0.
        try{ JSONArray hits=new JSONArray(); long times=p.length>5?parseL(p[5]):0; if(times>0&&p.length>6&&p[6].length()>0){ for(String w:p[6].split("\\.")){ long wa=parseL(w); if(wa>0){ JSONArray hit=new JSONArray(); hit.put(wa); hit.put(wa*times); hits.put(hit); } } } if(hits.length()==0){ JSONArray hit=new JSONArray(); hit.put(parseL(p.length>3?p[3]:"0")); hit.put(parseL(p.length>4?p[4]:"0")); hits.put(hit); } GiftCtl.Lucky.play(p.length>2?p[2]:"",hits); }catch(Exception e){}
    }
    /**
     * Returns 0 for null, empty or non-numeric input; callers treat 0 as "not given".
     */
    private static long parseL(String w){ try{ return Long.parseLong(w.trim()); }catch(Exception e){ return 0; } }

    /** True for play ids handed out by this class. */
    static boolean owns(int id){ return id>=1000000; }

    /** Stops a play that is still current when its time is up. */
    static final class Guard implements Runnable { final int id; Guard(int id){ this.id=id; }
      @Override public void run(){
        // A guard for a play that already ended, or that was replaced, does nothing.
        if(id!=curId) return;
        // Both video players are stopped whatever kind the play was. End then runs inline, since
        // Guard is already on the main thread.
        try{ if(act!=null){ if(act.giftVid!=null) act.giftVid.stopNow(); if(act.giftKeyVid!=null) act.giftKeyVid.stopNow(); } }catch(Throwable t){}
        new End(id).run();
      }
    }

    /** Frees the stage for the finished play and starts the next queued gift. */
    static final class End implements Runnable { final int id; End(int id){ this.id=id; }
      @Override public void run(){
        // Stale ends from old or guarded plays are ignored, so one play cannot free the stage
        // twice.
        if(id!=curId) return;
        curId=0; curKey=""; curAt=0;
        // The next gift starts right here, on the main thread. If it fails, start() posts another
        // End, which carries on down the queue.
        if(!gq.isEmpty()){ Object[] next=gq.remove(0); start((String)next[0],(JSONObject)next[1]); }
      }
    }
}
