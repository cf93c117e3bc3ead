/*
 * Runs the room owner's settings window as a switch between the main, blocked and kicks views,
 * rebuilding a JSON model on each change and handing it to act.roomSet.apply. init must run first
 * to capture the activity and the preference store; until then open, push and pick return early.
 * The blocked list is kept per account in SharedPreferences and reloaded lazily whenever Api.sid
 * changes. The blocked view and checkMembers both read that list, and checkMembers sends kicks for
 * listed users found in a roster. A Tick runnable re-pushes the main view every 1.2 seconds while
 * its open generation is current.
 */
package com.lannodor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// Room settings hub for the room owner. main / blocked / kicks are sub-views of one window; each push
// sends the current view's model to the room-settings page, and "back" returns to main first and
// closes when already on main.
final class RsetCtl {
  private RsetCtl(){}

  private static MainActivity act;
  private static SharedPreferences sp;

  /**
   * If the preference lookup fails, sp stays null and every read and write below checks for that,
   * so the blocked list then lives only in memory.
   */
  static void init(MainActivity a){ act=a; try{ sp=a.getApplicationContext().getSharedPreferences("lannodor_rset",0); }catch(Exception x){ sp=null; } }

  // ===== STATE =====
  private static volatile boolean open=false;          // this panel open (the window is showing)
  private static String view="main";                    // main | blocked | kicks

  // ===== DATA: blocked list stored per account under b_<sid> =====
  private static JSONArray blk=new JSONArray();         // [{k,n,t}]
  /**
   * Null until the first load, so the first call always reads from the store.
   */
  private static String forSid=null;

  // Load/save the blocked list for the current account.
  private static synchronized void load(){   // account change re-keys the blocked list
    // Returns at once while the account is unchanged, so the frequent calls from push,
    // blockedCount and checkMembers cost one string compare. A new sid resets blk before reading,
    // so a parse failure leaves an empty list rather than the previous account's entries.
    String s=Api.sid(); if(s.equals(forSid)) return; forSid=s; blk=new JSONArray();
    try{ if(sp!=null) blk=new JSONArray(sp.getString("b_"+s,"[]")); }catch(Exception x){ blk=new JSONArray(); }
    // A list stashed before the account was known moves to the now-known account once.
    if(pending!=null && s.length()>0 && sp!=null && !sp.getBoolean("m_"+s,false)){
      // The m_ flag marks an account that has already saved a list, so a pending list is adopted
      // only by an account that never saved. save sets that flag.
      try{ blk=new JSONArray(pending); }catch(Exception x){} pending=null; save();
    }
  }
  /**
   * Writes under the forSid key, so load must have run first. The m_ flag set here stops later
   * pending or migrated lists from overwriting this account's list.
   */
  private static synchronized void save(){ try{ if(sp!=null) sp.edit().putString("b_"+forSid,blk.toString()).putBoolean("m_"+forSid,true).apply(); }catch(Exception x){} tellPage(); }
  private static String pending=null;  // pre-login block list, adopted by the account on first load
  // Migration hook for a list written before the account was known.
  static synchronized void migrate(String json){
    // With no account yet, the JSON is only held for the next load with a non-empty sid. A second
    // call before login replaces the first.
    if(Api.sid().length()==0){ pending=json; return; }
    load();
    // Only an account whose m_ flag is unset is overwritten, and a null json becomes an empty
    // list. Malformed json throws before save, so the loaded list stays as it was.
    try{ if(sp!=null && !sp.getBoolean("m_"+forSid,false)){ blk=new JSONArray(json==null?"[]":json); save(); } }catch(Exception x){}
    tellPage();
  }
  // Blocked list -> the page: serialized here, not sent anywhere yet.
  static void tellPage(){ if(act==null) return; synchronized(RsetCtl.class){ blk.toString(); } }

