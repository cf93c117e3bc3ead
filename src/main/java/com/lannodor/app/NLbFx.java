/*
 * Draws and runs a Lucky Bag overlay on top of the main screen: a swinging bag badge with a
 * countdown, and a stream of short-lived banner cards. bag() creates or hides the badge. timer()
 * is then called again and again to refresh the badge label from the seconds in the same JSON
 * object. banner() puts messages into a small queue, and next() builds one card at a time, guarded
 * by the busy flag. Each card leaves through out(), either on a timer or on a tap, and the end of
 * that animation removes the card and pulls the next message.
 */
package com.lannodor.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Lucky Bag overlay: the floating bag icon with its countdown (tap to grab) and the
 * queue of incoming Lucky Bag banners.
 */
public class NLbFx extends FrameLayout {
    /**
     * Only its top inset is read, to place banners below the top edge.
     */
    final MainActivity act;

    public NLbFx(Context c, MainActivity a) {
        super(c); act = a;
        // Let children (the swinging bag icon) draw outside their own bounds.
        setClipChildren(false);
    }

    /**
     * Both stay null until the first non-null bag() call and are then reused for the life of the
     * overlay; timer() depends on bagV being non-null.
     */
    private LinearLayout bagV; private TextView bagT;
    /**
     * Pouch with a coin, painted entirely in fractions of the view's width and height so it scales
     * to any size; it is used as the floating badge (36x42dp) and inside each banner (32x36dp).
     */
    static final class BagIcon extends View {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        BagIcon(Context c){super(c);}
        @Override protected void onDraw(Canvas o){
            // Nothing is drawn before layout gives the view a size, which avoids zero-sized rects
            // and gradients.
            float W=getWidth(),H=getHeight(); if(W<=0||H<=0) return;
            // The paint is reused across frames, so the shader left by the previous frame's coin
            // must be cleared before the plain strokes.
            p.setShader(null);
            // drawstring + pouch + knot
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1.5f,W*0.05f)); p.setColor(0xFFFFD84A);
            // The string runs from the top centre down to 14% of the height, where the pouch
            // begins.
            o.drawLine(W*0.5f,0,W*0.5f,H*0.14f,p);
            // A translucent rect slightly larger than the body (8% to 92% of the width) gives a
            // soft halo behind it.
            p.setStyle(Paint.Style.FILL); p.setColor(0x55FF2A00);
            RectF body=new RectF(W*0.08f,H*0.14f,W*0.92f,H*0.98f); o.drawRoundRect(body,W*0.18f,W*0.18f,p);
            p.setShader(new LinearGradient(0,H*0.12f,W,H,new int[]{0xFFFF5E3A,0xFFE51926,0xFF8F0012},null,Shader.TileMode.CLAMP));
            RectF bd=new RectF(W*0.12f,H*0.12f,W*0.88f,H*0.94f); o.drawRoundRect(bd,W*0.16f,W*0.16f,p);
            p.setShader(new LinearGradient(0,H*0.12f,0,H*0.54f,new int[]{0xFFFF784A,0xFFC20E18},null,Shader.TileMode.CLAMP));
            // Filled wedge (useCenter true) sweeping 0 to 180 degrees, which is the lower half of
            // an oval spanning 4% to 54% of the height.
            o.drawArc(new RectF(W*0.12f,H*0.04f,W*0.88f,H*0.54f),0,180,true,p);
            p.setShader(new LinearGradient(0,H*0.12f,0,H*0.42f,new int[]{0x55FFFFFF,0x00FFFFFF},null,Shader.TileMode.CLAMP));
            o.drawRoundRect(new RectF(W*0.16f,H*0.14f,W*0.84f,H*0.40f),W*0.14f,W*0.14f,p); // gloss
            rim.setStyle(Paint.Style.STROKE); rim.setStrokeWidth(Math.max(1.2f,W*0.04f)); rim.setColor(0xFFFFD86A);
            o.drawRoundRect(new RectF(W*0.12f,H*0.12f,W*0.88f,H*0.94f),W*0.16f,W*0.16f,rim);
            // coin
            float cx=W*0.5f,cy=H*0.54f,cr=W*0.19f;
            // The radial centre is shifted up and left by 30% of the radius, and the radius is 1.4
            // times the coin's, so the bright spot sits off-centre.
            p.setShader(new RadialGradient(cx-cr*0.3f,cy-cr*0.3f,cr*1.4f,new int[]{0xFFFFF8C2,0xFFFFCA28,0xFFD47A00},null,Shader.TileMode.CLAMP));
            o.drawCircle(cx,cy,cr,p); p.setShader(null); p.setColor(0xFF8A3E00); p.setTextAlign(Paint.Align.CENTER);
            // The baseline is pushed down by 9% of the width so the glyph looks centred on cy.
            p.setTextSize(W*0.25f); p.setFakeBoldText(true); o.drawText("\u20B9",cx,cy+W*0.09f,p); // dark symbol on the pale coin
        }
    }
    /**
     * A null argument hides an existing badge without destroying it. The first non-null call
     * builds the badge, and later calls only show it again. Nothing in b is read here; the label
     * comes from timer().
     */
    void bag(JSONObject b){
        if(b==null){ if(bagV!=null) bagV.setVisibility(GONE); return;}
        if(bagV==null){
            Context c=getContext();
            bagV=new LinearLayout(c); bagV.setOrientation(LinearLayout.VERTICAL); bagV.setGravity(Gravity.CENTER_HORIZONTAL);
            bagV.addView(new BagIcon(c),new LinearLayout.LayoutParams(NUi.dp(36),NUi.dp(42)));
            bagT=NUi.tv(c,"",10,0xFFFFF4B8,true); bagT.setGravity(Gravity.CENTER);
            GradientDrawable bb=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xEE8A0A12,0xEE4A0408});
            bb.setCornerRadius(NUi.dp(9)); bb.setStroke(NUi.dp(1),0xCCFFD86A); bagT.setBackground(bb);
            bagT.setPadding(NUi.dp(6),NUi.dp(1),NUi.dp(6),NUi.dp(1));
            // The negative top margin pulls the label 6dp up over the bag's bottom edge.
            LinearLayout.LayoutParams ptp=new LinearLayout.LayoutParams(-2,-2); ptp.topMargin=-NUi.dp(6);
            bagV.addView(bagT,ptp);
            // Tapping anywhere in the badge column calls LbCtl.grab() with no arguments, so the
            // grab target is decided there.
            bagV.setOnClickListener(v->LbCtl.grab());
            // Top-left, 14dp in and 90dp down.
            FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.LEFT);
            lp.leftMargin=NUi.dp(14); lp.topMargin=NUi.dp(90);
            addView(bagV,lp);
            // With the pivot on the top edge, the rotation hinges from the top like a hanging bag
            // instead of turning around the centre.
            bagV.setPivotY(0);
            // Rotates between -7 and +7 degrees, 750ms each way, reversing forever; it is started
            // only once because this block runs only when the badge is created.
            ObjectAnimator swing=ObjectAnimator.ofFloat(bagV,"rotation",-7f,7f).setDuration(750); // swing
            swing.setRepeatCount(ObjectAnimator.INFINITE); swing.setRepeatMode(ObjectAnimator.REVERSE);
            swing.start(); AnimLife.bind(swing);
        }
        bagV.setVisibility(VISIBLE);
    }
    void timer(JSONObject b, long recvAt){ // open_in / exp_in are seconds, counted from recvAt
        // Does nothing until bag() has shown the badge, and does nothing while the badge is
        // hidden.
        if(b==null||bagV==null||bagV.getVisibility()!=VISIBLE) return;
        // Remaining time is the given seconds minus the time elapsed since receipt; for example,
        // open_in 10 received 3.4s ago gives 6600ms.
        long openMs=b.optLong("open_in",0)*1000L-(System.currentTimeMillis()-recvAt);
        long o=(openMs+999)/1000;   // rounded up, so it only flips to Open on the tick
        // With 6600ms left, (6600+999)/1000 is 7, so the label reads 7s; at 0ms or below it reads
        // Opened when got is 1, otherwise Open.
        if(o>0) bagT.setText(o+"s"); else bagT.setText(b.optInt("got",0)==1?"Opened":"Open");
        long expiryMs=b.optLong("exp_in",0)*1000L-(System.currentTimeMillis()-recvAt);
        // Division truncates toward zero, so from -999 to 0ms expireSec is still 0 and the badge
        // stays; it hides only once expiryMs reaches -1000.
        long expireSec=expiryMs/1000;
        // Hiding here leaves bagV in place, so a later bag() call can show it again.
        if(expireSec<0) bagV.setVisibility(GONE);
    }

    // ── incoming banner ────────────────────────────────────────────────────
    private final ArrayList<JSONObject> queue=new ArrayList<>(); private boolean busy;
    /**
     * The queue holds at most four waiting messages; a fifth arrival drops the oldest. next()
     * returns at once if a card is already up, so calls here never stack cards.
     */
    void banner(JSONObject m){ if(queue.size()>=4) queue.remove(0); queue.add(m); next(); }
    private void next(){
        // busy is set before the card is built and cleared only by Gone after the slide-out, so
        // only one card exists at a time.
        if(busy||queue.isEmpty()) return; final JSONObject m=queue.remove(0); busy=true;
        Context c=getContext(); int h=NUi.dp(58);
        // Rounded card; a diagonal sheen sweeps across it while it's up, and the whole
        // card is a tap target.
        FrameLayout b=new FrameLayout(c);
        // Children are clipped to an outline provider built with half the card height, matching
        // the pill that BannerBg draws.
        b.setClipToOutline(true); b.setOutlineProvider(new NAvatar.Clip(h/2));
        b.setElevation(NUi.dp(12));
        b.addView(new BannerBg(c), new FrameLayout.LayoutParams(-1,h));
        final ShineSweep sw=new ShineSweep(c);
        b.addView(sw,new FrameLayout.LayoutParams(-1,h));
        // ObjectAnimator drives the "frac" property by reflection through setFrac, so that setter
        // must keep its name. Going from -0.35 to 1.35, the band starts and ends fully outside the
        // card, and the sweep restarts every 1.3s.
        ObjectAnimator sa=ObjectAnimator.ofFloat(sw,"frac",-0.35f,1.35f).setDuration(1300);
        sa.setRepeatCount(ObjectAnimator.INFINITE); sa.start(); AnimLife.bind(sa);

        LinearLayout row=new LinearLayout(c); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(NUi.dp(7),0,NUi.dp(9),0);
        // Avatar in a thin ring
        FrameLayout ring=new FrameLayout(c); GradientDrawable rg=new GradientDrawable();
        rg.setShape(GradientDrawable.OVAL); rg.setStroke(NUi.dp(2),0xFFFFE577); ring.setBackground(rg);
        ring.setPadding(NUi.dp(2),NUi.dp(2),NUi.dp(2),NUi.dp(2));
        NAvatar av=new NAvatar(c,42,-1f); String ph=m.optString("ph","");
        // With a non-empty ph, the avatar gets one photo URL built from the API base and the
        // encoded value; otherwise it gets an empty list and a fallback glyph.
        av.set(ph.length()>0?new String[]{Api.base()+"/api/profile/photo/"+Api.enc(ph)+".jpg"}:new String[0],"\uD83E\uDDE7",0,-1f);
        ring.addView(av,new FrameLayout.LayoutParams(NUi.dp(42),NUi.dp(42)));
        row.addView(ring,new LinearLayout.LayoutParams(NUi.dp(46),NUi.dp(46)));
        // Name over “🪙 N Lucky Bag”
        LinearLayout tc=new LinearLayout(c); tc.setOrientation(LinearLayout.VERTICAL);
        // A missing name falls back to "Someone"; a single line with an end ellipsis keeps long
        // names from pushing the badges off the row.
        TextView name=NUi.tv(c,m.optString("name","Someone"),14,0xFFFFF090,true);
        name.setShadowLayer(NUi.dp(3),0,NUi.dp(1.5f),0xBB000000);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        tc.addView(name);
        // Coins are grouped with US separators, so 12500 becomes "12,500"; a missing field reads
        // as 0.
        TextView coins=NUi.tv(c,"\uD83E\uDE99 "+String.format(Locale.US,"%,d",m.optLong("coins"))+" Lucky Bag",11.5f,0xFFFFFFFF,true);
        coins.setShadowLayer(NUi.dp(2),0,NUi.dp(1),0x99000000);
        coins.setSingleLine(true); coins.setEllipsize(TextUtils.TruncateAt.END); tc.addView(coins);
        // Zero width with weight 1 lets the text column take whatever space the fixed-size avatar,
        // bag, badge and button leave.
        LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(0,-2,1f); tlp.leftMargin=NUi.dp(8); row.addView(tc,tlp);
        // Pulsing bag, then the 5-second countdown badge
        final TextView cd=NUi.tv(c,"5",12,0xFFFFEE88,true); cd.setGravity(Gravity.CENTER);
        BagIcon bi=new BagIcon(c);
        LinearLayout.LayoutParams bilp=new LinearLayout.LayoutParams(NUi.dp(32),NUi.dp(36)); bilp.leftMargin=NUi.dp(4);
        row.addView(bi,bilp);
        // scaleX and scaleY are two separate animators with the same timing, so the bag pulses
        // evenly between 92% and 112%.
        ObjectAnimator pa=ObjectAnimator.ofFloat(bi,"scaleX",0.92f,1.12f).setDuration(400); pa.setRepeatCount(ObjectAnimator.INFINITE); pa.setRepeatMode(ObjectAnimator.REVERSE); pa.start(); AnimLife.bind(pa);
        ObjectAnimator pa2=ObjectAnimator.ofFloat(bi,"scaleY",0.92f,1.12f).setDuration(400); pa2.setRepeatCount(ObjectAnimator.INFINITE); pa2.setRepeatMode(ObjectAnimator.REVERSE); pa2.start(); AnimLife.bind(pa2);
        GradientDrawable cdg=new GradientDrawable(); cdg.setShape(GradientDrawable.OVAL); cdg.setColor(0xCC2E040A); cdg.setStroke(NUi.dp(1.2f),0xDDFFD86A); cd.setBackground(cdg);
        LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(NUi.dp(26),NUi.dp(26)); clp.leftMargin=NUi.dp(4); row.addView(cd,clp);
        // “Go ›” amber pill
        TextView go=NUi.tv(c,"Go \u203A",13,0xFF5A1A00,true); go.setGravity(Gravity.CENTER);
        GradientDrawable gg=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFFFF49C,0xFFFFB81C});
        gg.setCornerRadius(NUi.dp(16)); gg.setStroke(NUi.dp(1.2f),0xFFFFFFFF); go.setBackground(gg);
        go.setPadding(NUi.dp(12),NUi.dp(5),NUi.dp(12),NUi.dp(5));
        LinearLayout.LayoutParams glp=new LinearLayout.LayoutParams(-2,-2); glp.leftMargin=NUi.dp(6); row.addView(go,glp);
        String roomId=m.optString("room","");
        if(roomId.equals(RoomSend.room())) go.setVisibility(GONE); // already in that bag's room
        // One listener is shared by the button and the whole card, so a tap on the card still
        // works when Go is hidden.
        GoTap goTap=new GoTap(roomId,this,b);
        go.setOnClickListener(goTap); b.setOnClickListener(goTap);
        b.addView(row,new FrameLayout.LayoutParams(-1,h));

        // Top of the overlay, just below the top inset; auto-hides after 5s.
        FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-1,h,Gravity.TOP);
        bp.leftMargin=NUi.dp(10); bp.rightMargin=NUi.dp(10);
        bp.topMargin=Math.max(0,act.insTop)+NUi.dp(4);
        addView(b,bp);
        // Slide in from the right + scale-up, with a small overshoot settle.
        b.setTranslationX(getResources().getDisplayMetrics().widthPixels); b.setScaleX(0.9f); b.setScaleY(0.9f);
        b.animate().translationX(0).scaleX(1f).scaleY(1f).setDuration(400)
            .setInterpolator(new OvershootInterpolator(1.1f)).start();
        // Badge counts down 5→1 once a second, then the card slides out at 5s.
        for(int s=1;s<=4;s++) postDelayed(new Count(cd,5-s),(long)s*1000);
        // The timed exit goes through out(), whose tag check makes it do nothing if a tap already
        // started the exit.
        postDelayed(new Out(this,b),5000);
    }
    // Whole-card shine: a soft light band sweeps diagonally across during the display.
    static final class ShineSweep extends View {
        /**
         * frac is the band centre as a fraction of the width; -0.3 keeps the band off the card
         * before the animator first sets it.
         */
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); float frac=-0.3f;
        ShineSweep(Context c){super(c);}
        public void setFrac(float f){ frac=f; invalidate(); }
        @Override protected void onDraw(Canvas o){
            int W=getWidth(),H=getHeight(); if(W<=0||H<=0) return;
            // The band spans 0.28W on each side of its centre, so at frac 0.5 on a 300px card it
            // covers 66 to 234px. The gradient ends at 60% of the height, which slants it.
            float cx=frac*W, half=W*0.28f;
            p.setShader(new LinearGradient(cx-half,0,cx+half,H*0.6f,
                new int[]{0x00FFFFFF,0x55FFF3B0,0x00FFFFFF},null,Shader.TileMode.CLAMP));
            o.drawRect(0,0,W,H,p);
        }
    }
    /**
     * Only a card still attached here and not already leaving is accepted. The "out" tag marks a
     * card as leaving, so a tap and the timer can't both animate it or run Gone twice.
     */
    void out(View v){
        if(v.getParent()!=this||v.getTag()!=null) return; v.setTag("out");
        // Slides left by the overlay width while fading out over 350ms; Gone runs only when this
        // animation ends.
        v.animate().translationX(-getWidth()).alpha(0).setDuration(350)
            .withEndAction(new Gone(this,v)).start();
    }
    // Rounded pill background: gradient base, top sheen, bottom shade, a few sparkles
    // and a light gradient border.
    static final class BannerBg extends View {
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); final RectF r=new RectF();
        BannerBg(Context c){super(c);}
        @Override protected void onDraw(Canvas o){
            // The corner radius is half the height, so both ends are full semicircles.
            float W=getWidth(),H=getHeight(); if(W<=0||H<=0) return; float rr=H*0.5f;
            p.setStyle(Paint.Style.FILL);
            // base gradient
            p.setShader(new LinearGradient(0,0,W,H,new int[]{0xFF7A0016,0xFFE61B24,0xFFFF6A1A,0xFFB80A18},null,Shader.TileMode.CLAMP));
            r.set(0,0,W,H); o.drawRoundRect(r,rr,rr,p);
            // top sheen (lit up top, fading out ~52%)
            p.setShader(new LinearGradient(0,0,0,H*0.52f,new int[]{0x66FFF4CC,0x18FFFFFF,0x00FFFFFF},null,Shader.TileMode.CLAMP));
            // The sheen is inset 3dp at the sides and 2dp at the top, with a slightly smaller
            // radius, so it sits inside the border.
            r.set(NUi.dp(3),NUi.dp(2),W-NUi.dp(3),H*0.52f); o.drawRoundRect(r,rr*0.85f,rr*0.85f,p);
            // bottom shade (fading in around 58-100%)
            p.setShader(new LinearGradient(0,H*0.58f,0,H,new int[]{0x00000000,0x55280005},null,Shader.TileMode.CLAMP));
            r.set(0,H*0.55f,W,H); o.drawRoundRect(r,rr,rr,p);
            // sparkles (small light dots)
            p.setShader(null); p.setColor(0x99FFF2A6);
            o.drawCircle(W*0.58f,H*0.24f,NUi.dp(2.2f),p); o.drawCircle(W*0.65f,H*0.72f,NUi.dp(1.6f),p); o.drawCircle(W*0.74f,H*0.28f,NUi.dp(1.8f),p);
            // border
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(NUi.dp(2.2f));
            p.setShader(new LinearGradient(0,0,W,H,new int[]{0xFFFFF29C,0xFFFFB81C,0xFFFFF29C},null,Shader.TileMode.CLAMP));
            // The inset m is half the 2.2dp stroke, so the whole border lies inside the view and
            // survives the outline clip; the radius shrinks by the same amount so the curves stay
            // concentric.
            float m=NUi.dp(1.1f); r.set(m,m,W-m,H-m); o.drawRoundRect(r,rr-m,rr-m,p);
        }
    }
    // Tap “Go ›” or the card itself: slide the card out and jump into that bag's room.
    private static class GoTap implements View.OnClickListener {
        final String room; final NLbFx host; final View v;
        GoTap(String room,NLbFx host,View v){this.room=room;this.host=host;this.v=v;}
        /**
         * Starts the card's exit before navigating; busy is cleared later, by Gone, when the
         * animation ends.
         */
        @Override public void onClick(View x){ host.out(v); LbCtl.go(room); }
    }
    static final class Out implements Runnable {
        final NLbFx host; final View v; Out(NLbFx h,View v){host=h;this.v=v;}
        /**
         * Posted 5s after the card appears.
         */
        public void run(){ host.out(v); }
    }
    static final class Count implements Runnable {
        final TextView cd; final int n; Count(TextView cd,int n){this.cd=cd;this.n=n;}
        /**
         * Each posted instance holds its own number, so each tick sets a fixed value no matter
         * when the others run.
         */
        public void run(){ cd.setText(String.valueOf(Math.max(0,n))); }
    }
    // After the slide-out: removes the card and shows the next queued banner.
    static final class Gone implements Runnable {
        final NLbFx host; final View v; Gone(NLbFx h,View v){host=h;this.v=v;}
        /**
         * This is the only place busy is cleared; calling next() right after removal lets a queued
         * banner appear as soon as the previous card is gone.
         */
        public void run(){ host.removeView(v); host.busy=false; host.next(); }
    }
}
