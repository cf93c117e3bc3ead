/*
 * Builds the room's bottom bar as a horizontal row: speaker, mic and emoji circles, then a
 * stretching message field with a spacer of the same weight for support rooms, then mail, gift and
 * menu circles. Every tap goes to NRoomTop.Tap under a "bar:" id. apply() reads a JSON layout
 * string that sets visibility, padding, height and the page's mute defaults, and voice() can
 * override mute per icon. Both end in paintVoice(), which recolours the icons and re-checks mic
 * visibility against SeatCtl. inputOpen() and apply() share barShow and typing, so an open
 * keyboard hides the bar without losing its place.
 */
package com.lannodor.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Barra inferiore della stanza: speaker, mic (solo su seat), emoji, campo messaggio,
 * mail, regalo e menu. Il layout arriva come JSON in apply(); i tap vanno a NRoomTop.Tap ("bar:*").
 */
public class NRoomBar extends LinearLayout {
  final MainActivity act;
  private final NIcon spk, mic;
  private final TextView say;
  /** Spaziatore visibile solo nelle stanze di supporto, al posto del campo messaggio. */
  private final View spacer101;
  /** 🎙 mic: visibile solo su seat. */
  private FrameLayout micBox;
  private String last = "";

  private int jMic = -1, jSpk = -1, pageMo = 0, pageSo = 0;
  private FrameLayout emojiBox, mailBox, giftBox;
  private boolean barShow = false; // bar fuori pagina = GONE
  private boolean typing = false; // tastiera aperta: la bar resta INVISIBLE

