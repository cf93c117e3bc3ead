/*
 * Drives and paints a 3x3 reel slot machine inside a FrameLayout. startSpin starts a long animator
 * whose ticks call onTick, which scrolls every spinning column. When a result arrives, finishSpin
 * copies the final symbols into target and posts three staggered column stops through the sheet's
 * handler. The last stop chains a finalize step that stores the win data and starts the plaque and
 * pulse animators. The small listener and Runnable classes each hold only a SlotView reference and
 * forward animator ticks or delayed posts to its methods, and calc caches geometry and shaders
 * until the view size changes.
 */
package com.lannodor.app;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import java.util.Random;

import org.json.JSONArray;

public class L7NatSheet extends FrameLayout {

    // Slot / spin state
    boolean spinning = false;

    // ============================================================
    // Slot view (3x3 reels)
    // ============================================================
    static final class SlotView extends View {
        /**
         * Holds the symbol ids currently drawn, indexed [row][column] with row 0 on top; target
         * holds the symbols each column snaps to when it is stopped.
         */
        final int[][] grid = {{1,1,1},{0,0,0},{4,4,4}};
        final int[][] target = {{1,1,1},{0,0,0},{4,4,4}};
        ValueAnimator anim, settleAnim, pulseAnim, winAnim, starAnim;
        /**
         * Per-column id that enters at the top on that column's next one-row scroll step.
         */
        final int[] nextTop = {3,5,6};
        final boolean[] colSpin = {false,false,false};
        /**
         * colOff is the fraction of a row a spinning column has scrolled, kept in 0..1 by onTick;
         * settle is a per-column bounce amount that decays to zero after a stop.
         */
        final float[] colOff = {0,0,0};
        final float[] settle = {0,0,0};
        /**
         * Starting at -1 guarantees the first calc call never matches and always computes the
         * layout.
         */
        float cw=-1,chh=-1;
        float wx0,wx1,wy0,wy1,rw,rowH,pw,bx0,bx1,by0,by1;
        final Shader[] reelSh = new Shader[3], reelHi = new Shader[3], pilSh = new Shader[4];
        Shader frameSh, vShade;
        final Path path = new Path();
        JSONArray winLines = null;
        long winAmt = 0, winBet = 100;
        boolean spinning=false;
        float pulse=1f, winT=1f; // 1=hidden, 0=start of burst -> back to 1 (pop-in/pop-out plaque)
        long lastSpinMs = 0; // last onTick timestamp, for a frame-time-scaled reel scroll speed
        // Reusable paints so drawing doesn't allocate new Paint objects every frame.
        final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint p7 = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Random rnd = new Random();
        final L7NatSheet sheet;
        SlotView(Context c, L7NatSheet s){ super(c); sheet = s; }

        /**
         * Lays out an outer frame, an inner window inset from it, and three reels separated by
         * four pillars, so each reel width is (window width - 4*pw)/3; reel i starts after i+1
         * pillars and i reels, and each row is a third of the window height.
         */
        void calc(float W, float H){
            // The early return means gradients are allocated once per size rather than on every
            // draw.
            if(W==cw && H==chh) return;
            cw=W; chh=H;
            bx0=d(11); bx1=W-d(11); by0=d(2); by1=H-d(2);
            float fw=d(6); wx0=bx0+fw; wx1=bx1-fw; wy0=by0+fw; wy1=by1-fw;
            pw=d(9); rw=(wx1-wx0-pw*4)/3f; rowH=(wy1-wy0)/3f;
            // Per-reel body shading and edge highlights
            for(int i=0;i<3;i++){
                float x0=wx0+pw*(i+1)+rw*i;
                reelSh[i]=new LinearGradient(x0,0,x0+rw,0,new int[]{0xFF4D449B,0xFF6D65BD,0xFF8A84D2,0xFF837DCB,0xFF6259B2,0xFF494094},new float[]{0f,.16f,.42f,.65f,.86f,1f},Shader.TileMode.CLAMP);
                reelHi[i]=new LinearGradient(x0,0,x0+rw,0,new int[]{0x380B0722,0x0C0B0722,0x00000000,0x00000000,0x0C0B0722,0x3A0B0722},new float[]{0f,.12f,.28f,.72f,.88f,1f},Shader.TileMode.CLAMP);
            }
            // All four pillar shaders are identical and span the window's full height.
            for(int i=0;i<4;i++) pilSh[i]=new LinearGradient(0,wy0,0,wy1,new int[]{0xFF180732,0xFF4A1278,0xFF86198F,0xFF581C87,0xFF2E0B52,0xFF180732},new float[]{0f,.18f,.36f,.58f,.84f,1f},Shader.TileMode.CLAMP);
            frameSh=new LinearGradient(0,by0,0,by1,new int[]{0xFF5B21B6,0xFF3B0764,0xFF1E1B4B,0xFF312E81,0xFF0F0A28},new float[]{0f,.22f,.52f,.8f,1f},Shader.TileMode.CLAMP);
            // Darkens the top and bottom of the window and stays fully clear between 24% and 76%
            // of its height.
            vShade=new LinearGradient(0,wy0,0,wy1,new int[]{0xDC080518,0x6A130D36,0x1A130D36,0x00000000,0x00000000,0x1A130D36,0x6A130D36,0xDC080518},new float[]{0f,.06f,.13f,.24f,.76f,.87f,.94f,1f},Shader.TileMode.CLAMP);
        }

