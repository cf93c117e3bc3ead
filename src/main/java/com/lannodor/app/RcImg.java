/*
 * Turns a picked image into an ordinary chat line. pick and pickDm record room or DM mode and ask
 * the activity for a photo, got decodes the returned data URL, and preview shows a fullscreen
 * confirm dialog. Its Send button runs upload, which posts a jpeg under a generated id and, on
 * success, sends "[img] " plus that id through the DM or room sender. Static fields carry state
 * between these steps: init must set act first, and busy, dialog and pending together allow only
 * one photo at a time. Room ids are remembered so that leftRoom can blank them later.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

// Room and DM image messages. A photo is just a chat LINE: "[img] <id>".
// The jpeg goes to the server photo store (POST /api/profile/photo) under a
// generated id, and the id goes out through the ordinary room chat or DM send.
final class RcImg {
  private RcImg(){}

  private static MainActivity act;
  static final String TAG = "[img] ";
  static final int MIN_LV = 20;   // level needed to send photos in a room
  /**
   * True from the start of an upload until Sent.done runs or the post throws; both pickers and
   * upload refuse to start while it is set.
   */
  private static volatile boolean busy = false;
  private static volatile boolean dmMode = false;  // set for DM picks, cleared for room picks
  private static Dialog dialog; private static Bitmap pending;
  private static final ArrayList<String> MINE = new ArrayList<>();  // ids we posted this session (cleared in leftRoom)

  /**
   * Must run before anything else; every entry point returns early while act is null.
   */
  static void init(MainActivity a){ act=a; }

  /**
   * Needs more than six characters after the tag and no space after it: "[img] abcdefg" passes,
   * while "[img] abcdef" (only six characters) and "[img] ab cdefg" fail.
   */
  static boolean is(String text){
    if(text==null||!text.startsWith(TAG)) return false;
    if(text.length()<=TAG.length()+6) return false;
    // just sniff the shape here: no space after the tag
    return text.indexOf(' ',TAG.length())<0;
  }
  static String url(String tag){
    // Strips the tag, trims and encodes the id, then points at the same photo store path that
    // upload posts to, with a .jpg suffix.
    return Api.base()+"/api/profile/photo/"+Api.enc(tag.substring(TAG.length()).trim())+".jpg";
  }

  // "photo" icon pick in the DM room.
  static void pickDm(){
    if(act==null) return;
    // The dialog check refuses a new pick while a preview is still open; busy refuses one while an
    // upload is waiting for its reply.
    if(busy||dialog!=null){ act.natToast("One photo at a time"); return; }
    dmMode=true;
    act.pickPhotos("dmimg",false);
  }

  // onPick image router for DM context (sets dmMode true).
  static void gotDm(String dataUrl){ dmMode=true; got(dataUrl); }

  // "Photo" tool in the room send-tray.
  static void pick(){
    if(act==null) return;
    // Cleared before the permission and level checks, so a refused room pick still leaves room
    // mode set.
    dmMode=false; // reset to room mode
    if(!RoomPerm.canChat()){ act.natToast(RoomPerm.chatWhy()); return; }
    // Math.max shows at least Lv.1 in the toast, even when myLv reports zero or less.
    if(GiftCtl.myLv()<MIN_LV){ act.natToast("You can send photos from Lv."+MIN_LV+" (your level: Lv."+Math.max(1,GiftCtl.myLv())+")"); return; }
    if(busy||dialog!=null){ act.natToast("One photo at a time"); return; }
    act.pickPhotos("rcimg",false);
  }

  static void got(String dataUrl){
    if(act==null||dataUrl==null) return;
    try{
      // Accepts a full data URL, keeping what follows the first comma, or bare base64 with no
      // comma.
      int c=dataUrl.indexOf(','); String b64=c>=0?dataUrl.substring(c+1):dataUrl;
      byte[] raw=Base64.decode(b64,Base64.DEFAULT);
      // decodeByteArray returns null for bytes it cannot read as an image, and that gets the same
      // toast as an exception.
      Bitmap b=BitmapFactory.decodeByteArray(raw,0,raw.length); if(b==null){ act.natToast("Could not read the photo"); return; }
      // pending holds the scaled bitmap until Send uploads it or Cancel drops it.
      pending=MomNew.scale(b,900);
      preview();
    }catch(Throwable t){ act.natToast("Could not read the photo"); }
  }

  private static void preview(){
    try{
      Dialog d=new Dialog(act,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      FrameLayout root=new FrameLayout(act); root.setBackgroundColor(0xFF000000);
      ImageView big=new ImageView(act); big.setScaleType(ImageView.ScaleType.FIT_CENTER); big.setImageBitmap(pending);
      FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-1,-1);
      // The 110dp bottom margin keeps the image clear of the Cancel/Send row pinned to the bottom.
      bp.bottomMargin=NUi.dp(110); bp.topMargin=NUi.dp(40); bp.leftMargin=NUi.dp(24); bp.rightMargin=NUi.dp(24);
      root.addView(big,bp);
      LinearLayout foot=new LinearLayout(act); foot.setOrientation(LinearLayout.HORIZONTAL);
      foot.setGravity(Gravity.CENTER_VERTICAL); foot.setPadding(NUi.dp(24),0,NUi.dp(18),NUi.dp(40));
      TextView cancel=NUi.tv(act,"Cancel",18,0xFFFFFFFF,false); cancel.setOnClickListener(new Btn(false)); foot.addView(cancel);
      // A zero-width spacer with weight 1 pushes Send to the right edge and leaves Cancel on the
      // left.
      View sp=new View(act); foot.addView(sp,new LinearLayout.LayoutParams(0,1,1));
      TextView send=NUi.tv(act,"Send",18,0xFFFFFFFF,false); send.setGravity(Gravity.CENTER);
      GradientDrawable db=new GradientDrawable(); db.setColor(0xFF5ADBBE); db.setCornerRadius(NUi.dp(24)); db.setStroke(NUi.dp(2),0xFFFFFFFF); send.setBackground(db);
      send.setPadding(NUi.dp(24),NUi.dp(9),NUi.dp(24),NUi.dp(9));
      send.setOnClickListener(new Btn(true)); foot.addView(send);
      root.addView(foot,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
      // dialog is set before show, so both pickers see the open preview. If building throws,
      // dialog stays null.
      d.setContentView(root); d.setOnCancelListener(new Btn(false)); dialog=d; d.show();
    }catch(Throwable t){ if(act!=null) act.natToast("Could not show the photo"); }
  }

  /**
   * Both buttons dismiss the preview and clear dialog. Send then runs upload, which uses pending;
   * Cancel, as Back does, simply drops it.
   */
  static final class Btn implements View.OnClickListener,DialogInterface.OnCancelListener{ final boolean send;
    Btn(boolean sd){ send=sd; }
    @Override public void onCancel(DialogInterface d){ onClick(null); }
    @Override public void onClick(View v){ try{ if(dialog!=null) dialog.dismiss(); }catch(Throwable t){} dialog=null;
      if(send) upload(); else pending=null; } }

  private static void upload(){
    if(act==null||pending==null||busy) return;
    // DMs have no level gate; room photos keep the Lv.20 floor.
    boolean dm=dmMode;
    // The mode is read once into dm, so a later pick that flips dmMode cannot redirect this send.
    // Only room sends check the level again.
    if(!dm && GiftCtl.myLv()<MIN_LV){ pending=null; act.natToast("You can send photos from Lv."+MIN_LV); return; }
    String me=AlbumCtl.myUid(); if(me.length()==0) me=Api.sid();
    // Id is the uid, "-rcimg" and the time in base 36, with every character other than letters,
    // digits, _ and - removed. For example, uid "a.b" at millis 1295 gives "ab-rcimgzz".
    String pid=(me+"-rcimg"+Long.toString(System.currentTimeMillis(),36)).replaceAll("[^A-Za-z0-9_-]","");
    // Keeps the last 64 characters, so the time-based suffix survives the cut.
    if(pid.length()>64) pid=pid.substring(pid.length()-64);
    busy=true; act.natToast("Sending photo…");
    try{
      String jpeg=MomNew.jpeg(pending,72);
      // If the first encoding is over 250000 characters, a 640-scaled copy is encoded at quality
      // 62. There is only this one retry, and its size is not checked.
      if(jpeg.length()>250000) jpeg=MomNew.jpeg(MomNew.scale(pending,640),62);
      // Cleared before the post, so the bitmap is not held while the request runs.
      pending=null;
      Api.post("/api/profile/photo",new JSONObject().put("id",pid).put("photo",jpeg),2,60000,new Sent(pid,dm));
    }catch(Throwable t){ busy=false; act.natToast("Could not send the photo"); }
  }

  static final class Sent implements Api.Callback{
    final String pid; final boolean isDm;
    Sent(String id,boolean isdm){ pid=id; isDm=isdm; }
    /**
     * busy clears on every reply, failed ones included, before anything else runs.
     */
    @Override public void done(Api.Result res){ busy=false;
      // Shows the server's error text when it gives one, otherwise a generic retry message.
      if(res==null||!res.ok){ if(act!=null) act.natToast(res!=null&&res.error().length()>0?res.error():"Could not send the photo - try again"); return; }
      // DM ids never go into MINE, so leftRoom never blanks them.
      if(isDm){ DmStore.send(TAG+pid); return; }
      RoomSend.send(TAG+pid,4,0,false);
      // Locked because leftRoom copies and clears the same list.
      synchronized(MINE){ MINE.add(pid); } } }

  static final class Open implements View.OnClickListener{ final String url;
    Open(String u){ url=u; }
    @Override public void onClick(View v){ big(url); } }

  // fullscreen tap-to-enlarge with a close button.
  static void big(String url){
    if(act==null) return;
    try{
      Dialog d=new Dialog(act,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
      FrameLayout root=new FrameLayout(act); root.setBackgroundColor(0xFF000000);
      ImageView big=new ImageView(act); big.setScaleType(ImageView.ScaleType.FIT_CENTER);
      root.addView(big,new FrameLayout.LayoutParams(-1,-1));
      int sw=act.getResources().getDisplayMetrics().widthPixels;
      // Asks for at least 1080 pixels, or the screen width when it is wider.
      NImg.load(big,new String[]{url},Math.max(1080,sw));
      TextView x=NUi.tv(act,"✕",22,0xFFFFFFFF,false); x.setGravity(Gravity.CENTER);
      GradientDrawable cb=new GradientDrawable(); cb.setShape(GradientDrawable.OVAL); cb.setColor(0x66000000); x.setBackground(cb);
      FrameLayout.LayoutParams xp=new FrameLayout.LayoutParams(NUi.dp(44),NUi.dp(44),Gravity.TOP|Gravity.RIGHT);
      xp.topMargin=NUi.dp(36); xp.rightMargin=NUi.dp(14);
      root.addView(x,xp);
      // Each enlarge dialog gets its own Shut, so closing it never touches the preview's static
      // dialog field. A tap on the backdrop or on the close glyph dismisses it.
      Shut sh=new Shut(d); root.setOnClickListener(sh); x.setOnClickListener(sh);
      d.setContentView(root); d.show();
    }catch(Throwable t){}
  }
  static final class Shut implements View.OnClickListener{ final Dialog d; Shut(Dialog dd){ d=dd; }
    @Override public void onClick(View v){ try{ d.dismiss(); }catch(Throwable t){} } }

  // On leaving the live room, blank each photo id we posted this session.
  static void leftRoom(){
    // Copies and clears under the lock, so ids added during the loop wait for the next call and
    // the posts run outside the lock.
    ArrayList<String> ids; synchronized(MINE){ ids=new ArrayList<>(MINE); MINE.clear(); }
    // Posts an empty photo for each id with no callback, so the results are not checked and JSON
    // errors are skipped.
    for(String id:ids){ try{ Api.post("/api/profile/photo",new JSONObject().put("id",id).put("photo",""),2,null); }catch(Exception ig){} }
  }

  // a small picture glyph for the send-tray tool button
  static final class Icon extends View{
    final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); final int col;
    Icon(Context c,int col2){ super(c); col=col2; }
    Icon(Context c){ this(c,0xFFE8ECF6); }
    /**
     * Everything scales from m, the shorter side. In a 100x60 view m=60, so the frame is 42x36 at
     * x=29, y=12.
     */
    @Override protected void onDraw(Canvas g){ float w=getWidth(),h=getHeight(),m=Math.min(w,h);
      float x=(w-m*.7f)/2,y=(h-m*.6f)/2;
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(m*.07f); p.setColor(col); p.setStrokeJoin(Paint.Join.ROUND);
      g.drawRoundRect(new RectF(x,y,x+m*.7f,y+m*.6f),m*.08f,m*.08f,p);
      p.setStyle(Paint.Style.FILL);
      g.drawCircle(x+m*.22f,y+m*.18f,m*.06f,p);
      // The mountain outline is closed back along the frame's lower edge and then filled.
      Path pa=new Path(); pa.moveTo(x+m*.06f,y+m*.54f); pa.lineTo(x+m*.28f,y+m*.30f); pa.lineTo(x+m*.42f,y+m*.44f); pa.lineTo(x+m*.52f,y+m*.34f); pa.lineTo(x+m*.65f,y+m*.54f); pa.close();
      g.drawPath(pa,p);
    } }
}
