/*
 * Builds the room support and ranking sheet and posts it to the page. open picks a room id and a
 * tab, push serializes model and posts it through UiTask on the UI thread, and tap turns rsp:*
 * events into tab, period and close changes. The reward table and rules are parsed from the
 * constant strings on every build, the data fields go out as JSON null, and only tab, rp and rid
 * vary. init must run first, since open and push return early without an activity.
 */
package com.lannodor.app;

import org.json.JSONArray;
import org.json.JSONObject;

// Room support / ranking panel: a static model (reward table + rules) pushed to the page as a sheet.
final class RspCtl {
  private RspCtl(){}

  /**
   * Parsed on every model build. A parse failure is swallowed in model, leaving the keys after tbl
   * unset.
   */
  static final String RULES="[\"Weekly Room Coins are counted from <em>Monday 00:00 to Sunday 23:59 (UTC +5:30).</em>\", \"<em>Reaching the Room Level requires meeting the Room Coins target.</em>\", \"Room Owners must fill in Room Partner information <em>from Monday 00:00 to Tuesday 24:00 (UTC +5:30);</em> Otherwise, the reward will be expired.\", \"<em>Rewards will be sent every Wednesday.</em>\", \"<em>Each user can only receive 1 reward per week.</em> The reward will be sent based on the highest target reached by the user, whether it is as an Owner or a Partner. For example, if the user is both the Owner of their room and a Partner in other rooms, or a Partner in multiple rooms simultaneously, the reward with the most coins will be sent.\", \"Cheating and violations are prohibited. Once discovered, all rewards will be cancelled.\", \"This activity has nothing to do with Google or Apple Inc., all rights reserved by Brightwave.\"]";

  /**
   * Each row holds five display strings, passed to the page as they are; nothing here reads the
   * numbers.
   */
  static final String TABLE="[[\"≥0.1M\", \"15,000\", \"11,000\", \"2,000\", \"2\"], [\"≥0.22M\", \"32,000\", \"23,000\", \"3,000\", \"3\"], [\"≥0.516M\", \"73,200\", \"49,200\", \"6,000\", \"4\"], [\"≥1.02M\", \"142,800\", \"88,800\", \"10,800\", \"5\"], [\"≥2.08M\", \"283,400\", \"166,400\", \"19,500\", \"6\"], [\"≥3.77M\", \"499,200\", \"271,700\", \"32,500\", \"7\"], [\"≥7.28M\", \"936,600\", \"477,400\", \"57,400\", \"8\"], [\"≥13.2M\", \"1,635,000\", \"798,000\", \"93,000\", \"9\"], [\"≥23.8M\", \"2,873,000\", \"1,360,000\", \"151,300\", \"10\"], [\"≥39.9M\", \"4,636,000\", \"2,337,000\", \"209,000\", \"11\"], [\"≥56M\", \"6,320,000\", \"3,320,000\", \"250,000\", \"12\"], [\"≥75.6M\", \"8,148,000\", \"4,599,000\", \"273,000\", \"13\"], [\"≥103.5M\", \"11,040,000\", \"6,210,000\", \"345,000\", \"14\"], [\"≥134.4M\", \"14,544,000\", \"8,160,000\", \"456,000\", \"14\"], [\"≥179.4M\", \"19,630,000\", \"10,660,000\", \"598,000\", \"15\"], [\"≥226.8M\", \"24,570,000\", \"13,230,000\", \"756,000\", \"15\"], [\"≥284.2M\", \"31,668,000\", \"16,820,000\", \"928,000\", \"16\"], [\"≥330M\", \"37,380,000\", \"20,100,000\", \"1,080,000\", \"16\"], [\"≥500M\", \"55,000,000\", \"28,600,000\", \"1,650,000\", \"16\"], [\"≥1000M\", \"110,000,000\", \"55,000,000\", \"3,437,500\", \"16\"], [\"≥1500M\", \"165,000,000\", \"82,500,000\", \"4,852,941\", \"17\"], [\"≥2500M\", \"275,000,000\", \"137,500,000\", \"7,638,889\", \"18\"], [\"≥4000M\", \"440,000,000\", \"220,000,000\", \"11,578,947\", \"19\"], [\"≥5500M\", \"605,000,000\", \"302,500,000\", \"15,125,000\", \"20\"], [\"≥7000M\", \"770,000,000\", \"385,000,000\", \"19,250,000\", \"20\"], [\"≥8500M\", \"935,000,000\", \"467,500,000\", \"23,375,000\", \"20\"], [\"≥10000M\", \"1,100,000,000\", \"550,000,000\", \"26,190,476\", \"21\"], [\"≥11500M\", \"1,265,000,000\", \"632,500,000\", \"30,119,048\", \"21\"], [\"≥13000M\", \"1,430,000,000\", \"715,000,000\", \"34,047,619\", \"21\"], [\"≥14500M\", \"1,595,000,000\", \"797,500,000\", \"36,250,000\", \"22\"], [\"≥16000M\", \"1,760,000,000\", \"880,000,000\", \"40,000,000\", \"22\"]]";