        void startSpin(){
            // Clears the previous result, the plaque and the pulse so stale win visuals never
            // overlap a new spin; seeding lastSpinMs gives the first tick a real frame time.
            spinning=true; lastSpinMs=android.os.SystemClock.uptimeMillis(); winLines=null;winAmt=0;if(winAnim!=null){winAnim.cancel();winAnim=null;}winT=1f;stopPulse();
            colSpin[2]=colSpin[1]=colSpin[0]=true;
            settle[2]=settle[1]=settle[0]=0;
            // Long-running driver; each tick advances the reels by real frame time (see onTick).
            if(anim!=null) anim.cancel();
            // The animated value is never read, since onTick measures its own time; if no stop
            // arrives within 15 s the animator ends, ticks cease and the reels freeze where they
            // are.
            anim=ValueAnimator.ofFloat(0,1000);
            anim.setDuration(15000);
            anim.addUpdateListener(new SpinTick(this));
            anim.start();
        }
        /**
         * Abandons a spin with no result: columns halt at offset 0 showing whatever grid holds,
         * with no settle bounce, sound or finalize step.
         */
        void stopError(){
            spinning=false;
            colSpin[2]=colSpin[1]=colSpin[0]=false;
            colOff[2]=colOff[1]=colOff[0]=0;
            if(anim!=null) anim.cancel();
            invalidate();
        }
        /**
         * stx must be at least 3x3 in [row][column] order. Columns stop 420, 740 and 1080 ms after
         * this call, and only the last stop carries the finalize step, so done runs after all
         * three reels have landed.
         */
        void finishSpin(int[][] stx, JSONArray wins, long win, long bet, Runnable done){
            for(int r=0;r<3;r++) for(int c=0;c<3;c++) target[r][c]=stx[r][c];
            // staggered reel stop
            sheet.uiH.postDelayed(new StopColRun(this,0,null), 420);
            sheet.uiH.postDelayed(new StopColRun(this,1,null), 740);
            sheet.uiH.postDelayed(new StopColRun(this,2, new FinalizeSpinRun(this, wins, win, bet, done)), 1080);
        }
        void onTick(){
            // Scale scroll speed to real time since the last tick, capped so a
            // stalled frame can't lurch the reels a huge step.
            long now = android.os.SystemClock.uptimeMillis();
            // A 16 ms gap gives dt 0.016 and a step of 0.288 rows; a 200 ms stall is clamped to
            // 0.05, or 0.9 rows. A zero lastSpinMs falls back to one 60 fps frame.
            float dt = lastSpinMs == 0 ? 0.016f : Math.min(0.05f, Math.max(0.002f, (now - lastSpinMs) / 1000f));
            lastSpinMs = now;
            final float SPEED = 18f; // reel scroll speed, symbols/sec
            float step = dt * SPEED;
            for(int c=0;c<3;c++){
                if(!colSpin[c]) continue;
                colOff[c]+=step;
                // Since colOff stays below 1 and a step is at most 0.9 rows, this loop shifts a
                // column at most once per tick.
                while(colOff[c]>=1f){
                    colOff[c]-=1f;
                    // Moves the column down one row: the bottom symbol is dropped and nextTop
                    // enters at the top.
                    grid[2][c]=grid[1][c]; grid[1][c]=grid[0][c]; grid[0][c]=nextTop[c];
                    // The advance is 1+c plus 0..2, never a multiple of 7, so ids stay in 0..6 and
                    // never repeat back to back in a column; for example column 2 with nextTop 5
                    // and a random 1 gives (5+1+2+1)%7 = 2.
                    nextTop[c]=(nextTop[c]+1+c+rnd.nextInt(3))%7;
                }
            }
            invalidate();
        }
        /**
         * Snaps the column to its target symbols, starts its bounce and sound, then runs done
         * synchronously on the same call.
         */
        void stopCol(int c, Runnable done){
            colSpin[c]=false; colOff[c]=0;
            for(int r=0;r<3;r++) grid[r][c]=target[r][c];
            // Starting bounce amount, shrunk each settle tick until it is zeroed.
            settle[c]=0.14f;
            startSettle();
            sheet.playSfx(c+2);
            invalidate();
            if(done!=null) done.run();
        }
        void startSettle(){
            // One settle animator serves all columns; a column stopped while it runs has its
            // settle value decayed by the same ticks instead of starting a new animator.
            if(settleAnim!=null && settleAnim.isRunning()) return;
            settleAnim=ValueAnimator.ofFloat(0,1f);
            settleAnim.setDuration(700);
            settleAnim.addUpdateListener(new SettleTick(this));
            settleAnim.start();
        }
        void onSettleTick(){
            for(int i=0;i<3;i++){
                if(settle[i]>0){
                    // From 0.14, sixteen ticks at a factor of 0.8 bring the value to about 0.0039,
                    // below the cutoff, and it is then set to exactly zero.
                    settle[i]*=0.80f;
                    if(settle[i]<0.004f) settle[i]=0;
                }
            }
            invalidate();
        }
        void startPulse(){
            stopPulse();
            pulseAnim=ValueAnimator.ofFloat(0,1f);
            pulseAnim.setDuration(600);
            // Seven repeats in REVERSE mode give eight 600 ms passes, 4.8 s in all, with pulse
            // swinging between 0 and 1.
            pulseAnim.setRepeatCount(7);
            pulseAnim.setRepeatMode(ValueAnimator.REVERSE);
            pulseAnim.addUpdateListener(new PulseTick(this));
            pulseAnim.start();
        }
        void stopPulse(){
            if(pulseAnim!=null){ pulseAnim.cancel(); pulseAnim=null; }
            // 1 is the resting pulse value also restored when a new spin begins.
            pulse=1f;
        }
        // Slow looping ambient sparkle; redraws are throttled and skipped while
        // spinning, since the spin loop already redraws every frame.
        void setAmbientActive(boolean active){
            if(active){
                if(starAnim==null){
                    // Sweeps 0..6 linearly every 2400 ms and restarts forever; StarTick copies the
                    // value into starWave.
                    starAnim=ValueAnimator.ofFloat(0,6f);
                    starAnim.setDuration(2400);
                    starAnim.setInterpolator(new LinearInterpolator());
                    starAnim.setRepeatCount(ValueAnimator.INFINITE);
                    starAnim.setRepeatMode(ValueAnimator.RESTART);
                    starAnim.addUpdateListener(new StarTick(this));
                    starAnim.start();
                }
            } else if(starAnim!=null){
                starAnim.cancel();
                starAnim=null;
            }
        }
        @Override protected void onAttachedToWindow(){
            super.onAttachedToWindow();
            // The ambient animator is recreated on attach only while the sheet is open.
            if(sheet.open) setAmbientActive(true);
        }
        @Override protected void onDetachedFromWindow(){
            super.onDetachedFromWindow();
            // Cancels every animator so none keep ticking a detached view; starAnim is also nulled
            // so a later setAmbientActive(true) builds a new one.
            if(anim!=null) anim.cancel();
            if(settleAnim!=null) settleAnim.cancel();
            if(pulseAnim!=null) pulseAnim.cancel();
            if(winAnim!=null) winAnim.cancel();
            if(starAnim!=null){ starAnim.cancel(); starAnim=null; }
        }

