/*
 * Keeps two pinned bitmaps in NImg, "me" and "room". They are filled from data: strings, from JPEG
 * copies in the app files directory named after the session id, or from network fetches on a
 * background thread. ensure() returns once both exist (or the room photo has already been tried)
 * and limits attempts to one per 15 seconds. It tries the disk copy for "me", then refresh(),
 * which starts a Get thread. Each successful pin posts Done to the UI thread so dependent views
 * redraw. The volatile lastTry, busy and roomTried fields are shared between the UI and the fetch
 * thread, and init() must run first.
 */
package com.lannodor.app;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * صورة الملف الشخصي: تحميلها إلى الذاكرة + نسخة على القرص لإظهارها فوراً عند كل تشغيل.
 */
final class MyPhoto {
    private MyPhoto(){}

    private static MainActivity act;
    /**
     * Set by disk() and refresh(); ensure() measures its 15 s gap from this value.
     */
    private static volatile long lastTry=0;
    /**
     * Allows only one Get thread at a time; Get.run clears it at the end.
     */
    private static volatile boolean busy=false;
    /**
     * Once true, ensure() stops waiting for a room photo, even if none was found.
     */
    private static volatile boolean roomTried=false;

    static void init(MainActivity a){ act=a; }

    /* يتأكد من وجود الصورتين (ملفي + الغرفة) — إعادة المحاولة بعد 15 ثانية على الأقل */
    static void ensure(){
        if(NImg.pinnedGet("me")!=null && (NImg.pinnedGet("room")!=null || roomTried)) return;
        // For example, an attempt 10 s ago returns here, and one 16 s ago goes on.
        if(System.currentTimeMillis()-lastTry<15000) return;
        /* محاولة قرص أولاً (لصورة الملف)، ثم شبكة */
        if(NImg.pinnedGet("me")==null && disk()) return;
        refresh();
    }

    /* صورة الملف بصيغة data: تصل من الواجهة */
    static void pinMe(String dataOrUrl){
        // Only data: strings are accepted; plain URLs are ignored.
        if(dataOrUrl==null || dataOrUrl.length()==0 || !dataOrUrl.startsWith("data:")) return;
        android.graphics.Bitmap bmp=NImg.decodeData(dataOrUrl, 1024);
        if(bmp!=null){
            NImg.pin("me", bmp);
            // Saved so that a later disk() call can show it without the network.
            save(bmp);
            if(act!=null) act.runOnUiThread(new Done());
        }
    }

    static void clearMe(){
        // The pin is cleared and the file deleted, so disk() cannot restore the photo.
        NImg.pin("me", null);
        try{
            java.io.File f=file();
            if(f!=null && f.exists()) f.delete();
        }catch(Throwable e){}
        if(act!=null) act.runOnUiThread(new Done());
    }

    /* ملف صورة الغرفة — يُخزَّن في الذاكرة الداخلية كي تظهر بلا شبكة */
    private static java.io.File roomFile(){
        try{
            String sid=Api.sid();
            if(act==null || sid==null || sid.length()==0) return null;
            // Named after the hex hash of the session id, so each session has its own file.
            // Without a session, null is returned and nothing is read or saved.
            return new java.io.File(act.getFilesDir(), "room_"+Integer.toHexString(sid.hashCode())+".jpg");
        }catch(Throwable t){ return null; }
    }

