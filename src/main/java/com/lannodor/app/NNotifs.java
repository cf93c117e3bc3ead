/*
 * Shows one notification kind at a time as a full-screen list. open() resets state and shows a
 * loading row, load() fetches that kind's items (and for the Followers tab the follow state too),
 * take() records the newest id as seen and redraws, and row() builds each entry. A shared counter,
 * seq, is bumped by open, load and hideNow. Every async callback captures it and drops its result
 * if it has changed, so a reply for a closed page or for an earlier tab never redraws the list.
 * draw() is the only place rows are rebuilt, and it reads items, err, prevSeen and followMap, so
 * those must be set before it is called.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Full-screen notifications page, one tab per kind (comments, likes,
// followers). KEYS are the page keys, KIND the server's notification
// kinds; index() accepts either.
public class NNotifs extends FrameLayout {
    /**
     * KEYS, KIND, TITLE and EMPTY are parallel arrays indexed by kindIndex. A new kind needs an
     * entry in all four, and line() sends every index past 1 to the follow text.
     */
    static final String[] KEYS={"comments","likes","followers"};
    static final String[] KIND={"comment","like","follow"};
    static final String[] TITLE={"Comments","Likes","Followers"};
    static final String[] EMPTY={
        "No comments yet.\nWhen someone comments on your photo, you will see who and which photo here.",
        "No likes yet.\nWhen someone likes your photo, you will see who and which photo here.",
        "No followers yet.\nWhen someone follows you, they will show up here."};
    private final NativeShell shell;
    private final FrameLayout head;
    private final ScrollView scroll; private final LinearLayout list;
    /**
     * kindIndex selects the tab, and seq is the generation number that every pending callback
     * compares against.
     */
    int kindIndex=0; int seq=0;
    /**
     * items stays null while loading, which makes draw() show the loading text, and err switches
     * draw() to the retry view. prevSeen is the seen marker from before this load, so rows newer
     * than it stay highlighted even after take() advances the stored marker.
     */
    JSONArray items=null; boolean err=false; long prevSeen=0;
    // follow state per user for the Followers tab's Follow back button,
    // filled from /api/follow/list?kind=followers and flipped right away
    // when that button is tapped so the label updates without a reload.
    final HashMap<String,Boolean> followMap=new HashMap<String,Boolean>();

    /**
     * Builds a fixed 56dp header strip over a scroll area that takes the remaining height through
     * weight 1. The header contents and the rows are filled in later by drawHead() and draw().
     */
    public NNotifs(Context c,NativeShell host){
        super(c); NUi.shrink(this,0.88f);
        shell=host;
        setBackgroundColor(0xFFF2F0EC); setClickable(true);
        LinearLayout col=new LinearLayout(c); col.setOrientation(LinearLayout.VERTICAL);
        addView(col,new LayoutParams(-1,-1));
        head=new FrameLayout(c); head.setBackgroundColor(0xFFFFFFFF);
        col.addView(head,new LinearLayout.LayoutParams(-1,NUi.dp(56)));
        scroll=new ScrollView(c); scroll.setVerticalScrollBarEnabled(false);
        list=new LinearLayout(c); list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list,new FrameLayout.LayoutParams(-1,-2));
        col.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
    }

    /**
     * Returns -1 for an unknown name such as "shares", and open() then does nothing.
     */
    static int index(String k){
        for(int i=0;i<KEYS.length;++i) if(KEYS[i].equals(k)||KIND[i].equals(k)) return i;
        return -1;
    }

    void open(String k){
        int i=index(k); if(i<0) return;
        // Without a session the page is never shown and nothing is fetched.
        if(!Api.hasSession()){
            shell.toast("Sign up to see this");
            return;
        }
        // The slide-in runs only when the page was hidden, so switching tabs while it is open
        // redraws in place.
        boolean anim=getVisibility()!=VISIBLE;
        // Clearing items and followMap and bumping seq before drawing makes the page show the
        // loading text, and it makes any reply still in flight for the previous tab get dropped.
        kindIndex=i; items=null; err=false; followMap.clear(); seq++;
        scroll.scrollTo(0,0);
        drawHead(); draw(); setVisibility(VISIBLE); if(anim) NUi.slideIn(this);
        load();
    }

    void load(){
        // Each load takes a fresh seq value that both callbacks compare against, so a retry or a
        // reopen makes earlier replies stale.
        final int s=++seq;
        Api.get("/api/notifs?kind="+KIND[kindIndex],0,new Api.Callback(){public void done(Api.Result r){
            if(s!=seq) return;
            // A null result, a failed one, or one without a body turns into the error view. A body
            // with no "items" array reaches take() as null and is treated as an empty list.
            if(r!=null && r.ok && r.json!=null) take(r.json.optJSONArray("items")); else { err=true; draw(); }
        }});
        // Followers tab only: also load the follow state for the Follow back buttons.
        if(kindIndex==2) Api.get("/api/follow/list?kind=followers",0,new Api.Callback(){public void done(Api.Result r){
            if(s!=seq) return;
            if(r!=null && r.ok && r.json!=null) takeMap(r.json.optJSONArray("users"));
            // The follow list may arrive before or after the notifications. It redraws only once
            // items exist, and otherwise the draw inside take() picks up the filled followMap.
            if(items!=null) draw();
        }});
    }

    void takeMap(JSONArray arr){
        for(int i=0;arr!=null&&i<arr.length();++i){
            // Entries without a by value are skipped, and for a repeated by the last followed
            // value wins.
            JSONObject o=arr.optJSONObject(i); if(o==null || o.optString("by","").length()==0) continue;
            followMap.put(o.optString("by",""),o.optBoolean("followed",false));
        }
    }

    void take(JSONArray j){
        items=j!=null?j:new JSONArray();
        // The pre-visit marker is kept so rows can still be tinted as new. Example: with a stored
        // seen value of 40 and items with ids 38, 41 and 45, the value 45 is stored, while rows 41
        // and 45 render as unread.
        long prev=NotifData.seenOf(KIND[kindIndex]); prevSeen=prev;
        // Starting newest at prev means the marker never moves backwards, even if the server
        // returns only older ids or none at all.
        long newest=prev;
        for(int i=0;i<items.length();++i){
            JSONObject o=items.optJSONObject(i); if(o==null) continue; newest=Math.max(newest,o.optLong("id",0));
        }
        NotifData.setSeen(KIND[kindIndex],newest);
        MomCtl.ntRead(KIND[kindIndex]); // mark this kind as read
        draw();
        shell.refill();
    }

    void hideNow(){
        if(getVisibility()!=VISIBLE) return;
        // Bumping seq makes every pending fetch callback, including the delayed follow refresh,
        // discard its result.
        NUi.ghostOut(this); setVisibility(GONE); seq++;
    }

    void close(){ hideNow(); shell.pageClosed("notifs"); }
    boolean onBack(){ close(); return true; }

    private void drawHead(){
        Context c=getContext(); head.removeAllViews();
        FrameLayout back=new FrameLayout(c);
        back.addView(new NIcon(c,"back",0xFF16233B,26),new FrameLayout.LayoutParams(NUi.dp(26),NUi.dp(26),Gravity.CENTER));
        back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){close();}});
        head.addView(back,new FrameLayout.LayoutParams(NUi.dp(52),NUi.dp(56),Gravity.LEFT|Gravity.CENTER_VERTICAL));
        head.addView(NUi.tv(c,NMe.tr(TITLE[kindIndex]),21,0xFF16233B,true),new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));
    }

    void draw(){
        // The scroll offset is read before the rows are cleared and restored after the full list
        // is rebuilt, so toggling a Follow back button does not jump the list to the top.
        Context c=getContext(); int keep=scroll.getScrollY(); list.removeAllViews();
        if(err){
            list.addView(msg(c,"Could not load.\nCheck your internet."));
            TextView retry=NUi.tv(c,"Retry",15,0xFFFFFFFF,true);
            retry.setBackground(NUi.rect(0xFF2357BC,16));
            retry.setPadding(NUi.dp(18),NUi.dp(8),NUi.dp(18),NUi.dp(8));
            // Retry clears the error and shows loading before fetching again. load() takes a new
            // seq, so a late reply from the failed attempt is ignored.
            retry.setOnClickListener(new View.OnClickListener(){public void onClick(View v){items=null;err=false;draw();load();}});
            LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-2,-2); rp.gravity=Gravity.CENTER_HORIZONTAL; rp.topMargin=NUi.dp(16);
            list.addView(retry,rp); return;
        }
        if(items==null){ list.addView(msg(c,"Loading…")); return; }
        if(items.length()==0){ list.addView(msg(c,EMPTY[kindIndex])); return; }
        for(int i=0;i<items.length();++i){
            // Entries that are not JSON objects are skipped without a placeholder.
            JSONObject o=items.optJSONObject(i); if(o!=null) list.addView(row(c,o));
        }
        list.addView(NUi.gap(c,30)); scroll.scrollTo(0,keep);
    }

    private View msg(Context c,String s){ TextView t=NUi.center(c,s,16,0xFF6B7890); t.setPadding(NUi.dp(20),NUi.dp(40),NUi.dp(20),0); return t; }

    static String line(int kindIndex){
        if(kindIndex==0) return " commented on your photo";
        if(kindIndex==1) return " liked your photo";
        return " started following you";
    }

    private View row(Context c,final JSONObject o){
        final String by=o.optString("by",""); long id=o.optLong("id",0);
        // Unread compares against prevSeen rather than the stored marker, because take() has
        // already moved the stored marker to the newest id.
        final boolean unread=id>prevSeen;
        LinearLayout r=new LinearLayout(c); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackgroundColor(unread?0xFFFFF6EC:0xFFFFFFFF);
        r.setPadding(NUi.dp(12),NUi.dp(10),NUi.dp(12),NUi.dp(10));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=NUi.dp(1); r.setLayoutParams(lp);
        NAvatar av=new NAvatar(c,48,-1f);
        String photo=NotifData.photoOf(o), name=o.optString("name",""), site=o.optString("emoji","");
        // Without an emoji, the first code point of the name is used. It is counted with charCount
        // so that a surrogate pair stays whole.
        if(site.length()==0 && name.length()>0) site=name.substring(0,Character.charCount(name.codePointAt(0)));
        av.set(photo.length()>0?new String[]{photo}:new String[0],site,1,-1f);
        if(by.length()>0) av.setOnClickListener(new NClick(shell,12,by,null,false));
        r.addView(av);
        LinearLayout mid=new LinearLayout(c); mid.setOrientation(LinearLayout.VERTICAL); mid.setPadding(NUi.dp(12),0,NUi.dp(8),0);
        // Bold name followed by the regular action text, in a single TextView.
        SpannableStringBuilder sb=new SpannableStringBuilder(name);
        sb.setSpan(new StyleSpan(Typeface.BOLD),0,name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append(line(kindIndex));
        TextView head=NUi.tv(c,"",16,0xFF16233B,false); head.setText(sb);
        mid.addView(head);
        // Comments only: the comment text as one tappable quote that opens the comments.
        String snip=o.optString("text","");
        if(kindIndex==0 && snip.length()>0){
            TextView ct=NUi.tv(c,"“"+snip+"”",15,0xFF6B6157,false); ct.setMaxLines(2);
            ct.setEllipsize(TextUtils.TruncateAt.END); ct.setPadding(NUi.dp(8),NUi.dp(4),NUi.dp(8),NUi.dp(4));
            ct.setBackground(NUi.rect(0xFFF4F1EC,8));
            ct.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                try{ MomCtl.comments(new JSONObject().put("id",o.optString("moment","")).put("by",PeopleCtl.myPub).put("imgs",o.optInt("imgs",0))); }catch(Exception e){}
            }});
            LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(-2,-2); clp.topMargin=NUi.dp(4); mid.addView(ct,clp);
        }
        TextView ago=NUi.tv(c,MomCtl.ago(o.optLong("at",0)),13,0xFFA8A094,false); ago.setPadding(0,NUi.dp(3),0,0); mid.addView(ago);
        if(by.length()>0) mid.setOnClickListener(new NClick(shell,12,by,null,false));
        r.addView(mid,new LinearLayout.LayoutParams(0,-2,1));
        if(kindIndex==2){
            // Followers tab: Following / Follow back toggle on each row.
            if(by.length()>0 && !by.equals(PeopleCtl.myPub)){
                // A user missing from followMap counts as not followed, so the button reads Follow
                // back until the follow list arrives.
                Boolean f=followMap.get(by); final boolean following=f!=null&&f;
                TextView fb=NUi.tv(c,following?"Following":"Follow back",14,following?0xFF6B7890:0xFFFFFFFF,true);
                fb.setBackground(NUi.rect(following?0xFFEFEBE4:0xFF2357BC,16));
                fb.setPadding(NUi.dp(14),NUi.dp(7),NUi.dp(14),NUi.dp(7));
                fb.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                    // The next state is read from followMap at tap time rather than from the
                    // captured following value. The map is flipped and the list redrawn before the
                    // request is sent, so the label changes at once.
                    final boolean next=!(Boolean.TRUE.equals(followMap.get(by)));
                    followMap.put(by,next); draw();
                    PeopleCtl.follow(by,next); final int s=seq;
                    // After 1.5 seconds the follow list is fetched again, replacing the optimistic
                    // value with the server's. seq is checked both before the request and in its
                    // callback, so a closed page or another tab skips both steps.
                    postDelayed(new Runnable(){public void run(){ if(s==seq) Api.get("/api/follow/list?kind=followers",0,new Api.Callback(){public void done(Api.Result x){
                        if(s!=seq) return;
                        if(x!=null && x.ok && x.json!=null) takeMap(x.json.optJSONArray("users"));
                        if(items!=null) draw();
                    }}); }},1500);
                }});
                r.addView(fb);
            }
        } else if(o.optInt("imgs",0)>0){
            final String moment=o.optString("moment","");
            ImageView t=new ImageView(c); t.setScaleType(ImageView.ScaleType.CENTER_CROP);
            t.setBackground(NUi.rect(0xFFEFEBE4,6));
            NImg.load(t,new String[]{Api.base()+"/api/moments/img/"+moment+"/0.jpg"},NUi.dp(96));
            t.setOnClickListener(new NClick(shell,15,"mv",moment+":0",false));
            r.addView(t,new LinearLayout.LayoutParams(NUi.dp(48),NUi.dp(48)));
        }
        return r;
    }

}