        /** Runs the one-shot win plaque animation (winT goes 0 -> 1). */
        void startWinAnim(){
            if(winAnim!=null) winAnim.cancel();
            // Setting winT to 0 shows the plaque at once; WinTick then carries it back to 1 over
            // 3.8 s.
            winT=0f;
            winAnim=ValueAnimator.ofFloat(0,1f);
            winAnim.setDuration(3800);
            winAnim.addUpdateListener(new WinTick(this));
            winAnim.start();
        }

        // ── One-shot win plaque: pops in big, lingers, then flies up + fades ──
        void drawWinPlaque(Canvas g, float W, float H){
            // The plaque phases on t: pop-in until 0.12, hold until 0.76, then fade and shrink.
            float t = winT;
            float scale, alpha;
            // u runs from -1 to 0: at t=0 the scale is 0, at t=0.06 it is 1 - 0.275 + 0.3 = 1.025
            // for the overshoot, and at t=0.12 it is 1; alpha reaches 1 at t=0.08.
            if(t < 0.12f){ // pop-in with a slight overshoot
                float u = t/0.12f - 1f;
                scale = 1f + 2.2f*u*u*u + 1.2f*u*u;
                alpha = Math.min(1f, t/0.08f);
            } else if(t < 0.76f){ // hold — gentle breathing
                scale = 1f + (float)Math.sin(t*24f)*0.03f;
                alpha = 1f;
            } else { // fade + shrink out
                float u = (t - 0.76f)/0.24f;
                scale = 1f - 0.12f*u;
                alpha = 1f - u;
            }
            // At rest winT is 1, so alpha is 0 and nothing is drawn; t=0 also returns here since
            // scale is 0.
            if(scale < 0.05f || alpha <= 0.01f) return;

            // count the shown amount up quickly
            float cu = 1f - Math.min(1f, t/0.34f);
            long shown = (long)(winAmt * (1f - cu*cu));
            // Tiers by multiple of the bet: a win of 500 on a bet of 100 gives 5, which is big but
            // not mega; a zero bet counts as 1, so no tier.
            float mult = winBet>0 ? (float)winAmt/winBet : 1f;
            boolean big = mult>=3f, mega = mult>=20f, super_ = mult>=100f;

            // drifts upward over time
            float rise = -d(18)*t;
            // A layer is saved only while fading, so the whole plaque fades as one image rather
            // than each overlapping part separately.
            boolean layered = alpha < 0.99f;
            int saveLayer = -1;
            if(layered) saveLayer = g.saveLayerAlpha(0,0,W,H,(int)(alpha*255));
            int sc = g.save();
            // After this every coordinate is relative to the plaque centre, lifted by the rise.
            g.translate(W/2f, H/2f + rise);
            g.scale(scale, scale);

            // Rotating starburst behind big wins.
            if(big){
                float sr = Math.min(W,H) * (super_ ? 0.66f : 0.54f);
                int glow = super_ ? 0x48FF4500 : mega ? 0x43FF9800 : 0x36FFD54F;
                pFill.setShader(null); pFill.setStyle(Paint.Style.FILL); pFill.setColor(glow);
                // Twelve rays 30 degrees apart, each 14 degrees wide, turn 95 degrees over the
                // whole animation.
                float rot = t*95f;
                int rays = 12;
                for(int i=0;i<rays;i++){
                    float base = 30f*i + rot;
                    double a0 = Math.toRadians(base - 7f);
                    double a1 = Math.toRadians(base + 7f);
                    path.reset(); path.moveTo(0,0);
                    path.lineTo((float)Math.cos(a0)*sr, (float)Math.sin(a0)*sr);
                    path.lineTo((float)Math.cos(a1)*sr, (float)Math.sin(a1)*sr);
                    path.close();
                    g.drawPath(path, pFill);
                }
            }

            // Title, then amount; the coin is anchored to the measured amount width.
            String title = super_?"★ SUPER WIN ★":mega?"★ MEGA WIN ★":"★ BIG WIN ★";
            if(big){
                p7.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
                float tf2 = d(super_?18:16);
                p7.setTextSize(tf2); p7.setStyle(Paint.Style.STROKE); p7.setStrokeWidth(d(4));
                p7.setColor(super_?0xFF7F1D1D:0xFF5C2D00);
                p7.setShadowLayer(d(4),0,d(2),0xCC000000);
                g.drawText(title, 0, -d(22), p7);
                p7.setStyle(Paint.Style.FILL); p7.setColor(super_?0xFFFFEA00:0xFFFFD54F); p7.clearShadowLayer();
                g.drawText(title, 0, -d(22), p7);
            }

            String amtTxt = "+" + fmt(shown);
            float afs = d(super_?36:mega?33:big?30:27);
            p7.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
            p7.setTextSize(afs);
            android.graphics.Paint.FontMetrics fm = p7.getFontMetrics();
            // Subtracting half of ascent+descent centres the glyphs vertically on the target line;
            // big wins shift down to leave room for the title.
            float textY = (big?d(14):0) - (fm.ascent+fm.descent)/2f;

            // Outline as a separate pass so it never muddies the fill gradient.
            p7.setStyle(Paint.Style.STROKE); p7.setStrokeWidth(d(5.5f));
            p7.setStrokeJoin(Paint.Join.ROUND); p7.setColor(0xFF4A2500);
            p7.setShadowLayer(d(5),0,d(3),0xDD000000);
            g.drawText(amtTxt, d(10), textY, p7);

            p7.setStyle(Paint.Style.FILL); p7.clearShadowLayer();
            // The fill gradient spans the glyph box from ascent to descent at this baseline; the
            // opaque white colour keeps the gradient at full alpha.
            p7.setShader(new LinearGradient(0, textY+fm.ascent, 0, textY+fm.descent,
                new int[]{0xFFFFFFFF,0xFFFFEE75,0xFFFFB300,0xFFE67E00},
                new float[]{0,.28f,.72f,1f}, Shader.TileMode.CLAMP));
            p7.setColor(0xFFFFFFFF);
            g.drawText(amtTxt, d(10), textY, p7);
            // Clearing the shader before later text keeps the coin glyph a flat colour.
            p7.setShader(null);
            float measuredW = p7.measureText(amtTxt);

            // Coin placed to the left of the amount, with a drop shadow
            float cx = d(10) - measuredW/2f - d(16), cy = big?d(14):0, crr = d(11);
            pFill.setShader(null); pFill.setStyle(Paint.Style.FILL);
            pFill.setColor(0xAA000000);
            // The dark circle drawn slightly lower acts as the coin's drop shadow.
            g.drawCircle(cx,cy+d(2),crr,pFill);
            Shader coinSh = new LinearGradient(0,cy-crr,0,cy+crr,0xFFFFF3A0,0xFFD98200,Shader.TileMode.CLAMP);
            pFill.setShader(coinSh); pFill.setColor(0xFFFFFFFF);
            g.drawCircle(cx,cy,crr,pFill);
            pFill.setShader(null);
            pStroke.setStyle(Paint.Style.STROKE); pStroke.setStrokeWidth(d(1.6f)); pStroke.setColor(0xFF78350F);
            g.drawCircle(cx,cy,crr,pStroke);
            p7.setTypeface(Typeface.DEFAULT_BOLD); p7.setTextSize(d(13));
            p7.setColor(0xFF78350F);
            android.graphics.Paint.FontMetrics fm2 = p7.getFontMetrics();
            // The same ascent/descent offset centres the symbol vertically on the coin.
            g.drawText("$", cx, cy-(fm2.ascent+fm2.descent)/2f, p7);

            // ── Sparkles orbiting the plaque on an ellipse (big wins) ──
            if(big){
                // The ellipse is at least a fixed width and grows with long amounts so sparkles
                // clear the text.
                float tgtX = Math.max(d(95), measuredW * 0.65f);
                float tgtY = d(38);
                int nc = 8;
                for(int i=0;i<nc;i++){
                    // 0.7854 is a quarter turn in radians split into eight, so the sparkles are
                    // evenly spaced and sweep 4.5 radians over the animation.
                    double ang = t*4.5f + i*0.7854f;
                    float px = (float)Math.cos(ang)*tgtX, py = (float)Math.sin(ang)*tgtY;
                    float br = d((float)Math.sin(t*20f+i)*2.5f + 3.5f);
                    pFill.setColor(i%2==0?0xFFFFFFFF:0xFFFFE066);
                    // The oscillating radius is clamped to a minimum so no sparkle vanishes.
                    g.drawCircle(px,py,Math.max(d(1.5f),br),pFill);
                }
            }
            // The inner save is restored before the alpha layer, reversing the order they were
            // pushed.
            g.restoreToCount(sc);
            if(layered) g.restoreToCount(saveLayer);
        }
    }

