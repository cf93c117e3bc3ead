/*
 * Shows coin-recharge packs and runs a purchase. view builds the grid from a cached pack list and
 * refetches it when it is missing or older than two minutes; Loaded stores the reply and asks the
 * wallet to repaint. A card tap makes Buy post a create request. Made opens the returned https
 * gateway URL in a browser and starts polling the payment reference, and Poll and Status then ask
 * for its status every few seconds until it is paid, expired, cancelled or not found, or the poll
 * cap is reached. All state is static: wal is whichever wallet last called view, pendRef is
 * non-empty while a payment is pending, and tries counts polls.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Coin recharge: packs fetched from the server + grid card builder + the
// open-buy-poll cycle. Shows a "coming soon" note unless the server turns
// recharge on and sends packs. Payment status is polled after the gateway
// URL is opened in the browser.
final class RcPacks {
  private RcPacks(){}

  static final int M=-1, W=-2;   // layout param shorthands: MATCH_PARENT / WRAP_CONTENT
  /**
   * Uses Indian digit grouping, so 1234567 becomes "12,34,567"; falls back to plain digits if
   * formatting throws.
   */
  static String n(long n){ try{ return NumberFormat.getInstance(new Locale("en","IN")).format(n); }catch(Throwable t){ return String.valueOf(n); } }
  private static NWallet wal; private static JSONArray packs; private static boolean enabled,loading; private static long loadedAt;
  private static final Handler mainHandler=new Handler(Looper.getMainLooper());
  /**
   * An empty pendRef means no payment is pending; tries counts polls since the last create
   * succeeded.
   */
  private static String pendRef=""; private static int tries;

  static View view(Context c,NWallet cb){
    wal=cb;
    // The cache is valid for 120000 ms; load ignores further calls while a fetch is running.
    if(packs==null||System.currentTimeMillis()-loadedAt>120000) load();
    LinearLayout body=new LinearLayout(c); body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(NUi.dp(13),NUi.dp(6),NUi.dp(13),NUi.dp(6));
    if(packs==null){ body.addView(note(c,"Loading…")); return body; }   // fetch in flight - callback repaints
    if(!enabled||packs.length()==0){
      body.addView(note(c,"UPI recharge is coming soon"));
      return body;
    }
    // 3 cards per row
    LinearLayout row=null;
    for(int i=0;i<packs.length();i++){
      JSONObject pk=packs.optJSONObject(i); if(pk==null) continue;
      // A new row starts at every third index; each card takes weight 1 in a fixed 118dp height.
      if(i%3==0){ row=new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(M,W);
        rp.topMargin=NUi.dp(10); body.addView(row,rp); }
      LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,NUi.dp(118),1);
      if(i%3>0) cp.leftMargin=NUi.dp(9);
      row.addView(card(c,pk),cp);
    }
    // With 7 packs rem is 1, so two blank weight-1 views fill the last row; 6 packs add none.
    int rem=packs.length()%3;
    if(row!=null&&rem>0) for(int i=rem;i<3;i++){   // pad last row so card widths stay uniform
      LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,NUi.dp(118),1);
      sp.leftMargin=NUi.dp(9); row.addView(new View(c),sp);
    }
    TextView trust=NUi.tv(c,"Pay with any UPI app, card or netbanking. Coins are added as soon as the payment is done.",12,0xFF999999,false);
    trust.setPadding(NUi.dp(2),NUi.dp(14),NUi.dp(2),0); body.addView(trust);
    return body;
  }

  static TextView note(Context c,String t){ TextView n=NUi.center(c,t,15,0xFF999999); n.setPadding(NUi.dp(20),NUi.dp(30),NUi.dp(20),NUi.dp(30)); return n; }

  static View card(Context c,JSONObject p){
    FrameLayout fr=new FrameLayout(c);
    LinearLayout b=new LinearLayout(c); b.setOrientation(LinearLayout.VERTICAL); b.setGravity(Gravity.CENTER_HORIZONTAL);
    GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFFFFBEB,0xFFFFF1C7});
    g.setCornerRadius(NUi.dp(12)); g.setStroke(NUi.dp(1),0xFFFDE68A); b.setBackground(g); b.setPadding(NUi.dp(4),NUi.dp(12),NUi.dp(4),NUi.dp(8));
    b.addView(NUi.tv(c,"🪙",26,0xFFFF9A2A,false));
    // Missing fields count as 0.
    long coins=p.optLong("coins",0),bonus=p.optLong("bonus",0);
    TextView cc=NUi.tv(c,n(coins),15,0xFF222222,true); cc.setPadding(0,NUi.dp(4),0,0); b.addView(cc);
    TextView price=NUi.tv(c,"₹"+n(p.optLong("inr",0)),14,0xFFFFFFFF,true); price.setGravity(Gravity.CENTER);
    GradientDrawable pg=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFFFFB22C,0xFFFF8A1A}); pg.setCornerRadius(NUi.dp(14)); price.setBackground(pg);
    LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(M,NUi.dp(28)); pp.topMargin=NUi.dp(8); pp.leftMargin=pp.rightMargin=NUi.dp(6);
    b.addView(price,pp); fr.addView(b,new FrameLayout.LayoutParams(M,M));
    // The bonus badge appears only when bonus is positive, in the card's top-right corner.
    if(bonus>0){ TextView bn=NUi.tv(c,"+"+n(bonus),10.5f,0xFFFFFFFF,true); bn.setBackground(NUi.rect(0xFFFF4A3A,6)); bn.setPadding(NUi.dp(6),NUi.dp(1),NUi.dp(6),NUi.dp(1));
      fr.addView(bn,new FrameLayout.LayoutParams(W,W,Gravity.TOP|Gravity.RIGHT)); }
    // The click sends the pack's server id to create the payment.
    fr.setOnClickListener(new Buy(p.optLong("id",0),coins+bonus,p.optLong("inr",0)));
    return fr;
  }

  static void load(){
    // The flag stays set until Loaded runs, so repaints during a fetch do not stack requests.
    if(loading) return; loading=true;
    Api.get("/api/recharge/packs",2,new Loaded());
  }

  static final class Loaded implements Api.Callback{
    @Override public void done(Api.Result res){
      loading=false;
      // On success enabled and packs are both replaced; a missing "packs" array becomes empty,
      // which shows the coming-soon note.
      if(res!=null&&res.ok&&res.json!=null){ enabled=res.json.optBoolean("on",false); JSONArray a=res.json.optJSONArray("packs"); packs=a==null?new JSONArray():a; loadedAt=System.currentTimeMillis(); }
      else if(packs==null){ packs=new JSONArray(); loadedAt=System.currentTimeMillis()-100000; }   // ~20s retry backoff
      // Repaints through the wallet, which presumably calls view again to rebuild with the new
      // data.
      if(wal!=null) wal.rcRefresh();
    } }

  static final class Buy implements View.OnClickListener{
    final long id,coins,inr;
    Buy(long i,long c,long r){ id=i; coins=c; inr=r; }
    @Override public void onClick(View v){
      if(wal==null) return;
      // While a reference is pending and fewer than 20 polls have run, a new purchase is refused;
      // after that a new create may replace the old reference.
      if(pendRef.length()>0&&tries<20){ wal.rcToast("Please finish the last payment first"); return; }
      try{
        wal.rcToast("Opening payment…");
        Api.post("/api/recharge/create",new JSONObject().put("pack",id),2,20000,new Made(v.getContext()));
      }catch(Exception e){}
    } }

  static final class Made implements Api.Callback{
    final Context ctx; Made(Context c){ ctx=c; }
    @Override public void done(Api.Result res){
      String url="",ref="",err=""; boolean answered=false;
      // answered is true only for an ok reply with JSON; err is taken only from a failed reply.
      if(res!=null&&res.ok&&res.json!=null){ answered=true; url=res.json.optString("url",""); ref=res.json.optString("ref",""); }
      else if(res!=null) err=res.error();
      if(url.startsWith("https://")&&ref.length()!=0){   // scheme-gated: never open a non-https gateway redirect
        try{ Intent wi=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
          wi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(wi); }
        catch(Exception e){ if(wal!=null) wal.rcToast("No browser found"); return; }
        // pendRef and tries are set only once the browser has started. removeCallbacks drops any
        // queued poll so two poll chains never run, and the first poll comes after 4 s.
        pendRef=ref; tries=0; mainHandler.removeCallbacks(POLL); mainHandler.postDelayed(POLL,4000);
        return; }
      // Shows the server error first, then "No internet" when the request got no answer, and
      // otherwise a generic message.
      if(wal!=null) wal.rcToast(err.length()>0?err:(!answered&&res!=null&&res.noNet?"No internet":"Payment could not start"));
    } }

  /**
   * Polls at once on return to the app instead of waiting for the queued delay.
   */
  static void resumed(){ if(pendRef.length()>0){ mainHandler.removeCallbacks(POLL); mainHandler.post(POLL); } }
  private static final Poll POLL=new Poll();
  static final class Poll implements Runnable{
    @Override public void run(){
      if(pendRef.length()==0) return;
      // After 300 polls the reference is dropped, which also lifts Buy's pending block.
      if(++tries>300){ pendRef=""; return; }   // cap the polling, then give up quietly
      Api.get("/api/recharge/status?ref="+Uri.encode(pendRef),2,new Status(pendRef)); } }   // pin the ref: if pendRef is cleared+replaced mid-flight, the late reply must not post a delayed next Poll
  static final class Status implements Api.Callback{
    final String ref; Status(String r){ ref=r; }
    @Override public void done(Api.Result res){
      // Drops replies for a reference that is no longer pending.
      if(!ref.equals(pendRef)) return;
      // A failed or empty reply gives an empty status, which keeps the polling going.
      String st=(res!=null&&res.ok&&res.json!=null)?res.json.optString("status",""):"";
      // Any status beginning with "paid" counts as done.
      if(st.startsWith("paid")){ pendRef="";
        if(wal!=null){ wal.rcToast("✅ "+n(res.json.optLong("coins",0))+" coins added"); wal.rcPaid(); }
        return; }
      // Expired, cancelled or a 404 reply ends polling silently.
      if(st.equals("expired")||st.equals("cancelled")||(res!=null&&res.status==404)){ pendRef=""; return; }
      mainHandler.postDelayed(POLL,3000);   // still pending or no answer -> keep polling
    } }
}