  private static MainActivity act;
  static void init(MainActivity a){ act=a; }

  private static volatile boolean open=false;
  private static String tab="support";   // support | rank
  private static String rp="daily";      // ranking period
  private static String rid="";          // room id sent with the model

  static boolean isOpen(){ return open; }

  // ===== entry =====
  // rid = the current room, else the user's own room.
  static void open(String sub){
    if(act==null) return;
    // The current room's id is used only while a room is open. Otherwise, or when it is null or
    // empty, HomeData.myRid is used, and a null there becomes an empty string.
    String r=RoomState.open()?RoomSend.rid():"";
    if(r==null||r.length()==0) r=HomeData.myRid();
    rid=r==null?"":r;
    // Both rank and Ranking pick the rank tab; any other value, including null, gives support.
    tab="rank".equals(sub)||"Ranking".equals(sub)?"rank":"support";
    open=true;
    // rp is not reset, so a reopen keeps the last ranking period.
    push();
  }

  static String lastModel="";   // the JSON this panel last pushed; cleared on close
  static void close(){
    if(!open) return; open=false;
    // Clearing here means a stale string is never taken for the model the page is showing after
    // close.
    lastModel="";
    if(act!=null) act.runOnUiThread(new UiTask(act, 65, "{\"kind\":\"\",\"j\":1}"));   // unmount the same way it mounted
  }

  // ===== model =====
  static JSONObject model(){
    JSONObject m=new JSONObject();
    try{
      // skew and err are always 0 here.
      m.put("kind","rsup").put("j",1).put("tab",tab).put("skew",0);
      m.put("err",0).put("d",JSONObject.NULL).put("pt",JSONObject.NULL)
       .put("tbl",new JSONArray(TABLE)).put("rules",new JSONArray(RULES))
       .put("rp",rp).put("rk",JSONObject.NULL)
       .put("rid",rid);
    }catch(Exception ignored){}
    return m;
  }

  /**
   * lastModel holds the exact string given to UiTask until close clears it.
   */
  static void push(){ if(!open||act==null) return; lastModel=model().toString(); act.runOnUiThread(new UiTask(act, 65, lastModel)); }

  // ===== tap dispatch =====
  static boolean tap(String t){
    if(t.equals("rsp")){ open("support"); return true; }
    if(!t.startsWith("rsp:")) return false;
    // Only the bare rsp tap opens the panel, and it reopens on the support tab even when already
    // open.
    if(!open) return false;   // an rsp:* tap while the panel is closed is stale
    String body=t.substring(4); String sub=""; int c=body.indexOf(':');
    // Only the first colon splits, so rsp:rp:a:b gives sub a:b.
    if(c>=0){ sub=body.substring(c+1); body=body.substring(0,c); }   // rsp:rp:daily -> body=rp sub=daily
    if(body.equals("back")){ close(); return true; }
    if(body.equals("tab")){      // follow the page's tab switch
      String v="rank".equals(sub)?"rank":"support";
      // A redraw happens only on a real change, so echoing the current tab costs nothing.
      if(!v.equals(tab)){ tab=v; push(); }
      return true;
    }
    if(body.equals("rp")){       // switch ranking period
      // An empty period is ignored. Any other string becomes rp without being checked against
      // known periods.
      if(sub.length()>0&&!sub.equals(rp)){ rp=sub; push(); }
      return true;
    }
    return true;   // any other rsp:* tap is consumed
  }

}