    /**
     * Posted with a delay; next goes to stopCol, which runs it only after the column has landed.
     */
    private static final class StopColRun implements Runnable {
        final SlotView slotView;
        final int c;
        final Runnable next;
        StopColRun(SlotView slotView, int c, Runnable next){ this.slotView=slotView; this.c=c; this.next=next; }
        @Override public void run(){ slotView.stopCol(c, next); }
    }

    private static final class StarTick implements ValueAnimator.AnimatorUpdateListener {
        /**
         * Time of the last forwarded tick, kept per listener for throttling.
         */
        long last = 0L;
        final SlotView slotView;
        StarTick(SlotView slotView){ this.slotView=slotView; }
        @Override public void onAnimationUpdate(ValueAnimator a){
            long now = SystemClock.uptimeMillis();
            // throttle ambient redraws to roughly 20fps
            if(now - last >= 48L){
                last = now;
                slotView.starWave = (Float) a.getAnimatedValue();
                // While spinning the spin loop already redraws, so only starWave is updated.
                if(!slotView.spinning) slotView.invalidate();
            }
        }
    }

    /**
     * Ignores the animated value; timing comes from onTick's own clock.
     */
    private static final class SpinTick implements ValueAnimator.AnimatorUpdateListener {
        final SlotView slotView;
        SpinTick(SlotView slotView){ this.slotView=slotView; }
        @Override public void onAnimationUpdate(ValueAnimator a){ slotView.onTick(); }
    }