  // Block a member: drop any duplicate k, put the new entry first, cap at 200.
  static synchronized void blocked(String k, String name){
    load();
    // The new entry is built first so it lands at index 0. A missing or empty name is stored as
    // User, and t is the block time in epoch milliseconds.
    try{ JSONArray n=new JSONArray(); n.put(new JSONObject().put("k",k).put("n",name==null||name.length()==0?"User":name).put("t",System.currentTimeMillis()));
      // Copying stops once n holds 200 entries, so the oldest fall off: with 200 existing, the new
      // one plus the first 199 old are kept. Any old entry with the same k is skipped, so
      // re-blocking moves a member to the top.
      for(int i=0;i<blk.length()&&n.length()<200;i++){ JSONObject o=blk.optJSONObject(i); if(o==null) continue; if(!k.equals(o.optString("k"))) n.put(o); }
      blk=n; }catch(Exception x){ return; }
    // push redraws only when the window is open; save has already persisted the list.
    save(); push();
  }
  // Remove a member from the blocked list.
  static synchronized void unblock(String k){
    load(); JSONArray n=new JSONArray();
    // Keeps every entry whose k differs, so an unknown k just rewrites the same list.
    for(int i=0;i<blk.length();i++){ JSONObject o=blk.optJSONObject(i); if(o==null) continue; if(!k.equals(o.optString("k"))) n.put(o); }
    blk=n; save();
  }
  /**
   * Loading first ties the nb count shown on main to the current account.
   */
  static synchronized int blockedCount(){ load(); return blk.length(); }

  // Block-sync: run on the members refresh; anyone in the blocked list found in the roster is kicked
  // for 3 hours, at most once per 10s per id.
  private static final HashMap<String,Long> autoKickAt=new HashMap<>();   // uid -> last kick ms
  static void checkMembers(JSONArray roster){
    if(roster==null||!RoomSend.own()) return;   // only the room owner auto-kicks
    // Only the reference is taken under the lock. load, blocked, unblock and migrate all assign a
    // new array instead of mutating blk, so iterating bl afterwards sees a stable snapshot.
    JSONArray bl; synchronized(RsetCtl.class){ load(); bl=blk; }
    if(bl==null||bl.length()==0) return;
    // A block key matches a roster member when it equals any one of these five fields.
    long now=System.currentTimeMillis(); final String[] keys={"pid","userid","uid","did","id"};
    for(int b=0;b<bl.length();b++){
      JSONObject bo=bl.optJSONObject(b); String k=bo==null?"":bo.optString("k","");
      if(k.length()==0) continue;
      for(int j=0;j<roster.length();j++){
        // Hosts are never kicked, even when a key matches them.
        JSONObject U=roster.optJSONObject(j); if(U==null||U.optBoolean("host",false)) continue;
        boolean match=false; for(int q=0;q<5&&!match;q++) if(k.equals(U.optString(keys[q],""))) match=true;
        if(!match) continue;
        // The throttle also ends this key's roster scan, so refreshes at 0s, 4s and 11s send kicks
        // only at 0s and 11s.
        Long last=autoKickAt.get(k); if(last!=null&&now-last<10000L) break; autoKickAt.put(k,now);
        // The second field is an absolute expiry in epoch milliseconds, not a duration.
        RoomSend.send("#@KCK|"+k+"|"+(now+10800000L)+"|",2,0,false);
        // Only the first matching roster entry per key is handled.
        break;
      }
    }
  }

  // ===== open: build + show the hub window on main =====
  private static int tick=0;   // generation tag: a re-open stops the previous run's ticks
  static void open(){
    if(act==null) return;
    if(!RoomSend.own()){ act.natToast("Only the room owner can open settings"); return; }
    // Every open starts on main, whatever view was left last time.
    open=true; view="main"; push();
    // Incrementing tick before posting makes any Tick still queued from an earlier open stop, so a
    // reopen never leaves two refresh loops running.
    JAct.H.postDelayed(new Tick(++tick),1200L);   // keep the main view fresh while open
  }

