/*
 * Runs a three-seat card betting round against a server, all on the main looper. A one-second tick
 * counts down locally and keeps probing until a join plus a state fetch both succeed; after that
 * it polls state, and applyState moves the stage through the bet, deal and show phases. Seat taps
 * debit the local balance at once and queue coins in pend. flush sends them as one batch, or seat
 * by seat once the batch route answers 404/405, and finishFlush reconciles the reply. betVer and
 * lockUntil stop late state replies from overwriting fresh local bets.
 */
package com.lannodor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Teen Patti game controller.
 * - 1s ticker driving the countdown and periodic state sync
 * - Batched bets for the 3 seats, with a per-seat fallback
 * - Ranks, top list and local round records
 */
public class TpNatCtl implements TpStageView.ActionListener {
    /**
     * Callbacks to the hosting screen. Every call site checks ui for null first, so without a
     * listener the events are simply dropped.
     */
    interface UiListener {
        void onOpenRules();
        void onOpenRank();
        void onOpenRecords();
        void onOpenInfo();
        void onOpenWallet();
        void onCloseGame();
        void onRoundResult(int winSeat,long stake,long payout);
        void onTop3Updated(JSONArray top,boolean showWinner);
        void onRankLoaded(boolean yesterday,JSONObject data);
    }

    UiListener ui;
    final Context ctx;
    /**
     * stop() clears every runnable posted here, which ends both the tick chain and any pending
     * flush timer.
     */
    final Handler handler=new Handler(Looper.getMainLooper());
    final TpStageView stage;
    final SharedPreferences prefs;

    /**
     * probing, syncing and flushing each allow only one request of their kind in flight. connected
     * becomes true only after a join and a state fetch both succeed.
     */
    boolean running=false,connected=false,probing=false,syncing=false,flushing=false;
    /**
     * noBatchApi is set once the batch bet route answers 404 or 405 and is never cleared, so every
     * later flush goes seat by seat.
     */
    boolean noBatchApi=false,rankLoading=false;
    String phase="bet";
    /**
     * rid is the round on screen. dealRid and showRid hold the rounds already flipped and already
     * reported, so repeated polls flip cards and report a result only once per round.
     */
    long rid=0,dealRid=-1,showRid=-1;
    /**
     * Seconds left in the current phase. It is taken from the server and counted down locally
     * between polls.
     */
    int left=20;
    /**
     * lockUntil is a wall-clock time in millis. Until then, bet-phase state must not replace local
     * bets; each tap or flush sets it 2600 ms ahead.
     */
    long bal=0,todayWin=0,lockUntil=0;
    /**
     * betVer rises on every tap and every flush. stallCount counts connected ticks with left at
     * zero. badCount counts state replies with status 401, 403 or 404.
     */
    int betVer=0,tickCount=0,stallCount=0,badCount=0;
    /**
     * Coins per seat that were tapped but not yet sent. They are already taken from bal and added
     * to the stage bets; pendAny is true while any entry is nonzero.
     */
    final long[] pend=new long[3];
    boolean pendAny=false;
    JSONObject rankToday=null,rankYest=null;
    JSONArray lastRes=new JSONArray();
    /**
     * lastTop keeps the latest server top list, so updateTop3Names(null, …) can re-merge it with
     * the player's current stake.
     */
    JSONArray lastTop=new JSONArray();

    final TickRun tickRun=new TickRun(this);
    final FlushRun flushRun=new FlushRun(this);

    /**
     * Registers itself as the stage's action listener and reads today's stored win before start()
     * runs.
     */
    public TpNatCtl(Context c,TpStageView stage){
        ctx=c.getApplicationContext();
        this.stage=stage;
        prefs=ctx.getSharedPreferences("tp_nat",Context.MODE_PRIVATE);
        stage.listener=this;
        loadLocalTodayWin();
    }

    void setUiListener(UiListener l){ui=l;}

