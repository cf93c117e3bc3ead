package com.lannodor.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class Dbg {
    static String dump(View v) { StringBuilder sb = new StringBuilder(); walk(v, sb, 0); return sb.toString(); }
    private static void walk(View v, StringBuilder sb, int d) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append("  ".repeat(Math.min(d, 20))).append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
        else if (!(v instanceof ViewGroup)) {}
        else if (d < 40 && v.getClass().getName().startsWith("com.lannodor")) sb.append("  ".repeat(Math.min(d, 20))).append('[').append(v.getClass().getSimpleName()).append("]\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), sb, d + 1);
    }
}
