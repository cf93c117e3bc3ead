/*
 * Static controller for the screen that makes a custom gift from a video. It holds the panel
 * state: open, busy, whether a video was chosen, the title and a thumbnail. push sends that state
 * to the UI as JSON through UiTask with code 231, and can redraw the framed 512x512 preview into
 * NGsMake.pending. create turns that preview into a JPEG data URL and submits it through
 * GstarCtl.run as "gs.create". created or failed then ends the busy state. init must be called
 * before any of this, because every path returns early while act is null.
 */
package com.lannodor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

final class GsMakeCtl {
    /**
     * Static state shared by every caller. Only the three flags are volatile.
     */
    private static volatile boolean open = false;
    private static volatile boolean busy = false;
    private static volatile boolean hasVid = false;
    private static String title = "";
    private static Bitmap thumb = null;
    private static MainActivity act = null;

    private GsMakeCtl() {}

    static void init(MainActivity a) { act = a; }

    static boolean isOpen() { return open; }

    /**
     * Opening always starts from a blank state and draws the placeholder preview.
     */
    static void open() {
        if (act == null) return;
        open = true;
        busy = false;
        hasVid = false;
        thumb = null;
        title = "";
        push(true);
    }

    static void close() {
        open = false;
        busy = false;
        hasVid = false;
        thumb = null;
        if (act != null) act.clearGiftVideo();
    }