    /**
     * The bridge balance is used first and WalletData only when the bridge returns a negative
     * value. If neither has a value, bal keeps what it held before.
     */
    void start(){
        if(running)return;
        running=true;
        loadLocalTodayWin();
        long bridgeBal=GiftCtl.balNow();
        if(bridgeBal<0&&WalletData.hasBalance())bridgeBal=WalletData.coins();
        if(bridgeBal>=0)bal=bridgeBal;
        syncStage();
        probe(false);
        // Removing the runnable first keeps a repeated start from running two tick chains.
        handler.removeCallbacks(tickRun);
        handler.postDelayed(tickRun,1000);
    }
    void stop(){
        if(!running)return;
        running=false;
        handler.removeCallbacksAndMessages(null);
        // The handler is already cleared, so the flush timer is gone. Queued bets are sent
        // directly here, or they would never leave the device.
        if(connected&&pendAny&&!flushing)flush();
    }

    /**
     * The stored win counts only if it was saved under today's date key. A value from an earlier
     * day reads as 0.
     */
    private void loadLocalTodayWin(){
        String day=curDateKey();
        String saved=prefs.getString("tw_day","");
        if(day.equals(saved))todayWin=prefs.getLong("tw_val",0);
        else todayWin=0;
    }
    private void saveTodayWin(long v){
        todayWin=Math.max(0,v);
        prefs.edit().putString("tw_day",curDateKey()).putLong("tw_val",todayWin).apply();
    }

    /* ── Join / probe ── */
    void probe(boolean quiet){
        if(probing||!running)return;
        probing=true;
        Api.joinGame(6000,new JoinCb(this,quiet));
    }
    void onJoinDone(Api.Result r,boolean quiet){
        if(!running){probing=false;return;}
        if(r!=null&&r.ok){
            Api.get("/api/tp/state",1,6000,new ProbeStateCb(this));
            return;
        }
        probing=false;
        connected=false;
        if(r!=null&&r.status==403&&!quiet)showToast("Game is locked to another phone");
    }
    /**
     * The only place that sets connected. It also resets badCount and applies the first snapshot.
     */
    void onProbeStateDone(Api.Result r){
        probing=false;
        if(!running)return;
        if(r!=null&&r.ok&&r.json!=null){
            connected=true;
            badCount=0;
            applyState(r.json);
            return;
        }
        connected=false;
    }

    /* ── State sync ── */
    void sync(boolean force){
        if(!running||!connected||syncing)return;
        syncing=true;
        Api.get("/api/tp/state",1,6000,new StateCb(this,force,betVer));
    }
    /**
     * Status 401, 403 or 404 raises badCount, and two of them make onTick re-probe. Other failures
     * change nothing.
     */
    void onStateDone(Api.Result r,boolean force,int reqVer){
        syncing=false;
        if(!running)return;
        if(r==null||!r.ok||r.json==null){
            if(r!=null&&(r.status==401||r.status==403||r.status==404))badCount++;
            return;
        }
        badCount=0;
        JSONObject d=r.json;
        String ph=d.optString("phase","bet");
        // A forced sync applies deal/show even if bets were placed after the request
        if(!(force&&!"bet".equals(ph))&&reqVer!=betVer)return;
        applyState(d);
    }

