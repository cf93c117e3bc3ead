/*
 * Draws a named line icon, laid out on a 24-unit grid that is scaled to the view's width, using
 * one shared Paint that is normally in stroke mode. The name and color come from the constructor
 * or from set, and together pick one branch of a chain of string comparisons in onDraw. The
 * helpers line, poly and closedPoly, along with the reused Path and RectF, turn coordinate lists
 * in grid units into strokes. A call to set stores new values and invalidates, so the next onDraw
 * repaints with them.
 */
package com.lannodor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

/** Stroke icons drawn from vector paths. */
public class NIcon extends View {
    /**
     * One Paint serves every shape, so each draw pass sets its color, width and style again before
     * drawing.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by poly, closedPoly and the curve-based icons, and each use resets it first so
     * segments from an earlier shape are not redrawn.
     */
    private final Path path = new Path();
    /**
     * Reused bounds for rectangles and ovals, and each use sets all four edges before drawing.
     */
    private final RectF rf = new RectF();
    private boolean fill = false;
    /**
     * Compared with equals in onDraw, so it must not be null, and the match is exact and
     * case-sensitive.
     */
    private String name;
    private int color;

    /**
     * Width and height both take NUi.dp(sizeDp), so the view is square, which suits onDraw scaling
     * by width alone. The LinearLayout params assume the parent is a LinearLayout.
     */
    public NIcon(Context c, String name, int color, int sizeDp) {
        super(c);
        this.name = name; this.color = color;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(NUi.dp(sizeDp), NUi.dp(sizeDp));
        setLayoutParams(lp);
        // Round caps make very short segments, such as the 0.01-unit lines in "chat" and "list" or
        // the 0.2-unit ones in "smile", show up as round dots.
        p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The invalidate call schedules a redraw, and without it the old icon would stay on screen
     * until something else caused a repaint.
     */
    public void set(String name, int color) { this.name = name; this.color = color; invalidate(); }

    private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, p); }

    /**
     * Takes x,y pairs and needs at least one pair. The i + 1 < length test drops a trailing odd
     * value, so with 5 values only two points are drawn.
     */
    private void poly(Canvas c, float... xy) {
        path.reset(); path.moveTo(xy[0], xy[1]);
        for (int i = 2; i + 1 < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        c.drawPath(path, p);
    }

    /**
     * Same as poly, but close() adds the segment from the last point back to the first, which
     * gives the outlines for home, shirt and crown.
     */
    private void closedPoly(Canvas c, float... xy) {
        path.reset(); path.moveTo(xy[0], xy[1]);
        for (int i = 2; i + 1 < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
        path.close(); c.drawPath(path, p);
    }

    /**
     * Each icon's first match in the chain wins. A name with no branch draws nothing and leaves
     * the view blank.
     */
    @Override protected void onDraw(Canvas c) {
        // map the 24x24 design grid onto the view width
        float s = getWidth() / 24f;
        // save pairs with restore at the end, so the scale does not carry over to later drawing on
        // this canvas.
        c.save();
        // Scaling here lets every coordinate below stay in grid units. For a 48 px wide view, s =
        // 2, so the grid point (12,12) lands at pixel (24,24).
        c.scale(s, s);
        // Applied on every draw because set may have changed the color since the last pass.
        p.setColor(color);
        // This width is in grid units and scales with the canvas, so it becomes 3.6 px when s = 2.
        p.setStrokeWidth(1.8f);
        // Resetting the style is needed because the "bars" branch switches the shared Paint to
        // FILL. Without this line, every icon drawn after bars would come out filled.
        p.setStyle(Paint.Style.STROKE);
        // Reads the field once into a local, so the whole chain tests the same value.
        String n = name;
        if (n.equals("home")) { closedPoly(c, 5, 9, 12, 4, 19, 9, 19, 19, 5, 19); line(c, 9, 14, 15, 14); }
        else if (n.equals("compass")) { c.drawCircle(12, 12, 9, p); closedPoly(c, 15.5f, 8.5f, 13.3f, 13.3f, 8.5f, 15.5f, 10.7f, 10.7f); }
        else if (n.equals("msg")) { closedPoly(c, 4, 5, 20, 5, 20, 16, 9, 16, 4, 20); line(c, 9, 10.5f, 15, 10.5f); }
        else if (n.equals("user")) { c.drawCircle(12, 12, 9, p); c.drawCircle(12, 10, 3, p); path.reset(); path.moveTo(6.5f,18); path.quadTo(12,13,17.5f,18); c.drawPath(path,p); }
        else if (n.equals("search")) { c.drawCircle(11, 11, 7.5f, p); line(c, 16.5f, 16.5f, 21, 21); }
        else if (n.equals("rank")) { closedPoly(c, 4, 10, 12, 4, 20, 10, 20, 20, 4, 20); line(c,9,20,9,14); line(c,12,20,12,11); line(c,15,20,15,15); }
        else if (n.equals("adduser")) { c.drawCircle(9, 8, 3.5f, p); path.reset(); path.moveTo(3,20); path.quadTo(3,13.5f,9,13.5f); path.quadTo(15,13.5f,15,20); c.drawPath(path,p); line(c,19,5,19,11); line(c,16,8,22,8); }
        else if (n.equals("share")) { c.drawCircle(6, 12, 2.4f, p); c.drawCircle(18, 5.5f, 2.4f, p); c.drawCircle(18, 18.5f, 2.4f, p); line(c,8.2f,10.9f,15.8f,6.6f); line(c,8.2f,13.1f,15.8f,17.4f); }
        else if (n.equals("copy")) { rf.set(8,8,19,19); c.drawRoundRect(rf, 2, 2, p); poly(c, 5,15, 5,5, 15,5); }
        else if (n.equals("chev")) { poly(c, 9, 5, 16, 12, 9, 19); }
        else if (n.equals("seller")) { rf.set(6,4,20,8); c.drawRoundRect(rf,2,2,p); rf.set(3,10,17,14); c.drawRoundRect(rf,2,2,p); rf.set(7,16,21,20); c.drawRoundRect(rf,2,2,p); }
        else if (n.equals("wallet")) { rf.set(3,6,21,19); c.drawRoundRect(rf,3,3,p); poly(c, 3,10, 17,10); rf.set(15,12.5f,21,16.5f); c.drawRoundRect(rf,1.5f,1.5f,p); }
        else if (n.equals("shirt")) { closedPoly(c, 8,4, 3,8, 5.5f,11, 8,10, 8,20, 16,20, 16,10, 18.5f,11, 21,8, 16,4); }
        else if (n.equals("crown")) { closedPoly(c, 3,8, 7,12, 12,5, 17,12, 21,8, 19,19, 5,19); }
        else if (n.equals("svip")) { closedPoly(c, 4,10, 8,13, 12,6, 16,13, 20,10, 18,18, 6,18); line(c,5,21,19,21); }
        else if (n.equals("medal")) { c.drawCircle(12,14.5f,5.5f,p); poly(c,8,10,5,3,10,3,12,9); poly(c,16,10,19,3,14,3,12,9); }
        else if (n.equals("gift")) { rf.set(4,10,20,20); c.drawRect(rf,p); rf.set(3,7,21,10); c.drawRect(rf,p); line(c,12,7,12,20);
            // Each of the two cubic curves starts at (12,7) on the top edge of the box and loops
            // back to that edge, one on each side of x = 12.
            path.reset(); path.moveTo(12,7); path.cubicTo(9,2,5,4,8,7); c.drawPath(path,p);
            path.reset(); path.moveTo(12,7); path.cubicTo(15,2,19,4,16,7); c.drawPath(path,p); }
        else if (n.equals("store")) { closedPoly(c, 4,8, 20,8, 19,20, 5,20); path.reset(); path.moveTo(9,8); path.lineTo(9,6.5f); path.arcTo(new RectF(9,3.5f,15,9.5f),180,180); path.lineTo(15,8); c.drawPath(path,p); }
        else if (n.equals("globe")) { c.drawCircle(12,12,8.5f,p); line(c,3.5f,12,20.5f,12); rf.set(8,3.5f,16,20.5f); c.drawOval(rf,p); }
        else if (n.equals("badge")) { c.drawCircle(12,9,5.5f,p); poly(c,9,14,8,21,12,18.5f,16,21,15,14); }
        else if (n.equals("family")) { closedPoly(c, 12,3, 20,7, 19,15, 12,21, 5,15, 4,7); c.drawCircle(12,10.5f,2.2f,p); path.reset(); path.moveTo(8,16.5f); path.quadTo(12,13.5f,16,16.5f); c.drawPath(path,p); }
        else if (n.equals("cp")) { path.reset(); path.moveTo(12,20); path.cubicTo(5,14,3,10,3,7.5f); path.cubicTo(3,4.5f,8,3,12,7); path.cubicTo(16,3,21,4.5f,21,7.5f); path.cubicTo(21,10,19,14,12,20); c.drawPath(path,p); }
        else if (n.equals("gear")) { c.drawCircle(12,12,3.5f,p); c.drawCircle(12,12,7,p);
            // Draws eight spokes 45 degrees apart, running from radius 7 to 9.5 around (12,12). At
            // i = 2 the angle is π/2, giving a spoke from (12,19) to (12,21.5).
            for (int i=0;i<8;i++){ double a=i*Math.PI/4; line(c,(float)Math.cos(a)*7f+12f,(float)Math.sin(a)*7f+12f,(float)Math.cos(a)*9.5f+12f,(float)Math.sin(a)*9.5f+12f); } }
        else if (n.equals("power")) { line(c,12,3,12,11); path.reset(); path.arcTo(new RectF(5,5,19,19),-50,280); c.drawPath(path,p); }
        else if (n.equals("mic")) { rf.set(9,3,15,14); c.drawRoundRect(rf,3,3,p); path.reset(); path.arcTo(new RectF(5,4,19,18),180,-180); c.drawPath(path,p); line(c,12,18,12,21); }
        else if (n.equals("lock")) { rf.set(5,11,19,20); c.drawRoundRect(rf,2,2,p); path.reset(); path.moveTo(8,11); path.lineTo(8,8); path.arcTo(new RectF(8,4,16,12),180,180); path.lineTo(16,11); c.drawPath(path,p); }
        else if (n.equals("host")) { c.drawCircle(10.5f,10.5f,6.5f,p); line(c,15.5f,15.5f,21,21); }
        else if (n.equals("comment")) { closedPoly(c, 4,5, 20,5, 20,16, 10,16, 6,20, 6,16, 4,16); line(c,8,9.5f,16,9.5f); line(c,8,12.5f,13,12.5f); }
        else if (n.equals("like")) { closedPoly(c, 7,10, 7,20, 3,20, 3,10); path.reset(); path.moveTo(7,10); path.lineTo(11,3); path.cubicTo(12.7f,3,13.5f,4.3f,13,6); path.lineTo(12.3f,9); path.lineTo(19,9); path.cubicTo(20.5f,9,21.3f,10,21,11.3f); path.lineTo(19.7f,17.8f); path.cubicTo(19.4f,19,18.6f,20,17.5f,20); path.lineTo(7,20); c.drawPath(path,p); }
        else if (n.equals("users")) { c.drawCircle(9,8,3.2f,p); c.drawCircle(17,9,2.6f,p); path.reset(); path.moveTo(3,19); path.quadTo(3,13,9,13); path.quadTo(15,13,15,19); c.drawPath(path,p); path.reset(); path.moveTo(16,13.5f); path.quadTo(21,13.5f,21,18); c.drawPath(path,p); }
        else if (n.equals("bell")) { path.reset(); path.moveTo(6,17); path.lineTo(6,11); path.arcTo(new RectF(6,5,18,17),180,180); path.lineTo(18,17); path.lineTo(20,18.5f); path.lineTo(4,18.5f); path.close(); c.drawPath(path,p);
            // A second subpath draws a small curve just below the bell's base line at y = 21.
            path.reset(); path.moveTo(10.5f,21); path.quadTo(12,22.5f,13.5f,21); c.drawPath(path,p); }
        else if (n.equals("edit")) { closedPoly(c, 4,20, 8,20, 19,9, 15,5, 4,16); line(c,13.5f,6.5f,17.5f,10.5f); line(c,12,20,20,20); }
        else if (n.equals("tasks")) { rf.set(4,3,17,21); c.drawRoundRect(rf,2,2,p); line(c,8,8,13,8); line(c,8,12,13,12); line(c,8,16,11,16); line(c,17,15,21,11); }
        else if (n.equals("send")) { closedPoly(c, 3,11, 21,3, 14,21, 11,13); line(c,11,13,21,3); }
        else if (n.equals("smile")) { c.drawCircle(12,12,9,p); line(c,9,10,9,10.2f); line(c,15,10,15,10.2f); path.reset(); path.moveTo(8,14); path.quadTo(12,18,16,14); c.drawPath(path,p); }
        else if (n.equals("back")) { poly(c, 15, 5, 8, 12, 15, 19); }
        else if (n.equals("plus")) { line(c, 12, 5, 12, 19); line(c, 5, 12, 19, 12); }
        else if (n.equals("pencil")) { closedPoly(c, 4,20, 8,20, 19,9, 15,5, 4,16); line(c, 13.5f,6.5f, 17.5f,10.5f); }
        else if (n.equals("bars")) { p.setStyle(Paint.Style.FILL); rf.set(4,12,8,21); c.drawRoundRect(rf,1,1,p); rf.set(10,6,14,21); c.drawRoundRect(rf,1,1,p); rf.set(16,9,20,21); c.drawRoundRect(rf,1,1,p); }
        else if (n.equals("spk")) { closedPoly(c, 4,9, 4,15, 8,15, 13,19, 13,5, 8,9); path.reset(); path.moveTo(16,9); path.quadTo(19.5f,12,16,15); c.drawPath(path,p); }
        else if (n.equals("chat")) { closedPoly(c, 4,5, 20,5, 20,16, 9,16, 4,20); line(c,8.5f,10.5f,8.51f,10.5f); line(c,12,10.5f,12.01f,10.5f); line(c,15.5f,10.5f,15.51f,10.5f); }
        else if (n.equals("mail")) { rf.set(3,5,21,19); c.drawRoundRect(rf,2,2,p); poly(c, 3,7, 12,14, 21,7); }
        else if (n.equals("menu")) { line(c, 4, 7, 20, 7); line(c, 4, 12, 20, 12); line(c, 4, 17, 20, 17); }
        else if (n.equals("note")) { path.reset(); path.moveTo(9,18); path.lineTo(9,5); path.lineTo(20,3); path.lineTo(20,16); c.drawPath(path,p); c.drawCircle(6.5f,18,2.5f,p); c.drawCircle(17.5f,16,2.5f,p); }
        else if (n.equals("list")) { line(c,8,6,20,6); line(c,8,12,20,12); line(c,8,18,20,18); line(c,4,6,4.01f,6); line(c,4,12,4.01f,12); line(c,4,18,4.01f,18); }
        else if (n.equals("hide")) { line(c, 4, 12, 18, 12); poly(c, 13, 6, 19, 12, 13, 18); line(c, 21, 5, 21, 19); }
        // Undoes the scale set after save, returning the canvas to pixel units.
        c.restore();
    }

}
