/*
 * Turns the icon of the app Unity runs in, or any bitmap, into PNG bytes: the icon is looked up
 * through the activity that UnityToAndroid returns, drawn into a bitmap if needed, optionally
 * scaled, then compressed.
 */
package com.mobile.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/** 通用工具: the app's icon and bitmaps as bytes, for the thumbData of WeChat's share cards. */
public class CommonTools {

    /** Unity所在应用的图标 */
    public static Drawable GetAppIcon(){
        return UnityToAndroid.getActivity().getApplicationInfo().loadIcon(UnityToAndroid.getActivity().getPackageManager());
    }

    /** Drawable转Bitmap */
    public static Bitmap DrawableToBitmap(Drawable its_drawable){
        // A BitmapDrawable already holds a bitmap, which is returned as is; any other drawable is
        // painted onto a new ARGB_8888 bitmap of its intrinsic size.
        if(its_drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) its_drawable).getBitmap();
        Bitmap its_bitmap = Bitmap.createBitmap(its_drawable.getIntrinsicWidth(), its_drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas its_canvas = new Canvas(its_bitmap);
        // Bounds must be set before drawing, or the drawable paints into an empty rectangle.
        its_drawable.setBounds(0, 0, its_canvas.getWidth(), its_canvas.getHeight());
        its_drawable.draw(its_canvas);
        return its_bitmap;
    }

    /** Bitmap压缩为PNG字节 */
    public static byte[] BitmapToByte(Bitmap its_bitmap){
        ByteArrayOutputStream its_out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        its_bitmap.compress(Bitmap.CompressFormat.PNG, 100, its_out);
        return its_out.toByteArray();
    }

    /** Bitmap缩放到width x height后转PNG字节 */
    public static byte[] BitmapToByteAndSmall(Bitmap its_bitmap, int its_width, int its_height){
        // The true flag filters while scaling; a 64x48 bitmap with 16 and 12 yields a 16x12 PNG.
        return BitmapToByte(Bitmap.createScaledBitmap(its_bitmap, its_width, its_height, true));
    }
}