    /**
     * Merges one server snapshot into local state and the stage. It needs connected to be true.
     */
    void applyState(JSONObject d){
        if(d==null||!connected)return;
        long now=System.currentTimeMillis();
        String ph=d.optString("phase","bet");
        long srvRid=d.optLong("rid",0);
        int srvLeft=d.optInt("left",0);
        // While a flush is in flight or the lock holds during betting, only the timer is taken.
        // This keeps optimistic local bets from being replaced by older server totals.
        if((flushing||now<lockUntil)&&"bet".equals(ph)){
            left=srvLeft;
            syncStage();
            return;
        }
        // Pending coins from a round that has ended or changed are dropped. With pend now empty,
        // the server balance below replaces the local one.
        if(pendAny&&(!"bet".equals(ph)||srvRid!=rid))clearPending();
        // The server balance is ignored while bets are pending, since those coins are debited
        // locally but not yet on the server.
        if(!pendAny&&d.has("balance")&&!d.isNull("balance")){
            long b=d.optLong("balance",-1);if(b>=0)setLocalBal(b);
        }
        if(d.has("tw")&&!d.isNull("tw")){
            long tw=d.optLong("tw",-1);if(tw>=0)saveTodayWin(tw);
        }
        JSONArray res=d.optJSONArray("res");
        if(res!=null&&res.length()>0)lastRes=res;
        // The first entry of lw.list fills the winner ticker: its name, an amount formatted by
        // fmtIndian, and an optional "at" suffix.
        JSONObject lw=d.optJSONObject("lw");
        if(lw!=null){
            JSONArray lwList=lw.optJSONArray("list");
            if(lwList!=null&&lwList.length()>0){
                JSONObject lw0=lwList.optJSONObject(0);
                if(lw0!=null){
                    String name=lw0.optString("n","Player");
                    long cents=lw0.optLong("c",0);
                    String gm=lw0.optString("t","");
                    stage.tickerWinner="No.1 "+name;
                    stage.tickerAmt=fmtIndian(cents);
                    stage.tickerTail=(gm.length()>0?" at "+gm:"")+", Join it and win 2.9x";
                }
            }
        }
        JSONArray onArr=d.optJSONArray("on");
        // Shows the array length plus 3100, never less than 120; for example, 5 entries show 3105.
        if(onArr!=null)stage.onlineCount=Math.max(120,onArr.length()+3100);
        JSONArray pot=d.optJSONArray("pot");
        JSONArray bets=d.optJSONArray("bets");
        if("bet".equals(ph)){
            // A new round id, or coming back from deal or show, clears the cards and both bet
            // arrays.
            if(rid!=srvRid||!"bet".equals(phase)){
                phase="bet";rid=srvRid;
                stage.resetCards();
                clearSeatBets();
            }
            // The server's own bets replace the stage values only when nothing is pending.
            if(!pendAny&&bets!=null)for(int i=0;i<3;i++)stage.myBets[i]=bets.optLong(i,0);
            if(pot!=null)for(int i=0;i<3;i++){
                // A seat's pot is never shown below the player's own bet there. A rise fires the
                // other-player chip animation: pot 500 with a server value of 800 animates and
                // becomes 800.
                long nv=Math.max(stage.myBets[i],pot.optLong(i,0));
                if(nv>stage.potBets[i])stage.spawnOtherFly(i);
                stage.potBets[i]=nv;
            }
            left=srvLeft;
            updateTop3Names(d.optJSONArray("top"),false);
            syncStage();
            return;
        }
        // Outside betting, server bets replace the local ones with no pending check.
        if(bets!=null)for(int i=0;i<3;i++)stage.myBets[i]=bets.optLong(i,0);
        if(pot!=null)for(int i=0;i<3;i++)stage.potBets[i]=Math.max(stage.myBets[i],pot.optLong(i,0));
        // Flips once per round and needs exactly three hands. A missing card defaults to rank 2,
        // suit 0.
        if(dealRid!=srvRid&&d.has("hands")){
            JSONArray hands=d.optJSONArray("hands");
            if(hands!=null&&hands.length()==3){
                dealRid=srvRid;rid=srvRid;phase="deal";
                int[][] revealRanks=new int[3][3];
                int[][] revealSuits=new int[3][3];
                String[] labels=new String[3];
                for(int p=0;p<3;p++){
                    JSONArray h=hands.optJSONArray(p);
                    for(int c=0;c<3;c++){
                        JSONArray card=h!=null?h.optJSONArray(c):null;
                        revealRanks[p][c]=card!=null?card.optInt(0,2):2;
                        revealSuits[p][c]=card!=null?card.optInt(1,0):0;
                    }
                    labels[p]=evalHandLabel(revealRanks[p],revealSuits[p]);
                }
                int win=d.optInt("win",-1);
                stage.startFlip(revealRanks,revealSuits,labels,win);
            }
        }
        // Reported once per round through showRid, and only when the snapshot has a win field.
        if("show".equals(ph)&&showRid!=srvRid&&d.has("win")){
            showRid=srvRid;phase="show";
            int win=d.optInt("win",-1);
            stage.winSeat=win;
            long stake=totalMyBets();
            long payout=d.optLong("paid",0);
            // When paid is missing or not positive, payout is estimated as 2.9 times the bet on
            // the winning seat; 1000 on that seat gives 2900.
            if(payout<=0&&win>=0&&win<3&&stage.myBets[win]>0)payout=Math.round(stage.myBets[win]*2.9);
            // Rounds with a stake or a positive payout are recorded, so lost rounds are kept too.
            if(stake>0||payout>0)saveRecord(srvRid,win,stake,payout);
            updateTop3Names(d.optJSONArray("top"),true);
            if(ui!=null)ui.onRoundResult(win,stake,payout);
        }else if("deal".equals(ph)){
            updateTop3Names(d.optJSONArray("top"),false);
        }
        left=srvLeft;
        syncStage();
    }

