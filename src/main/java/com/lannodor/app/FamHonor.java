/*
 * Builds the family honor ranking screen in code from a JSON list of families, placing every view
 * on a 720-unit-wide design grid scaled to the screen width. build is the entry point: it fills
 * the caller's root column with a hero section for the first family, three tabs, a countdown row
 * and one card per family, and it fills the caller's create bar for non-members. The small helpers
 * make images from cached asset bitmaps, scaled text, avatars and absolute FrameLayout positions.
 * Taps go back to the owning NFamily through NFamily.Tap objects that carry a numeric code and a
 * string argument.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class FamHonor {
    /**
     * Bitmap cache shared across calls and keyed by asset name, where a stored null marks an asset
     * that failed to load. All access goes through bmp under this map's lock.
     */
    private static final HashMap<String, Bitmap> BMP = new HashMap<>();
    /**
     * M and W equal the Android layout constants MATCH_PARENT and WRAP_CONTENT and are used that
     * way in the layout params below.
     */
    static final int M=-1, W=-2;
    private FamHonor(){}
    
    /**
     * Returns the decoded bitmap for assets/fh/<n>.webp, or null when that asset is missing or
     * cannot be decoded.
     */
    static Bitmap bmp(Context c, String n){
        synchronized(BMP){
            Bitmap b=BMP.get(n);
            // get alone cannot tell an absent key from a cached failure, so the containsKey check
            // stops failed names from being opened again.
            if(b==null && !BMP.containsKey(n)){
                try{ InputStream in=c.getAssets().open("fh/"+n+".webp"); b=BitmapFactory.decodeStream(in); in.close(); }
                catch(Throwable e){ b=null; }
                // Failed loads are cached as null too, so each asset is only tried once.
                BMP.put(n,b);
            }
            return b;
        }
    }
    /**
     * The view stretches its bitmap to whatever bounds it is given; a missing asset leaves the
     * view empty but still sized.
     */
    static ImageView img(Context c,String n){
        ImageView i=new ImageView(c); i.setScaleType(ImageView.ScaleType.FIT_XY);
        Bitmap b=bmp(c,n); if(b!=null) i.setImageBitmap(b); return i;
    }
    /**
     * Converts design units to pixels with scale s, anchored top-left. With s=1.5 on a 1080-pixel
     * screen, at(s,30,94,56,56) gives an 84x84 box at 45,141.
     */
    static FrameLayout.LayoutParams at(float s,float x,float y,float w,float h){
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(Math.round(w*s),Math.round(h*s),Gravity.TOP|Gravity.START);
        p.leftMargin=Math.round(x*s); p.topMargin=Math.round(y*s); return p;
    }
    /**
     * Text size is set in raw pixels, so sp is a design-unit size multiplied by s rather than a
     * scaled-pixel value. Text is centered, has no font padding and may wrap until a caller sets
     * it to single-line.
     */
    static TextView text(Context c,String t,float s,float sp,int color,boolean bold){
        TextView x=new TextView(c); x.setText(t); x.setTextColor(color); x.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,sp*s);
        x.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT); x.setGravity(Gravity.CENTER); x.setIncludeFontPadding(false); x.setSingleLine(false); return x;
    }
    /**
     * NAvatar takes its size in dp, so the pixel size is divided by density and kept at 8 or more;
     * for example, 306 px at density 3 gives 102.
     */
    static NAvatar avatar(Context c,float px,String[] u,String e,int seed){
        float den=c.getResources().getDisplayMetrics().density;
        NAvatar a=new NAvatar(c,Math.max(8,Math.round(px/den)),-1f); a.set(u,e,seed,-1f); return a;
    }
    /**
     * Yields an empty URL array when there is no uid or no API base, so the avatar shows its
     * placeholder instead.
     */
    static String[] photo(String uid){
        return (uid==null || uid.length()==0 || Api.base().length()==0) ? new String[0] : new String[]{Api.base()+"/api/profile/photo/"+Api.enc(uid)+".jpg"};
    }
    /**
     * Picks the family image from photo, else badge; relative paths get the API base in front and
     * paths starting with http are kept as they are. With neither image, or with no base, it falls
     * back to the leader's profile photo, which is also empty when the base is empty.
     */
    static String[] cover(JSONObject f){
        if(f==null) return new String[0]; String p=f.optString("photo",""); if(p.length()==0)p=f.optString("badge","");
        if(p.length()>0 && Api.base().length()>0) return new String[]{p.startsWith("http")?p:Api.base()+p};
        return photo(f.optString("leader_uid",""));
    }
    /**
     * Shortens counts: 1234567 gives 1.23M, 15000 gives 15.0K, and anything under 10000, negatives
     * included, prints as a whole number.
     */
    static String fmt(long n){
        if(n>=1000000000L) return String.format(Locale.US,"%.2fB",n/1_000_000_000d);
        if(n>=1000000L) return String.format(Locale.US,"%.2fM",n/1_000_000d);
        if(n>=10000L) return String.format(Locale.US,"%.1fK",n/1000d);
        return String.valueOf(n);
    }

    /**
     * tab 1 labels the hero as last week and tab 2 shows the reward tab instead of the list.
     * member skips the create bar setup, bottomDock is raw pixels added below the content, and
     * statusH is the status bar height in pixels.
     */
    static void build(NFamily owner,Context c,LinearLayout root,FrameLayout create,JSONArray list,int tab,boolean member,int bottomDock,int statusH){
        // Design scale: one design unit is widthPixels/720 pixels, so a layout 720 units wide
        // fills the screen width.
        final float s=c.getResources().getDisplayMetrics().widthPixels / 720f;
        root.setBackgroundColor(0xFF101A68);
        // The first entry is treated as the current TOP1 family for the hero; it is null when the
        // list is empty.
        JSONObject top=(list!=null&&list.length()>0)?list.optJSONObject(0):null;

        FrameLayout hero=new FrameLayout(c); hero.setClipChildren(false);
        hero.addView(img(c,"hero"),at(s,0,0,720,940));
        // Keeps the header buttons below the status bar by converting statusH to design units and
        // adding 10, with 94 as the minimum. For statusH=72 and s=1.5 that gives 58, so 94 is
        // used.
        float headerY=Math.max(94f, statusH/s + 10f);
        FrameLayout back=roundBtn(c,s,"back",new NFamily.Tap(owner,1,""));
        hero.addView(back,at(s,30,headerY,56,56));
        FrameLayout help=roundBtn(c,s,"?",new NFamily.Tap(owner,25,""));
        hero.addView(help,at(s,634,headerY,56,56));

        String topUid = top==null ? "" : top.optString("id","");
        // The hex frame view clips the avatar, and the larger frame image added after it draws
        // over the avatar's edges.
        NFamily.HexClipFrame hex=new NFamily.HexClipFrame(c);
        hex.addView(avatar(c,204*s,cover(top),top!=null?"👑":"?",0),new FrameLayout.LayoutParams(Math.round(204*s),Math.round(204*s),Gravity.CENTER));
        hero.addView(hex,at(s,258,283,204,204));
        ImageView hexFrame=img(c,"hexframe");
        if(topUid.length()>0) hexFrame.setOnClickListener(new NFamily.Tap(owner,26,topUid));
        hero.addView(hexFrame,at(s,240,252,240,267));

        JSONArray fans=top!=null?top.optJSONArray("top_gifters"):null;
        // The orbs show top gifters, falling back to top members when that array is missing or
        // empty.
        if(fans==null||fans.length()==0) fans=top!=null?top.optJSONArray("top_members"):null;
        // Each orb: center x, center y, diameter.
        float[][] orbs={{358,625,138},{200,656,118},{521,648,118},{77,686,112},{633,668,112}};
        // All five orbs are always drawn; a slot with no member gets a placeholder avatar and no
        // click handler.
        for(int i=0;i<5;i++){
            JSONObject m=fans!=null&&i<fans.length()?fans.optJSONObject(i):null;
            String uid=m!=null?m.optString("uid",""):"";
            // The avatar fills 84% of the orb and is inset 8% on each side. For orb 0, d=138 puts
            // the orb at 289,556 and the avatar at about 300,567, about 116 units wide.
            float d=orbs[i][2],x=orbs[i][0]-d/2f,y=orbs[i][1]-d/2f;
            NAvatar av=avatar(c,d*0.84f*s,photo(uid),uid.length()>0?"😊":"?",i);
            hero.addView(av,at(s,x+d*0.08f,y+d*0.08f,d*0.84f,d*0.84f));
            ImageView orb=img(c,"orb");
            if(uid.length()>0) orb.setOnClickListener(new NFamily.Tap(owner,18,uid));
            // The orb image is added after its avatar, so it draws over the avatar and receives
            // the taps.
            hero.addView(orb,at(s,x,y,d,d));
        }
        hero.addView(img(c,"label"),at(s,210,790,300,35));
        // The label text uses the same box as the label image, so it sits centered on it.
        hero.addView(text(c,(tab==1?"LAST WEEK TOP1":"THIS WEEK TOP1"),s,19,0xFFFFFFFF,false),at(s,210,790,300,35));
        hero.addView(img(c,"nameplate"),at(s,80,826,560,87));
        TextView topName=text(c,top!=null?top.optString("name",""):"Waiting for TOP1",s,23,0xFFD2F5FF,true);
        topName.setSingleLine(true); topName.setEllipsize(TextUtils.TruncateAt.END); topName.setShadowLayer(6*s,0,0,0xFF2FD8FF);
        if(topUid.length()>0) topName.setOnClickListener(new NFamily.Tap(owner,26,topUid));
        hero.addView(topName,at(s,190,832,340,72));
        root.addView(hero,new LinearLayout.LayoutParams(M,Math.round(940*s)));

        FrameLayout tabs=new FrameLayout(c);
        String[] names={"This Week\nRanking","Last Week\nRanking","Reward"};
        for(int i=0;i<3;i++){
            FrameLayout tabView=new FrameLayout(c);
            Bitmap bb=bmp(c,i==tab? "tab_on":"tab_off"); if(bb!=null) tabView.setBackground(new android.graphics.drawable.BitmapDrawable(c.getResources(),bb));
            tabView.addView(text(c,names[i],s,21,i==tab?0xFFFFFFFF:0xFF96B4FF,i==tab),new FrameLayout.LayoutParams(M,M));
            tabView.setOnClickListener(new NFamily.Tap(owner,24,String.valueOf(i)));
            // Tabs are 212 units wide on a 240-unit pitch, starting 14 units in from the left.
            tabs.addView(tabView,at(s,14+i*240,0,212,86));
        }
        LinearLayout.LayoutParams tabP=new LinearLayout.LayoutParams(M,Math.round(86*s)); tabP.topMargin=Math.round(22*s);
        root.addView(tabs,tabP);
        // The reward tab passes the rest of the screen to the owner and returns, so this method
        // builds no countdown, list, footer or create bar in that case.
        if(tab==2){ owner.fhRewardTab(c); return; }

        FrameLayout cd=new FrameLayout(c);
        cd.addView(img(c,"cdbar"),at(s,0,0,692,62));
        cd.addView(text(c,"CountDown",s,20,0xFFFFFFFF,false),at(s,56,0,130,62));
        // The day, hour, minute and second pills start at 00 and are handed to the owner through
        // fhSetCd; build itself never changes them afterwards.
        TextView da=pill(c,s,"00"),ha=pill(c,s,"00"),ma=pill(c,s,"00"),sa=pill(c,s,"00");
        cd.addView(da,at(s,205,13,72,36)); cd.addView(text(c,"Days |",s,20,0xFFFFFFFF,false),at(s,285,0,76,62)); cd.addView(ha,at(s,363,13,72,36));
        cd.addView(text(c,":",s,20,0xFFFFFFFF,false),at(s,437,0,28,62)); cd.addView(ma,at(s,465,13,72,36)); cd.addView(text(c,":",s,20,0xFFFFFFFF,false),at(s,539,0,28,62)); cd.addView(sa,at(s,567,13,72,36));
        owner.fhSetCd(da,ha,ma,sa);
        LinearLayout.LayoutParams cdP=new LinearLayout.LayoutParams(Math.round(692*s),Math.round(62*s)); cdP.leftMargin=Math.round(14*s); cdP.topMargin=Math.round(30*s); root.addView(cd,cdP);

        // The rank is the list index plus one, so a null entry that is skipped still uses up its
        // rank number.
        if(list!=null&&list.length()>0) for(int i=0;i<list.length();i++){
            JSONObject f=list.optJSONObject(i); if(f==null) continue;
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(Math.round(692*s),Math.round(160*s)); p.leftMargin=Math.round(14*s); p.topMargin=Math.round((i==0?24:18)*s); root.addView(card(owner,c,s,f,i+1),p);
        } else {
            TextView e=text(c,"No family yet.\nCreate the first family and take TOP1!",s,22,0xFFA5BEF0,true); e.setPadding(0,Math.round(60*s),0,Math.round(60*s)); root.addView(e,new LinearLayout.LayoutParams(M,W));
        }
        // The spacer is 170 units when the create bar is shown and 40 for members, plus bottomDock
        // pixels in both cases.
        View foot=new View(c); root.addView(foot,new LinearLayout.LayoutParams(M,Math.round((member?40:170)*s)+bottomDock));

        // The create bar is made visible and filled only for non-members; for members, build
        // leaves it as the caller set it.
        if(!member){
            create.setVisibility(View.VISIBLE); Bitmap bb=bmp(c,"bottom"); if(bb!=null) create.setBackground(new android.graphics.drawable.BitmapDrawable(c.getResources(),bb)); else create.setBackgroundColor(0xFF1C2E9A);
            // bottomDock is added to the bottom padding so the button sits above the dock area.
            create.setPadding(Math.round(36*s),Math.round(30*s),Math.round(36*s),Math.round(22*s)+bottomDock);
            TextView btn=text(c,"Create My Family",s,30,0xFF3A2200,true);
            GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFFFFE680,0xFFFFD02E,0xFFF4A90C}); g.setCornerRadius(14*s); g.setStroke(Math.max(1,Math.round(2*s)),0xFFFFF4C2); btn.setBackground(g); btn.setElevation(6*s);
            btn.setOnClickListener(new NFamily.Tap(owner,12,"")); create.addView(btn,new FrameLayout.LayoutParams(M,Math.round(87*s)));
        }
    }
    /**
     * The text "back" draws a white NIcon 26 units across, converted to dp with a minimum of 12;
     * any other text is shown as a large bold label.
     */
    static FrameLayout roundBtn(Context c,float s,String t,View.OnClickListener cb){
        FrameLayout f=new FrameLayout(c); GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xCC3A4AB8,0xCC1A2470}); g.setShape(GradientDrawable.OVAL); g.setStroke(Math.max(1,Math.round(2*s)),0xFF6EE6FF); f.setBackground(g);
        if("back".equals(t)){
            float den=c.getResources().getDisplayMetrics().density; int px=Math.round(26*s);
            NIcon i=new NIcon(c,"back",Color.WHITE,Math.max(12,Math.round(px/den)));
            f.addView(i,new FrameLayout.LayoutParams(px,px,Gravity.CENTER));
        } else f.addView(text(c,t,s,30,0xFFFFFFFF,true),new FrameLayout.LayoutParams(M,M));
        f.setOnClickListener(cb); return f;
    }
    static TextView pill(Context c,float s,String t){ TextView p=text(c,t,s,20,0xFFFFFFFF,false); GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFF2A3DAE,0xFF1C2B8A}); g.setCornerRadius(6*s); p.setBackground(g); return p; }
    static View card(NFamily owner,Context c,float s,JSONObject f,int rank){
        // Ranks 1 to 3 each get their own card and badge art; every lower rank shares the "n"
        // variants.
        FrameLayout card=new FrameLayout(c); Bitmap bb=bmp(c,rank==1?"card1":rank==2?"card2":rank==3?"card3":"cardn"); if(bb!=null) card.setBackground(new android.graphics.drawable.BitmapDrawable(c.getResources(),bb));
        String id=f.optString("id",""); if(id.length()>0) card.setOnClickListener(new NFamily.Tap(owner,26,id));
        if(rank<=3){ TextView r=text(c,"TOP"+rank,s,30,0xFFFFE678,true); r.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD,Typeface.BOLD_ITALIC)); r.setShadowLayer(4*s,0,2*s,0xFF5A2A00); card.addView(r,at(s,4,0,108,160)); }
        else card.addView(text(c,String.valueOf(rank),s,24,0xFFC8D2FF,true),at(s,0,0,80,160));
        card.addView(avatar(c,74*s,cover(f),"👑",rank),at(s,149,41,74,74));
        card.addView(img(c,rank==1?"badge1":rank==2?"badge2":rank==3?"badge3":"badgen"),at(s,116,10,140,140));
        // The level is shown only for ranks below the top three and never goes below 1.
        if(rank>3){ card.addView(text(c,"Lv."+Math.max(1,f.optInt("lv",1)),s,13,0xFFFFFFFF,true),at(s,136,116,100,20)); }
        card.addView(img(c,"tag"),at(s,268,34,200,33)); TextView name=text(c,f.optString("name","Family"),s,17,0xFFFFFFFF,true); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name,at(s,292,34,152,33));
        // Up to five member avatars are placed 46 units apart; a null member still gets a
        // placeholder avatar.
        JSONArray m=f.optJSONArray("top_members"); for(int i=0;m!=null&&i<Math.min(5,m.length());i++){ JSONObject mm=m.optJSONObject(i); card.addView(avatar(c,40*s,photo(mm!=null?mm.optString("uid",""):""),"😊",i),at(s,268+i*46,82,40,40)); }
        // The coin count comes from coins, falling back to week_coins and then to 0, and is
        // shortened by fmt.
        card.addView(img(c,"coin"),at(s,597,42,40,40)); card.addView(text(c,fmt(f.optLong("coins",f.optLong("week_coins",0))),s,25,0xFFFFEB96,false),at(s,520,88,192,40));
        return card;
    }
}
