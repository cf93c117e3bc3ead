/*
 * Runs the Lucky Bag feature of the room screen. Two main-thread loops reschedule themselves: one
 * polls the server for live bags every 3 s and the other ticks the on-screen countdown every
 * second, and both feed act.lbFx. The last poll's bag for the current room is kept in here, with
 * its arrival time in hereAt, and grab, send and the countdown all measure time from that pair.
 * The send sheet is a bottom dialog rebuilt from static selection state (pickC, userCount, busy)
 * whenever a chip, the slider or the request state changes. Server replies come back through
 * Api.Callback classes that update the wallet, show cards and re-poll after a send.
 */
package com.lannodor.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LbCtl {
    private LbCtl() {}

    /**
     * Coin amounts offered as chips; pickC indexes this array, so it must stay non-empty and pickC
     * must stay below its length.
     */
    static final long[] COINS={500_000L,750_000L,1_050_000L,1_500_000L,3_000_000L,7_500_000L,15_000_000L};
    /**
     * User-count presets; the first entry is the initial userCount, and the slider can also set
     * any value from 1 to 100 that is not in this list.
     */
    static final int[] USERS={10,20,30,50,70,100};

    static final String RULES="1. Send a Lucky Bag with your coins, and other users can get random coins by opening your Lucky Bag.\n\n"
            +"2. When you send a Lucky Bag, every room sees the Lucky Bag broadcast and your room gets a message - you get more attention and visitors.\n\n"
            +"3. The Lucky Bag can be opened 60 seconds after it is sent, and stays open for 3 minutes.\n\n"
            +"4. Coins nobody claimed go back to your wallet when the Lucky Bag ends.\n\n"
            +"5. Only one Lucky Bag can be sent in a room at the same time.";

    /**
     * Set only by init; most entry points return early while it is null.
     */
    private static MainActivity act;
    /**
     * Poll and Tick run on the main looper through this handler, so they can touch views directly.
     */
    private static final Handler H=new Handler(Looper.getMainLooper());
    /**
     * Bag ids already announced; the set only grows, so each id produces at most one banner for
     * the life of the process.
     */
    private static final HashSet<Integer> SEEN=new HashSet<Integer>();
    /**
     * Stays true until the first successful poll, so bags already live at startup go into SEEN
     * without showing banners.
     */
    private static boolean first=true;

    /**
     * The current room's live bag from the last poll, or null; hereAt is the local time that poll
     * arrived and is used to age the server's open_in countdown.
     */
    private static JSONObject here=null;
    private static long hereAt=0;
    /**
     * Send-sheet selections, kept across openings of the sheet; userCount starts at USERS[0].
     */
    private static int pickC=0, pickN=0, userCount=USERS[0];
    /**
     * Title of the most recently built sheet, written live by the slider.
     */
    private static TextView userTitleTv=null;
    private static Dialog sendDlg=null;
    /**
     * Stops grab and send requests from overlapping; it is set before posting and cleared in the
     * callback, or in the catch if building the request throws.
     */
    private static volatile boolean busy=false;

    /**
     * Starts both loops, Poll first firing after 4 s and Tick after 1 s; each call starts another
     * independent pair, so this belongs in one-time setup.
     */
    static void init(MainActivity a){
        act=a;
        H.postDelayed(new Poll(),4000);
        H.postDelayed(new Tick(),1000);
    }

    private static boolean inRoom(){
        // Being in a room means the room header is visible and RoomSend reports a non-empty room;
        // any exception counts as not being in a room.
        try{return act!=null&&act.roomTop!=null&&act.roomTop.getVisibility()==View.VISIBLE&&RoomSend.room().length()>0;}
        catch(Throwable e){return false;}
    }

    //------------------------------------------------------------ live bag

    static final class Poll implements Runnable{
        public void run(){
            try{
                // Polls only when in a room, logged in and in the foreground; otherwise the loop
                // idles but keeps rescheduling.
                if(inRoom()&&Api.hasSession()&&MainActivity.isFront)
                    Api.get("/api/lb/live?id="+Api.enc(Api.sid()),2,new Live());
            }catch(Throwable e){}
            // Rescheduled outside the try, so a thrown error never stops the loop.
            H.postDelayed(this,3000);
        }
    }

    /** Client-side ticker: walks the local countdown down second by second so the
     *  timer keeps moving between the 3-second server polls. */
    static final class Tick implements Runnable{
        public void run(){
            try{
                if(MainActivity.isFront&&act!=null&&act.lbFx!=null){
                    // Outside a room the bag view is cleared every second; inside, the countdown
                    // is redrawn from here and hereAt, which change only when a poll arrives.
                    if(!inRoom())act.lbFx.bag(null);
                    else act.lbFx.timer(here,hereAt);
                }
            }catch(Throwable e){}
            H.postDelayed(this,1000);
        }
    }

    static final class Live implements Api.Callback{
        public void done(Api.Result r){
            // A failed poll leaves here and hereAt untouched, so the countdown keeps running on
            // the previous data.
            if(r==null||!r.ok||r.json==null)return;
            JSONArray ar=r.json.optJSONArray("bags");
            String cur=RoomSend.room();
            JSONObject mine=null;
            for(int i=0;ar!=null&&i<ar.length();i++){
                JSONObject b=ar.optJSONObject(i);
                if(b==null)continue;
                // Only the first bag whose room matches the current room is kept; later matches
                // still count for banners.
                if(cur.equals(b.optString("room"))&&mine==null)mine=b;
                // a bag from any room shows a banner, once per bag
                Integer id=b.optInt("id");
                // SEEN.add runs before the other checks, so ids are recorded even while first is
                // true or lbFx is absent, and those bags never banner later.
                if(SEEN.add(id)&&!first&&act!=null&&act.lbFx!=null)act.lbFx.banner(b);
            }
            first=false;
            // Replaced on every successful poll, so a bag that has ended disappears with the next
            // reply, and hereAt restarts the local aging.
            here=mine;hereAt=System.currentTimeMillis();
            if(act!=null&&act.lbFx!=null)act.lbFx.bag(here);
        }
    }

    //------------------------------------------------------------ opening

    static void grab(){
        // Works on a snapshot, so a poll that replaces here during the call does not change which
        // bag is grabbed.
        final JSONObject b=here;
        if(b==null||act==null||busy)return;
        // The remaining wait is open_in seconds minus the time since that reply: open_in 45 with
        // 2,500 ms elapsed leaves 42,500 ms.
        long left=b.optLong("open_in",0)*1000L-(System.currentTimeMillis()-hereAt);
        // Adding 999 before dividing rounds up, so 42,500 ms shows as 43 s and a single remaining
        // millisecond still shows as 1 s.
        if(left>0){act.natToast("The Lucky Bag opens in "+(left+999)/1000+" s");return;}
        if(b.optInt("got",0)==1)act.natToast("You already opened this Lucky Bag");
        // Set before the post; Grabbed clears it, and the catch clears it if building the JSON
        // throws.
        busy=true;
        try{Api.post("/api/lb/grab",new JSONObject().put("id",Api.sid()).put("bag",b.optInt("id"))
                .put("name",PeopleCtl.myName),2,new Grabbed(b));}
        catch(Exception e){busy=false;}
    }

    static final class Grabbed implements Api.Callback{
        final JSONObject bag;
        Grabbed(JSONObject b){bag=b;}
        public void done(Api.Result r){
            // Cleared first, so every early return below still allows the next tap.
            busy=false;
            if(act==null)return;
            // Shows the server's error text when there is any, otherwise a generic retry prompt.
            if(r==null||!r.ok||r.json==null){act.natToast(r!=null&&r.error().length()>0?r.error():"Try again");return;}
            JSONObject o=r.json;
            // Marks the same bag object that here held at tap time as opened, so later taps see
            // got=1.
            try{bag.put("got",1);}catch(Exception e){}
            // The balance is updated only when diamonds is numeric, and GiftCtl and WalletData are
            // updated together.
            if(o.opt("diamonds") instanceof Number){
                GiftCtl.setBal(o.optLong("diamonds"));
                try{WalletData.accept(new JSONObject().put("diamonds",o.optLong("diamonds")));}catch(Exception ig){}
            }
            long got=o.optLong("got",0);
            // the sound plays only when coins came out and the bag was not opened before
            if(got>0&&!o.optBoolean("again",false))act.playBagSound();
            // again makes the card say the coins were already received rather than newly added.
            result(bag,got,o.optBoolean("again",false),o.optJSONArray("grabs"));
        }
    }

    /** Result card: shows what you got (or "empty") and the list of grabs, if any. */
    private static void result(final JSONObject bag,long got,boolean again,JSONArray grabs){
        // Any failure while building or showing the card falls back to a toast with the same
        // outcome.
        try{
        final Dialog d=new Dialog(act);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout col=new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable gd=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFF5A2E,0xFFE8262A});
        gd.setCornerRadius(NUi.dp(22));
        gd.setStroke(NUi.dp(2),0xFFFFD36B);
        col.setBackground(gd);
        int p=NUi.dp(18);
        col.setPadding(p,p,p,p);

        String who=bag.optString("name","Someone");
        col.addView(NUi.tv(act,who+"'s Lucky Bag",15,0xFFFFE9B0,true));
        // A non-zero amount shows with a coin at 34 sp; an empty bag shows only the envelope at 46
        // sp.
        TextView amt=NUi.tv(act,got>0?"🪙 "+got:"🧧",got>0?34:46,0xFFFFE27A,true);
        amt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(-2,-2);
        alp.topMargin=NUi.dp(12);
        col.addView(amt,alp);
        String note=got>0?(again?"You already got these coins":"Coins added to your wallet!")
                :"Better luck next time - this Lucky Bag is empty";
        col.addView(NUi.tv(act,note,14,0xFFFFF4D6,false));

        if(grabs!=null&&grabs.length()>0){
            ScrollView sv=new ScrollView(act);
            LinearLayout list=new LinearLayout(act);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackground(NUi.rect(0xFFFFF6E4,14));
            list.setPadding(NUi.dp(12),NUi.dp(8),NUi.dp(12),NUi.dp(8));
            for(int i=0;i<grabs.length();i++){
                JSONObject g=grabs.optJSONObject(i);
                if(g==null)continue;
                LinearLayout row=new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0,NUi.dp(5),0,NUi.dp(5));
                TextView nm=NUi.tv(act,g.optString("n","User"),14,0xFF5A2A00,false);
                nm.setSingleLine(true);nm.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(nm,new LinearLayout.LayoutParams(0,-2,1f));
                row.addView(NUi.tv(act,"🪙 "+g.optLong("c",0),14,0xFFE8262A,true));
                list.addView(row);
            }
            sv.addView(list);
            // The list grows 32 dp per row plus 16 dp, capped at 220 dp: 3 grabs give 112 dp,
            // while 7 grabs would give 240 dp, so they are capped and the list scrolls.
            LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(-1,Math.min(NUi.dp(220),NUi.dp(32)*grabs.length()+NUi.dp(16)));
            slp.topMargin=NUi.dp(14);
            col.addView(sv,slp);
        }

        TextView ok=NUi.tv(act,"OK",17,0xFFB52A00,true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(NUi.rect(0xFFFFD84A,24));
        ok.setPadding(0,NUi.dp(11),0,NUi.dp(11));
        ok.setOnClickListener(new Shut(d));
        LinearLayout.LayoutParams play=new LinearLayout.LayoutParams(-1,-2);
        play.topMargin=NUi.dp(16);
        col.addView(ok,play);
        d.setContentView(col);
        // A transparent window background lets the rounded gradient corners show.
        if(d.getWindow()!=null)d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        d.show();
        // Width is set to 82% of the screen after show; on a 1080-px-wide screen that is 885 px.
        if(d.getWindow()!=null)d.getWindow().setLayout((int)(act.getResources().getDisplayMetrics().widthPixels*0.82f),-2);
        }catch(Throwable ex){act.natToast(got>0?"+"+got+" coins":"This Lucky Bag is empty");}
    }

    static final class Shut implements View.OnClickListener{
        final Dialog d;Shut(Dialog dd){d=dd;}
        /**
         * Errors from dismiss are swallowed.
         */
        public void onClick(View v){try{d.dismiss();}catch(Throwable e){}}
    }

    //------------------------------------------------------------ send sheet

    static void openSend(){
        if(act==null)return;
        // The bag is posted to the current room, so one is required.
        if(RoomSend.room().length()==0){act.natToast("Open a room first");return;}
        try{
            final Dialog d=new Dialog(act);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Kept so redraw can swap the content and shut can dismiss it; opening a new sheet
            // replaces the reference to any earlier one.
            sendDlg=d;
            d.setContentView(sendView());
            Window w=d.getWindow();
            if(w!=null){
                w.setBackgroundDrawable(new ColorDrawable(0));
                w.setGravity(Gravity.BOTTOM);
                // Full width and wrapped height, anchored at the bottom as a sheet.
                w.setLayout(-1,-2);
            }
            d.show();
        }catch(Throwable e){}
    }

    /** Rebuilds the open sheet in place so selections and the Sending state stay current. */
    private static void redraw(){
        try{
            // Only a sheet that is showing gets rebuilt; calls after dismissal do nothing.
            if(sendDlg!=null&&sendDlg.isShowing())sendDlg.setContentView(sendView());
        }catch(Throwable e){}
    }

    private static View sendView(){
        LinearLayout root=new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFFFF5A2E,0xFFFF9A3C,0xFFFFC85A});
        float r=NUi.dp(24);
        // The radii array holds x,y pairs starting top-left, so only the top two corners are
        // rounded and the bottom pairs are 0.
        bg.setCornerRadii(new float[]{r,r,r,r,0,0,0,0});
        root.setBackground(bg);
        root.setPadding(NUi.dp(14),NUi.dp(14),NUi.dp(14),NUi.dp(18));

        // header: Record (left) - Lucky Bag (centre) - rules (right)
        FrameLayout head=new FrameLayout(act);
        TextView rec=NUi.tv(act,"Record >",14,0xFFFFFFFF,false);
        rec.setBackground(NUi.rect(0xFFC0161A,16));
        rec.setPadding(NUi.dp(12),NUi.dp(5),NUi.dp(12),NUi.dp(5));
        rec.setOnClickListener(new Btn("rec",0));
        head.addView(rec,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER_VERTICAL|Gravity.LEFT));
        TextView t=NUi.tv(act,"Lucky Bag",24,0xFFFFE04A,true);
        t.setShadowLayer(NUi.dp(2),0,NUi.dp(1),0x66A02000);
        head.addView(t,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER));
        // the "?" at the top-right opens the rules
        TextView hb=NUi.tv(act,"?",16,0xFFFFFFFF,true);
        hb.setGravity(Gravity.CENTER);
        hb.setBackground(NRoomSheets.shape(0x00000000,14,0xFFFFFFFF,2));
        hb.setOnClickListener(new Btn("rules",0));
        head.addView(hb,new FrameLayout.LayoutParams(NUi.dp(28),NUi.dp(28),Gravity.CENTER_VERTICAL|Gravity.RIGHT));
        root.addView(head,new LinearLayout.LayoutParams(-1,NUi.dp(44)));

        // body
        LinearLayout body=new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackground(NUi.rect(0xFFFFF8E6,18));
        body.setPadding(NUi.dp(16),NUi.dp(16),NUi.dp(16),NUi.dp(16));

        body.addView(NUi.tv(act,"Coins",18,0xFF4A1E00,true));
        body.addView(chips(true),chipLp());

        // Reassigned on each build so PipeBar.pickAt updates the title of the sheet now on screen.
        userTitleTv=NUi.tv(act,"Number of Users: "+userCount,18,0xFF4A1E00,true);
        LinearLayout.LayoutParams ut=new LinearLayout.LayoutParams(-2,-2);ut.topMargin=NUi.dp(16);
        body.addView(userTitleTv,ut);
        PipeBar bar=new PipeBar(act);
        LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(-1,NUi.dp(34));bl.topMargin=NUi.dp(8);
        body.addView(bar,bl);
        body.addView(chips(false),chipLp());

        // The label reflects busy at build time, which is why send and Sent call redraw.
        TextView send=NUi.tv(act,busy?"Sending…":"Send",20,0xFFFFFFFF,true);
        send.setGravity(Gravity.CENTER);
        send.setBackground(NUi.rect(0xFFFF5A33,26));
        send.setPadding(0,NUi.dp(12),0,NUi.dp(12));
        send.setOnClickListener(new Btn("send",0));
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(-1,-2);
        slp.topMargin=NUi.dp(20);slp.leftMargin=NUi.dp(30);slp.rightMargin=NUi.dp(30);
        body.addView(send,slp);

        // balance line
        LinearLayout bal=new LinearLayout(act);
        bal.setOrientation(LinearLayout.HORIZONTAL);
        bal.setGravity(Gravity.CENTER);
        // Negative balances display as 0; Locale.US groups thousands with commas, so 1500000 shows
        // as 1,500,000.
        bal.addView(NUi.tv(act,"🪙"+String.format(Locale.US,"%,d",Math.max(0L,WalletData.coins())),16,0xFF4A1E00,false));
        TextView rcg=NUi.tv(act,"   |   Recharge >",15,0xFFFF4A2A,false);
        rcg.setOnClickListener(new Btn("recharge",0));
        bal.addView(rcg);
        LinearLayout.LayoutParams bll=new LinearLayout.LayoutParams(-1,-2);bll.topMargin=NUi.dp(12);
        body.addView(bal,bll);

        LinearLayout.LayoutParams olp=new LinearLayout.LayoutParams(-1,-2);olp.topMargin=NUi.dp(8);
        root.addView(body,olp);
        return root;
    }

    private static LinearLayout.LayoutParams chipLp(){
        LinearLayout.LayoutParams l=new LinearLayout.LayoutParams(-1,-2);l.topMargin=NUi.dp(10);return l;
    }

    /** Scrollable chip row. coinMode picks the coin amounts or the user counts. */
    private static View chips(final boolean coinMode){
        HorizontalScrollView hs=new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row=new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int count=coinMode?COINS.length:USERS.length;
        for(int i=0;i<count;i++){
            final int idx=i;
            // Coin chips match by index and user chips by value, so after the slider is dragged to
            // 42 no user chip is highlighted.
            boolean sel=coinMode?(i==pickC):(USERS[i]==userCount);
            TextView c=NUi.tv(act,coinMode?String.valueOf(COINS[i]):String.valueOf(USERS[i]),16,
                    sel?0xFFFFFFFF:0xFF4A1E00,true);
            c.setGravity(Gravity.CENTER);
            c.setBackground(NUi.rect(sel?0xFFFF5A33:0xFFFFE6A3,22));
            c.setPadding(NUi.dp(16),NUi.dp(10),NUi.dp(16),NUi.dp(10));
            c.setMinWidth(NUi.dp(74));
            // Each chip carries its index so Btn can map it back to COINS or USERS.
            c.setOnClickListener(new Btn(coinMode?"c":"n",idx));
            LinearLayout.LayoutParams cl=new LinearLayout.LayoutParams(-2,-2);
            cl.rightMargin=NUi.dp(10);
            row.addView(c,cl);
        }
        hs.addView(row);
        return hs;
    }

    private static void shut(){
        try{if(sendDlg!=null)sendDlg.dismiss();}catch(Throwable e){}
        // Cleared so that later redraw calls skip the dismissed dialog.
        sendDlg=null;
    }

    static final class Btn implements View.OnClickListener{
        final String action;final int i;
        Btn(String aa,int ii){action=aa;i=ii;}
        public void onClick(View v){
            // Each selection rebuilds the whole sheet, so highlights and the title follow the new
            // state.
            if(action.equals("c")){pickC=i;redraw();return;}
            // A chip sets userCount to its preset, which also moves the slider knob when the sheet
            // is redrawn.
            if(action.equals("n")){pickN=i;userCount=USERS[i];redraw();return;}
            if(action.equals("rules")){if(act.fxPage!=null)act.fxPage.info("Lucky Bag Rules","Lucky Bag",RULES);return;}
            if(action.equals("rec")){record();return;}
            // The sheet closes before the wallet page opens.
            if(action.equals("recharge")){shut();if(act.shell!=null)act.shell.openFromWeb("wallet","c");return;}
            if(action.equals("send")){send();return;}
        }
    }

    /** Range bar - a thick rounded bar with a gradient fill, glossy top and a red
     *  knob. Dragging snaps to whole values 1-100 and updates the title live. */
    static final class PipeBar extends View{
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rf=new RectF();
        PipeBar(Context c){super(c);}

        private void pickAt(float x){
            // pad matches the drawing inset in onDraw, so touches map onto the drawn track.
            int pad=NUi.dp(14);
            int usable=getWidth()-pad*2;
            if(usable<=0)return;
            // Fraction along the track, clamped to 0..1 for touches beyond either end.
            float t=Math.max(0,Math.min(1,(x-pad)/(float)usable));
            // Maps 0..1 onto 1..100: with a 300-px track, a touch 150 px in gives t 0.5, then
            // 1+49.5 = 50.5, which rounds to 51.
            int v=Math.max(1,Math.min(100,(int)Math.round(1+t*99)));
            // Title and repaint change only when the value changes, so small moves within one
            // value do nothing.
            if(v!=userCount){
                userCount=v;
                if(userTitleTv!=null)userTitleTv.setText("Number of Users: "+userCount);
                invalidate();
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e){
            switch(e.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Stops parent views from taking over the drag while the knob moves.
                    if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(true);
                    pickAt(e.getX());return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting the finger rebuilds the sheet so the user chips highlight to match;
                    // the rebuild replaces this view with a new PipeBar.
                    pickAt(e.getX());redraw();return true;
                default:return super.onTouchEvent(e);
            }
        }

        @Override protected void onDraw(Canvas c){
            int w=getWidth(),h=getHeight();
            if(w<=0||h<=0)return;
            float pad=NUi.dp(14);
            float barH=NUi.dp(12);
            float cy=h/2f;
            // The same 1..100 mapping as pickAt, inverted: userCount 1 puts the knob at pad and
            // 100 puts it at w-pad.
            float t=(userCount-1)/99f;
            float knob=pad+( w-pad*2)*t;
            // track (empty part)
            rf.set(pad,cy-barH/2,w-pad,cy+barH/2);
            p.setStyle(Paint.Style.FILL);p.setShader(null);p.setColor(0xFFFFE6A3);
            c.drawRoundRect(rf,barH/2,barH/2,p);
            // filled part - warm gradient
            rf.set(pad,cy-barH/2,Math.max(pad+barH,knob),cy+barH/2);
            p.setShader(new LinearGradient(pad,0,knob,0,0xFFFF8C24,0xFFFF4522,Shader.TileMode.CLAMP));
            c.drawRoundRect(rf,barH/2,barH/2,p);p.setShader(null);
            // glossy highlight on top of the filled part
            p.setColor(0x55FFFFFF);
            c.drawRoundRect(pad+NUi.dp(3),cy-barH*0.35f,Math.max(pad+barH,knob)-NUi.dp(2),cy-barH*0.05f,barH/4,barH/4,p);
            // red knob
            float kr=NUi.dp(13);
            // The dark circle offset 2 dp down is drawn first, giving the knob a shadow.
            p.setColor(0x44000000);c.drawCircle(knob,cy+NUi.dp(2),kr,p);
            p.setColor(0xFFFF5A33);c.drawCircle(knob,cy,kr,p);
            // The style switches to STROKE for the white ring; the next onDraw resets it to FILL
            // before drawing the track.
            p.setColor(0xFFFFFFFF);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(NUi.dp(2.5f));
            c.drawCircle(knob,cy,kr-NUi.dp(1.2f),p);
        }
    }

    //------------------------------------------------------------ send / record

    private static void send(){
        if(busy||act==null)return;
        final long coins=COINS[pickC];
        // Clamped to 1..100, the same range the slider produces.
        int n=Math.max(1,Math.min(100,userCount));
        // The balance is checked only when WalletData reports one; otherwise the request is sent
        // without a local check.
        if(WalletData.hasBalance()&&WalletData.coins()<coins){
            act.natToast("Not enough coins - please recharge");
            return;
        }
        // A live bag in this room blocks a second one, matching rule 5 of RULES.
        if(here!=null){act.natToast("Only one Lucky Bag at a time in a room");return;}
        busy=true;
        // The redraw shows Sending… before the request goes out.
        redraw();
        try{
            // Owners send the room name, or their own name when it is blank; others send the host
            // name.
            String who=RoomSend.own()?(RoomMeta.name().trim().length()>0?RoomMeta.name().trim():RoomMeta.myName()):RoomState.hostName();
            String me=PeopleCtl.myName.length()>0?PeopleCtl.myName:RoomMeta.myName();
            Api.post("/api/lb/send",new JSONObject().put("id",Api.sid())
                    .put("room",RoomSend.room()).put("rname",who)
                    .put("name",me).put("ph",RoomSend.rid())
                    .put("coins",coins).put("n",n),2,new Sent(coins));
        }catch(Exception e){busy=false;redraw();}
    }

    static final class Sent implements Api.Callback{
        final long coins;Sent(long c){coins=c;}
        public void done(Api.Result r){
            // Cleared before any branch, so both the failure redraw and the next tap see it reset.
            busy=false;
            if(act==null)return;
            if(r==null||!r.ok||r.json==null){
                // The rebuild restores the Send label while the sheet stays open for a retry.
                redraw();
                act.natToast(r!=null&&r.error().length()>0?r.error():"Could not send - try again");
                return;
            }
            shut();
            JSONObject o=r.json;
            if(o.opt("diamonds") instanceof Number){
                GiftCtl.setBal(o.optLong("diamonds"));
                try{WalletData.accept(new JSONObject().put("diamonds",o.optLong("diamonds")));}catch(Exception e){}
            }
            // Announces the bag as a room message carrying the chosen amount.
            RoomSend.send("🧧 I just sent out a Lucky Bag worth "+coins+" coins.",4,0,false);
            act.natToast("Lucky Bag sent!");
            // Setting first to false lets the immediate poll below show a banner for the new bag,
            // since its id is not yet in SEEN.
            first=false;
            // pick up our own bag immediately instead of waiting for the next poll
            Api.get("/api/lb/live?id="+Api.enc(Api.sid()),2,new Live());
        }
    }

    private static void record(){
        if(act==null)return;
        // Fetches the sent and opened history, which Rec formats into one text page.
        Api.get("/api/lb/rec?id="+Api.enc(Api.sid()),2,new Rec());
    }

    static final class Rec implements Api.Callback{
        public void done(Api.Result r){
            if(act==null)return;
            if(r==null||!r.ok||r.json==null){act.natToast("Could not load the record");return;}
            StringBuilder sb=new StringBuilder();
            sb.append("Lucky Bags I sent\n");
            JSONArray sent=r.json.optJSONArray("sent"),got=r.json.optJSONArray("got");
            // Each section prints a placeholder when its array is missing or empty.
            if(sent==null||sent.length()==0)sb.append("   -  none yet\n");
            for(int i=0;sent!=null&&i<sent.length();i++){
                JSONObject o=sent.optJSONObject(i);if(o==null)continue;
                // Sent rows read as time, coins, then took/n opened, for example 1500000 coins,
                // 12/30 opened.
                sb.append("• ").append(ContribCtl.dt(o.optLong("at"))).append("   ")
                        .append(o.optLong("c")).append(" coins, ").append(o.optInt("took"))
                        .append("/").append(o.optInt("n")).append(" opened");
                long back=o.optLong("back",0);
                // Returned coins are appended only when the amount is positive.
                if(back>0)sb.append(", ").append(back).append(" came back");
                sb.append("\n");
            }
            sb.append("\nLucky Bags I opened\n");
            if(got==null||got.length()==0)sb.append("   -  none yet\n");
            for(int i=0;got!=null&&i<got.length();i++){
                JSONObject o=got.optJSONObject(i);if(o==null)continue;
                sb.append("• ").append(ContribCtl.dt(o.optLong("at"))).append("   +")
                        .append(o.optLong("c")).append(" coins from ").append(o.optString("from",""))
                        .append("\n");
            }
            // Closes the send sheet before showing the record page.
            shut();
            if(act.fxPage!=null)act.fxPage.info("Lucky Bag Record","Record",sb.toString());
        }
    }

    /** Opens the room with the given ref unless it is the current one. */
    static void go(String ref){
        // Does nothing for an empty ref, a missing activity or the current room; errors from
        // RoomOpen are swallowed.
        if(ref==null||ref.length()==0||act==null||ref.equals(RoomSend.room()))return;
        try{RoomOpen.ref(ref);}catch(Throwable e){}
    }

    /** Plain text followed by the room name in gold. */
    static SpannableStringBuilder gold(String plain,String room){
        SpannableStringBuilder sb=new SpannableStringBuilder(plain);
        int s=sb.length();
        sb.append(room);
        // The span starts where plain ends: for plain "Lucky Bag in " (13 chars) and room "Cafe",
        // chars 13 to 17 are gold, and EXCLUSIVE_EXCLUSIVE leaves text added later at either edge
        // uncoloured.
        sb.setSpan(new ForegroundColorSpan(0xFFFFE04A),s,sb.length(),SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }
}