    /**
     * In result mode, amounts get a "+" prefix. Rows with no amount show an empty string, and
     * missing rows show "-".
     */
    private void updateTop3Names(JSONArray top,boolean result){
        if(top!=null)lastTop=top;
        JSONArray merged=buildMergedTop(lastTop,result);
        for(int i=0;i<3;i++){
            JSONObject row=i<merged.length()?merged.optJSONObject(i):null;
            stage.top3Names[i]=row!=null?row.optString("n","-"):"-";
            long c=row!=null?row.optLong("c",0):0;
            stage.top3Wins[i]=c>0?(result?"+":"")+TpStageView.fmtShortTp(c):"";
        }
        if(ui!=null)ui.onTop3Updated(merged,result);
    }

    /**
     * Copies each row so that edits never touch lastTop. During betting it raises the player's row
     * to at least the current stake, or appends a "Me" row, then sorts by c descending and keeps
     * six. Example: rows 900 and 300 with a stake of 500 and no own row give 900, Me 500, 300.
     */
    private JSONArray buildMergedTop(JSONArray top,boolean result){
        JSONArray base=top!=null?top:new JSONArray();
        java.util.List<JSONObject> list=new java.util.ArrayList<>();
        String myId=Api.sid();
        long stake=totalMyBets();
        boolean found=false;
        for(int i=0;i<base.length();i++){
            JSONObject x=base.optJSONObject(i);
            if(x==null)continue;
            try{
                JSONObject row=new JSONObject(x.toString());
                // Matching needs a non-empty session id, so an empty sid never claims a row.
                if(!result&&myId.length()>0&&myId.equals(row.optString("id",""))){
                    found=true;
                    row.put("c",Math.max(row.optLong("c",0),stake));
                }
                list.add(row);
            }catch(Exception ignored){}
        }
        if(!result&&!found&&stake>0){
            try{
                JSONObject me=new JSONObject();
                JSONObject prof=Account.profile();
                String name=prof!=null&&prof.optString("name","").length()>0?prof.optString("name","Me"):"Me";
                me.put("id",myId);
                me.put("n",name);
                me.put("c",stake);
                list.add(me);
            }catch(Exception ignored){}
        }
        // Insertion sort with a strict less-than, so rows with equal amounts keep their incoming
        // order.
        for(int i=1;i<list.size();i++){
            JSONObject cur=list.get(i);
            long c=cur.optLong("c",0);
            int j=i-1;
            while(j>=0&&list.get(j).optLong("c",0)<c){list.set(j+1,list.get(j));j--;}
            list.set(j+1,cur);
        }
        JSONArray out=new JSONArray();
        for(int i=0;i<Math.min(6,list.size());i++)out.put(list.get(i));
        return out;
    }