    private static final class SettleTick implements ValueAnimator.AnimatorUpdateListener {
        final SlotView slotView;
        SettleTick(SlotView slotView){ this.slotView=slotView; }
        @Override public void onAnimationUpdate(ValueAnimator a){ slotView.onSettleTick(); }
    }

    private static final class PulseTick implements ValueAnimator.AnimatorUpdateListener {
        final SlotView slotView;
        PulseTick(SlotView slotView){ this.slotView=slotView; }
        @Override public void onAnimationUpdate(ValueAnimator a){ slotView.pulse=(Float) a.getAnimatedValue(); slotView.invalidate(); }
    }

    /**
     * Runs after the third column stops: ends the spin driver, stores results, starts the plaque
     * only for a positive win and the pulse only for a non-empty win line list, then calls onDone.
     */
    private static final class FinalizeSpinRun implements Runnable {
        final SlotView slotView;
        final JSONArray wins;
        final long win;
        final long bet;
        final Runnable onDone;
        FinalizeSpinRun(SlotView slotView, JSONArray wins, long win, long bet, Runnable onDone){
            this.slotView=slotView; this.wins=wins; this.win=win; this.bet=bet; this.onDone=onDone;
        }
        @Override public void run(){
            slotView.spinning=false;
            if(slotView.anim!=null) slotView.anim.cancel();
            slotView.winLines=wins;
            slotView.winAmt=win;
            slotView.winBet=bet;
            if(win>0) slotView.startWinAnim();
            if(wins!=null && wins.length()>0) slotView.startPulse();
            slotView.invalidate();
            if(onDone!=null) onDone.run();
        }
    }

    private static final class WinTick implements ValueAnimator.AnimatorUpdateListener {
        final SlotView slotView;
        WinTick(SlotView slotView){ this.slotView=slotView; }
        /**
         * Uses the animated fraction, so winT always runs 0..1 whatever the value range.
         */
        @Override public void onAnimationUpdate(ValueAnimator a){ slotView.winT=a.getAnimatedFraction(); slotView.invalidate(); }
    }

}
