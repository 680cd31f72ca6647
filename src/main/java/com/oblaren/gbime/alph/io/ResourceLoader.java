package com.oblaren.gbime.alph.io;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw resources (dictionaries) whole.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    /** The raw resource's bytes, or null when it is missing or unreadable. */
    public static byte[] readResource(Resources res, int resId) {
        if (res == null || resId == 0) {
            return null;
        }
        try (InputStream in = res.openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Resources.NotFoundException | IOException e) {
            return null;
        }
    }
}
