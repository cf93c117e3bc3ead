/*
 * Builds and animates two kinds of temporary overlay banners, a gift pill and a rocket pill, and
 * adds them to a FrameLayout overlay. Each entry point lays out a container holding a background
 * Spark layer, the card, a foreground Spark layer and decorations. It then flies the container in
 * from the right with a 3D tilt, starts looping animators, and posts an Out runnable. Out slides
 * the container off to the left, removes it via NRoomFx.Remove, and later cancels the loops
 * through Stop. The custom views and drawables redraw themselves every frame from their own start
 * time while shown, so no outside clock drives them.
 */
package com.lannodor.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** Animated gift and rocket banners: glass pill with sparkles and lightning. */
public class NGiftBanner {

    static final long LIFE=5400;

    /**
     * Stacks four layers: a darker gold-stroked rim, the caller's body, a bottom shade and a top
     * gloss. The rim is inset 5dp at the top while the body and shade are inset 5dp at the bottom,
     * so the rim shows as a 5dp ledge under the body. The gloss is inset 10dp at the sides, 3dp at
     * the top and 33dp at the bottom, so it only covers the upper band.
     */
    static Drawable deep(GradientDrawable body,boolean ro){
        GradientDrawable rim=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ro?0xFF8A0F22:0xFF5A1AA8,ro?0xFF3A0008:0xFF22064A});
        rim.setCornerRadius(NUi.dp(30));rim.setStroke(NUi.dp(2),ro?0xFFB8860B:0xFFC9962E);
        GradientDrawable bot=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000,0x00000000,0x55000000});
        bot.setCornerRadius(NUi.dp(30));
        GradientDrawable glossG=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x77FFFFFF,0x22FFFFFF,0x00FFFFFF});
        glossG.setCornerRadius(NUi.dp(24));
        LayerDrawable ld=new LayerDrawable(new Drawable[]{rim,body,bot,glossG});
        ld.setLayerInset(0,0,NUi.dp(5),0,0);
        ld.setLayerInset(1,0,0,0,NUi.dp(5));
        ld.setLayerInset(2,0,0,0,NUi.dp(5));
        ld.setLayerInset(3,NUi.dp(10),NUi.dp(3),NUi.dp(10),NUi.dp(33));
        return ld;
    }
    
    /**
     * REVERSE with INFINITE makes the animation ping-pong between the given values forever, easing
     * at both ends, until something cancels it. The animator is registered with AnimLife.bind
     * against the view. The caller still has to start it and may set a start delay first.
     */
    static ObjectAnimator loop(View v,int ms,PropertyValuesHolder... p){
        ObjectAnimator a=ObjectAnimator.ofPropertyValuesHolder(v,p);
        a.setDuration(ms);a.setRepeatCount(ObjectAnimator.INFINITE);
        a.setRepeatMode(ObjectAnimator.REVERSE);a.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimLife.bind(v,a);
        return a;
    }
    private static String[] strs(JSONArray ja){
        // A null array gives an empty result, and entries that are missing or null become empty
        // strings.
        if(ja==null)return new String[0];
        String[] r=new String[ja.length()];
        for(int i=0;i<r.length;i++)r[i]=ja.optString(i,"");
        return r;
    }

    /** Shows a gift banner that slides in with a 3D flip. */
    static void show(FrameLayout ol,JSONObject g){
        Context cx=ol.getContext();
        // Only the exact integer 1 selects the royal red and gold palette; any other value or a
        // missing key selects the purple one.
        boolean ro=g.optInt("royal",0)==1;
        // Base local size: 80%, standard height 96dp
        int w=(ol.getWidth()>0?ol.getWidth():cx.getResources().getDisplayMetrics().widthPixels),
            po=(int)(w*0.80f), H=NUi.dp(96);

        FrameLayout cs=new FrameLayout(cx);cs.setClipChildren(false);
        // Background pass of Spark (fg=false), added first so the entry flash, rays and wings are
        // drawn behind the card.
        cs.addView(new Spark(cx,true,ro,false),new FrameLayout.LayoutParams(-1,-1));

        // Card (Glass pill)
        LinearLayout c=new LinearLayout(cx);c.setOrientation(0);c.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable cg=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            ro?new int[]{0xFF2A0008,0xFF8A0F22,0xFFFF2A3A}:new int[]{0xFF5B16B8,0xFFA02FD6,0xFFE23BC4});
        cg.setCornerRadius(NUi.dp(30));cg.setStroke(NUi.dp(2.5f),ro?0xFFFFE27A:0xFFFFD978);
        c.setBackground(cg);
        // RimLight recolours cg on every draw, so the gradient colours given above are only the
        // starting palette it hue-shifts from.
        c.setForeground(new RimLight(cg,ro));
        c.setElevation(NUi.dp(8));
        c.setPadding(NUi.dp(6),0,NUi.dp(12),0);
        String gr=g.optString("room","").trim();
        String cur=RoomSend.room();
        // The card becomes tappable only for a non-empty room that is not the current one. It also
        // must not be the user's own room while RoomSend.own() is true; BannerTap repeats this
        // same check at tap time.
        if(gr.length()!=0 &&!gr.equals(cur)
                && !(RoomSend.own() && (gr.equals(HomeData.myRid()) || gr.equals(RoomSend.rid())))){ 
            c.setClickable(true);
            final String grid=gr, grname=g.optString("rname","");
            final String gsn=g.optString("sn","");
            c.setOnClickListener(new BannerTap(grid, grname, gsn)); 
        }

        // Avatar in a gold ring
        FrameLayout ring=new FrameLayout(cx);
        ring.setBackground(NUi.oval(0xFFFFD978));
        ring.setPadding(NUi.dp(2),NUi.dp(2),NUi.dp(2),NUi.dp(2));
        NAvatar av=new NAvatar(cx,36,-1);
        // Avatar sources come from the "av" array, with the emoji used when none are given.
        av.set(strs(g.optJSONArray("av")),"😎",3,-1);ring.addView(av);
        c.addView(ring,new LinearLayout.LayoutParams(NUi.dp(40),NUi.dp(40)));

        // Name + room info row
        LinearLayout txr=new LinearLayout(cx);txr.setOrientation(1);
        TextView sn=NUi.tv(cx,g.optString("sn","Someone"),13.5f,0xFFFFE9A0,true);
        sn.setSingleLine(true);sn.setEllipsize(TextUtils.TruncateAt.END);
        sn.setShadowLayer(NUi.dp(3),0,NUi.dp(1),0x99000000);
        txr.addView(sn);
        LinearLayout rr=new LinearLayout(cx);rr.setOrientation(0);rr.setGravity(Gravity.CENTER_VERTICAL);
        rr.addView(NUi.tv(cx,"Send ",11.5f,0xFFFFFFFF,false));
        // Receiver avatars
        JSONArray rv=g.optJSONArray("rv");
        // The receiver avatar is added only when "rv" has at least one entry; otherwise the row
        // reads "Send" followed by the room name.
        if(rv!=null&&rv.length()>0){
            NAvatar av2=new NAvatar(cx,22,-1);
            av2.set(strs(rv),"🙂",5,-1);
            LinearLayout.LayoutParams pa2=new LinearLayout.LayoutParams(NUi.dp(22),NUi.dp(22));
            pa2.rightMargin=NUi.dp(4);rr.addView(av2,pa2);
        }
        TextView rn=NUi.tv(cx,g.optString("rn","Room"),11.5f,0xFFFFD0F4,true);
        rn.setSingleLine(true);rn.setEllipsize(TextUtils.TruncateAt.END);
        rr.addView(rn);
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-2,-2);
        rp.topMargin=NUi.dp(1);txr.addView(rr,rp);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1);
        tp.leftMargin=NUi.dp(8);c.addView(txr,tp);

        // Gift image
        final View item;
        String ph=g.optString("ph","");
        // A non-empty "ph" loads a rounded image, requested at twice the 42dp slot size; otherwise
        // the "e" emoji, defaulting to a gift, is drawn with a gold glow.
        if(ph.length()>0){
            ImageView iv=new ImageView(cx);iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int rad=NUi.dp(14);iv.setOutlineProvider(new NAvatar.Clip(rad));iv.setClipToOutline(true);
            NImg.load(iv,new String[]{ph},NUi.dp(42)*2);item=iv;
        }else{TextView e=NUi.tv(cx,g.optString("e","🎁"),28,-1,false);
            e.setGravity(Gravity.CENTER);e.setShadowLayer(NUi.dp(10),0,0,0xCCFFD978);item=e;}
        c.addView(item,new LinearLayout.LayoutParams(NUi.dp(42),NUi.dp(42)));

        // Multiplier + coins
        LinearLayout nx=new LinearLayout(cx);nx.setOrientation(1);nx.setGravity(Gravity.RIGHT);
        // Starts at ×1; the Count runnable posted below rewrites this text up to the gift
        // quantity.
        final TextView mult=NUi.tv(cx,"×1",21,-1,true);mult.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD_ITALIC));
        mult.setShadowLayer(NUi.dp(6),0,NUi.dp(2),0x99000000);
        nx.addView(mult);nx.addView(NUi.tv(cx,"🪙 "
                +NLevel.fmt(g.optLong("c",0)),10,0xFFFFE9A0,true));
        LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(-2,-2);np.leftMargin=NUi.dp(6);
        c.addView(nx,np);

        // The card is 60dp tall and centred vertically in the 96dp container, leaving room above
        // and below for the stars, wings and crown drawn outside it.
        FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(-1,NUi.dp(60),Gravity.CENTER_VERTICAL);
        cp.leftMargin=NUi.dp(18);cp.rightMargin=NUi.dp(18);
        cs.addView(c,cp);
        // Sparks
        Spark sp=new Spark(cx,true,ro,true);sp.setElevation(NUi.dp(9));
        cs.addView(sp,new FrameLayout.LayoutParams(-1,-1));
        // Flipping diamond 🔷
        final TextView d=NUi.tv(cx,"\u25C6",18,0xFF7FE8FF,true);
        d.setShadowLayer(NUi.dp(8),0,0,0xFF7FE8FF);d.setElevation(NUi.dp(10));
        cs.addView(d,new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.CENTER_HORIZONTAL));
        // The diamond spins fully about Y every 1400ms and bobs 5dp every 500ms. Elevation 10
        // keeps it above both Spark layers.
        final ObjectAnimator dflip=ObjectAnimator.ofFloat(d,"rotationY",0f,360f);
        dflip.setDuration(1400);dflip.setRepeatCount(ObjectAnimator.INFINITE);dflip.start();
        AnimLife.bind(dflip);
        final ObjectAnimator dbob=ObjectAnimator.ofFloat(d,"translationY",0f,-NUi.dp(5));
        dbob.setDuration(500);dbob.setRepeatCount(ObjectAnimator.INFINITE);dbob.setRepeatMode(ObjectAnimator.REVERSE);dbob.start();
        AnimLife.bind(dbob);
        // Swaying crown 👑 over the avatar
        TextView cr=NUi.tv(cx,"👑",20,0xFFFFFFFF,false);
        cr.setElevation(NUi.dp(10));cr.setShadowLayer(NUi.dp(8),0,0,0xCCFFD24D);
        FrameLayout.LayoutParams crp=new FrameLayout.LayoutParams(-2,-2,Gravity.LEFT|Gravity.TOP);
        crp.leftMargin=NUi.dp(32);crp.topMargin=NUi.dp(6);
        cs.addView(cr,crp);cr.setRotation(-20);
        // The crown starts at -20 degrees and then swings between -24 and -8 every 700ms.
        final ObjectAnimator crl=ObjectAnimator.ofFloat(cr,"rotation",-24f,-8f);
        crl.setDuration(700);crl.setRepeatCount(ObjectAnimator.INFINITE);crl.setRepeatMode(ObjectAnimator.REVERSE);crl.start();
        AnimLife.bind(crl);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(po,H,Gravity.TOP|Gravity.LEFT);
        lp.leftMargin=(w-po)/2;
        // Set dynamic top location based on 'y' 
        float yPos=(float)g.optDouble("y", 80);
        lp.topMargin=Math.max(NUi.dp(2), NUi.dp(yPos) - H/2 - NUi.dp(14));
        ol.addView(cs,lp);
        // Start pose: one full width off to the right, at 70% scale and tilted -75/25 degrees. The
        // animation below brings every property back to rest with an overshoot.
        cs.setTranslationX(w);cs.setScaleX(.7f);cs.setScaleY(.7f);
        // A large camera distance, scaled by density, keeps the steep X and Y rotations from being
        // stretched by perspective.
        float camD=cx.getResources().getDisplayMetrics().density*9000;
        cs.setCameraDistance(camD);c.setCameraDistance(camD);item.setCameraDistance(camD);
        cs.setRotationX(-75);cs.setRotationY(25);

        // Slides in with 3D flip
        cs.animate().translationX(0).scaleX(1).scaleY(1).rotationX(0).rotationY(0)
            .setDuration(750).setInterpolator(new OvershootInterpolator(1.3f)).start();

        // Counter ×N
        int q=Math.max(1,g.optInt("q",1));
        // Timeline: counting starts at 550ms and the item pop at 650ms, both while the 750ms
        // fly-in is still settling. The idle loops begin between 0 and 800ms. At 4800ms Out starts
        // the 650ms exit.
        mult.postDelayed(new Count(mult,q),550);
        // Gift item pop
        item.postDelayed(new Pop(item),650);
        // Idle 3D loops
        ObjectAnimator l1=loop(c,1700,PropertyValuesHolder.ofFloat("rotationY",-8f,8f),PropertyValuesHolder.ofFloat("rotationX",5f,-5f));
        l1.setStartDelay(800);l1.start();
        ObjectAnimator l2=loop(item,650,PropertyValuesHolder.ofFloat("translationY",NUi.dp(2),-NUi.dp(4)),PropertyValuesHolder.ofFloat("rotationY",-28f,28f));
        l2.setStartDelay(700);l2.start();
        ObjectAnimator l3=loop(ring,700,PropertyValuesHolder.ofFloat("scaleX",1f,1.1f),PropertyValuesHolder.ofFloat("scaleY",1f,1.1f));
        l3.start();

        // Animate out and remove
        cs.postDelayed(new Out(ol,cs,new Animator[]{dflip,dbob,crl,l1,l2,l3}),4800);
    }

    /**
     * Rocket banner: top dome with level orb and countdown,
     * room title, marquee message and a Go button.
     */
    static void showRocket(FrameLayout ol,String rid,String rn,int level,String top,long launchAt,boolean own){
        Context cx=ol.getContext();
        // Same width fallback as show(), but the pill spans 92% of the width and is 112dp tall to
        // fit the dome above the card.
        int w=(ol.getWidth()>0?ol.getWidth():cx.getResources().getDisplayMetrics().widthPixels),
            po=(int)(w*0.92f), H=NUi.dp(112);

        FrameLayout cs=new FrameLayout(cx);cs.setClipChildren(false);
        cs.addView(new Spark(cx,true,false,false),new FrameLayout.LayoutParams(-1,-1));

        LinearLayout c=new LinearLayout(cx);c.setOrientation(0);c.setGravity(Gravity.CENTER_VERTICAL);
        // Pill palette per rocket level (1..5)
        int[] rp=(new int[][]{
            {0xFF0E5E3A,0xFF2E9E4E,0xFFE8862A},{0xFF1A3FA0,0xFF3D7FE8,0xFFE8A93A},
            {0xFF8A1A78,0xFFE04FB8,0xFFF2B83D},{0xFF7A0A18,0xFFD8232E,0xFFF2B83D},
            {0xFF8A5600,0xFFE0A020,0xFFFFE08A}})[Math.max(1,Math.min(5,level))-1];
        GradientDrawable cg=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{rp[0],rp[1],rp[2]});
        cg.setCornerRadius(NUi.dp(30));cg.setStroke(NUi.dp(2.5f),0xFFFFD978);
        c.setBackground(cg);
        // Levels 4 and up get the royal rim highlight. The explicit swing of 8 keeps the hue shift
        // to ±8 degrees instead of the default.
        c.setForeground(new RimLight(cg,level>=4,rp,8f));
        c.setElevation(NUi.dp(8));
        c.setPadding(NUi.dp(6),0,NUi.dp(8),0);
        // The user's own rocket gets no tap handler on either the card or the Go button.
        if(!own){
            c.setClickable(true);
            c.setOnClickListener(new RocketTap(rid, rn));
        }

        // Room photo in a gold ring
        FrameLayout ring=new FrameLayout(cx);
        ring.setBackground(NUi.oval(0xFFFFD978));
        ring.setPadding(NUi.dp(2),NUi.dp(2),NUi.dp(2),NUi.dp(2));
        NAvatar av=new NAvatar(cx,38,-1);
        av.set(new String[]{Api.base()+"/api/profile/photo/"+Api.enc(rid)+".jpg"},"🚀",3,-1);
        ring.addView(av);
        c.addView(ring,new LinearLayout.LayoutParams(NUi.dp(42),NUi.dp(42)));

        // Room title + marquee message
        LinearLayout tc=new LinearLayout(cx);tc.setOrientation(1);
        // Falls back to the raw room id when the name is null or empty.
        TextView title=NUi.tv(cx,"Room: "+(rn!=null&&rn.length()!=0?rn:rid),13.5f,0xFFFFE38A,true);
        title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);
        title.setShadowLayer(NUi.dp(3),0,NUi.dp(1),0x99000000);
        tc.addView(title);
        TextView msg=NUi.tv(cx,top,11.5f,0xFFFFFFFF,false);
        msg.setSingleLine(true);
        // The marquee scrolls only while the TextView is selected, so setSelected(true) is
        // required; a repeat limit of -1 makes it scroll indefinitely.
        msg.setEllipsize(TextUtils.TruncateAt.MARQUEE);msg.setMarqueeRepeatLimit(-1);
        msg.setHorizontallyScrolling(true);msg.setSelected(true);
        LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,-2);mp.topMargin=NUi.dp(2);
        tc.addView(msg,mp);
        // Right margin leaves room for the rocket icon
        LinearLayout.LayoutParams tcp=new LinearLayout.LayoutParams(0,-2,1);
        // The 70dp right margin matches the rocket icon's right margin below, so the text stops
        // where the icon begins.
        tcp.leftMargin=NUi.dp(8);tcp.rightMargin=NUi.dp(70);
        c.addView(tc,tcp);

        // Go button
        TextView go=NUi.tv(cx,"Go",15,0xFF5A2A00,true);go.setGravity(Gravity.CENTER);
        GradientDrawable gb=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFFFF0A0,0xFFFFC21A,0xFFE89A00});
        gb.setCornerRadius(NUi.dp(16));go.setBackground(gb);
        if(!own)go.setOnClickListener(new RocketTap(rid, rn));
        c.addView(go,new LinearLayout.LayoutParams(NUi.dp(50),NUi.dp(32)));

        // The card sits at the bottom of the container, 8dp up, leaving the top for the 46dp RkTop
        // dome.
        FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(-1,NUi.dp(62),Gravity.BOTTOM);
        cp.leftMargin=NUi.dp(14);cp.rightMargin=NUi.dp(14);cp.bottomMargin=NUi.dp(8);
        cs.addView(c,cp);
        // Sparks
        Spark sp=new Spark(cx,true,false,true);sp.setElevation(NUi.dp(9));
        cs.addView(sp,new FrameLayout.LayoutParams(-1,-1));
        
        // Top dome with level orb
        RkTop rt=new RkTop(cx,level,launchAt);rt.setElevation(NUi.dp(10));
        FrameLayout.LayoutParams rtp=new FrameLayout.LayoutParams(-1,NUi.dp(46),Gravity.TOP);
        rtp.leftMargin=NUi.dp(10);rtp.rightMargin=NUi.dp(10);
        cs.addView(rt,rtp);
        // Rocket icon
        RkIcon icn=new RkIcon(cx,level);icn.setElevation(NUi.dp(11));
        FrameLayout.LayoutParams ip=new FrameLayout.LayoutParams(NUi.dp(78),NUi.dp(100),Gravity.BOTTOM|Gravity.RIGHT);
        ip.rightMargin=NUi.dp(70);ip.bottomMargin=NUi.dp(2);cs.addView(icn,ip);

        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(po,H,Gravity.TOP|Gravity.LEFT);
        lp.leftMargin=(w-po)/2;
        // Unlike show(), the vertical position does not depend on any payload value; it is always
        // 48dp from the top.
        lp.topMargin=NUi.dp(48); // Fixed top offset
        ol.addView(cs,lp);
        // Same fly-in pose and camera distance as the gift banner. Only the container gets the
        // large camera distance here, because the card's idle tilt is small.
        cs.setTranslationX(w);cs.setScaleX(.7f);cs.setScaleY(.7f);
        float camD=cx.getResources().getDisplayMetrics().density*9000;
        cs.setCameraDistance(camD);
        cs.setRotationX(-75);cs.setRotationY(25);
        cs.animate().translationX(0).scaleX(1).scaleY(1).rotationX(0).rotationY(0)
            .setDuration(750).setInterpolator(new OvershootInterpolator(1.3f)).start();
        
        ObjectAnimator l1=loop(c,1700,PropertyValuesHolder.ofFloat("rotationY",-6f,6f),PropertyValuesHolder.ofFloat("rotationX",4f,-4f));
        l1.setStartDelay(800);l1.start();
        ObjectAnimator l2=loop(go,600,PropertyValuesHolder.ofFloat("scaleX",1f,1.12f),PropertyValuesHolder.ofFloat("scaleY",1f,1.12f));
        l2.start();
        ObjectAnimator l3=loop(ring,700,PropertyValuesHolder.ofFloat("scaleX",1f,1.1f),PropertyValuesHolder.ofFloat("scaleY",1f,1.1f));
        l3.start();

        // The rocket banner stays 9400ms before the exit starts, close to the 10-second countdown
        // window in RkTop.
        cs.postDelayed(new Out(ol,cs,new Animator[]{l1,l2,l3}),9400);
    }
    
    /** Slides out. */
    static class Out implements Runnable{ViewGroup p;View v;Animator[] l;
        Out(ViewGroup p,View v,Animator[] a){this.p=p;this.v=v;this.l=a;}
        public void run(){
            // Posted for 700ms, just after the 650ms exit finishes, so the loops keep running
            // while the banner leaves.
            v.postDelayed(new Stop(l),700);
            // Exits to the left by 115% of the parent width while fading, shrinking and tilting.
            // The end action removes the container from the parent.
            v.animate().translationX(-p.getWidth()*1.15f).alpha(0).scaleX(.85f).scaleY(.85f)
                .rotationY(-40).rotationX(20)
                .setDuration(650).setInterpolator(new AccelerateInterpolator(1.4f))
                .withEndAction(new NRoomFx.Remove(p,v)).start();
        }
    }
    static final class BannerTap implements View.OnClickListener{final String r,n,s;
        BannerTap(String r,String n,String s){this.r=r;this.n=n;this.s=s;}
        /**
         * The room and ownership checks are repeated at tap time because the current room may have
         * changed since the banner was built. Blank names fall back to "this room" and "Someone".
         * Any exception thrown while building the dialog is swallowed.
         */
        public void onClick(View v){try{if(r==null||r.length()==0)return;String lv=RoomSend.room();if(r.equals(lv))return;if(RoomSend.own()&&(r.equals(HomeData.myRid())||r.equals(RoomSend.rid())))return;String dn=n!=null&&n.length()>0?n:"this room",sd=s!=null&&s.length()>0?s:"Someone";new AlertDialog.Builder(v.getContext()).setTitle("Enter Room").setMessage("Enter "+dn+" where "+sd+" sent this gift?").setPositiveButton("Enter",new EnterYes(r)).setNegativeButton("Cancel",null).show();}catch(Throwable ig){}}
    }
    /**
     * Entering happens only from the dialog's positive button; exceptions from RoomOpen.ref are
     * swallowed.
     */
    static final class EnterYes implements DialogInterface.OnClickListener{final String r;EnterYes(String r){this.r=r;}public void onClick(DialogInterface d,int w){try{RoomOpen.ref(r);}catch(Throwable ig){}}}
    /**
     * Forwards the room id and name straight to RocketCtl.goRoom, with no confirmation dialog.
     */
    static final class RocketTap implements View.OnClickListener{final String r,n;RocketTap(String r,String n){this.r=r;this.n=n;}public void onClick(View v){RocketCtl.goRoom(r,n);}}

    /** Glow, wings, sparkles and lightning around the pill. */
    static class Spark extends View{
        /**
         * Path and Paint are reused on every frame; each drawing step resets the path or shader
         * before use.
         */
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);final Path path=new Path();
        final RectF glassRc=new RectF();
        final Random r=new Random();
        final long t0=SystemClock.uptimeMillis();
        /**
         * Lightning state: bolts holds flat x,y point lists, and nextBolt is the uptime at which a
         * fresh set is generated.
         */
        long nextBolt=0;float[][]bolts=new float[0][];int boltColor=0xFF9FE8FF;
        /**
         * fg selects which pass this instance draws: false for the flash, rays and wings behind
         * the card, true for the shine, stars, sparkles and lightning in front of it.
         */
        final boolean pill;final boolean ro;boolean fg;

        Spark(Context c, boolean pill, boolean ro, boolean fg){
            super(c);
            this.pill = pill;
            this.ro = ro;
            this.fg = fg;
            setWillNotDraw(false);
        }

        private void buildBolts(float w,float h,RectF bm){
            // Makes 2 or 3 bolts sharing one colour: ice blue half the time, otherwise gold when
            // royal or lilac when not.
            int c=2+r.nextInt(2);bolts=new float[c][];
            boltColor=(r.nextBoolean()?0xFF9FE8FF:(ro?0xFFFFE27A:0xFFE6B3FF));
            for(int i=0;i<c;i++){float sx,sy,ang,ln;
                // Pill mode starts each bolt on the top or bottom edge of bm, between 10% and 90%
                // of its width. It points up or down within ±0.6 radians and is 14 to 29dp long.
                if(pill){boolean top=r.nextBoolean();sx=bm.left+bm.width()*(0.1f+r.nextFloat()*0.8f);sy=top?bm.top:bm.bottom;
                    ang=(float)((top?-Math.PI/2:Math.PI/2)+(r.nextFloat()-0.5f)*1.2f);ln=NUi.dp(14+r.nextInt(16));}
                else{ang=(float)(r.nextFloat()*Math.PI*2);float rad=Math.min(w,h)*0.22f;sx=w/2+(float)Math.cos(ang)*rad;sy=h/2+(float)Math.sin(ang)*rad;ln=Math.min(w,h)*(0.18f+r.nextFloat()*0.14f);}
                // Each bolt has n = 5 to 7 segments, so (n+1) points; ex,ey is the straight-line
                // end point.
                int n=5+r.nextInt(3);float[]pt=new float[(n+1)*2];float ex=sx+(float)Math.cos(ang)*ln,ey=sy+(float)Math.sin(ang)*ln;
                // (px,py) is the unit vector perpendicular to the bolt direction, used to push the
                // inner points sideways.
                float px=-(float)Math.sin(ang),py=(float)Math.cos(ang);
                // The first and last points stay on the straight line, while inner points are
                // jittered by up to ±4.5dp. For n=5, the points are at 0, 20, 40, 60, 80 and 100%
                // along the bolt.
                for(int k=0;k<=n;k++){float f=k/(float)n;float off=(k==0||k==n)?0:(r.nextFloat()-0.5f)*NUi.dp(9);
                    pt[k*2]=sx+(ex-sx)*f+px*off;pt[k*2+1]=sy+(ey-sy)*f+py*off;}
                bolts[i]=pt;}
        }

        @Override protected void onDraw(Canvas cv){
            float w=getWidth(),h=getHeight();long now=SystemClock.uptimeMillis(),t=now-t0;
            // In pill mode, bm is a 60dp-tall band centred vertically and inset 20dp at each side,
            // approximating where the card sits; otherwise bm is the whole view.
            float mx=pill?NUi.dp(20):0,my=pill?(h-NUi.dp(60))/2:0;
            float rBx=w-mx,rBy=pill?(h+NUi.dp(60))/2:h;
            RectF bm=new RectF(mx,my,rBx,rBy);

            if(!fg){
                // Entry flash
                if(t<600){ float in=t/600f; p.setStyle(Paint.Style.FILL);
                    p.setShader(new RadialGradient(w/2,h/2,Math.max(1,Math.max(w,h)*(0.3f+in*0.7f)),((int)((1-in)*200)<<24)|0x00FFFFFF,0x00FFFFFF,Shader.TileMode.CLAMP));
                    cv.drawCircle(w/2,h/2,Math.max(w,h)*(0.3f+in*0.7f),p);p.setShader(null); }

                // Rotating light rays
                float gcx=pill?(bm.right-NUi.dp(66)):(w/2),gcy=h/2;
                float orbR=pill?NUi.dp(42):(Math.min(w,h)*0.5f); 
                // Rotates the canvas 50 degrees per second; the save and restore pair keeps that
                // rotation away from the wings.
                cv.save();cv.rotate((t/1000f)*50,gcx,gcy);
                p.setStyle(Paint.Style.FILL);
                p.setShader(new RadialGradient(gcx,gcy,orbR,new int[]{ro?0x99FFD24D:0x99FFE9A0,0x00FFE9A0},null,Shader.TileMode.CLAMP));
                // Twelve 10-degree wedges, one every 30 degrees, all filled by one radial gradient
                // so they fade out toward orbR.
                for(int i=0;i<12;i++){ path.reset();double a1=i*Math.PI/6,a2=a1+Math.PI/18;path.moveTo(gcx,gcy);path.lineTo(gcx+(float)Math.cos(a1)*orbR,gcy+(float)Math.sin(a1)*orbR);path.lineTo(gcx+(float)Math.cos(a2)*orbR,gcy+(float)Math.sin(a2)*orbR);path.close();cv.drawPath(path,p); }
                p.setShader(null);cv.restore();

                // Both wings pulse by ±2dp on a sine with a 160ms time scale. The left one is
                // mirrored by passing l=true.
                if(pill){float pulse=(float)Math.sin(t/160.0)*NUi.dp(2);wing(cv,bm.left+NUi.dp(6),bm,true,pulse);wing(cv,bm.right-NUi.dp(6),bm,false,pulse);}
            }else{
                // Foreground pass: shine sweep, rising stars, orbiting sparkles, lightning
                if(pill){
                    // The shine repeats every 1900ms but is only visible for the first 55% of each
                    // cycle (about 1045ms). During that time it sweeps a 60dp band from fully left
                    // of the pill to fully right of it.
                    float cy=(t%1900)/1900f;
                    if(cy<0.55f){ float sw=NUi.dp(60); float sx=bm.left-sw+(cy/0.55f)*(bm.width()+sw*2); cv.save();
                        // Clipped to the rounded pill shape, so the band never draws outside the
                        // card outline.
                        path.reset(); path.addRoundRect(bm, bm.height()/2f, bm.height()/2f, Path.Direction.CW); cv.clipPath(path);
                        // skew(-0.35,0) shifts x by -0.35*y. Adding h/2*0.35 cancels that shift at
                        // mid-height, so the band's centre stays at sx.
                        cv.skew(-0.35f,0); p.setStyle(Paint.Style.FILL); p.setShader(new LinearGradient(sx+h/2*0.35f,0,sx+h/2*0.35f+sw,0,new int[]{0x00FFFFFF,0x8CFFFFFF,0x00FFFFFF},null,Shader.TileMode.CLAMP));
                        cv.drawRect(sx+h/2*0.35f,0,sx+h/2*0.35f+sw,h,p); p.setShader(null); cv.restore(); }
                }
                // Rising colored stars above the pill
                if(pill){
                    p.setStyle(Paint.Style.FILL);
                    for(int i=0;i<9;i++){
                        // Each of the nine stars has its own period, 1300+i*97ms, and a phase
                        // offset of i*211ms, so they rise out of step. prog runs from 0 to 1 each
                        // period.
                        float prog = ((t + i*211) % (1300+i*97)) / (float)(1300+i*97);
                        // The horizontal slots step 11.3% across the pill, wrapping past 1; i=8
                        // lands at 96.4% of the width.
                        float spx = bm.left + bm.width() * ((0.06f + i * 0.113f) % 1);
                        // Over one period a star rises 34dp above the pill, shrinks from 5dp to
                        // 2.5dp and fades from full alpha to 0.
                        float spy = bm.top - NUi.dp(34)*prog; float sz = NUi.dp(2.5f + (1-prog) * 2.5f); int sal = (int)(255*(1-prog));
                        int clr; if(i%3==0) clr=0xFFFFE27A; else if(i%3==1) clr=0xFFFFB3F0; else clr=0xFFB8F2FF;
                        star(cv,spx+(float)Math.sin(prog*6+i)*NUi.dp(4),spy,sz,(sal<<24)|(clr&0x00FFFFFF)); }
                }
                p.setStyle(Paint.Style.FILL);
                // Five sparkles, 72 degrees apart, orbit one radian per 900ms on an ellipse 2dp
                // wider and 6dp taller than bm. Each one twinkles between 3dp at alpha 120 and 7dp
                // at alpha 255.
                for(int i=0;i<5;i++){double ang=t/900.0+i*Math.PI*2/5;float sx=pill?(bm.centerX()+(float)Math.cos(ang)*(bm.width()/2+NUi.dp(2))):(w/2+(float)Math.cos(ang)*(Math.min(w,h)*0.42f));float sy=pill?(bm.centerY()+(float)Math.sin(ang)*(bm.height()/2+NUi.dp(6))):(h/2+(float)Math.sin(ang)*(Math.min(w,h)*0.42f));float al=(float)(0.5+0.5*Math.sin(t/120.0+i*1.7));star(cv,sx,sy,NUi.dp(3+al*4),((int)(120+al*135)<<24)|0x00FFF6C8);}
                // New bolt shapes are generated every 90 to 199ms, not every frame, so each shape
                // persists for a few frames.
                if(now>=nextBolt){buildBolts(w,h,bm);nextBolt=now+90+r.nextInt(110);}
                // Bolts are skipped on about one frame in five, which makes them flicker.
                if(r.nextInt(5)!=0){p.setStyle(Paint.Style.STROKE);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);
                    for(float[]bt:bolts){path.reset();path.moveTo(bt[0],bt[1]);for(int k=2;k<bt.length;k+=2)path.lineTo(bt[k],bt[k+1]);
                        // Each bolt is stroked three times, from a wide translucent glow to a
                        // 2.2dp coloured line to a thin white core, so the glow must be drawn
                        // first.
                        p.setStrokeWidth(NUi.dp(6));p.setColor((boltColor&0x00FFFFFF)|0x55000000);cv.drawPath(path,p);
                        p.setStrokeWidth(NUi.dp(2.2f));p.setColor(boltColor);cv.drawPath(path,p);
                        p.setStrokeWidth(NUi.dp(0.9f));p.setColor(0xFFFFFFFF);cv.drawPath(path,p);}}
            }
            // Keep animating while visible
            if (isShown()) postInvalidateOnAnimation();
        }
        
        // Wing shape beside the pill
        private void wing(Canvas cv,float px,RectF m,boolean l,float sw){
            // s mirrors the shape horizontally. The wing spans from 8dp above bm to 8dp below it,
            // growing by the pulse at both ends, and extends r=34dp outward.
            float s=l?-1:1,cy=m.top-NUi.dp(8)-sw,ch=m.bottom+NUi.dp(8)+sw-cy,r=NUi.dp(34);
            path.reset();
            path.moveTo(px,cy+ch*0.38f);path.lineTo(px+s*r*0.38f,cy+ch*0.08f);
            path.lineTo(px+s*r*0.28f,cy+ch*0.30f);path.lineTo(px+s*r*0.70f,cy+ch*0.02f);
            path.lineTo(px+s*r*0.54f,cy+ch*0.28f);path.lineTo(px+s*r*1.00f,cy+ch*0.16f);
            path.lineTo(px+s*r*0.64f,cy+ch*0.48f);path.lineTo(px+s*r*1.00f,cy+ch*0.60f);
            path.lineTo(px+s*r*0.54f,cy+ch*0.66f);path.lineTo(px+s*r*0.82f,cy+ch*0.92f);
            path.lineTo(px,cy+ch*0.74f);path.close();
            p.setStyle(Paint.Style.FILL);p.setShader(new LinearGradient(px,0,px+s*r,0,0xFFE0A02A,0xFFFFF3B0,Shader.TileMode.CLAMP));
            cv.drawPath(path,p);p.setShader(null);
        }
        /**
         * Draws a four-pointed sparkle of half-size a: each quadratic curve bends through the
         * centre, so the sides curve inward.
         */
        private void star(Canvas cv,float x,float y,float a,int c){p.setColor(c);path.reset();path.moveTo(x,y-a);path.quadTo(x,y,x+a,y);path.quadTo(x,y,x,y+a);path.quadTo(x,y,x-a,y);path.quadTo(x,y,x,y-a);path.close();cv.drawPath(path,p);}
    }
    
    /** Rotating rim light that also shifts the pill's hue. */
    static class RimLight extends Drawable{
        final GradientDrawable bg;final boolean isRoyal;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG),gp=new Paint(Paint.ANTI_ALIAS_FLAG); 
        final RectF rc=new RectF();SweepGradient sweep;final Matrix m=new Matrix();
        /**
         * swing defaults to -1, meaning the royal or default amplitude is used. lw and lh cache
         * the size the sweep gradient was built for.
         */
        final long t0=SystemClock.uptimeMillis();final int[]bc;float swing=-1,lw=-1,lh=-1;final float[]hsv=new float[3];
        /**
         * The base colours copy show()'s card gradient, so hue shifts start from the same palette.
         */
        RimLight(GradientDrawable b,boolean ro){bg=b;isRoyal=ro;bc=ro?new int[]{0xFF2A0008,0xFF8A0F22,0xFFFF2A3A}:new int[]{0xFF5B16B8,0xFFA02FD6,0xFFE23BC4};paint.setStyle(Paint.Style.STROKE);gp.setStyle(Paint.Style.STROKE);}
        RimLight(GradientDrawable b,boolean ro,int[]c,float s){bg=b;isRoyal=ro;bc=c;swing=s;paint.setStyle(Paint.Style.STROKE);gp.setStyle(Paint.Style.STROKE);}
        @Override public void draw(Canvas cv){
            Rect b=getBounds();float w=b.width(),h=b.height();if(w<=0||h<=0)return;
            long t=SystemClock.uptimeMillis()-t0;
            // The hue swings on a 4-second sine, with an amplitude of the explicit swing or else
            // 18 degrees for royal and 65 otherwise.
            float cs=(float)Math.sin((t/4000.0)*Math.PI*2);float ms=swing>=0?swing:(isRoyal?18f:65f);float sw=cs*ms;
            // Adding 360 before the modulo keeps negative shifts in range. For example, a hue of
            // 10 shifted by -18 becomes 352.
            int[]clr=new int[3];for(int i=0;i<3;i++){Color.colorToHSV(bc[i],hsv);hsv[0]=(hsv[0]+sw+360)%360;clr[i]=Color.HSVToColor(255,hsv);}
            // Writes the shifted colours back into the card's background drawable, so this
            // foreground also animates the background.
            bg.setColors(clr);
            // The sweep gradient is rebuilt only when the bounds change; on other frames only its
            // rotation matrix is updated.
            if(sweep==null||lw!=w||lh!=h){lw=w;lh=h;int high=isRoyal?0xFFFFE27A:0xFFFFFFFF,sub=isRoyal?0xCCFF8A3D:0xCC9FE8FF;sweep=new SweepGradient(w/2,h/2,new int[]{0x00FFFFFF,0x00FFFFFF,sub,high,0x00FFFFFF,0x00FFFFFF,0x00FFFFFF,sub,high,0x00FFFFFF,0x00FFFFFF},new float[]{0,0.24f,0.36f,0.42f,0.45f,0.50f,0.74f,0.86f,0.92f,0.95f,1});}
            // The rim highlight makes a full turn every 2600ms around the centre of the bounds.
            m.reset();m.setRotate(((t%2600)/2600f)*360f,w/2,h/2);sweep.setLocalMatrix(m);
            float inset=NUi.dp(1.5f);rc.set(inset,inset,w-inset,h-inset);float rdx=h/2;
            // Two strokes share the sweep: a wide faint glow at alpha 90, then a 2.8dp opaque rim.
            // rdx of h/2 gives fully rounded ends.
            gp.setShader(sweep);gp.setStrokeWidth(NUi.dp(7));gp.setAlpha(90);cv.drawRoundRect(rc,rdx,rdx,gp);
            paint.setShader(sweep);paint.setStrokeWidth(NUi.dp(2.8f));paint.setAlpha(255);cv.drawRoundRect(rc,rdx,rdx,paint);
            // Requests another frame every time it draws, so the rim and hue keep moving while the
            // card is on screen.
            invalidateSelf();
        }
        @Override public void setAlpha(int a){}@Override public void setColorFilter(ColorFilter f){}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }

    /**
     * Countdown window in milliseconds, added to launchAt in RkTop.
     */
    static final long RK_LIFE=10000;
    static final class RkIcon extends View{
        final RocketArt art=new RocketArt();final long startedAt=SystemClock.uptimeMillis();final int level;
        RkIcon(Context c,int l){super(c);level=l;}
        @Override protected void onDraw(Canvas cv){
            float tm=(SystemClock.uptimeMillis()-startedAt)/1000f;
            // The rocket size fits both dimensions. At 78x100dp, min(60, 69) gives 60dp.
            float w=getWidth(),h=getHeight();float r=Math.min(w/1.3f,h/1.45f);
            art.use(level);float bob=(float)Math.sin(tm*3)*h*0.02f;
            // The rocket bobs ±2% of the height at 3 rad/s. A fast horizontal jitter of 0.6% of
            // the width per level makes higher levels shake more.
            art.rocket(cv,w/2+(float)Math.sin(tm*70)*w*0.006f*level,h*0.05f+bob,r,tm*2.2f,tm*1.0f,1.2f,true);
            if(isShown())postInvalidateOnAnimation();
        }
    }
    
    static final class RkTop extends View{
        final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);final Path path=new Path();
        final long startedAt=SystemClock.uptimeMillis();
        final int level;final long la;RkTop(Context c,int l,long launchAt){super(c);level=l;la=launchAt;}
        private void diamond(Canvas cv,float bx,float by,float s,float al){
            // The pink halo's alpha scales with al, up to 170, so the pulse value controls how
            // strongly each diamond glows.
            p.setShader(new RadialGradient(bx,by,s*2.4f,new int[]{((int)(al*170)<<24)|0xFF3DD8,0x00FF3DD8},null,Shader.TileMode.CLAMP));cv.drawCircle(bx,by,s*2.4f,p);
            path.reset();path.moveTo(bx,by-s);path.lineTo(bx+s*0.8f,by);path.lineTo(bx,by+s);path.lineTo(bx-s*0.8f,by);path.close();
            p.setShader(new LinearGradient(bx-s,by-s,bx+s,by+s,new int[]{0xFFFFFFFF,0xFFFF6BE8,0xFFB5179E},null,Shader.TileMode.CLAMP));
            cv.drawPath(path,p);p.setShader(null);
        }
        @Override protected void onDraw(Canvas cv){
            // basis is the dome's centre line at 62% of the height; every shape below is placed
            // relative to it.
            float w=getWidth(),h=getHeight();float basis=h*0.62f;float tm=(SystemClock.uptimeMillis()-startedAt)/1000f;
            // The dome is a trapezoid-like hexagon whose top edge is narrower than its lower edge.
            path.reset();path.moveTo(w*0.06f,basis-h*0.10f);path.lineTo(w*0.36f,basis-h*0.18f);
            path.lineTo(w*0.64f,basis-h*0.18f);path.lineTo(w*0.94f,basis-h*0.10f);
            path.lineTo(w*0.90f,basis+h*0.14f);path.lineTo(w*0.10f,basis+h*0.14f);path.close();
            p.setShader(new LinearGradient(0,basis-h*0.20f,0,basis+h*0.15f,new int[]{0xFFF5E6FF,0xFFC08CFF,0xFF7C3AED},null,Shader.TileMode.CLAMP));cv.drawPath(path,p);p.setShader(null);
            p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(h*0.04f);p.setColor(0xFFFFFFFF);cv.drawLine(w*0.14f,basis+h*0.02f,w*0.86f,basis+h*0.02f,p);
            p.setStyle(Paint.Style.FILL);
            // Flame-shaped spikes on both sides of the orb
            for(int s=-1;s<=1;s+=2)for(int j=0;j<2;j++){
                float sh=s*h;float bx=w/2+(0.55f+0.28f*j)*sh;
                path.reset();path.moveTo(bx,basis);path.quadTo(bx+sh*0.25f,basis-h*0.5f,bx+sh*0.05f,basis-(0.85f-j*0.15f)*h);path.quadTo(bx+sh*0.1f,basis-h*0.3f,bx,basis);path.close();
                p.setShader(new LinearGradient(0,basis-h,0,basis,new int[]{0xFFFFFFFF,0xFFE9D5FF},null,Shader.TileMode.CLAMP));cv.drawPath(path,p);
            }
            p.setShader(null);
            // Pulses between 0.2 and 1 on a sine with a 4 rad/s time scale. The middle diamond
            // uses 1-dp*0.5, so it is brightest when the outer ones are dimmest.
            float dp=0.6f+0.4f*(float)Math.sin(tm*4);
            diamond(cv,w*0.14f,basis-h*0.02f,h*0.16f,dp);diamond(cv,w*0.86f,basis-h*0.02f,h*0.16f,dp);
            diamond(cv,w*0.30f,basis-h*0.05f,h*0.24f,1-dp*0.5f); 
            
            // The orb radius is 42% of the height, centred horizontally and raised 12% of the
            // height above basis.
            float smr=h*0.42f,cir=w/2,ybase=basis-h*0.12f;
            p.setShader(new RadialGradient(cir,ybase,smr*1.8f,new int[]{0x99FF3DD8,0x00FF3DD8},null,Shader.TileMode.CLAMP));cv.drawCircle(cir,ybase,smr*1.8f,p);
            p.setShader(new LinearGradient(0,ybase-smr,0,ybase+smr,new int[]{0xFF4A1488,0xFF7A22C8},null,Shader.TileMode.CLAMP));cv.drawCircle(cir,ybase,smr,p);
            p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(h*0.07f);p.setColor(0xFFFF5FD8);cv.drawCircle(cir,ybase,smr,p);
            p.setStrokeWidth(h*0.04f);float ar=smr*1.25f;RectF sv=new RectF(cir-ar,ybase-ar,cir+ar,ybase+ar);
            // Four 40-degree arcs, 90 degrees apart, rotate at 90 degrees per second around the
            // orb, alternating two colours.
            for(int i=0;i<4;i++){p.setColor(i%2==0?0xFFFF9BEA:0xFFB05CFF);cv.drawArc(sv,tm*90+i*90,40,false,p);}
            
            // Countdown, then level label
            p.setStyle(Paint.Style.FILL);p.setColor(0xFFFFFFFF);p.setTextAlign(Paint.Align.CENTER);p.setTypeface(Typeface.DEFAULT_BOLD);
            // launchAt is compared with wall-clock time, not uptime. The remaining seconds are
            // rounded up, so with 6.8s left the orb shows 7, and it shows at most 10.
            long rem=(long)Math.ceil((la+RK_LIFE-System.currentTimeMillis())/1000.0);
            // Once the window has passed, the countdown is replaced by the level label.
            String txt=rem>0?String.valueOf(Math.min(10,rem)):"Lv"+level;float ps=1;
            // At each whole second since launch the digit jumps to 1.2x size and decays with a
            // 110ms time constant, back to about 1.0 within half a second.
            if(rem>0)ps=1+0.2f*(float)Math.exp(-((System.currentTimeMillis()-la)%1000)/110.0);
            // A single digit is drawn at 1.25x, "10" at 1x and a label such as "Lv3" at 0.8x, so
            // wider text still fits in the orb.
            float ts=txt.length()>1?(rem>0?1f:0.8f):1.25f;
            p.setTextSize(ts*smr*ps);
            // The baseline is moved down in proportion to the size, so the digits stay roughly
            // vertically centred while pulsing.
            cv.drawText(txt,cir,ybase+smr*0.44f*ps,p);
            // Redraws about 30 times a second while shown, which is enough for the one-second
            // countdown and the pulse.
            if(isShown())postInvalidateDelayed(33);
        }
    }

    /**
     * c is the value shown next and q is the target; both live in this instance, which reposts
     * itself.
     */
    static class Count implements Runnable{TextView m;int c=1,q;
        Count(TextView m,int q){this.m=m;this.q=q;}
        /**
         * Stops as soon as the TextView has been removed, so a banner that has gone away ends the
         * counting chain.
         */
        public void run(){if(m.getParent()==null)return;m.setText("×"+c);m.setScaleX(1.35f);m.setScaleY(1.35f);
            m.animate().scaleX(1).scaleY(1).setDuration(160).start();
            // Steps by q/12, with a minimum of 1, every 70ms and clamps to q on the last step.
            // With q=100, it shows 1, 9, 17 … 97, 100, which is 14 updates in about 0.9s.
            if(c<q){c=Math.min(q,c+Math.max(1,q/12));m.postDelayed(this,70);}}
    }
    static class Pop implements Runnable{View v;Pop(View v){this.v=v;}
        /**
         * Pop and PopBack hand control to each other through end actions, rocking the item between
         * 1.16x at -8 degrees and 1x at 6 degrees every 280ms. The loop stops once the view is no
         * longer attached to a window.
         */
        public void run(){if(!v.isAttachedToWindow())return;v.animate().scaleX(1.16f).scaleY(1.16f).rotation(-8).setDuration(280).withEndAction(new PopBack(v)).start();}
    }
    static class PopBack implements Runnable{View v;PopBack(View v){this.v=v;}
        public void run(){if(!v.isAttachedToWindow())return;v.animate().scaleX(1).scaleY(1).rotation(6).setDuration(280).withEndAction(new Pop(v)).start();}
    }
    /**
     * Cancels every animator that is not null; it runs after the exit so the infinite loops do not
     * outlive the banner.
     */
    static class Stop implements Runnable{Animator[] a;Stop(Animator[] a){this.a=a;}public void run(){for(Animator x:a)if(x!=null)x.cancel();}}
}
