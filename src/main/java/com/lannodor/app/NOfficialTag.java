/*
 * Draws a pill-shaped badge reading Official or V Official, chosen by a case-insensitive match of
 * the type against "vofficial". The View sizes itself from heightDp. On every frame it paints the
 * gradient fill, a diagonal shine during the first 900ms of each 2600ms cycle, a rim, a pulsing
 * disc with a tick or a V, and the label, then schedules the next frame 40ms later while it is
 * shown. All timing comes from uptime minus the instant of construction, so no animator or timer
 * state is kept. The nested Span paints a static copy, sized in pixels, for use inside text.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;
import android.view.View;

// The "Official" / "V Official" badge shown next to a name: an animated
// View with a periodic shine and a pulsing check disc, and a static Span
// (below) that draws the same badge inline inside text.
public class NOfficialTag extends View {
    private final String text;     // "Official" or "V Official"
    private final boolean vOff;    // V Official vs Official
    private final float heightDp; // drives the whole badge's size, width measures off it
    private final Paint bgPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shinePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds=new RectF();
    // clip for the shine so it stays inside the badge's rounded shape
    private final Path clip=new Path();
    private final float shinePeriod=2600; // one sheen every ~2.6s; ~900ms of that is the actual streak, the rest is a pause
    // Stamped once at construction, not per draw call — the sheen's
    // position is computed live from now - READING on every onDraw.
    private final long READING=SystemClock.uptimeMillis();
    
    public NOfficialTag(Context c,float heightDp,String type){
        super(c); this.heightDp=heightDp;
        // Any type other than "vofficial" in any case, null included, gives the plain Official
        // badge.
        vOff="vofficial".equalsIgnoreCase(type);
        text=vOff?"V Official":"Official";
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
        // The text size is 54% of the badge height, so heightDp alone scales the whole badge.
        textPaint.setTextSize(NUi.dp(heightDp*0.54f));
        textPaint.setShadowLayer(NUi.dp(1),0,NUi.dp(0.5f),0x66000000); // soft drop shadow so the white text stays legible on the gradient
        edge.setStyle(Paint.Style.STROKE); edge.setStrokeWidth(NUi.dp(1));
        edge.setColor(vOff?0xF2FFF59D:0xE6FFE082);
        setLayerType(LAYER_TYPE_SOFTWARE,null);
    }
    
    // background gradient stops for the Official and V Official variants
    private static final int[] BLUE={0xFFFFD54F,0xFFE69B00,0xFF9A5B00};
    private static final int[] VIOLET={0xFFFFDF6B,0xFFD98200,0xFF7C3F00};
    
    @Override protected void onMeasure(int wms,int hms){
        int h=NUi.dp(heightDp);
        float textW=textPaint.measureText(text);
        // The measured width is the 0.92h icon slot, plus the text, plus 0.48h of padding. With
        // h=40px and 100px of text that gives 36.8+100+19.2, or about 156px. The measure specs are
        // ignored, so the parent's limits never shrink the badge.
        setMeasuredDimension((int)(h*0.92f+textW+h*0.48f),h); // icon slot + text + right padding
    }
    
    @Override protected void onDraw(Canvas cv){
        float w=getWidth(),h=getHeight(); float r=h/2f;
        // t is the position within the current 2600ms cycle. For example, 3000ms after
        // construction t=400, which falls inside the 900ms streak.
        long now=SystemClock.uptimeMillis(); long t=(now-READING)%(long)shinePeriod;
        bounds.set(0,0,w,h);
        // base gradient fill
        int[] g=(vOff?VIOLET:BLUE);
        bgPaint.setShader(new LinearGradient(0,0,w,h,g,new float[]{0f,0.55f,1f},Shader.TileMode.CLAMP));
        cv.drawRoundRect(bounds,r,r,bgPaint);
        float dur=900f; // how long the streak itself takes to sweep across once it starts
        // shine sweep: a bright diagonal streak sliding across, then a pause before repeating
        if(t<dur){
            float p=t/dur; float band=h;
            // x runs from -h at p=0 to w+h at p=1, so the 2h-wide band starts and ends fully
            // outside the badge. With w=150, h=40 and p=0.5, x=75, which is the centre.
            float x=-band+(w+band*2)*p;
            clip.reset(); clip.addRoundRect(bounds,r,r,Path.Direction.CW);
            cv.save(); cv.clipPath(clip);
            shinePaint.setShader(new LinearGradient(x-band,0,x+band,h,new int[]{0x00FFFFFF,0x99FFFFFF,0x00FFFFFF},null,Shader.TileMode.CLAMP));
            cv.drawRect(bounds,shinePaint);
            cv.restore();
        }
        // thin rim on top of the fill
        bounds.inset(NUi.dp(0.5f),NUi.dp(0.5f));
        cv.drawRoundRect(bounds,r,r,edge);
        
        // check mark in its own slightly pulsing disc
        double bt=SystemClock.uptimeMillis()-READING;
        // The scale swings by 6% either way over a period of 2π·280, about 1760ms, so cr stays
        // between 0.282h and 0.318h.
        float pulse=1f+(float)Math.sin(bt/280.0)*0.06f;
        float ccx=h*0.48f,ccy=r,cr=h*0.3f*pulse;
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setShader(new LinearGradient(ccx-cr,ccy-cr,ccx+cr,ccy+cr,vOff?0xFFFFFDE7:0xFFFFF9C4,vOff?0xFFFFB300:0xFFFFC107,Shader.TileMode.CLAMP));
        cv.drawCircle(ccx,ccy,cr,iconPaint); iconPaint.setShader(null);
        iconPaint.setColor(vOff?0xFF5D2A00:0xFF6B3A00);
        // The stroke width is 9% of the height but at least 1.2px, so small badges still show a
        // visible mark.
        iconPaint.setStyle(Paint.Style.STROKE); iconPaint.setStrokeWidth(Math.max(1.2f,h*0.09f)); iconPaint.setStrokeCap(Paint.Cap.ROUND); iconPaint.setStrokeJoin(Paint.Join.ROUND);
        if(vOff){
            // a "V" made of two strokes
            float s=cr*0.42f;
            float ty=ccy-cr*0.28f,by=ccy+cr*0.38f;
            cv.drawLine(ccx-s,ty,ccx,by,iconPaint);
            cv.drawLine(ccx,by,ccx+s,ty,iconPaint);
        } else {
            float mx=ccx-cr*0.08f,my=ccy+cr*0.36f;
            cv.drawLine(ccx-cr*0.42f,ccy+cr*0.02f,mx,my,iconPaint);
            cv.drawLine(mx,my,ccx+cr*0.46f,ccy-cr*0.32f,iconPaint);
        }
        // text
        iconPaint.setStyle(Paint.Style.FILL);
        Paint.FontMetrics fm=textPaint.getFontMetrics();
        // A baseline of ccy-(ascent+descent)/2 centres the glyph box vertically on the disc's
        // centre line, and the text starts at 0.9h from the left.
        cv.drawText(text,h*0.9f,ccy-(fm.ascent+fm.descent)/2f,textPaint);
        // The redraw loop continues only while the view is shown. Once it is hidden or detached,
        // no further frames are posted until something invalidates it again.
        if(isShown()) postInvalidateDelayed(40); // ~25fps is plenty for a brief shine, keeps it cheap
    }
    
    // Same badge drawn inline inside text, without the animation.
    static final class Span extends ReplacementSpan {
        private final String text; private final boolean vOff; private final int heightPx;
        private final Paint bgPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds=new RectF();
        Span(String type,int heightPx){
            vOff="vofficial".equalsIgnoreCase(type);
            text=vOff?"V Official":"Official";
            this.heightPx=heightPx;
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
            textPaint.setTextSize(heightPx*0.56f);
            edge.setStyle(Paint.Style.STROKE); edge.setStrokeWidth(Math.max(1f,heightPx*0.055f));
            edge.setColor(vOff?0xF2FFF59D:0xE6FFE082);
        }
        private int widthPx(){
            return Math.round(textPaint.measureText(text)+heightPx*0.95f);
        }
        /**
         * The width is the text plus 0.95 of the height. The font metrics are left untouched, so
         * the span never changes the line's height.
         */
        @Override public int getSize(Paint p,CharSequence t,int s,int e,Paint.FontMetricsInt fm){ return widthPx(); }
        @Override public void draw(Canvas c,CharSequence t,int s,int e,float x,int top,int y,int bottom,Paint p){
            int w=widthPx(); float h=heightPx;
            // The pill is centred between the line's top and bottom rather than on the baseline,
            // and its height is always heightPx, whatever the size of the surrounding text.
            float cy=(top+bottom)/2f,r=h/2f;
            bounds.set(x,cy-r,x+w,cy-r+h);
            // Both variants use two stops, and positions are passed as null, so the colours spread
            // evenly from the top-left to the bottom-right corner.
            int[] g=(vOff?new int[]{0xFFFFDF6B,0xFF9A4E00}:new int[]{0xFFFFD54F,0xFFB26A00});
            bgPaint.setShader(new LinearGradient(x,cy-r,x+w,cy-r+h,g,null,Shader.TileMode.CLAMP));
            c.drawRoundRect(bounds,r,r,bgPaint);
            bounds.inset(0.5f,0.5f);
            c.drawRoundRect(bounds,r,r,edge);
            Paint.FontMetrics fm=textPaint.getFontMetrics();
            float textW=textPaint.measureText(text);
            // center the text within the reserved width
            c.drawText(text,x+(w-textW)/2f,cy-(fm.ascent+fm.descent)/2f,textPaint);
        }
    }
}
