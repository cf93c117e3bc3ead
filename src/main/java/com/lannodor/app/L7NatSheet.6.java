package com.lannodor.app;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slot game sheet.
 */
public class L7NatSheet extends FrameLayout {

    final Handler uiH = new Handler(Looper.getMainLooper());
    boolean open = false;
    boolean spinning = false;
    long bal = 0;
    JSONArray topWins = new JSONArray();
    int tickerIdx = 0;
    String subMode = "";
    final TextView tvTicker;

    /** Coin burst with the won amount, drawn above one of four slot positions. */
    static final class WinBurstView extends View{
        static final int SLOTS=3;
        ValueAnimator anim;
        final boolean[] active=new boolean[SLOTS]; final float[] t=new float[SLOTS]; final String[] txt=new String[SLOTS]; final int[] targetSlot=new int[SLOTS];
        final Paint pTxt=new Paint(Paint.ANTI_ALIAS_FLAG), pCoin=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        final Matrix mx=new Matrix(); final Random rnd=new Random(); long last=0; final float dens; Bitmap coinBmp;
        WinBurstView(Context c){super(c); dens=c.getResources().getDisplayMetrics().density; coinBmp=CoinFx.loadCoin(c);
            pTxt.setTextAlign(Paint.Align.CENTER); pTxt.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD)); }
        @Override protected void onMeasure(int ws,int hs){setMeasuredDimension(MeasureSpec.getMode(ws)==MeasureSpec.EXACTLY?MeasureSpec.getSize(ws):0,
            MeasureSpec.getMode(hs)==MeasureSpec.EXACTLY?MeasureSpec.getSize(hs):0);}
        void trigger(int slot,long amt){int idx=-1; for(int i=0;i<SLOTS;i++) if(!active[i]){idx=i;break;} if(idx<0) idx=0;
            active[idx]=true; t[idx]=0f; targetSlot[idx]=Math.max(0,Math.min(3,slot)); txt[idx]="+"+L7NatSheet.fmt(amt); ensureAnim(); }
        void ensureAnim(){ if(anim!=null) return; last=0; anim=ValueAnimator.ofFloat(0f,1f); anim.setDuration(1000); anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator()); anim.addUpdateListener(new WinBurstTick(this)); anim.start(); }
        void stopAnim(){ if(anim!=null){anim.cancel(); anim=null;} }
        void tick(){ long now=SystemClock.uptimeMillis(); float dt=last==0?.016f:Math.min(.05f,(now-last)/1000f); last=now;
            boolean any=false; for(int i=0;i<SLOTS;i++) if(active[i]){ t[i]+=dt/1.75f; if(t[i]>=1f) active[i]=false; else any=true; } if(!any) stopAnim(); invalidate(); }
        @Override protected void onDetachedFromWindow(){stopAnim(); super.onDetachedFromWindow();}
        @Override protected void onDraw(Canvas cv){ float w=getWidth(),h=getHeight(); if(w<=0||h<=0) return;
            for(int i=0;i<SLOTS;i++){ if(!active[i]||txt[i]==null) continue; float u=t[i];
                // fade in over the first 15%, fade out over the last 30%
                float env=u<.15f?u/.15f:(u>.7f?(1f-u)/.3f:1f); if(env<=.01f) continue;
                int a=(int)(Math.max(0,Math.min(1,env))*255); float cx=((new float[]{.13f,.34f,.55f,.82f})[targetSlot[i]])*w, cy=.46f*h-18f*u*dens;
                for(int n=0;n<10;n++){ double ang=-0.25132741228718347-n*0.29321531433504733+(n%2==0?.15:-.15); float rad=(26f*u+10f)*dens;
                    float x=(float)Math.cos(ang)*rad+cx, y=(float)Math.sin(ang)*rad+cy-6f*dens;
                    if(coinBmp!=null){ float s=(n%3*2.5f+10f)*dens*(1f-.25f*u); float flip=Math.abs((float)Math.cos(u*10f+n))*.6f+.4f;
                        float sx=(s/coinBmp.getWidth())*flip, sy=(s/coinBmp.getHeight());
                        mx.reset(); mx.postTranslate(-coinBmp.getWidth()/2f,-coinBmp.getHeight()/2f); mx.postScale(sx,sy); mx.postRotate(u*240f+n*40f); mx.postTranslate(x,y);
                        pCoin.setAlpha(a); cv.drawBitmap(coinBmp,mx,pCoin); }
                    else { pCoin.setColor((a<<24)|0xFFD54F); cv.drawCircle(x,y,dens*3f*(1f-u*.3f),pCoin); } }
                pTxt.setTextSize(dens*12.5f); pTxt.setShadowLayer(2.5f*dens,0,dens*1.2f,a<<24); pTxt.setColor((a<<24)|0xFFD54F);
                cv.drawText(txt[i],cx,cy,pTxt); pTxt.clearShadowLayer(); }
        }
    }

    private static final class WinBurstTick implements ValueAnimator.AnimatorUpdateListener {
        final WinBurstView v; WinBurstTick(WinBurstView v){ this.v=v; }
        @Override public void onAnimationUpdate(ValueAnimator a){ v.tick(); }
    }

    /** Card tray: vertical dark gradient, dark top rim and a thin light rule below it. */
    static final class TrayDrawable extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override public void draw(Canvas c) {
            Rect b = getBounds(); float w = b.width(), h = b.height();
            if (w <= 0 || h <= 0) return;
            float rim = NUi.dp(1);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF000000);
            p.setShader(new LinearGradient(0, 0, 0, h, new int[]{0xFF1E1954, 0xFF130F3A, 0xFF0C0929},
                    new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            p.setShader(null);
            p.setColor(0xFF041A22); c.drawRect(0, 0, w, rim * 3f, p);
            p.setColor(0x33FFFFFF); c.drawRect(0, rim * 3f, w, rim * 4f, p);
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    // ---- top-wins ticker ----
    private static final class TickerRun implements Runnable {
        final L7NatSheet sheet; TickerRun(L7NatSheet s){sheet=s;}
        @Override public void run() {
            if (!sheet.open) return;
            if (sheet.topWins != null && sheet.topWins.length() > 0) {
                JSONObject w = sheet.topWins.optJSONObject(sheet.tickerIdx % sheet.topWins.length());
                sheet.tickerIdx++;
                if (w != null) {
                    long amt = w.optLong("", 0);
                    sheet.tvTicker.setText("" + w.optString("", "Player") + ""
                            + L7NatSheet.fmt(amt));
                }
            }
            sheet.uiH.postDelayed(this, 2600);
        }
    }

    private static final class SyncUiRun implements Runnable { final L7NatSheet sheet; SyncUiRun(L7NatSheet s){sheet=s;} @Override public void run(){ sheet.syncUi(); } }
    private static final class SubOpenClick implements OnClickListener { final L7NatSheet sheet; final String mode; SubOpenClick(L7NatSheet s,String m){sheet=s;mode=m;} @Override public void onClick(View v){ sheet.openSub(mode); } }
    private static final class SubCloseClick implements OnClickListener { final L7NatSheet sheet; SubCloseClick(L7NatSheet s){sheet=s;} @Override public void onClick(View v){ if ("prize".equals(sheet.subMode)) sheet.openSub("jackpot"); else sheet.closeSub(); } }

    static final class SoundFx {
        static final int SFX_SPIN = 1, SFX_STOP0 = 2, SFX_STOP1 = 3, SFX_STOP2 = 4,
                SFX_WIN = 5, SFX_BIG = 6, SFX_MEGA = 7, SFX_SUPER = 8, SFX_CHEST = 9;
        private static final int[] IDS = new int[10];
        private static SoundPool pool;
        private static File dir;
        static volatile boolean muted;
        static final int SR = 22050;

        static synchronized void init(Context ctx) {
            if (pool != null || ctx == null) return;
            try {
                dir = ctx.getCacheDir();
                pool = new SoundPool.Builder().setMaxStreams(4)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
                Thread t = new Thread(new Prep()); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); t.start();
            } catch (Throwable ignored) { pool = null; }
        }

        /** Writes each effect to the cache dir once and loads it into the pool. */
        private static final class Prep implements Runnable { @Override public void run() {
            for (int i = 1; i < IDS.length; i++) {
                try {
                    File f = new File(dir, "" + i + ".wav");
                    if (!f.exists() || f.length() < 100) writeWav(f, synth(i));
                    SoundPool p = pool;
                    if (p != null) IDS[i] = p.load(f.getPath(), 1);
                } catch (Throwable ignored) {} } } }

        static void play(int id) {
            SoundPool p = pool;
            if (muted || p == null || id < 1 || id >= IDS.length || IDS[id] == 0) return;
            try { p.play(IDS[id], 1f, 1f, 1, 0, 1f); } catch (Throwable ignored) {}
        }

        private static void writeWav(File f, short[] p) throws IOException {
            int dl = p.length * 2; ByteBuffer b = ByteBuffer.allocate(44 + dl).order(ByteOrder.LITTLE_ENDIAN);
            b.put(new byte[]{}); b.putInt(36 + dl); b.put(new byte[]{}); b.put(new byte[]{});
            b.putInt(16); b.putShort((short) 1); b.putShort((short) 1); b.putInt(SR); b.putInt(SR * 2); b.putShort((short) 2); b.putShort((short) 16);
            b.put(new byte[]{}); b.putInt(dl); for (short s : p) b.putShort(s);
            File tmp = new File(f.getPath() + ".tmp"); FileOutputStream os = new FileOutputStream(tmp);
            try { os.write(b.array()); } finally { os.close(); } if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        }

        static short[] synth(int id) {
            if (id == SFX_SPIN) { int n = 3675; short[] s = new short[n];
                for (int i = 0; i < n; i++) { double t = i / (double) SR, e = Math.exp(-t * 16.0);
                    double f = 320 + 420 * (i / (double) n);
                    s[i] = (short)(e * (Math.sin(2*Math.PI*f*t)*.55 + Math.sin(2*Math.PI*2*f*t)*.25 ) * 18000); } return s; }
            if (id >= SFX_STOP0 && id <= SFX_STOP2) { int n = 2004; short[] s = new short[n];
                double f = 155 + 24 * (id - SFX_STOP0);
                for (int i = 0; i < n; i++) { double t = i / (double) SR, e = Math.exp(-t * 36.0);
                    s[i] = (short)(20000 * ((Math.sin(2*Math.PI*f*t)*.7 + Math.sin(2*Math.PI*f*2.1*t)*.3) * e)); } return s; }
            if (id == SFX_WIN) return seq(new double[]{1046.5, 1318.5, 1568.0}, .09, .28, false);
            if (id == SFX_CHEST) return seq(new double[]{784.0, 987.8, 1174.7, 1568.0}, .09, .35, true);
            if (id == SFX_BIG) return seq(new double[]{523.25, 659.25, 783.99, 1046.5, 1318.5}, .11, .50, true);
            if (id == SFX_MEGA) return seq(new double[]{523.25, 659.25, 783.99, 1046.5, 783.99, 1046.5, 1318.5, 1567.98}, .10, .65, true);
            return seq(new double[]{523.25, 587.33, 659.25, 783.99, 880.0, 1046.5, 1318.5, 1567.98, 2093.0}, .115, .9, true);
        }

        static short[] seq(double[] f, double eachSec, double lastSec, boolean shimmer) {
            int total = (int)((f.length * eachSec + lastSec) * SR);
            short[] out = new short[total]; double[] acc = new double[total];
            for (int n = 0; n < f.length; n++) { int off = (int)(n * eachSec * SR);
                double freq = f[n];
                int len = (int)((n == f.length - 1 ? lastSec : 2.2 * eachSec) * SR);
                for (int i = 0; i < len && off + i < total; i++) { double t = i / (double) SR;
                    double a = Math.min(1, t / .008) * Math.exp(-t * (n == f.length - 1 ? 3.2 : 8.5));
                    double v = .6*Math.sin(2*Math.PI*freq*t) + .28*Math.sin(2*Math.PI*freq*2*t) + .12*Math.sin(2*Math.PI*freq*3*t);
                    if (shimmer && n == f.length - 1) v += .35*Math.sin(2*Math.PI*freq*.5*t) + .25*Math.sin(2*Math.PI*freq*.75*t);
                    acc[off + i] += v * a; } }
            for (int i = 0; i < total; i++) { double s = acc[i] * 14000; if (s > 32000) s = 32000; if (s < -32000) s = -32000; out[i] = (short) s; }
            return out;
        }
    }

    /** Reel view of the slot machine. */
    static final class SlotView extends View {
        ValueAnimator anim;
        float bx0, bx1, by0, by1;
        Shader frameSh;
        ValueAnimator pulseAnim;
        float pw, rowH, rw;
        ValueAnimator settleAnim, starAnim;
        Shader vShade;
        ValueAnimator winAnim;
        float wx0, wx1, wy0, wy1;
        final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pBmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint pLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint p7 = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rf = new RectF();
        final RectF rf2 = new RectF();
        final Rect srcR = new Rect();
        final Path path = new Path();
        final int[][] grid = {};
        final int[][] target = {};
        final int[] nextTop = new int[]{3, 5, 6};
        final boolean[] colSpin = new boolean[]{false, false, false};
        final float[] colOff = new float[]{0, 0, 0};
        final float[] settle = new float[]{0, 0, 0};
        final Bitmap[] bm = new Bitmap[7];
        final Random rnd = new Random();
        JSONArray winLines = null;
        long winAmt = 0;
        long winBet = 100;
        boolean spinning = false;
        float pulse = 1f;
        float winT = 1f;
        float starWave = 0f;
        float cw = -1f, chh = -1f;
        final Shader[] reelSh = new Shader[3], reelHi = new Shader[3], pilSh = new Shader[4];
        long lastSpinMs = 0;
        final L7NatSheet sheet;
        final float dens;

        SlotView(Context ctx, L7NatSheet s) {
            super(ctx);
            this.sheet = s;
            dens = ctx.getResources().getDisplayMetrics().density;
            pTxt.setTextAlign(Paint.Align.CENTER);
            p7.setTextAlign(Paint.Align.CENTER); p7.setTypeface(Typeface.DEFAULT_BOLD);
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        float d(float dp) { return dp * dens; }
        float cellX(int c) { return wx0 + pw * (c + 1) + c * rw + rw / 2f; }
        float cellY(int r) { return wy0 + (r + 0.5f) * rowH; }
    }

    private static final class StarTick implements ValueAnimator.AnimatorUpdateListener { final SlotView view; long last = 0; StarTick(SlotView v){ view=v; } @Override public void onAnimationUpdate(ValueAnimator a){ long nw=SystemClock.uptimeMillis(); if (nw-last>=48){ last=nw; view.starWave=(Float)a.getAnimatedValue(); if (!view.spinning) view.invalidate(); } } }

    private static final class SpinTick implements ValueAnimator.AnimatorUpdateListener { final SlotView view; SpinTick(SlotView v){ view=v; } @Override public void onAnimationUpdate(ValueAnimator a){ view.onTick(); } }
    private static final class StopColRun implements Runnable { final SlotView view; final int col; final Runnable then; StopColRun(SlotView v,int c,Runnable n){view=v;col=c;then=n;} @Override public void run(){ view.stopCol(col,then); } }
    private static final class SpinUiRun implements Runnable { final L7NatSheet sheet; final Api.Result res; SpinUiRun(L7NatSheet s,Api.Result r){sheet=s;res=r;} @Override public void run(){ sheet.onSpinDone(res); } }
    private static final class StateUiRun implements Runnable { final L7NatSheet sheet; final Api.Result res; StateUiRun(L7NatSheet s,Api.Result r){sheet=s;res=r;} @Override public void run(){ sheet.onStateDone(res); } }
    private static final class StateCb implements Api.Callback { final L7NatSheet sheet; StateCb(L7NatSheet s){sheet=s;} @Override public void done(Api.Result res){ sheet.uiH.post(new StateUiRun(sheet,res)); } }
    private static final class SpinClick implements OnClickListener { final L7NatSheet sheet; SpinClick(L7NatSheet s){sheet=s;} @Override public void onClick(View v){ sheet.doSpin(); } }
    private static final class SpinSettledRun implements Runnable { final L7NatSheet sheet; final long bal,todayWin,todayBet,pool,win; final JSONArray chests; SpinSettledRun(L7NatSheet s,long b,long tw,long tb,long p,JSONArray c,long w){sheet=s;bal=b;todayWin=tw;todayBet=tb;pool=p;chests=c;win=w;} @Override public void run(){ sheet.onSpinSettled(bal,todayWin,todayBet,pool,chests,win); } }
    private static final class SpinCb implements Api.Callback { final L7NatSheet sheet; SpinCb(L7NatSheet s){sheet=s;} @Override public void done(Api.Result res){ sheet.uiH.post(new SpinUiRun(sheet,res)); } }

}
