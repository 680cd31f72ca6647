/*
 * Keeps process-wide byte-array caches. User dictionaries are keyed by decimal id string, loaded
 * from "<id>.udb" files in the app's private "userdict" directory or created empty, and written
 * back by saveAll. Read-only language dictionary resources and a default raw resource share a
 * second cache. ensureDir sets the directory path that file reads and writes depend on.
 */
package com.oblaren.gbime.alph.dict;

import android.content.Context;
import android.content.res.Resources;

import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.R;
import com.oblaren.gbime.alph.alphabet.AlphabetInfo;
import com.oblaren.gbime.alph.io.DictFileIo;
import com.oblaren.gbime.alph.io.ResourceLoader;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UserDictCache {

    /**
     * Maps a dictionary id string to user dictionary bytes. No entry is removed anywhere here, so
     * every loaded dictionary stays cached and is saved again.
     */
    private static Map dictCache;
    /**
     * Shared by getResourceData and getDefaultData. The default data sits under the key "65534".
     */
    private static Map resourceCache;
    private static Map syncCache;

    private static String dirPath;
   
    static {
        resourceCache = Collections.synchronizedMap(new HashMap());
        syncCache = Collections.synchronizedMap(new ConcurrentHashMap());
        dictCache = Collections.synchronizedMap(new HashMap());
    }

    /**
     * Stops at the first failed write and returns false, leaving the remaining dictionaries
     * unsaved.
     */
    public static boolean saveAll() {
        for (final String idString : (Set<String>) dictCache.keySet()) {
            final byte[] dictData = (byte[]) dictCache.get(idString);

            final boolean result = DictFileIo.writeFile(getFilePath(Integer
                    .parseInt(idString)), dictData);

            if (!result) {
                return false;
            }
        }

        return true;
    }

    /**
     * Must run before getDict or saveAll, because getFilePath uses dirPath.
     */
    public static boolean ensureDir(final Context context) {
        // The path is recomputed on every call, and Context.getDir creates the directory if
        // needed.
        dirPath = context.getDir("userdict", Context.MODE_PRIVATE).getPath();

        final File dir = new File(dirPath);

        if (dir.exists()) {
            return true;
        }

        return dir.mkdirs();
    }

    /**
     * The cached array itself is returned, so edits made by the caller are what saveAll later
     * writes.
     */
    public static byte[] getDict(final int dictId) {
        final String idString = String.valueOf(dictId);
        byte[] dictData = (byte[]) dictCache.get(idString);

        if (dictData == null) {
            dictData = DictFileIo.readFile(getFilePath(dictId));

            // No stored dictionary yet: start with an empty buffer.
            if (dictData == null) {
                // 0x40000 is 262144 bytes. The new buffer is cached, so saveAll writes it even if
                // it was never changed.
                dictData = new byte[0x40000];
            }

            if (dictData != null) {
                dictCache.put(idString, dictData);
            }
        }

        return dictData;
    }

    /**
     * Returns null when the language has no dictionary resource (resId 0). A failed read is not
     * cached, so the next call tries again.
     */
    public static byte[] getResourceData(final int id, final Resources res) {
        
        final String idString = String.valueOf(id);
        byte[] data = (byte[]) resourceCache.get(idString);
        
        if (data == null) {
            final AlphabetInfo alphabetInfo = InputMethodConfigLoader
                    .getLanguageById(id);
            final int resId = alphabetInfo.getDictResId();
            
            if (resId == 0) {
                return null;
            }
            
            data = ResourceLoader.readResource(InputMethodConfigLoader
                    .getLanguageContext(alphabetInfo).getResources(), resId);
            
            if (data != null) {
                resourceCache.put(idString, data);
            }

        }

        return data;
    }

    /**
     * Reads R.raw.handwrite once and then serves it from resourceCache.
     */
    public static byte[] getDefaultData(final Resources res) {
        
        final String idString = String.valueOf(65534);
        byte[] data = (byte[]) resourceCache.get(idString);
        
        if (data == null) {
            data = ResourceLoader.readResource(res, R.raw.handwrite);
            
            if (data != null) {
                resourceCache.put(idString, data);
            }
        }

        return data;
    }


    private static String getFilePath(final int dictId) {
        // Id 3 gives dirPath + "/3.udb".
        return dirPath + File.separator + dictId + ".udb";
    }

}