  // Who-can-chat / who-can-take-the-mic single-choice picker.
  private static void pick(final boolean chat){
    if(act==null) return;
    try{ AlertDialog.Builder b=new AlertDialog.Builder(act);
      b.setTitle(chat?"Who Can Send Room Chat":"Who Can Take The Mic");
      // The checked row is the current setting, so myCp or myMp must index into the matching label
      // array.
      b.setSingleChoiceItems(chat?RoomPerm.CHAT:RoomPerm.MIC, (chat?RoomPerm.myCp():RoomPerm.myMp()), new Pick(chat));
      b.setNegativeButton("Cancel",null);
      b.show();
    }catch(Exception x){}
  }
  static final class Pick implements DialogInterface.OnClickListener{
    final boolean chat; Pick(boolean chat){ this.chat=chat; }
    public void onClick(DialogInterface dlg,int w){ try{ dlg.dismiss(); }catch(Exception x){}
      // The tapped index replaces only the chosen permission; the other is read back unchanged
      // because setMine always takes both.
      if(chat) RoomPerm.setMine(w, RoomPerm.myMp()); else RoomPerm.setMine(RoomPerm.myCp(), w);
      if(act!=null) act.natToast((chat?"Room chat: "+RoomPerm.CHAT[w]:"Take the mic: "+RoomPerm.MIC[w]));
      // Redraws the chat and mic labels on main.
      push(); }
  }

  // ===== hide =====
  static void close(){
    if(!open) return; open=false;
    // A model with an empty kind takes the page down; a second close does nothing because open is
    // already false.
    if(act!=null&&act.roomSet!=null) act.roomSet.apply("{\"kind\":\"\",\"j\":1}");
  }
  static boolean isOpen(){ return open; }

  // ===== push: post the current view's model to the page =====
  static void push(){
    // Returns quietly when closed or when no page host exists, so callers can push after any
    // change without checking state.
    if(!open||act==null||act.roomSet==null) return;
    try{
      JSONObject m=new JSONObject().put("kind","rset").put("view",view).put("j",1).put("nat",1).put("rid",RoomSend.rid());
      boolean onMain=view.equals("main");
      if(onMain){
        m.put("title","Settings");
        // Avatar row: room cover, then up to 5 distinct room pictures, then "@me".
        JSONArray u=new JSONArray(); java.util.HashSet<String> uu=new java.util.HashSet<String>();
        u.put("@room"); uu.add("@room");
        JSONArray imgs=RoomState.pics();
        // uu removes duplicates and also skips a picture equal to @room. The loop stops at six
        // entries, the cover plus five pictures, and @me is appended after that unless a picture
        // equals it.
        for(int i=0;imgs!=null&&i<imgs.length()&&u.length()<6;i++){ String s=imgs.optString(i,""); if(s.length()>0&&uu.add(s)) u.put(s); }
        if(uu.add("@me")) u.put("@me");
        m.put("u",u);
        m.put("e", RoomState.emoji());   // room emoji for the cover's badge
        // Blank title/announcement -> defaults.
        String t=RoomMeta.name(); if(t.length()==0) t=RoomMeta.myName();
        // An announcement that is blank, or exactly Love after trimming, counts as unset and gets
        // the default text.
        String ann=RoomMeta.ann(); boolean annOn=ann.trim().length()>0&&!ann.trim().equals("Love");
        if(!annOn) ann="Welcome to the room! \uD83C\uDF89 Be kind, talk politely and enjoy your time here. No abuse, ads or fake official news - please report anything wrong.";
        m.put("n",t).put("ann",ann).put("annEdit",annOn?ann:"");   // annEdit: prefill for editing, empty when the default shows
        // mic shows seats plus one, so a seat count of 8 reads as 9 people.
        m.put("nb",String.valueOf(blockedCount())).put("nk","").put("cp",RoomPerm.CHAT[RoomPerm.myCp()]).put("mp",RoomPerm.MIC[RoomPerm.myMp()]).put("mic",(SeatCtl.seats()+1)+" people");
        // ps: the partner seat can be turned on from level 50 -- below, show "Lv.50".
        m.put("ps",SeatCtl.partnerSeatOn()?"On":GiftCtl.myLv()>=50?"Off":"Lv.50");
        m.put("pw",LockCtl.ownLocked()?"On":"");
        // pw and na send an empty string rather than Off or 0.
        m.put("na",ModCtl.admCount()>0?String.valueOf(ModCtl.admCount()):"");
        // th: name of the equipped theme, if any.
        { JSONObject eq=StoreCtl.equipped("theme"); m.put("th", eq!=null?eq.optString("name",""):""); }
      } else if(view.equals("blocked")){
        m.put("title","Blocked List");
        JSONArray list=new JSONArray();
        // The lock keeps load and this walk on one account's list while blocked or unblock may run
        // on another thread.
        synchronized(RsetCtl.class){
          load();
          for(int i=0;i<blk.length();i++){ JSONObject o=blk.optJSONObject(i); if(o==null) continue;
            // k is sent back so a row can return it as rs:unblock:<k>.
            list.put(new JSONObject().put("n",o.optString("n","User")).put("t","Blocked "+KicksData.when(o.optLong("t",0L))).put("k",o.optString("k")));
          }
        }
        m.put("list",list);
        m.put("empty", list.length()==0?"No one is blocked":"");
      } else {  // kicks -- always shown empty
        m.put("title","Kick History");
        m.put("list", new JSONArray());
        m.put("empty","No one has been kicked");
      }
      // Any JSON or lookup exception above drops the whole push, and the page keeps its previous
      // model.
      act.roomSet.apply(m.toString());
    }catch(Exception x){}
  }