  private final NGamepad game; // non usato (sempre null)
  public NRoomBar(Context c, MainActivity a) {
    super(c); act = a;
    NUi.init(c);
    setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL);
    setPadding(NUi.dp(12), NUi.dp(8), NUi.dp(12), NUi.dp(14));
    // 🔈/🎙: default bianco, rosso in mute (vedi paintVoice).
    spk = new NIcon(c, "spk", 0xFFFFFFFF, 22);
    mic = new NIcon(c, "mic", 0xFFFFFFFF, 22);
    // Index 0 and 1 reuse the spk and mic fields so paintVoice can recolour them; index 2 draws a
    // smile glyph but reports taps as "bar:emoji".
    String[] icons = {"spk", "mic", "emoji"};
    for (int i = 0; i < icons.length; i++) {
      FrameLayout b = circle(c, i == 0 ? spk : i == 1 ? mic : new NIcon(c, "smile", 0xFFFFFFFF, 22), 38, 22, icons[i]);
      b.setBackground(NUi.oval(0xB31E222E));
      if (i == 1) { micBox = b; micBox.setVisibility(GONE); } // mic: solo su seat
      if (i == 2) emojiBox = b;
      addView(b);
    }
    say = NUi.tv(c, "Say hi...", 15, 0xCCFFFFFF, false);
    say.setSingleLine(true);
    say.setGravity(Gravity.CENTER_VERTICAL);
    say.setPadding(NUi.dp(16), 0, NUi.dp(10), 0);
    GradientDrawable sr = new GradientDrawable(); sr.setColor(0xB31E222E);
    sr.setCornerRadius(NUi.dp(22)); say.setBackground(sr);
    say.setOnClickListener(new NRoomTop.Tap(a, "bar:chat"));
    // Zero width with weight 1 gives the field all space left by the fixed circles; spacer101 has
    // the same weight, so it fills that gap when the field is GONE.
    LayoutParams lp = new LayoutParams(0, NUi.dp(40), 1);
    lp.leftMargin = NUi.dp(4); lp.rightMargin = NUi.dp(4);
    addView(say, lp);
    spacer101 = new View(c);
    spacer101.setVisibility(GONE);
    addView(spacer101, new LayoutParams(0, 1, 1));
    mailBox = circle(c, new NIcon(c, "mail", 0xFFFFFFFF, 22), 38, 22, "mail");
    mailBox.setBackground(NUi.oval(0xB31E222E));
    addView(mailBox);
    TextView gift = NUi.tv(c, "🎁", 24, 0xFFFFFFFF, false);
    gift.setGravity(Gravity.CENTER);
    // Box and glyph are both 46 dp, so the emoji fills the whole circle, unlike the 22 dp glyphs
    // in 38 dp boxes.
    giftBox = circle(c, gift, 46, 46, "gift");
    GradientDrawable g = new GradientDrawable();
    g.setShape(GradientDrawable.OVAL); g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    g.setGradientCenter(0.35f, 0.3f); g.setGradientRadius(NUi.dp(40));
    g.setColors(new int[]{0xFFFFC46B, 0xFFFF7A3D, 0xFFC2185B});
    g.setStroke(NUi.dp(2), 0xFFFFD27A);
    giftBox.setBackground(g);
    addView(giftBox);
    FrameLayout pkt = circle(c, new NIcon(c, "menu", 0xFFFFFFFF, 22), 38, 22, "packet");
    pkt.setBackground(NUi.oval(0xB31E222E));
    addView(pkt);
    game = null;
  }

  /**
   * Centres the glyph in an icon-dp square inside a dp-sized box with 2.5 dp side margins; the
   * click id becomes "bar:" plus id, so "gift" gives "bar:gift".
   */
  private FrameLayout circle(Context c, View glyph, int dp, int icon, String id) {
    FrameLayout f = new FrameLayout(c);
    f.addView(glyph, new FrameLayout.LayoutParams(NUi.dp(icon), NUi.dp(icon), Gravity.CENTER));
    f.setOnClickListener(new NRoomTop.Tap(act, "bar:" + id));
    LayoutParams lp = new LayoutParams(NUi.dp(dp), NUi.dp(dp));
    lp.leftMargin = NUi.dp(2.5f); lp.rightMargin = NUi.dp(2.5f);
    f.setLayoutParams(lp);
    return f;
  }

  /** Stato mute di mic/speaker; un valore negativo lascia decidere al JSON della pagina. */
  public void voice(int mo, int so) {
    jMic = mo; jSpk = so;
    paintVoice();
  }

  private void paintVoice() {
    // A non-negative value from voice() wins and is inverted, since there 1 means on: voice(1, 0)
    // paints the mic white and the speaker red. Otherwise the page value is used as is, where 1
    // means muted.
    int s = jSpk >= 0 ? (jSpk == 1 ? 0 : 1) : pageSo;
    int m = jMic >= 0 ? (jMic == 1 ? 0 : 1) : pageMo;
    spk.set("spk", s == 1 ? 0xFFFF6A6A : 0xFFFFFFFF); // muted → rosso
    mic.set("mic", m == 1 ? 0xFFFF6A6A : 0xFFFFFFFF); // muted → rosso
    seatVis(); // 🎙 segue anche il cambio seat
  }

  /** 🎙 mic visibile solo su seat. */
  void seatVis() {
    if (micBox == null) return;
    // 8 and 0 are View.GONE and View.VISIBLE; any exception from SeatCtl keeps the mic hidden, and
    // the setter runs only when the state changes.
    int want = 8; // default: senza seat noto il mic non si mostra
    try { if (SeatCtl.mySeat() > 0) want = 0; } catch (Throwable e) {}
    if (micBox.getVisibility() != want) micBox.setVisibility(want);
  }

  /** Tastiera aperta → bar invisibile; alla chiusura ricompare se la pagina la mostra. */
  void inputOpen(boolean open) {
    typing = open;
    // INVISIBLE rather than GONE keeps the bar's space in the parent; on close it is restored only
    // if apply() last read show true and the bar is still INVISIBLE.
    if (open) { if (getVisibility() == VISIBLE) setVisibility(INVISIBLE); }
    else if (barShow && getVisibility() == INVISIBLE) setVisibility(VISIBLE);
  }

  public void apply(String lay) {
    // Support-room visibility is refreshed on every call, before the duplicate check, so a room
    // change applies even when the layout string is unchanged.
    boolean special = NSupport101Bar.isSupportRoom();
    if (say != null) say.setVisibility(special ? GONE : VISIBLE);
    if (emojiBox != null) emojiBox.setVisibility(special ? GONE : VISIBLE);
    if (mailBox != null) mailBox.setVisibility(special ? GONE : VISIBLE);
    if (giftBox != null) giftBox.setVisibility(special ? GONE : VISIBLE);
    if (spacer101 != null) spacer101.setVisibility(special ? VISIBLE : GONE);
    // last is stored before parsing, so an identical string is skipped later even if it failed to
    // parse; a parse error leaves the bar and barShow as they were.
    if (lay == null || lay.equals(last)) return;
    last = lay;
    try {
      JSONObject L = new JSONObject(lay);
      barShow = L.optBoolean("show", false);
      // A hidden page returns before padding, height and mute are read, so pageSo and pageMo keep
      // their previous values.
      if (!barShow) { setVisibility(GONE); return; }
      setPadding(NUi.dp((float) L.optDouble("pl", 12)), NUi.dp((float) L.optDouble("pt", 8)),
          NUi.dp((float) L.optDouble("pr", 12)), NUi.dp((float) L.optDouble("pb", 14)));
      ViewGroup.LayoutParams blp = getLayoutParams();
      if (blp != null) {
        // Altezza in dp; h <= 0 → WRAP_CONTENT.
        int hDp = (int) L.optDouble("h", 66);
        blp.height = hDp > 0 ? NUi.dp(hDp) : ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(blp);
      }
      // Mute della pagina: usato quando voice() non ha fissato lo stato.
      pageSo = L.optInt("so", 0);
      pageMo = L.optInt("mo", 0);
      paintVoice();
      setVisibility(typing ? INVISIBLE : VISIBLE); // a tastiera aperta resta assente (ricompare dopo la chiusura)
    } catch (Exception ignored) {}
  }

  /** Gamepad disegnato su canvas (griglia 64x64 scalata sulla larghezza), oscilla quando visibile. */
  static class NGamepad extends View {
    private ObjectAnimator wig;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path body = new Path();
    private final RectF rf = new RectF();

    NGamepad(Context c) {
      super(c);
      // In grid units the outline starts at (8,41), curves up to the top edge at y 24, crosses to
      // (56,41), drops to the right grip's bottom at (48,54), runs in to (39,48) and (25,48), then
      // down to the left grip at (16,54) and back up.
      body.moveTo(8f, 41f);
      body.rCubicTo(0f, -10f, 6f, -17f, 16f, -17f);
      body.rLineTo(16f, 0f);
      body.rCubicTo(10f, 0f, 16f, 7f, 16f, 17f);
      body.rCubicTo(0f, 8f, -3f, 13f, -8f, 13f);
      body.rCubicTo(-4f, 0f, -6f, -3f, -9f, -6f);
      body.lineTo(25f, 48f);
      body.rCubicTo(-3f, 3f, -5f, 6f, -9f, 6f);
      body.rCubicTo(-5f, 0f, -8f, -5f, -8f, -13f);
      body.close();
    }

    @Override
    public void onVisibilityAggregated(boolean visible) {
      super.onVisibilityAggregated(visible);
      if (visible) {
        if (wig == null) {
          setPivotX(getWidth() * 0.5f);
          wig = ObjectAnimator.ofFloat(this, "rotation", -4f, 4f);
          wig.setDuration(1800L);
          wig.setRepeatCount(ObjectAnimator.INFINITE);
          wig.setRepeatMode(ObjectAnimator.REVERSE);
          wig.start();
          AnimLife.bind(wig);
        }
      } else if (wig != null) {
        wig.cancel();
        wig = null;
        setRotation(0f);
      }
    }

    @Override
    protected void onDraw(Canvas cv) {
      // Everything is drawn on a 64-unit grid scaled by width only: a 128 px wide view gives k =
      // 2, and the height does not affect the scale.
      float k = getWidth() / 64f;
      cv.save();
      cv.scale(k, k);
      p.setStyle(Paint.Style.FILL);
      // Clearing the shader first keeps each frame independent of the state the shared Paint had
      // after the previous draw.
      p.setShader(null);
      // ombra
      p.setColor(0x59000000);
      rf.set(13f, 55.5f, 51f, 61.5f);
      cv.drawOval(rf, p);
      // tasti dorsali
      p.setColor(0xFFF8C43A);
      rf.set(13f, 17f, 27f, 24f);
      cv.drawRoundRect(rf, 3.5f, 3.5f, p);
      rf.set(37f, 17f, 51f, 24f);
      cv.drawRoundRect(rf, 3.5f, 3.5f, p);
      // bordo inferiore scuro
      cv.save();
      // The body is drawn twice: this dark copy 2.2 units lower, then the gradient body on top, so
      // only the lower strip of the dark copy shows as a rim.
      cv.translate(0f, 2.2f);
      p.setColor(0xFF1D0C7A);
      cv.drawPath(body, p);
      cv.restore();
      // corpo
      p.setShader(new LinearGradient(0f, 24f, 0f, 54f, new int[]{0xFF9A7BFF, 0xFF5B3DF0, 0xFF3418B8},
          new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
      // The gradient runs from y 24 to 54, the top and bottom of the body path, so its three stops
      // span exactly the body's height.
      cv.drawPath(body, p);
      p.setShader(null);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(1.6f);
      p.setStrokeJoin(Paint.Join.ROUND);
      p.setColor(0xFFE9E2FF);
      cv.drawPath(body, p);
      // croce direzionale
      p.setStyle(Paint.Style.FILL);
      p.setColor(0xFFFFFFFF);
      // Two crossing rounded rectangles, both centred at (19.2,40), form the direction cross.
      rf.set(16.6f, 33f, 21.8f, 47f);
      cv.drawRoundRect(rf, 1.8f, 1.8f, p);
      rf.set(12.2f, 37.4f, 26.2f, 42.6f);
      cv.drawRoundRect(rf, 1.8f, 1.8f, p);
      // quattro pulsanti
      float[][] pos = {{46f, 33.4f}, {51f, 39f}, {46f, 44.6f}, {41f, 39f}};
      int[] cols = {0xFFFFD23F, 0xFFFF4D5E, 0xFF35D96B, 0xFF37B7FF};
      for (int i = 0; i < 4; i++) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(cols[i]);
        cv.drawCircle(pos[i][0], pos[i][1], 3.1f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0.9f);
        p.setColor(0xFFFFFFFF);
        cv.drawCircle(pos[i][0], pos[i][1], 3.1f, p);
      }
      // select/start
      p.setStyle(Paint.Style.FILL);
      p.setColor(0xFFE9E2FF);
      cv.drawCircle(28.6f, 40f, 1.3f, p);
      cv.drawCircle(35.4f, 40f, 1.3f, p);
      // scintilla
      p.setColor(0xFFFFF6B0);
      // The eight points alternate between outer tips and inner corners around (55,13.2) to form a
      // four-pointed spark; the path is rebuilt on every draw.
      Path star = new Path();
      star.moveTo(55f, 9f);
      star.lineTo(56.2f, 12f);
      star.lineTo(59.2f, 13.2f);
      star.lineTo(56.2f, 14.4f);
      star.lineTo(55f, 17.4f);
      star.lineTo(53.8f, 14.4f);
      star.lineTo(50.8f, 13.2f);
      star.lineTo(53.8f, 12f);
      star.close();
      cv.drawPath(star, p);
      // Pairs with the first save(), undoing the grid scaling before the canvas goes back to the
      // caller.
      cv.restore();
    }
  }

}
