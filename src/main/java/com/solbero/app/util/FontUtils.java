/*
 * Loads one Roboto typeface from the app's assets and applies it to every TextView under a root
 * view, walking the tree depth first. Buttons and edit fields are TextViews too, so they change as
 * well.
 */
package com.solbero.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {

    /**
     * Sets the asset font fonts/Roboto-Regular.ttf on every TextView of the tree, keeping each
     * view's style.
     */
    public static void setRobotoFont(Context context, ViewGroup root) {
        Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        setFont(root, roboto);
    }

    private static void setFont(View view, Typeface typeface) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            Typeface old = tv.getTypeface();
            // A view with no typeface yet is treated as normal style; otherwise its bold or italic
            // style carries over to the new face.
            tv.setTypeface(typeface, old == null ? Typeface.NORMAL : old.getStyle());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i), typeface);
            }
        }
    }
}