  // ===== tap dispatch =====
  // Returns true when handled here; false leaves the event to the caller.
  static boolean tap(String act){
    // Taps that arrive while closed are not claimed, so the caller can route them elsewhere.
    if(!open) return false;
    if(act.equals("rs:back")){
      if(!view.equals("main")){ view="main"; push(); }
      else close();
      return true;
    }
    if(act.equals("rs:blocked")){ view="blocked"; push(); return true; }
    if(act.equals("rs:kicks")){
      view="kicks"; push();
      return true;
    }
    // Offset 11 is the length of rs:unblock:, so rs:unblock:u42 unblocks key u42.
    if(act.startsWith("rs:unblock:")){
      // Unblock a single user and re-draw the list.
      unblock(act.substring(11));
      // The parameter act shadows the activity field, hence the RsetCtl.act qualification here and
      // below.
      if(RsetCtl.act!=null) RsetCtl.act.natToast("Unblocked - can join the room again");
      push();
      return true;
    }
    // Rows that hand off to other modules.
    if(act.equals("rs:profile")){ if(RsetCtl.act!=null) RsetCtl.act.pickRoomPhoto(); return true; }
    if(act.equals("rs:cp"))  { pick(true);  return true; }
    if(act.equals("rs:mp"))  { pick(false); return true; }
    if(act.equals("rs:mic")) { RoomMenuCtl.micNum(); return true; }
    if(act.equals("rs:partner")){ SeatCtl.togglePartner(); return true; }
    if(act.equals("rs:pw")){ LockCtl.own(0); return true; }
    if(act.equals("rs:super"))    { if(RsetCtl.act!=null) RsetCtl.act.natToast("Super Mic is coming soon"); return true; }
    if(act.equals("rs:theme"))    { StoreCtl.openMy("theme"); return true; }
    if(act.equals("rs:admins"))   { AdmCtl.openList(); return true; }
    if(act.equals("rs:clear"))    { RoomMenuCtl.clear(); return true; }
    return false;   // not one of ours
  }

  // Periodic refresh: re-pushes the main view every 1.2s while this open generation lasts.
  static final class Tick implements Runnable{
    final int my; Tick(int g){ my=g; }
    /**
     * A stale Tick, from a closed panel or an older generation, stops without reposting. A current
     * one keeps rescheduling while a sub-view shows and only skips the push.
     */
    public void run(){ if(!open||my!=tick) return; if(view.equals("main")) push(); JAct.H.postDelayed(this,1200L); }
    }
}