    /**
     * Chosen videos are ignored while closed. hasVid is set even if no thumbnail decodes, so
     * create can still proceed with the placeholder image.
     */
    static void video(String dataUrl) {
        if (!open) return;
        hasVid = true;
        thumb = null;
        try {
            // The thumbnail comes from the base64 text after the first comma, e.g.
            // "data:image/jpeg;base64,AAAA" decodes "AAAA". No comma, or a comma at index 0,
            // leaves thumb null.
            int i = (dataUrl == null) ? -1 : dataUrl.indexOf(',');
            if (i > 0) {
                byte[] bytes = Base64.decode(dataUrl.substring(i + 1), Base64.DEFAULT);
                thumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Throwable t) { thumb = null; }
        push(true);
    }

    static void tap(String op, String val) {
        // Every tap stores val as the title before dispatch. It is cut to 20 characters and then
        // trimmed, so it can end up shorter.
        title = (val == null) ? "" : ((val.length() > 20) ? val.substring(0, 20) : val).trim();
        if (op.equals("close")) { close(); return; }
        if (op.equals("pick") || op.equals("pickvid")) {
            if (act != null) act.pickGiftVideo();
            return;
        }
        // Any other op only updates the title.
        if (op.equals("create")) { create(); return; }
    }

    static void create() {
        // busy blocks a second submit until created or failed reports back.
        if (act == null || busy) return;
        if (!hasVid) {
            act.natToast("Choose a video first (max 5 MB, 10s)");
            return;
        }
        // The length is checked on the trimmed title, so at least two characters are required.
        if (title.length() < 2) {
            act.natToast("Give your gift a name");
            return;
        }
        busy = true;
        // Busy is pushed without recomposing, which leaves NGsMake.pending unchanged.
        push(false);
        try {
            Bitmap bmp = compose();
            String photo = jpeg(bmp);
            JSONObject body = new JSONObject()
                    .put("name", RoomMeta.myName())
                    .put("title", title)
                    .put("photo", photo)
                    .put("framed", 1);
            GstarCtl.run(0, "gs.create", body);
        } catch (Exception e) {
            busy = false;
            push(false);
            act.natToast("Could not create the gift");
        }
    }

    static void created() {
        if (!open) return;
        close();
        // The UI is told the panel is closed with the same code 231 and open set to 0.
        if (act != null) act.runOnUiThread(new UiTask(act, 231, "{\"open\":0}"));
    }

    static void failed() {
        if (!open) return;
        busy = false;
        push(false);
    }

    /**
     * Tries JPEG quality 86, 76, 66, 56 and 46 (36 is below 40) and returns the first data URL of
     * at most 520000 characters. If none fits, it returns the quality-46 result.
     */
    private static String jpeg(Bitmap bmp) {
        String s = "";
        for (int q = 86; q >= 40; q -= 10) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, q, b);
            s = "data:image/jpeg;base64," + Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP);
            if (s.length() <= 520000) return s;
        }
        return s;
    }

    private static void push(boolean keep) {
        if (act == null) return;
        try {
            // Only keep == true recomposes the preview. The "d" field is always 30, and errors are
            // swallowed.
            if (keep) NGsMake.pending = compose();
            JSONObject d = new JSONObject()
                    .put("open", open ? 1 : 0)
                    .put("t", title)
                    .put("d", 30)
                    .put("busy", busy ? 1 : 0)
                    .put("ph", thumb != null ? 1 : 0)
                    .put("vid", hasVid ? 1 : 0);
            act.runOnUiThread(new UiTask(act, 231, d.toString()));
        } catch (Throwable t) {}
    }

    static Bitmap compose() {
        final int N = 512;
        Bitmap bmp = Bitmap.createBitmap(N, N, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // The image square spans 84..428 on both axes (84 + 344), centred on the 512 canvas.
        int x = 84, y = 84, s = 344;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setShader(new LinearGradient(0, 0, 0, N, Color.parseColor("#5a1a12"), Color.parseColor("#2a0a08"), Shader.TileMode.CLAMP));
        c.drawRect(x, y, x + s, y + s, fill);
        fill.setShader(null);

        if (thumb != null) {
            c.save();
            c.clipRect(x, y, x + s, y + s);
            // A null source rect means the whole thumbnail is stretched into the square, so its
            // aspect ratio is not kept.
            c.drawBitmap(thumb, null, new RectF(x, y, x + s, y + s), new Paint(Paint.FILTER_BITMAP_FLAG));
            c.restore();
        } else {
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(Color.parseColor("#ffe7a3"));
            tp.setTextSize(34);
            tp.setFakeBoldText(true);
            tp.setTextAlign(Paint.Align.CENTER);
            c.drawText("Your video", x + s / 2f, y + s / 2f + 10, tp);
        }
        // The frame is drawn last so it covers the edges of the image square.
        frame(c);
        return bmp;
    }

    /**
     * One diagonal gradient spans the whole canvas, so every gold part shades consistently. A new
     * shader is built each call.
     */
    private static Shader gold() {
        return new LinearGradient(0, 0, 512, 512,
                new int[]{ Color.parseColor("#fff6c8"), Color.parseColor("#ffd24a"), Color.parseColor("#d9900a"), Color.parseColor("#fff0b0") },
                new float[]{ 0f, 0.30f, 0.60f, 1f }, Shader.TileMode.CLAMP);
    }

    static void frame(Canvas c) {
        Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
        gp.setShader(gold());
        Paint out = new Paint(Paint.ANTI_ALIAS_FLAG);
        out.setStyle(Paint.Style.STROKE);
        out.setColor(Color.parseColor("#8a4a00"));
        out.setStrokeWidth(4f);
        out.setStrokeJoin(Paint.Join.ROUND);

        // Even-odd fill paints only the band between the outer rect (40..472, radius 30) and the
        // inner rect (84..428, radius 12), a 44 px ring that leaves the image visible.
        int a = 40, b = 472, x = 84, r = 12;
        Path ring = new Path();
        ring.setFillType(Path.FillType.EVEN_ODD);
        ring.addRoundRect(new RectF(a, a, b, b), 30, 30, Path.Direction.CW);
        ring.addRoundRect(new RectF(x, x, 512 - x, 512 - x), r, r, Path.Direction.CW);
        c.drawPath(ring, gp);
        c.drawPath(ring, out);

        Paint inn = new Paint(Paint.ANTI_ALIAS_FLAG);
        inn.setStyle(Paint.Style.STROKE);
        inn.setColor(Color.parseColor("#fff3c4"));
        inn.setStrokeWidth(3f);
        inn.setAlpha(178);
        // This rect spans 58..454, so the light outline runs around the middle of the gold band.
        c.drawRoundRect(new RectF(18 + 40, 18 + 40, 512 - 18 - 40, 512 - 18 - 40), r + 4, r + 4, inn);

        c.save();
        // The crown is drawn in coordinates relative to (256, 52), so its points reach from y 12
        // to y 92 on the canvas.
        c.translate(256, 52);
        Path crown = new Path();
        crown.moveTo(-70, 26); crown.lineTo(-82, -26); crown.lineTo(-40, 2);
        crown.lineTo(-20, -40); crown.lineTo(0, -6); crown.lineTo(20, -40);
        crown.lineTo(40, 2); crown.lineTo(82, -26); crown.lineTo(70, 26);
        crown.close();
        c.drawPath(crown, gp);
        c.drawPath(crown, out);
        RectF band = new RectF(-72, 22, 72, 40);
        c.drawRoundRect(band, 6, 6, gp);
        c.drawRoundRect(band, 6, 6, out);

        Paint rp = new Paint(Paint.ANTI_ALIAS_FLAG);
        rp.setShader(new LinearGradient(0, -40, 0, 40, Color.parseColor("#ff7a8a"), Color.parseColor("#a8001b"), Shader.TileMode.CLAMP));
        Paint ring1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring1.setStyle(Paint.Style.STROKE);
        ring1.setColor(Color.parseColor("#fff3c4"));
        ring1.setStrokeWidth(2f);
        c.drawCircle(0, 31, 7, rp);
        c.drawCircle(0, 31, 7, ring1);

        Paint tip = new Paint(out);
        tip.setStrokeWidth(3f);
        c.drawCircle(-82, -30, 7, gp); c.drawCircle(-82, -30, 7, tip);
        c.drawCircle(82, -30, 7, gp); c.drawCircle(82, -30, 7, tip);
        c.drawCircle(0, -12, 8, rp); c.drawCircle(0, -12, 8, ring1);
        c.restore();

        c.save();
        c.translate(256, 468);
        // Rotating 45 degrees turns the 52 px rounded square at (256, 468) into a diamond sitting
        // on the bottom band.
        c.rotate(45);
        Paint ringS = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringS.setStyle(Paint.Style.STROKE);
        ringS.setStrokeWidth(7f);
        ringS.setShader(gold());
        RectF rr = new RectF(-26, -26, 26, 26);
        Paint rfill = new Paint(Paint.ANTI_ALIAS_FLAG);
        rfill.setShader(new LinearGradient(0, -26, 0, 26, Color.parseColor("#ff7a8a"), Color.parseColor("#a8001b"), Shader.TileMode.CLAMP));
        c.drawRoundRect(rr, 6, 6, rfill);
        c.drawRoundRect(rr, 6, 6, ringS);
        Paint gloss = new Paint(Paint.ANTI_ALIAS_FLAG);
        gloss.setColor(Color.WHITE);
        gloss.setAlpha(128);
        c.drawRoundRect(new RectF(-12, -20, -2, 6), 4, 4, gloss);
        c.restore();

        // x 62 and 450 are the midpoints of the left band (40..84) and right band (428..472). The
        // pair at y 170 gets one colour and the pair at y 300 the other.
        int[][] dots = {{62, 170}, {62, 300}, {450, 170}, {450, 300}};
        Paint dout = new Paint(Paint.ANTI_ALIAS_FLAG);
        dout.setStyle(Paint.Style.STROKE);
        dout.setColor(Color.parseColor("#fff3c4"));
        dout.setStrokeWidth(2.5f);
        for (int[] d : dots) {
            Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);
            dp.setColor(Color.parseColor(d[1] < 200 ? "#18b37a" : "#2456e0"));
            c.drawCircle(d[0], d[1], 10, dp);
            c.drawCircle(d[0], d[1], 10, dout);
        }
    }
}