    /* ── 1 s tick ── */
    void onTick(){
        if(!running)return;
        handler.postDelayed(tickRun,1000);
        tickCount++;
        // With no connection, the countdown still runs locally and a quiet probe is made every
        // third tick.
        if(!connected){
            if(left>0)left--;
            if(tickCount%3==0)probe(true);
            syncStage();
            return;
        }
        // Flush pending bets before betting closes
        if(pendAny&&!flushing&&"bet".equals(phase)&&left<=4)flush();
        // A timer stuck at zero for four ticks, or two bad state replies, counts as a lost
        // session. syncing is reset so a stuck request cannot block polling, then a re-probe
        // starts.
        if(left<=0)stallCount++;else stallCount=0;
        if(stallCount>=4||badCount>=2){
            stallCount=0;badCount=0;syncing=false;
            probe(true);
            return;
        }
        if(left>0)left--;
        syncStage();
        // Polls every tick when two seconds or less are left or during deal, every 4th tick while
        // betting, and every 2nd tick in show. It skips while bets are pending, a flush runs or
        // the lock holds.
        if(left<=2||"deal".equals(phase)||("bet".equals(phase)&&tickCount%4==0)
                ||("show".equals(phase)&&tickCount%2==0)){
            if(!pendAny&&!flushing&&System.currentTimeMillis()>=lockUntil)sync(false);
        }
    }

