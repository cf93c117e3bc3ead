/*
 * Full-screen dimmed overlay that shows one image fitted inside the view. show() starts loading
 * the given paths and raises the overlay above its siblings. A tap on the backdrop or on the image
 * hides it again and clears the image.
 */
package com.lannodor.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class NPhotoView extends FrameLayout {

    private final ImageView img;

    public NPhotoView(Context c) {
        super(c);
        setBackgroundColor(0xF0000000);
        setClickable(true);
        img = new ImageView(c);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(img, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new Close(this));
        img.setOnClickListener(new Close(this));
    }

    void show(String[] r2Paths) {
        // An empty or null path list leaves the overlay untouched, so it stays in whatever state
        // it was in.
        if (r2Paths == null || r2Paths.length == 0) return;
        img.setImageDrawable(null);
        img.setTag(null);
        NImg.load(img, r2Paths, 1600);
        setVisibility(VISIBLE);
        bringToFront();
    }

    void hideNow() {
        setVisibility(GONE);
        img.setImageDrawable(null);
        img.setTag(null);
    }

    /**
     * Always returns true, so the back press counts as handled even when the overlay is already
     * hidden.
     */
    boolean onBack() {
        hideNow();
        return true;
    }

    static final class Close implements View.OnClickListener {
        final NPhotoView v;
        Close(NPhotoView v) { this.v = v; }
        @Override public void onClick(View view) { v.hideNow(); }
    }
}
