/*
 * Builds a full-screen room backdrop from three stacked children: Base paints a gradient or a
 * cover-scaled photo or animated image, Hearts animates rising hearts, and Panel draws a gradient
 * card at a given rectangle. apply() parses a JSON config and either hides everything or sets the
 * theme, image and hearts. It skips work when both the input and the support-room flag are
 * unchanged. Images load on a background thread through Fetch, which posts Done or DoneA to the UI
 * handler. Those results are dropped unless their key still equals curImg, so a late download
 * never replaces a newer choice.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.Random;

import org.json.JSONObject;

public class NRoomBg extends FrameLayout {

    /**
     * JSON from the last apply(); it is compared together with last101 so a repeated identical
     * call returns at once.
     */
    private String last="";
    private boolean active=false;
    /**
     * Key of the image currently wanted; "__101__" marks the bundled support-room bitmap, and
     * async results are checked against this value.
     */
    private String curImg="";
    private final Base base;
    private final Hearts hearts;
    private boolean last101=false;
    /**
     * Decoded lazily on first support-room use and reused afterwards.
     */
    private Bitmap bmp101=null;

    public NRoomBg(Context c){
        super(c);
        NUi.init(c);
        base=new Base(c);
        hearts=new Hearts(c);
        panelV=new Panel(c);
        // Child order is the z-order: base at the bottom, hearts over it, panel on top.
        addView(base,new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        addView(hearts,new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        addView(panelV,new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    private final Panel panelV;

    /**
     * Coordinates are scaled by d, and lhPx is added to the top only; for example d=2, x=10, y=20,
     * lhPx=50 gives left 20 and top 90. Null input, input shorter than 3 chars, or any parse error
     * hides the panel (kind 0). A k of "gb" selects kind 2, anything else kind 1.
     */
    public void panel(String json,int lhPx){
        try{
            if(json==null||json.length()<3){panelV.set(0,0,0,0,0,1);return;}
            JSONObject j=new JSONObject(json);
            float d=(float)j.optDouble("d",1.0);
            int k="gb".equals(j.optString("k"))?2:1;
            float x=(float)j.getDouble("x")*d,y=(float)j.getDouble("y")*d+lhPx,
                  w=(float)j.getDouble("w")*d,h=(float)j.getDouble("h")*d,
                  u=(float)j.optDouble("u",1.0)*d;
            panelV.set(k,x,y,w,h,u);
        }catch(Exception e){panelV.set(0,0,0,0,0,1);}
    }

    boolean isActive(){return active;}

    /**
     * Called on the UI thread when a decoded bitmap arrives; it is ignored if the key is stale or
     * the decode failed (null).
     */
    void photo(String imgKey,Bitmap b){
        if(b==null||!imgKey.equals(curImg))return;
        base.setBitmap(b);
    }

    /**
     * Returns whether the backdrop is shown; null input leaves the current state untouched.
     */
    public boolean apply(String json){
        if(json==null)return active;
        final boolean on101=NSupport101Bar.isSupportRoom();
        if(json.equals(last)&&on101==last101)return active;
        last=json;last101=on101;
        try{
            JSONObject j=new JSONObject(json);
            // Turning off also clears last, so the next identical config is applied fully instead
            // of short-circuiting.
            if(j.optInt("on",0)!=1){
                active=false;last="";last101=false;curImg="";
                base.setBitmap(null);
                base.setAnim(null);
                setVisibility(GONE);
                hearts.setOn(false);
                base.pauseAnim(true);
                return false;
            }
            if(on101){
                // The support room overrides the configured colours and image with a fixed theme
                // and the bundled drawable. If decoding fails, including errors caught as
                // Throwable, bmp101 stays null and Base falls back to the theme gradient.
                base.setTheme(true,0xFF0B144A,0xFF060924);
                curImg="__101__";
                if(bmp101==null){
                    try{bmp101=BitmapFactory.decodeResource(getResources(),R.drawable.support101_theme);}
                    catch(Throwable ignored){}
                }
                base.setBitmap(bmp101);
            }else{
                // Leaving the support room drops the bundled image so it does not linger under a
                // normal config.
                if("__101__".equals(curImg)){curImg="";base.setBitmap(null);base.setAnim(null);}
                // The theme flag is set only when c1 is given; Base draws images only while the
                // theme flag is set.
                boolean hasCol=j.optString("c1","").length()>0;
                base.setTheme(hasCol,NRoomSheets.col(j.optString("c1",""),0xFF0C1A3C),
                        NRoomSheets.col(j.optString("c2",""),0xFF14181F));
                String img=j.optString("img","");
                // A new key clears the old image at once and starts a fetch; an empty key just
                // leaves the background imageless.
                if(!img.equals(curImg)){
                    curImg=img;base.setBitmap(null);base.setAnim(null);
                    if(img.length()>0)new Thread(new Fetch(this,img)).start();
                }
            }
            hearts.setOn(j.optInt("hearts",0)==1);
            base.pauseAnim(false);
            active=true;setVisibility(VISIBLE);
        }catch(Exception e){active=false;setVisibility(GONE);}
        return active;
    }

    /**
     * Reapplies the cached config when the support-room flag flips; clearing last defeats apply's
     * early return. The length check skips this when inactive, because turning off resets last to
     * "".
     */
    public void syncSupportTheme(){
        boolean now=NSupport101Bar.isSupportRoom();
        if(now!=last101&&last!=null&&last.length()>2){
            String j=last;last="";apply(j);
        }
    }

    static class Panel extends View{
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private int kind=0; private float l=0,t=0,w=0,h=0,u=1;
        Panel(Context c){super(c);setVisibility(GONE);}
        /**
         * Kind 0 hides the view; any other kind shows it and redraws.
         */
        void set(int k,float l,float t,float w,float h,float u){
            kind=k;this.l=l;this.t=t;this.w=w;this.h=h;this.u=u;
            setVisibility(k==0?GONE:VISIBLE);invalidate();
        }
        @Override protected void onDraw(Canvas c){
            if(kind==0||w<=0||h<=0)return;
            // Translating to (l,t) and clipping lets every gradient below use panel-local
            // coordinates.
            c.save();c.translate(l,t);c.clipRect(0,0,w,h);paint.setStyle(Paint.Style.FILL);
            if(kind==1){
                paint.setShader(new LinearGradient(0,0,0,h,
                        new int[]{0xFFFDE9C2,0xFFF9D79F,0xFFEFB766},new float[]{0f,0.5f,1f},Shader.TileMode.CLAMP));
                c.drawRect(0,0,w,h,paint);
                float Rf=w*0.389f,cyf=h*0.78f;
                // stretch a circular glow into an ellipse hanging from the top edge
                c.save();c.scale(1f,cyf/Rf,w/2f,0f);
                paint.setShader(new RadialGradient(w/2f,0,Rf,0xFFFFF6DC,0x00FFF6DC,Shader.TileMode.CLAMP));
                // The height is divided by the same vertical scale so that, once stretched, the
                // rectangle covers the full panel height plus a margin. For example, with w=100
                // and h=50, Rf=38.9 and cyf=39, so the scale is about 1.003 and the drawn height
                // is about 51.9.
                c.drawRect(0,0,w,h*Rf/cyf+2,paint);
                c.restore();paint.setShader(null);
                paint.setColor(0xFFFFF3CF);
                c.drawRect(0,0,w,2f*u,paint);
            }else{
                paint.setShader(new LinearGradient(0,0,0,h,
                        new int[]{0xFF6A46DD,0xFF4A2CB8,0xFF2A1678},new float[]{0f,0.42f,1f},Shader.TileMode.CLAMP));
                c.drawRect(0,0,w,h,paint);paint.setShader(null);
                float cx=w/2f,cy=h*0.36f;
                // A radius equal to the panel diagonal makes every wedge reach all four corners
                // from a centre inside the panel.
                float Rb=(float)Math.hypot(w,h);
                RectF rf=new RectF(cx-Rb,cy-Rb,cx+Rb,cy+Rb);
                paint.setColor(0x0EFFFFFF);
                // sunburst rays: 20 wedges of 9 degrees every 18 degrees
                for(int i=0;i<20;i++)c.drawArc(rf,-90f+i*18f,9f,true,paint);
                float glowR=(float)Math.hypot(w/2f,h-cy);
                // The end colour has zero alpha, so the glow fades to transparent at 52% of the
                // distance from the centre to a bottom corner.
                paint.setShader(new RadialGradient(cx,cy,glowR*0.52f,0x42FFFFFF,0xffffff,Shader.TileMode.CLAMP));
                c.drawRect(0,0,w,h,paint);paint.setShader(null);
                paint.setColor(0x59ffffff);
                c.drawRect(0,0,w,2f*u,paint);
            }
            c.restore();
        }
    }

    static class Base extends View{
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint veil=new Paint();
        private final RectF dst=new RectF();
        private Bitmap bmp;
        Drawable anim;
        /**
         * bw and bh record the size the shaders were built for; setting bw to 0 forces a rebuild
         * on the next draw.
         */
        private int c1=0,c2=0; private boolean theme=false; private String img="";
        private int bw=0,bh=0,scrW=0,scrH=0;
        private final int[] pos=new int[2];
        Base(Context c){super(c);updScreen();}

        /**
         * Uses the real display size including system bars; the old values are kept on failure or
         * zero metrics.
         */
        private void updScreen(){
            try{
                DisplayMetrics m=new DisplayMetrics();
                ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRealMetrics(m);
                if(m.widthPixels>0&&m.heightPixels>0){scrW=m.widthPixels;scrH=m.heightPixels;}
            }catch(Exception ignored){}
        }
        /**
         * Works only on API 28+ with an AnimatedImageDrawable; it starts the animation only if it
         * is not already running.
         */
        void pauseAnim(boolean pause){
            if(anim==null||Build.VERSION.SDK_INT<28)return;
            if(anim instanceof AnimatedImageDrawable){
                AnimatedImageDrawable a=(AnimatedImageDrawable)anim;
                if(pause)a.stop();else if(!a.isRunning())a.start();
            }
        }
        void setTheme(boolean th,int a,int b){theme=th;c1=a;c2=b;bw=0;invalidate();}
        /**
         * A non-null bitmap clears any animation, because onDraw prefers the animation over the
         * bitmap.
         */
        void setBitmap(Bitmap b){bmp=b;if(b!=null)setAnim(null);invalidate();}
        /**
         * The old drawable is detached and stopped before the new one gets this view as its
         * callback, so frame invalidations reach this view.
         */
        void setAnim(Drawable d){
            if(anim!=null){anim.setCallback(null);
                if(Build.VERSION.SDK_INT>=28&&anim instanceof AnimatedImageDrawable)
                    ((AnimatedImageDrawable)anim).stop();}
            anim=d;
            if(d!=null){
                d.setCallback(this);
                if(Build.VERSION.SDK_INT>=28&&d instanceof AnimatedImageDrawable){
                    AnimatedImageDrawable a=(AnimatedImageDrawable)d;
                    a.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE); a.start();
                }
            }
            invalidate();
        }
        /**
         * Without accepting anim here, its invalidation requests would be ignored and the
         * animation would freeze.
         */
        @Override protected boolean verifyDrawable(Drawable who){
            return who==anim||super.verifyDrawable(who);
        }
        @Override protected void onSizeChanged(int w,int h,int ow,int oh){
            bw=0;updScreen();super.onSizeChanged(w,h,ow,oh);
        }
        private void shaders(int w,int h){
            if(theme){
                // A null positions array spreads c1 to c2 evenly over the height.
                p.setShader(new LinearGradient(0,0,0,h,new int[]{c1,c2},null,Shader.TileMode.CLAMP));
                veil.setShader(new LinearGradient(0,0,0,h,
                        new int[]{0x47000000,0x2E000000,0x80000000},new float[]{0f,.45f,1f},Shader.TileMode.CLAMP));
            }else{
                p.setShader(new LinearGradient(0,0,0,h,
                        new int[]{0xFF0C1A3C,0xFF1C2A4A,0xFF5A4A52,0xFF2A2F3A,0xFF14181F},
                        new float[]{0f,.40f,.62f,.75f,1f},Shader.TileMode.CLAMP));
                veil.setShader(new LinearGradient(0,0,0,h,
                        new int[]{0x8C081026,0x40081026,0xB3081026},new float[]{0f,.45f,1f},Shader.TileMode.CLAMP));
            }
            bw=w;bh=h;
        }
        // offset of this view relative to the root, so the image stays anchored to the screen
        private void layoutPos(int[] out){
            int x=0,y=0; View v=this;
            while(v!=null){
                x+=v.getLeft()-v.getScrollX(); y+=v.getTop()-v.getScrollY();
                ViewParent pp=v.getParent(); v=(pp instanceof View)?(View)pp:null;
            }
            out[0]=x;out[1]=y;
        }
        /**
         * Both branches cover-scale the image to the screen rather than to the view, then shift it
         * by the view's offset so it stays fixed on screen. For example, a 1080x2400 screen with a
         * 1080x1080 image gives s=max(1, 2.222)=2.222, a 2400x2400 draw size, and left
         * (1080-2400)/2 = -660 minus pos[0].
         */
        @Override protected void onDraw(Canvas c){
            int w=getWidth(),h=getHeight(); if(w==0||h==0)return;
            if(bw!=w||bh!=h)shaders(w,h);
            if(anim!=null&&theme&&anim.getIntrinsicWidth()>0){
                int vw=scrW>0?scrW:w,vh=scrH>0?scrH:h;
                layoutPos(pos);
                float iw=anim.getIntrinsicWidth(),ih=anim.getIntrinsicHeight();
                float s=Math.max(vw/iw,vh/ih), dw=iw*s,dh=ih*s;
                int L=Math.round((vw-dw)/2f-pos[0]), T=Math.round((vh-dh)/2f-pos[1]);
                anim.setBounds(L,T,L+Math.round(dw),T+Math.round(dh));
                anim.draw(c);
            } else if(bmp!=null&&theme){
                int vw=scrW>0?scrW:w,vh=scrH>0?scrH:h;
                layoutPos(pos);
                float s=Math.max(vw/(float)bmp.getWidth(),vh/(float)bmp.getHeight());
                float dw=bmp.getWidth()*s,dh=bmp.getHeight()*s;
                float dx=(vw-dw)/2f-pos[0], dy=(vh-dh)/2f-pos[1];
                dst.set(dx,dy,dx+dw,dy+dh);
                c.drawBitmap(bmp,null,dst,null);
            }else{
                c.drawRect(0,0,w,h,p);
            }
            // The veil is drawn over every branch to darken it, so the colours chosen in shaders()
            // show on top of images as well.
            c.drawRect(0,0,w,h,veil);
        }
    }

    /**
     * Runs off the UI thread. Animated bytes on API 28+ become a drawable posted via DoneA;
     * otherwise the bytes are decoded at 1080 and posted via Done. Any failure posts a null
     * bitmap, which photo() ignores.
     */
    static class Fetch implements Runnable{
        final NRoomBg w; final String key;
        Fetch(NRoomBg w,String k){this.w=w;key=k;}
        @Override public void run(){
            try{android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);}catch(Exception ignored){}
            Bitmap b=null;
            try{
                byte[] raw=NImg.rawFor(key);
                if(raw!=null&&NImg.animated(raw)&&Build.VERSION.SDK_INT>=28){
                    Drawable dr=NImg.animDrawable(raw,1080);
                    if(dr!=null){NImg.ui.post(new DoneA(w,key,dr));return;}}
                if(raw!=null)b=NImg.decodeBytes(raw,1080);
            }catch(Exception ignored){}
            NImg.ui.post(new Done(w,key,b));
        }
    }
    static class DoneA implements Runnable{
        final NRoomBg w; final String key; final Drawable dr;
        DoneA(NRoomBg w,String k,Drawable d){this.w=w;key=k;dr=d;}
        /**
         * The bitmap is cleared before setting the animation so the stale image is dropped; a key
         * that no longer matches discards the drawable.
         */
        @Override public void run(){if(key.equals(w.curImg)){w.base.setBitmap(null);w.base.setAnim(dr);}}
    }
    static class Done implements Runnable{
        final NRoomBg w; final String key; final Bitmap b;
        Done(NRoomBg w,String k,Bitmap b){this.w=w;key=k;this.b=b;}
        @Override public void run(){w.photo(key,b);}
    }

    static class Hearts extends View{
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path heart=new Path();
        /**
         * The fixed seed 7 below gives the same twelve hearts, sizes, speeds and phases every
         * time.
         */
        private static final int N=12;
        private final float[]x=new float[N],size=new float[N],speed=new float[N],
                off=new float[N],al=new float[N],ph=new float[N];
        private boolean run=false; private long t0=0;
        Hearts(Context c){super(c);
            paint.setStyle(Paint.Style.FILL);
            // The outline is defined in a unit square and scaled by each heart's size at draw
            // time.
            heart.moveTo(0.5f,0.95f);
            heart.cubicTo(0.05f,0.60f,-0.05f,0.20f,0.25f,0.08f);
            heart.cubicTo(0.40f,0.02f,0.50f,0.15f,0.50f,0.25f);
            heart.cubicTo(0.50f,0.15f,0.60f,0.02f,0.75f,0.08f);
            heart.cubicTo(1.05f,0.20f,0.95f,0.60f,0.50f,0.95f);
            heart.close();
            Random r=new Random(7);
            for(int i=0;i<N;i++){x[i]=r.nextFloat();size[i]=10+r.nextFloat()*18f;
                speed[i]=26+r.nextFloat()*40f;off[i]=r.nextFloat();al[i]=0.25f+r.nextFloat()*0.30f;ph[i]=r.nextFloat()*6.28f;}
            setVisibility(GONE);
        }
        /**
         * Turning on resets t0 so every heart restarts from its seeded offset.
         */
        void setOn(boolean on){if(on==run)return;run=on;
            if(on){t0=SystemClock.uptimeMillis();setVisibility(VISIBLE);invalidate();}
            else setVisibility(GONE);}
        @Override protected void onDraw(Canvas c){
            if(!run)return; int w=getWidth(),h=getHeight(); if(w==0||h==0)return;
            float t=(SystemClock.uptimeMillis()-t0)/1000f;
            for(int i=0;i<N;i++){
                float s=NUi.dp(size[i]);
                float span=h+s*2f;
                // rises from below the bottom edge and wraps around past the top
                float y=h+s-((NUi.dp(speed[i])*t+off[i]*span)%span);
                float sw=(float)Math.sin(t*1.3f+ph[i])*NUi.dp(14f);
                // Alpha ramps from 0 at the top edge to full at a quarter of the height, so hearts
                // fade out as they leave.
                float fadeTop=Math.max(0f,Math.min(1f,y/(h*0.25f)));
                paint.setColor(Color.argb((int)(al[i]*255*fadeTop),255,59,92));
                c.save();c.translate(x[i]*w+sw,y);c.rotate((float)Math.sin(ph[i]+t)*14f,s/2f,s/2f);
                c.scale(s,s);c.drawPath(heart,paint);c.restore();
            }
            // Reposting about every 40 ms keeps the animation going; once run is false, onDraw
            // returns before this line and the loop stops.
            postInvalidateDelayed(40);
        }
    }
}