    /* ── TpStageView.ActionListener ── */
    @Override public void onChipTap(int value){}
    /**
     * Places an optimistic bet. The balance, seat totals and animation change at once, and the
     * server call is deferred to a debounced flush.
     */
    @Override public void onSeatTap(int idx){
        if(idx<0||idx>=3)return;
        if(!connected){
            showToast(probing?"Connecting to Teen Patti server...":"Server not connected \u2014 retrying");
            if(!probing)probe(true);
            return;
        }
        if(!"bet".equals(phase)||left<=0){showToast("Betting closed \u2014 wait for next round");return;}
        long chip=TpStageView.CHIP_VAL[stage.chipIdx];
        if(bal<chip){showToast("Not enough coins");return;}
        // Raising betVer drops any state reply already in flight; the lock blocks polling for 2.6
        // s.
        betVer++;lockUntil=System.currentTimeMillis()+2600;
        pend[idx]+=chip;pendAny=true;
        setLocalBal(Math.max(0,bal-chip));
        stage.myBets[idx]+=chip;stage.potBets[idx]+=chip;
        stage.spawnFlyChip(idx,stage.chipIdx);
        updateTop3Names(null,false);
        syncStage();
        // Each tap restarts the timer, so taps within 250 ms (120 ms when three seconds or less
        // remain) go out as one request.
        handler.removeCallbacks(flushRun);
        handler.postDelayed(flushRun,left<=3?120:250);
    }
    /**
     * Moves pend into send and zeroes it before the request. Taps made during the request build up
     * a new pend, which finishFlush then schedules.
     */
    void flush(){
        handler.removeCallbacks(flushRun);
        if(!pendAny||flushing||!connected)return;
        final long[] send=new long[3];
        JSONObject batch=new JSONObject();
        int count=0;
        for(int i=0;i<3;i++){
            if(pend[i]>0){
                send[i]=pend[i];
                pend[i]=0;
                try{batch.put(String.valueOf(i),send[i]);}catch(Exception ignored){}
                count++;
            }
        }
        pendAny=false;
        if(count==0)return;
        flushing=true;
        // ver is betVer after this increment. finishFlush trusts the reply balance only if no tap
        // has changed betVer since.
        final int ver=++betVer;
        lockUntil=System.currentTimeMillis()+2600;
        if(!noBatchApi){
            JSONObject body=new JSONObject();
            try{body.put("bets",batch);}catch(Exception ignored){}
            Api.post("/api/tp/bets",body,1,10000,new BatchBetCb(this,send,ver,false));
        }else{
            sendSingleNext(send,0,ver,null);
        }
    }
    /**
     * A 404 or 405 switches to per-seat bets for good. A 401 or 403 triggers one rejoin and retry,
     * marked retried so it can't loop. Anything else ends the flush with an error.
     */
    void onBatchBetDone(Api.Result r,long[] send,int ver,boolean retried){
        if(r!=null&&r.ok){finishFlush(r.json,null,ver);return;}
        int st=r!=null?r.status:0;
        if(st==404||st==405){noBatchApi=true;sendSingleNext(send,0,ver,null);return;}
        if((st==401||st==403)&&!retried){
            Api.joinGame(6000,new RejoinBatchCb(this,send,ver));
            return;
        }
        String err=r!=null&&r.error().length()>0?r.error():"Bet failed";
        finishFlush(null,err,ver);
    }
    /**
     * Builds the same batch body from send, with retried set to true.
     */
    void retryBatchNow(long[] send,int ver){
        JSONObject batch=new JSONObject();
        for(int i=0;i<3;i++)if(send[i]>0)try{batch.put(String.valueOf(i),send[i]);}catch(Exception ignored){}
        JSONObject body=new JSONObject();
        try{body.put("bets",batch);}catch(Exception ignored){}
        Api.post("/api/tp/bets",body,1,10000,new BatchBetCb(this,send,ver,true));
    }
    /**
     * Sends one request per nonzero seat, in seat order, each callback moving on to the next.
     * Later seats are still sent after a failure, and the first error is reported at the end.
     */
    void sendSingleNext(final long[] send,int i,final int ver,final String firstErr){
        while(i<3&&send[i]<=0)i++;
        if(i>=3){finishFlush(null,firstErr,ver);return;}
        final int idx=i;
        JSONObject o=new JSONObject();
        try{o.put("n",idx);o.put("amt",send[idx]);}catch(Exception ignored){}
        Api.post("/api/tp/bet",o,1,10000,new SingleBetCb(this,send,idx,ver,firstErr));
    }
    /**
     * Clears flushing first. If taps queued more bets during betting, another flush is set for 120
     * ms; on success it returns there, and on error it falls through to show the toast.
     */
    void finishFlush(JSONObject data,String error,int ver){
        flushing=false;
        if(pendAny&&"bet".equals(phase)){
            lockUntil=System.currentTimeMillis()+2600;
            handler.removeCallbacks(flushRun);
            handler.postDelayed(flushRun,120);
            if(error==null)return;
        }
        if(error!=null)showToast(error);
        // The reply is applied only on success, with nothing pending and no tap since. Bets and
        // pot only rise, and a shorter 1.6 s lock follows.
        if(data!=null&&error==null&&!pendAny&&betVer==ver&&data.has("balance")&&!data.isNull("balance")){
            setLocalBal(data.optLong("balance",bal));
            JSONArray bb=data.optJSONArray("bets");
            if(bb!=null&&bb.length()==3)for(int i=0;i<3;i++)stage.myBets[i]=Math.max(stage.myBets[i],bb.optLong(i,0));
            JSONArray pot=data.optJSONArray("pot");
            if(pot!=null&&pot.length()==3)for(int i=0;i<3;i++)stage.potBets[i]=Math.max(stage.myBets[i],pot.optLong(i,0));
            lockUntil=System.currentTimeMillis()+1600;
            syncStage();
            return;
        }
        // Every other outcome asks for a forced sync so the server's figures replace the
        // optimistic ones.
        sync(true);
    }

    /* ── Rank ── */
    void loadRank(boolean yesterday){
        if(!connected)return;
        if(rankLoading)return;
        rankLoading=true;
        String day=yesterday?"yest":"today";
        Api.get("/api/tp/rank?day="+day+"&_=1",1,6000,new RankCb(this,yesterday));
    }
    /**
     * On success the result is cached per day and passed to ui. A failure only clears the loading
     * flag.
     */
    void onRankDone(boolean yesterday,Api.Result r){
        rankLoading=false;
        if(r!=null&&r.ok&&r.json!=null){
            if(yesterday)rankYest=r.json;else rankToday=r.json;
            if(ui!=null)ui.onRankLoaded(yesterday,r.json);
        }
    }

