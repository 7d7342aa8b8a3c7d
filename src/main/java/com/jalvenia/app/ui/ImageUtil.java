package com.jalvenia.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Lecture et compression des images et fichiers choisis par le membre. */
final class ImageUtil {
    private ImageUtil() {}

    /** Longest side of a compressed photo, in pixels. */
    private static final int MAX_SIDE = 1600;

    /** Octets JPEG de l'image, réduite à une taille raisonnable ; null si illisible. */
    static byte[] compress(Context ctx, Uri uri) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                BitmapFactory.decodeStream(in, null, o);
            }
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
            BitmapFactory.Options d = new BitmapFactory.Options();
            d.inSampleSize = sample;
            Bitmap bmp;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in, null, d);
            }
            if (bmp == null) return null;
            int w = bmp.getWidth(), h = bmp.getHeight(), big = Math.max(w, h);
            if (big > MAX_SIDE) {
                Bitmap s = Bitmap.createScaledBitmap(bmp, w * MAX_SIDE / big, h * MAX_SIDE / big, true);
                if (s != bmp) bmp.recycle();
                bmp = s;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            bmp.recycle();
            return out.toByteArray();
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** Octets du fichier ; tableau vide s'il dépasse max, null s'il est illisible. */
    static byte[] readAll(Context ctx, Uri uri, long max) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long total = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                if (total > max) return new byte[0];
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