    private static void saveRoom(android.graphics.Bitmap bmp){
        try{
            java.io.File f=roomFile();
            if(f==null || bmp==null) return;
            java.io.FileOutputStream out=new java.io.FileOutputStream(f);
            // The finally block closes the stream even when compress throws.
            try{ bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, out); }finally{ out.close(); }
        }catch(Throwable t){}
    }

    static void pinRoom(String dataOrUrl){
        if(dataOrUrl==null || dataOrUrl.length()==0 || !dataOrUrl.startsWith("data:")) return;
        android.graphics.Bitmap bmp=NImg.decodeData(dataOrUrl, 1024);
        if(bmp!=null){
            NImg.pin("room", bmp);
            saveRoom(bmp);
            roomTried=true;
            if(act!=null) act.runOnUiThread(new Done());
        }
    }

    private static java.io.File file(){
        try{
            String sid=Api.sid();
            if(act==null || sid==null || sid.length()==0) return null;
            return new java.io.File(act.getFilesDir(), "me_"+Integer.toHexString(sid.hashCode())+".jpg");
        }catch(Throwable t){ return null; }
    }

    private static boolean disk(){
        try{
            java.io.File f=file();
            if(f==null || !f.exists()) return false;
            // A file that exists but cannot be decoded returns false, and ensure() falls through
            // to refresh().
            android.graphics.Bitmap bmp=android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath());
            if(bmp==null) return false;
            NImg.pin("me", bmp);
            if(act!=null) act.runOnUiThread(new Done());
            lastTry=System.currentTimeMillis();
            /* نجدّد من الشبكة بالخلفية */
            refresh();
            return true;
        }catch(Throwable t){ return false; }
    }

    private static void save(android.graphics.Bitmap bmp){
        try{
            java.io.File f=file();
            if(f==null) return;
            java.io.FileOutputStream out=new java.io.FileOutputStream(f);
            try{ bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out); }finally{ out.close(); }
        }catch(Throwable t){}
    }

    static void refresh(){
        if(act==null || busy) return;
        if(!Api.hasSession()) return;                   // بلا جلسة لا نجلب صورة
        // Set before the thread starts, so ensure() waits 15 s even when the fetch fails.
        lastTry=System.currentTimeMillis();
        busy=true;
        Thread t=new Thread(new Get());
        // A daemon thread, so it does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    static final class Get implements Runnable {
        public void run(){
            try{
                // Minute counter used as a query value, so requests within the same minute use the
                // same URL.
                String ver=String.valueOf(System.currentTimeMillis()/60000L);
                /* معرّف الجلسة إن وُجد، وإلا معرّف الحساب */
                String uid=Api.sid().length()>0?Api.sid():HomeData.myId();
                if(uid==null||uid.length()==0) uid="";
                android.graphics.Bitmap me=null;
                if(uid.length()>0) me=fetch(Api.base()+"/api/profile/photo/"+Api.enc(uid)+".jpg?v="+ver);
                if(me!=null){
                    NImg.pin("me", me);
                    save(me);
                    if(act!=null) act.runOnUiThread(new Done());
                }
            }catch(Throwable t){}
            /* صورة الغرفة — محاولة منفصلة كي لا يؤثر خطؤها على صورة الملف */
            try{
                /* إن كانت صورة الغرفة معروفة (data: أو رابط) — استخدمها — وإلا جرّب المصادر الأخرى */
                String ph=RoomMeta.photo();
                android.graphics.Bitmap rb=null;
                if(ph!=null && ph.length()>0){
                    if(ph.startsWith("data:")) rb=NImg.decodeData(ph,1024);
                    else rb=fetch(ph.startsWith("http")?ph:(Api.base()+ph));
                }
                if(rb==null && act!=null && act.shell!=null){
                    java.util.ArrayList<String> urls=act.shell.minePhotoUrls();
                    for(int i=0;i<urls.size() && rb==null;i++){
                        String u2=urls.get(i);
                        // Entries starting with "@" and profile-photo URLs are skipped as room
                        // candidates.
                        if(u2==null||u2.length()==0||u2.startsWith("@")) continue;
                        if(u2.indexOf("/api/profile/photo/")>=0) continue; /* صورة ملف — لا نعتبرها صورة غرفة */
                        if(u2.startsWith("data:")) rb=NImg.decodeData(u2,1024);
                        else rb=fetch(u2.startsWith("http")?u2:(Api.base()+u2));
                    }
                }
                /* نسخة الذاكرة الداخلية — تضمن الظهور عند فتح الغرفة بلا شبكة */
                if(rb==null){
                    java.io.File rf=roomFile();
                    if(rf!=null && rf.exists()) rb=android.graphics.BitmapFactory.decodeFile(rf.getAbsolutePath());
                }
                if(rb==null){
                    String ver2=String.valueOf(System.currentTimeMillis()/60000L);
                    java.util.ArrayList<String> cand=new java.util.ArrayList<String>();
                    // Candidates are the current room when this user owns it, and
                    // HomeData.myRid().
                    String[] r=new String[]{ RoomSend.own()?RoomSend.room():"", HomeData.myRid() };
                    for(int ri=0;ri<r.length;ri++){
                        String raw=r[ri]; if(raw==null||raw.length()==0) continue;
                        // A bare 16-character lowercase hex id is also tried with "u-" in front,
                        // and that form is tried first.
                        if(!raw.startsWith("u-") && raw.matches("^[0-9a-f]{16}$")){
                            String prefixed="u-"+raw;
                            if(!cand.contains(prefixed)) cand.add(prefixed);
                        }
                        if(!cand.contains(raw)) cand.add(raw);
                    }
                    for(int ci=0;ci<cand.size() && rb==null;ci++){
                        rb=fetch(Api.base()+"/api/rooms/photo/"+Api.enc(cand.get(ci))+".jpg?v="+ver2);
                    }
                }
                if(rb!=null){
                    NImg.pin("room", rb);
                    saveRoom(rb);
                    if(act!=null) act.runOnUiThread(new Done());
                }
                // Set even when nothing was found, so ensure() no longer waits for a room photo.
                roomTried=true;
            }catch(Throwable t){}
            // Both blocks catch Throwable, so busy is always cleared here.
            busy=false;
        }
    }

    /* يُنفَّذ على الواجهة بعد حفظ الصورة في الذاكرة */
    static final class Done implements Runnable {
        /**
         * Each step is in its own try, so a failing step does not skip the others.
         */
        public void run(){
            /* أعد ربط الواجهة كي تظهر الصورة الجديدة */
            try{ act.shellRebind(); }catch(Exception e){}
            /* أعد رسم المقاعد */
            try{ act.seatsRefresh(); }catch(Exception e){}
            /* حدّث عناصر الغرفة بالصورة التي وصلت */
            try{ RoomViews.again(); if(act!=null && act.roomTop!=null) act.roomTop.reapply(); if(act!=null && act.roomSet!=null) act.roomSet.reapply(); RsetCtl.push(); }catch(Throwable t){}
        }
    }

    /* يجلب صورة ويصغّرها — يرجّع null عند أي خطأ */
    static android.graphics.Bitmap fetch(String url){
        HttpURLConnection c=null;
        try{
            c=(HttpURLConnection)new URL(url).openConnection();
            AppSig.sign(c);
            c.setConnectTimeout(8000); c.setReadTimeout(12000);
            // Any status other than 200 gives null.
            if(c.getResponseCode()!=200) return null;
            InputStream in=c.getInputStream();
            java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();
            byte[] tmp=new byte[16384]; int n;
            // Reading stops once the buffer passes 6,000,000 bytes.
            while((n=in.read(tmp))>0){ bo.write(tmp,0,n); if(bo.size()>6000000) break; }
            in.close();
            byte[] data=bo.toByteArray();
            android.graphics.BitmapFactory.Options op=new android.graphics.BitmapFactory.Options();
            // The first pass reads only the width and height.
            op.inJustDecodeBounds=true;
            android.graphics.BitmapFactory.decodeByteArray(data,0,data.length,op);
            int s=1; int mx=Math.max(op.outWidth,op.outHeight);
            while(mx/s>1024) s*=2;
            android.graphics.BitmapFactory.Options op2=new android.graphics.BitmapFactory.Options();
            op2.inSampleSize=s;
            return android.graphics.BitmapFactory.decodeByteArray(data,0,data.length,op2);
        }catch(Throwable t){ return null; }
        finally{ if(c!=null) try{ c.disconnect(); }catch(Throwable t2){} }
    }
}