    /* ── Records (last 50) ── */
    private void saveRecord(long srvRid,int win,long stake,long payout){
        try{
            JSONArray arr=getRecords();
            for(int i=0;i<arr.length();i++){
                JSONObject r=arr.optJSONObject(i);
                if(r!=null&&r.optLong("sr",-1)==srvRid&&srvRid>0)return;
            }
            JSONObject rec=new JSONObject();
            rec.put("sr",srvRid);
            rec.put("t",curIstTime());
            rec.put("win",win);
            rec.put("bet",stake);
            rec.put("winC",payout);
            JSONArray ba=new JSONArray();
            for(int i=0;i<3;i++)ba.put(stage.myBets[i]);
            rec.put("bets",ba);
            JSONArray next=new JSONArray();
            next.put(rec);
            // Keeps 49 older entries, so the list never grows past 50.
            for(int i=0;i<Math.min(arr.length(),49);i++)next.put(arr.get(i));
            prefs.edit().putString("recs",next.toString()).apply();
        }catch(Exception ignored){}
    }
    /**
     * A stored string that fails to parse reads as an empty list.
     */
    JSONArray getRecords(){
        try{
            return new JSONArray(prefs.getString("recs","[]"));
        }catch(Exception e){return new JSONArray();}
    }

    @Override public void onRankTap(){if(ui!=null)ui.onOpenRank();}
    @Override public void onRecordsTap(){if(ui!=null)ui.onOpenRecords();}
    @Override public void onRulesTap(){if(ui!=null)ui.onOpenRules();}
    @Override public void onCloseTap(){if(ui!=null)ui.onCloseGame();}
    @Override public void onInfoTap(){if(ui!=null)ui.onOpenInfo();}
    @Override public void onWalletTap(){if(ui!=null)ui.onOpenWallet();}

    /**
     * Clamps the balance at zero and copies it to GiftCtl and WalletData; errors there are
     * swallowed.
     */
    private void setLocalBal(long b){
        bal=Math.max(0,b);
        try{
            GiftCtl.setBal(bal);
            JSONObject wp=new JSONObject();
            wp.put("coins",bal);
            WalletData.accept(wp);
        }catch(Exception ignored){}
    }
    private void clearPending(){pend[0]=0;pend[1]=0;pend[2]=0;pendAny=false;}
    private void clearSeatBets(){for(int i=0;i<3;i++){stage.myBets[i]=0;stage.potBets[i]=0;}}
    private long totalMyBets(){return stage.myBets[0]+stage.myBets[1]+stage.myBets[2];}

    /**
     * Copies balance, today's win and the clamped timer into the stage, then invalidate() redraws
     * it.
     */
    void syncStage(){
        stage.balText=fmtIndian(bal);
        stage.todayWinText=fmtIndian(todayWin);
        stage.timerVal=Math.max(0,left);
        stage.invalidate();
    }

