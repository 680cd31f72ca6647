package com.oblaren.gbime.alph.dict;

import com.oblaren.gbime.alph.GBIme;
import com.oblaren.gbime.alph.fa.settings.Settings;

/**
 * Tells installed packages apart: language packs of this input method are named
 * com.oblaren.gbime.alph.<language>, the Chinese pack com.oblaren.gbime.zh.
 */
public class LanguagePackChecker {
    private static final String PACK_PREFIX = Settings.DEFAULT_PACKAGE_NAME + ".";
    private static final String CHINESE_PACK = "com.oblaren.gbime.zh";

    public static boolean isChineseLanguagePack(String pkg) {
        return pkg != null && (pkg.equals(CHINESE_PACK) || pkg.startsWith(CHINESE_PACK + "."));
    }

    public static boolean isLanguagePack(String pkg) {
        return pkg != null && pkg.startsWith(PACK_PREFIX);
    }

    /** The package of the running input method. */
    public static boolean isCurrentPackage(String pkg) {
        GBIme ime = GBIme.getInstance();
        return ime != null && ime.getPackageName().equals(pkg);
    }

    /** The main (English) input method's own package. */
    public static boolean belongsToMainIme(String pkg) {
        return Settings.DEFAULT_PACKAGE_NAME.equals(pkg);
    }
}
