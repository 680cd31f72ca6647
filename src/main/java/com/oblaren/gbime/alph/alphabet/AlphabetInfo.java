package com.oblaren.gbime.alph.alphabet;

import android.content.Context;

/**
 * One language as its language file describes it. Callers read one value under several names
 * (iso name or language code or key; full name or name or display name; ...): each getter below
 * says which value it returns.
 */
public class AlphabetInfo {
    private int id;
    private int xmlId;
    private String shotName;
    private String fullName;
    private int dict;
    private String isoName;
    private boolean spaceMode = true;
    private boolean upperLower = true;
    private boolean rightLeft;
    private String alphClass;
    private String packageName;
    private Context packageContext;

    public void setId(int id) {
        this.id = id;
    }

    public void setXmlId(int xmlId) {
        this.xmlId = xmlId;
    }

    public void setShotName(String shotName) {
        this.shotName = shotName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setDict(int dict) {
        this.dict = dict;
    }

    public void setIsoName(String isoName) {
        this.isoName = isoName;
    }

    public void setSpaceMode(boolean spaceMode) {
        this.spaceMode = spaceMode;
    }

    public void setUpperLower(boolean upperLower) {
        this.upperLower = upperLower;
    }

    public void setRightLeft(boolean rightLeft) {
        this.rightLeft = rightLeft;
    }

    public void setAlphClass(String alphClass) {
        this.alphClass = alphClass;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageContext(Context packageContext) {
        this.packageContext = packageContext;
    }

    /** Engine language id (the id attribute). */
    public int getId() {
        return id;
    }

    public int getLanguageId() {
        return id;
    }

    /** The language id again: the engine is started with it. */
    public int getDictPath() {
        return id;
    }

    /** Raw resource of the dictionary (the dict attribute). */
    public int getDictResId() {
        return dict;
    }

    public int getXmlId() {
        return xmlId;
    }

    /** Package of a language pack, null for the app's own languages. */
    public String getPackageName() {
        return packageName;
    }

    public String getPackage() {
        return packageName;
    }

    public Context getPackageContext() {
        return packageContext;
    }

    /** iso-name, e.g. "en" or "fa". */
    public String getIsoName() {
        return isoName;
    }

    public String getLanguageCode() {
        return isoName;
    }

    /** Settings key of the language: its iso name. */
    public String getKey() {
        return isoName;
    }

    /** shot-name, e.g. "EN". */
    public String getShotName() {
        return shotName;
    }

    public String getShortName() {
        return shotName;
    }

    /** full-name, e.g. "English". */
    public String getFullName() {
        return fullName;
    }

    public String getName() {
        return fullName;
    }

    public String getDisplayName() {
        return fullName;
    }

    /** alph-class, e.g. "latin". */
    public String getType() {
        return alphClass;
    }

    /** is-upper-lower: the language has upper and lower case. */
    public boolean hasUpperCase() {
        return upperLower;
    }

    /** Cased letters are drawn a little smaller while shifted. */
    public boolean isAutoScale() {
        return upperLower;
    }

    /** is-right-left. */
    public boolean isRightToLeft() {
        return rightLeft;
    }

    public boolean isRtl() {
        return rightLeft;
    }

    /** Two infos are one language when package and language file agree. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlphabetInfo)) {
            return false;
        }
        AlphabetInfo other = (AlphabetInfo) o;
        return xmlId == other.xmlId && id == other.id
                && (packageName == null ? other.packageName == null : packageName.equals(other.packageName));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * xmlId + id) + (packageName == null ? 0 : packageName.hashCode());
    }
}
