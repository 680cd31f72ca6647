package com.oblaren.gbime.alph.io;

import android.content.res.Resources;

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
        InputStream in = null;
        try {
            in = res.openRawResource(resId);
            return DictFileIo.readAll(in);
        } catch (Resources.NotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            DictFileIo.close(in);
        }
    }
}