    /* ── Helpers ── */
    static String evalHandLabel(int[] r,int[] s){
        int[] v={r[0],r[1],r[2]};Arrays.sort(v);
        boolean flush=s[0]==s[1]&&s[1]==s[2];
        boolean str=(v[2]-v[1]==1&&v[1]-v[0]==1)||(v[2]==14&&v[1]==3&&v[0]==2);
        if(v[0]==v[1]&&v[1]==v[2])return "Trail";
        if(flush&&str)return "Straight Flush";
        if(str)return "Straight";
        if(flush)return "Flush";
        if(v[0]==v[1]||v[1]==v[2])return "Pair";
        return "High Card";
    }
    /**
     * Groups the last three digits, then pairs of digits, and shows negatives as "0". For 1234567,
     * last3 is "567" and rest is "1234"; a comma goes before index 2, giving "12,34,567".
     */
    static String fmtIndian(long n){
        long v=n<0?0:n;
        String s=String.valueOf(v);
        int len=s.length();
        if(len<=3)return s;
        String last3=s.substring(len-3);
        String rest=s.substring(0,len-3);
        StringBuilder sb=new StringBuilder();
        int rlen=rest.length();
        for(int i=0;i<rlen;i++){
            if(i>0&&(rlen-i)%2==0)sb.append(',');
            sb.append(rest.charAt(i));
        }
        return sb.toString()+","+last3;
    }
    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String m){if(m!=null&&m.length()>0)Toast.makeText(ctx,m,Toast.LENGTH_SHORT).show();}
    /**
     * Uses the Asia/Kolkata zone, so the today's-win day changes over at that zone's midnight
     * whatever the device zone is.
     */
    private static String curDateKey(){
        SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date());
    }
    private static String curIstTime(){
        SimpleDateFormat f=new SimpleDateFormat("dd/MM HH:mm:ss",Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date());
    }

    /**
     * A single shared instance, so removeCallbacks(tickRun) can cancel exactly the posted tick.
     */
    private static final class TickRun implements Runnable{
        final TpNatCtl c;
        TickRun(TpNatCtl c){this.c=c;}
        @Override public void run(){c.onTick();}
    }
    private static final class FlushRun implements Runnable{
        final TpNatCtl c;
        FlushRun(TpNatCtl c){this.c=c;}
        @Override public void run(){c.flush();}
    }
    /**
     * Each callback carries its request's context (quiet flag, version, send array) back into the
     * controller.
     */
    private static final class JoinCb implements Api.Callback{
        final TpNatCtl c;final boolean quiet;
        JoinCb(TpNatCtl c,boolean q){this.c=c;quiet=q;}
        @Override public void done(Api.Result r){c.onJoinDone(r,quiet);}
    }
    private static final class ProbeStateCb implements Api.Callback{
        final TpNatCtl c;
        ProbeStateCb(TpNatCtl c){this.c=c;}
        @Override public void done(Api.Result r){c.onProbeStateDone(r);}
    }
    private static final class StateCb implements Api.Callback{
        final TpNatCtl c;final boolean force;final int reqVer;
        StateCb(TpNatCtl c,boolean f,int v){this.c=c;force=f;reqVer=v;}
        @Override public void done(Api.Result r){c.onStateDone(r,force,reqVer);}
    }
    private static final class BatchBetCb implements Api.Callback{
        final TpNatCtl c;final long[] send;final int ver;final boolean retried;
        BatchBetCb(TpNatCtl c,long[] s,int v,boolean r){this.c=c;send=s;ver=v;retried=r;}
        @Override public void done(Api.Result r){c.onBatchBetDone(r,send,ver,retried);}
    }
    private static final class RejoinBatchCb implements Api.Callback{
        final TpNatCtl c;final long[] send;final int ver;
        RejoinBatchCb(TpNatCtl c,long[] s,int v){this.c=c;send=s;ver=v;}
        /**
         * A failed rejoin ends the flush with the generic "Bet failed" message.
         */
        @Override public void done(Api.Result r){
            if(r!=null&&r.ok)c.retryBatchNow(send,ver);
            else c.finishFlush(null,"Bet failed",ver);
        }
    }
    private static final class SingleBetCb implements Api.Callback{
        final TpNatCtl c;final long[] send;final int idx,ver;final String firstErr;
        SingleBetCb(TpNatCtl c,long[] s,int i,int v,String e){
            this.c=c;send=s;idx=i;ver=v;firstErr=e;
        }
        @Override public void done(Api.Result r){
            String err=firstErr;
            // Keeps only the first failure's message; later failures are sent on but not reported.
            if((r==null||!r.ok)&&err==null)err=r!=null&&r.error().length()>0?r.error():"Bet failed";
            c.sendSingleNext(send,idx+1,ver,err);
        }
    }
    private static final class RankCb implements Api.Callback{
        final TpNatCtl c;final boolean yesterday;
        RankCb(TpNatCtl c,boolean y){this.c=c;yesterday=y;}
        @Override public void done(Api.Result r){c.onRankDone(yesterday,r);}
    }
}
