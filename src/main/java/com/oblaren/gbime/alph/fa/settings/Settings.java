/*
 * Keeps the keyboard's preferences in static fields. The first getInstance builds an object whose
 * constructor derives the default language from the package name and loads every value from
 * SharedPreferences. After that, static getters and setters work on memory only, until writeBack
 * commits all of them in one edit. getInstance and releaseInstance count holders, and the instance
 * is cleared when the count returns to zero, so the next getInstance reloads. Enabled languages
 * are a comma-terminated list of iso names, and per-language keyboard types are "iso:type,"
 * entries looked up through KeyboardSwitcher's current language.
 */
package com.oblaren.gbime.alph.fa.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.oblaren.gbime.alph.KeyboardView;
import com.oblaren.gbime.alph.KeyboardSwitcher;
import com.oblaren.gbime.alph.InputMethodConfigLoader;
import com.oblaren.gbime.alph.UsageTracker;
import com.oblaren.gbime.alph.alphabet.AlphabetInfo;
import com.oblaren.gbime.alph.alphabet.AlphabetKeyboard;
import com.oblaren.gbime.alph.fa.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is static, so all callers share one copy of the values; the object itself only marks
 * that loading has run.
 */
public final class Settings {
	/**
	 * A package name equal to this, ignoring case, gives the default language "en"; any other
	 * package name is turned into an iso name by getIsoName.
	 */
	public static final  String    DEFAULT_PACKAGE_NAME                 = "com.oblaren.gbime.alph";   

	public final static String 		CONFS_IMTYPE_KEY 					= "IMType";
	public final static String 		CONFS_KEYBOARDTYPE_KEY 				= "KeyboardType";
	public final static String		CONFS_ENABLE_KEYSOUND_KEY			= "EnableSound";
	public final static String 		CONFS_ENABLE_VIBRATE_KEY	  		= "EnableVibrate";
	public final static String		CONFS_KEYSOUND_KEY 					= "Sound";
	public final static String		CONFS_KEYSOUND_SYSTEM_KEY 			= "SoundSystem";
	public final static String 		CONFS_VIBRATE_KEY 					= "Vibrate";
	public final static String		CONFS_SHOW_KEY_PREVIEW				= "KeyPreView";
	public static final String 		CONFS_KEY_LONGPRESS_TIME            = "KeyLongPressTime";
	/**
	 * These key strings name values already stored on devices, so changing one makes loadSettings
	 * fall back to its default for that value.
	 */
	public static final String 		CONFS_PORT_KEYBOARD_SCALE_HEIGHT 	= "PortKeyboardSacleHeight";
	public static final String 		CONFS_LAND_KEYBOARD_SCALE_HEIGHT 	= "LandKeyboardSacleHeight";
	public static final String 		CONFS_PORT_KEYBOARD_SCALE_WIDTH 	= "PortKeyboardSacleWidth";
	public static final String 		CONFS_LAND_KEYBOARD_SCALE_WIDTH 	= "LandKeyboardSacleWidth";
	public static final String		CONFS_ENGAUTOSPACE_KEY				= "EngAutoSpace";
	public static final String 		CONFS_AUTO_CORRECTION_KEY 			= "AutoCorrection";						//自动纠正
	public static final String 		CONFS_DOUBLE_SPACE         			= "DoubleSpace";
	public static final String  	CONFS_PREDICTION                   	= "Prediction";
	public static final String  	CONFS_ASSOCIATE                   	= "Associate";
	public static final String  	CONFS_AUTO_UDPATE                  	= "AutoUpdate";
	public static final String  	CONFS_UPATE_CYCLE                  	= "UpdateCycle"; 
	public static final String  	CONFS_LAST_UPDATE_TIME              = "lastUpdateTime"; 
	public final static String 		CONFS_AR_R2L_CANDIDATES_KEY 		= "ArR2LCandidates";
	public final static String 		CONFS_AR_R2L_KEYBOARD_KEY 			= "ArKeyboardType";
	public final static String 		CONFS_LATIN_KEYBOARDTYPE_KEY 		= "LatinKeyboardType";
	public final static String 		CONFS_SKIN_KEY 						= "SkinName";
	
	/** languages open to the keyboard */
	public final static String 		CONFS_LANGUAGES 					= "languages";
	public static final String 		CONFS2_IM = "inputMethod";
	
	/** 我的语言 */
	public static final String 		CONFS2_MY_LANG = "myLanguage";
	/** 当前语言 */
	public static final String 		CONFS2_CURR_LANG = "currLanguage";
	/** 最近一次输入模式 */
	public static final String 		CONFS2_INPUT_MODE = "inputMode";
	/** 自定义特殊符号  */
	public static final String 		CONFS2_CUSTOM_SYMBOL = "customSymbol";
	/** 自定义特殊符号显示  */
	public static final String 		CONFS2_CUSTOM_SYMBOL_DISPLAY = "customSymbolDisplay";
	
	private static String myLanguage;
	private static String currLanguage;
	
	/**
	 * These initial values hold only until loadSettings, whose defaults differ in places: the
	 * portrait height reads 1 and doubleSpace reads false when nothing is stored.
	 */
	private static int    portKeyboardSacleHeight    									  = 0; 
	private static int    landKeyboardSacleHeight    									  = 0;
	private static int    portKeyboardSacleWidth    									  = 100; 
	private static int    landKeyboardSacleWidth    									  = 100;
	private static String skinType;
	private static boolean keyboardR2LAr;
	private static boolean candidatesR2LAr;
	private static boolean doubleSpace														 = true;
	private static boolean prediction 														 = true;
	private static boolean associate 														 = true;
	/**
	 * The setters for sound and vibration levels do not clamp to these bounds.
	 */
	public static final int MAX_SOUND														 = 4;
	public static final int MAX_VIBRATE														 = 4;
	private static boolean autoUpdate 														 = true;
	private static int     updateCycle 														 = 30;
	private static Settings           instance            									 = null;
	/**
	 * Counts getInstance calls not yet matched by releaseInstance.
	 */
	private static int                instanceCount       									 = 0;
	/**
	 * Both stay null until the first getInstance, so the orientation-based scale methods and
	 * setAllEnabledLanguages need a prior getInstance.
	 */
	private static SharedPreferences  preferences 											 = null;
	private static Context            context             									 = null;	
	private static int keySound																 = 0;
	private static int vibrate																 = 0;
	private static boolean soundSystem														 = false;
	private static boolean keySoundEnabled													 = false;
	private	static boolean	vibrateEnabled													 = false;
	private static boolean showKeyPreview;
	/**
	 * Entries of the form iso name, colon, type, comma, e.g. "fa:A,en:B,"; read and rewritten by
	 * getKeyboardType and setKeyboardType.
	 */
	private static String keyboardTypes;
	/**
	 * Caches the last type returned or set; getKeyboardType recomputes it on every call.
	 */
	private static String currKeyboardType;
	
	/**判断指定语言是否键盘的语言*/
	public static boolean isLanguageEnabled(String isoName) {
		// The match is against whole entries of the comma-terminated list, ignoring case as the
		// loader does, so "fa" matches "en,FA," but not "en,fa_IR,". It needs languages to be
		// non-null, which means the settings must already be loaded.
		boolean enabled = false;
		// The leading comma lets the first entry match the same ",name," pattern as the others:
		// "en,fa," becomes ",en,fa,".
		String list = ("," + languages).toLowerCase();
		
		if(InputMethodConfigLoader.findLanguage(isoName) != null) {
			//如果能找到语言资源，则支持
			enabled = list.contains("," + isoName.toLowerCase() + ",");
		}
		else {
			// Without a resource for the full name, only the part before the first underscore is
			// checked, so "de_DE" counts as enabled when ",de," is in the list; pos > 0 keeps a
			// name that begins with an underscore whole.
			int pos = isoName.indexOf('_');
			String defaultIsoName = isoName;
			if (pos > 0) {
				defaultIsoName = isoName.substring(0, pos);
			}
			enabled = list.contains("," + defaultIsoName.toLowerCase() + ",");
		}
		
		return enabled;
	}
	
	private static int keyLongPressTime;  //长按毫秒
	private static String languages;                            //打开的所有语言
	
	public static boolean enableKeySound(){
		return keySoundEnabled;
	}
	
	public static boolean enableVibrate(){
		return vibrateEnabled;
	}
	
	public static String getCurrLanguage() {
		return currLanguage;
	}
	
	private static String customSymbol;
	/** 获取自定义特殊符号  */
	public static String getCustomSymbol() {
		return customSymbol;
	}
	
	private static String customSymbolDisplay;
	/** 获取自定义特殊符号显示  */
	public static String getCustomSymbolDisplay() {
		return customSymbolDisplay;
	}
	
	/** 获取默认语言的全名 */
	public static String getDefaultFullName() {
		// Scans the loader's languages for the default iso name, ignoring case; "English" is
		// returned when no loaded language has that name.
		ArrayList<AlphabetInfo> langs = InputMethodConfigLoader.getLanguages();
		for(AlphabetInfo lang : langs) {
			if(getDefaultIsoName().equalsIgnoreCase(lang.getIsoName())) {
				return lang.getFullName();
			}
		}
		return "English";
	}
	
	private static String defaultIsoName;
	/** 获取默认语言的 iso 名 */
	public static String getDefaultIsoName() {
		return defaultIsoName;
	}
	
	private static String keyboardTypeLatin;
	private static boolean autoCorrection;
	private static String inputMethod;
	private static boolean engAutoSpace;
	
	private static boolean autoHiddenCandidate														 = false;   //是否自动隐藏候选词条
	
	
	public static boolean isAutoHiddenCandidate() {
		return autoHiddenCandidate;
	}

	public static void setAutoHiddenCandidate(boolean autoHiddenCandidate) {
		Settings.autoHiddenCandidate = autoHiddenCandidate;
	}
	
	public static boolean getEngAutoSpace() {
		return engAutoSpace;
	}
	
	public static int getKeyLongPressTime(){
		return keyLongPressTime;
	}
	/**
	 * Yields 0 while sound is disabled, even if a level is stored; getKeySoundNotCheck returns the
	 * stored level either way.
	 */
	public static int getKeySound(){
		if(!enableKeySound())
			return 0;
		return keySound;
	}
	public static int getKeySoundNotCheck(){
		return keySound;
	}
	
	
	public static int getKeyboardSacleHeight() {
		// Every orientation other than portrait, including undefined, uses the landscape value;
		// the scale setters below choose the same way.
		int orientation = context.getResources().getConfiguration().orientation;
		boolean oriPort = orientation == Configuration.ORIENTATION_PORTRAIT;
		if (oriPort) {
			return getPortKeyboardSacleHeight();
		}else {
			return getLandKeyboardSacleHeight();
		}
	}
	
	public static int getKeyboardSacleWidth() {
		int orientation = context.getResources().getConfiguration().orientation;
		boolean oriPort = orientation == Configuration.ORIENTATION_PORTRAIT;
		if (oriPort) {
			return getPortKeyboardSacleWidth();
		}else {
			return getLandKeyboardSacleWidth();
		}
	}
	
	public static String getKeyboardType() {
		// Finds the current language's entry and takes the text up to its comma: with "fa:A,en:B,"
		// and language "en", pos is 5, the comma is at 9, and the result is the substring from 8
		// to 9, "B".
		String curr = KeyboardSwitcher.getCurrentLang().getIsoName() + ":";
		int pos = keyboardTypes.indexOf(curr);
		if (pos >= 0) {
			int last = keyboardTypes.indexOf(",", pos);
			currKeyboardType = keyboardTypes.substring(pos + curr.length(), last);
		}
		
		// A missing or empty entry falls back to keyboardTypeLatin for Latin alphabets and to ""
		// for any other; the pos test comes first, so a null currKeyboardType is not dereferenced
		// when there is no entry.
		if (pos < 0 || currKeyboardType.equals("")) {
			AlphabetInfo ai = KeyboardSwitcher.getCurrentLang();
			if (AlphabetKeyboard.ALPH_LATIN.equals(ai.getType())) {
				currKeyboardType = keyboardTypeLatin;
			} else {
				currKeyboardType = "";
			}
		}
		
		// Logs the whole stored list at warning level on every call.
		Logger.logWarning("", "keyboard: " + keyboardTypes + " curr:  " + currKeyboardType);
		
		return currKeyboardType;
	}
	
	public static String getKeyboardTypeLatin() {
		return keyboardTypeLatin;
	}
	
	public static int getLandKeyboardSacleHeight() {
		return landKeyboardSacleHeight;
	}
	
	public static int getLandKeyboardSacleWidth() {
		return landKeyboardSacleWidth;
	}
	
	/** 获取打开的所有语言，格式为 a,b,c */
	public static String getLanguages() {
		return languages;
	}
	
	/** 获取打开的所有语言, 格式为[a][b][c] */
	public static String[] getLanguagesArray() {
		// Removing "zh," changes the stored list itself, not just the returned array, so a later
		// writeBack saves the list without it.
		if(languages.contains("zh"))
			languages = languages.replace("zh,", "");
		// split drops the trailing empty string, so "en,fa," gives two entries while "" gives one
		// empty entry.
		return languages.split(",");
	}
	
	private static long lastUpdateTime;
	public static long getLastUpdateTime() {
		return lastUpdateTime;
	}
	
	public static String getLocale() {
		// Returns the locale's toString form, such as "de_DE", when a context exists, and the
		// default iso name before one has been set.
		if(context != null)
			return context.getResources().getConfiguration().locale.toString();
		else
			return getDefaultIsoName();
	}
	
	/** 获取我的语言 */
	public static String getMyLanguage() {
		return myLanguage;
	}
	
	public static int getPortKeyboardSacleHeight() {
		return portKeyboardSacleHeight;
	}
	
	public static int getPortKeyboardSacleWidth() {
		return portKeyboardSacleWidth;
	}
	
	public static String getSkinType() {
		return skinType;
	}
	
	public static int getUpdateCycle() {
		return updateCycle;
	}
	public static int getVibrate(){
		if(!enableVibrate())
			return 0;
		return vibrate;
	}
	
	public static int getVibrateNotCheck(){
		return vibrate;
	}
	
	public static boolean isAssociate() {
		return associate;
	}
	
	public static boolean isAutoCorrection() {
		return autoCorrection;
	}

	public static boolean isAutoUpdate() {
		return autoUpdate;
	}
	
	public static boolean isCandidatesR2LAr() {
		return candidatesR2LAr;
	}
	
	public static boolean isDoubleSpace() {
		return doubleSpace;
	}
	
	public static boolean isKeyboardR2LAr() {
		return keyboardR2LAr;
	}
	
	public static boolean isPrediction() {
		return prediction;
	}
	
	public static boolean isShowKeyPreview(){
		return showKeyPreview;
	}
	
	public static boolean isSoundSystem(){
		return enableKeySound()&&soundSystem;
	}
	
	/**
	 * It writes the static preferences and context through this. It sets defaultIsoName before
	 * loadSettings, because loadSettings uses it as the default for myLanguage and for the
	 * locale-based language list.
	 */
	protected Settings(SharedPreferences  preferences,Context context) {
		this.preferences = preferences;
		this.context     = context;
		
		String packageName = context.getPackageName();
		// For example, "com.oblaren.gbime.alph.fa" yields "fa" through getIsoName.
		if (DEFAULT_PACKAGE_NAME.equalsIgnoreCase(packageName)) {
			defaultIsoName = "en";
		} else {
			defaultIsoName = getIsoName(packageName);
		}
		
		loadSettings();
	}
	
	/**
	 * Each call should match one earlier getInstance; when the count reaches zero the instance is
	 * dropped, so the next getInstance builds a new one and reloads every value from preferences.
	 */
	public static void releaseInstance() {
		instanceCount--;
		if (instanceCount == 0) {
			instance = null;
		}
	}
	
	/**
	 * 设置语言为本地安装的所有语言
	 */
	public static void setAllEnabledLanguages() {
		// Installed packages whose name contains "oblaren.gbime.alph." contribute their iso names.
		// The skip test is a substring check on the whole list, so a name contained in an enabled
		// one, such as "fa" inside "fa_AF,", is also skipped.
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		String isoName = "";
		String lang = getLanguages();
		StringBuilder sb = new StringBuilder();
		for (PackageInfo pi : packages) {
			String packageName = pi.packageName;
			// The trailing dot in the test leaves out "com.oblaren.gbime.alph" itself, which has
			// no suffix to read an iso name from.
			if (packageName.contains("oblaren.gbime.alph.")) {
				isoName = getIsoName(packageName);
				//排除默认语言和已经开启的语言
				if (getDefaultIsoName().equalsIgnoreCase(isoName) ||
							lang.contains(isoName)) continue;
				
				sb.append(isoName).append(",");
			}
		}
		// New names are appended after the current list, and setLanguages then reorders it; when
		// the list is empty and nothing new is found, the empty string makes setLanguages rebuild
		// the list from the locale.
		setLanguages(lang + sb.toString());	
	}
	
	public static void setAssociate(boolean value) {
		// Like the other tracked setters, this records a usage event only when the value actually
		// changes.
		if(associate != value) {
			associate = value;
			UsageTracker.recordEvent("set_association");
		}
	}
	
	public static void setAutoCorrection(boolean autoCorrection) {
		Settings.autoCorrection = autoCorrection;
	}
	
	public static void setAutoUpdate(boolean autoUpdate) {
		Settings.autoUpdate = autoUpdate;
	}
	
	public static void setCandidatesR2LAr(boolean candidatesR2LAr) {
		Settings.candidatesR2LAr = candidatesR2LAr;
	}
	
	/** 设置当前语言 */
	public static void setCurrLanguage(String currLanguage) {
		Settings.currLanguage = currLanguage;
	}
	
	/** 设置自定义特殊符号  */
	public static void setCustomSymbol(String customSymbol) {
		Settings.customSymbol = customSymbol;	
	}
	
	/** 设置自定义特殊符号显示  */
	public static void setCustomSymbolDisplay(String customSymbolDisplay) {
		Settings.customSymbolDisplay = customSymbolDisplay;	
	}
	
	public static void setDoubleSpace(boolean doubleSpace) {
		if(Settings.doubleSpace != doubleSpace) {
			Settings.doubleSpace = doubleSpace;
			UsageTracker.recordEvent("set_double_space");
		}
	}

	/**
	 * Turning sound on while system sound is off and the level is 0 sets level 2: setKeySound(2)
	 * stores 2 and calls back here with true, which changes nothing and now finds level 2, so the
	 * recursion stops after one step.
	 */
	public static void setEnableKeySound(boolean enable){
		if(keySoundEnabled != enable) {
			keySoundEnabled = enable;
			UsageTracker.recordEvent("turn_sound");
		}
		//选择有声，如果默认的声音还是无声，则默认声音设为2
		if(keySoundEnabled && !soundSystem && getKeySound() == 0)
			setKeySound(2);
	}
	
	/**
	 * Turning vibration on with level 0 sets level 2 through setVibrate, which calls back here
	 * once with no further change; unlike sound, there is no system case that skips this.
	 */
	public static void setEnableVibrate(boolean enable){
		if(vibrateEnabled != enable) {
			vibrateEnabled = enable;
			UsageTracker.recordEvent("turn_vibrator");
		}
		//选择有震动，如果默认的震动还是无震动，则默认震动设为2
		if(vibrateEnabled && getVibrate() == 0)
			setVibrate(2);
	}
	
	public static void setEngAutoSpace(boolean engAutoSpace) {
		if(Settings.engAutoSpace != engAutoSpace) {
			Settings.engAutoSpace=engAutoSpace;
			UsageTracker.recordEvent("set_auto_space");
		}
	}
	
	public static void setInputMethod(String inputMethod) {
		Settings.inputMethod = inputMethod;
	}
	
	public static void setKeyLongPressTime(int keyTime){
		keyLongPressTime 				= keyTime;
	}
	
	/**
	 * Level and switch stay in step: 0 turns sound off and any other level turns it on, so
	 * setKeySound(0) with sound enabled records two "turn_sound" events, one from
	 * setEnableKeySound and one here.
	 */
	public static void setKeySound(int keySound){
		if(Settings.keySound != keySound) {
			Settings.keySound               = keySound;
			if(Settings.keySound==0)
				setEnableKeySound(false);
			else
				setEnableKeySound(true);
			UsageTracker.recordEvent("turn_sound");
		}
	}
	
	public static void setKeyboardR2LAr(boolean keyboardR2LAr) {
		Settings.keyboardR2LAr = keyboardR2LAr;
	}
	
	/**
	 * Writes the portrait or landscape height depending on the current orientation, the same way
	 * getKeyboardSacleHeight reads it.
	 */
	public static void setKeyboardSacleHeight(int keyboardSacle) {
		int orientation = context.getResources().getConfiguration().orientation;
		boolean oriPort = orientation == Configuration.ORIENTATION_PORTRAIT;
		if (oriPort) {
			setPortKeyboardSacleHeight(keyboardSacle);
		}else {
			setLandKeyboardSacleHeight(keyboardSacle);
		}
	}
	
	public static void setKeyboardSacleWidth(int keyboardSacle) {
		int orientation = context.getResources().getConfiguration().orientation;
		boolean oriPort = orientation == Configuration.ORIENTATION_PORTRAIT;
		if (oriPort) {
			setPortKeyboardSacleWidth(keyboardSacle);
		}else {
			setLandKeyboardSacleWidth(keyboardSacle);
		}
	}
	
	/**
	 * Replaces only the current language's type and keeps the rest: with "fa:A,en:B," and language
	 * "en", type "C" gives "fa:A," + "en:C" + ",", that is "fa:A,en:C,"; a language with no entry
	 * gets "iso:type," appended.
	 */
	public static void setKeyboardType(String type) {
		String curr = KeyboardSwitcher.getCurrentLang().getIsoName() + ":";
		int pos = keyboardTypes.indexOf(curr);
		if (pos >= 0) {
			int last = keyboardTypes.indexOf(",", pos);
			keyboardTypes = keyboardTypes.substring(0, pos) + curr + type + keyboardTypes.substring(last);
		} else {
			keyboardTypes = keyboardTypes + curr + type + ','; 
		}
		currKeyboardType = type;
	}
	
	public static void setKeyboardTypeLatin(String keyboardTypeLatin) {
		Settings.keyboardTypeLatin = keyboardTypeLatin;
	}
	
	public static void setLandKeyboardSacleHeight(int keyboardSacle) {
		landKeyboardSacleHeight = keyboardSacle;
	}
	
	public static void setLandKeyboardSacleWidth(int keyboardSacle) {
		landKeyboardSacleWidth = keyboardSacle;
	}
	
	/** 设置语言为开启的语言*/
	public static void setLanguages(String languages){
		//相当于没有选择任何语言，本地化语言选中
		if(languages==null||languages.length()==0){
			// An empty list is stored before setLanguagesByLocal because that method reads the
			// field and appends to it.
			Settings.languages = "";
			setLanguagesByLocal();
			return;
		}
		
		// The default language, when it is a whole entry, is moved to the front. With default "fa",
		// "en,fa,de," becomes "fa,en,de,", and "en,fa_IR," stays as it is.
		String defaultIsoName = getDefaultIsoName();
		if (defaultIsoName != null && ("," + languages).contains("," + defaultIsoName + ",")) {
			defaultIsoName = defaultIsoName + ",";
			// Each whole ",default," entry is replaced by a single comma, then the leading comma
			// added for matching is dropped before the default is put in front.
			languages = ("," + languages).replace("," + defaultIsoName, ",").substring(1);
			languages = defaultIsoName + languages;
		}
		
		Settings.languages = languages;
	}

	/**默认选中本地语言，另加一个英文键盘*/
	public static void setLanguagesByLocal() {
		//本地化语言, iso
		String isoName = getLocale();
		
		//不能找到语言，只取第一个字段
		if(InputMethodConfigLoader.findLanguage(isoName) == null) {
			int pos = isoName.indexOf('_');
			if (pos > 0) {
				isoName = isoName.substring(0, pos);
			}
		}
		
		//本地化语言未开启时加入
		if (!isLanguageEnabled(isoName)) {
			// The count comes from getLanguagesArray, so it excludes "zh" and an empty list counts
			// as one. Below three, the list is rebuilt as default, "en", then the locale language when
			// it is neither: default "fa" with locale "de_DE" gives "fa,en,de,". At three or more,
			// the locale language is appended.
			int count = getLanguagesArray().length;
			// Both branches assign the field directly rather than through setLanguages, so
			// appending the locale language does not move the default to the front.
			if(count >= 3)
				languages = languages + isoName + ",";
			else
				languages = defaultIsoName + ",en," + 
							(isoName.equals(defaultIsoName) || isoName.equals("en") ? 
								"" : (isoName + ",")
							);
		}
	}
	
	public static void setLastUpdateTime(long lastUpdateTime) {
		Settings.lastUpdateTime = lastUpdateTime;
	}
	
	/** 设置我的语言 */
	public static void setMyLanguage(String myLanguage) {
		Settings.myLanguage = myLanguage;
	}
	
	public static void setPortKeyboardSacleHeight(int keyboardSacle) {
		portKeyboardSacleHeight = keyboardSacle;
	}
	
	public static void setPortKeyboardSacleWidth(int keyboardSacle) {
		portKeyboardSacleWidth = keyboardSacle;
	}
	
	public static void setPrediction(boolean prediction) {
		if(Settings.prediction != prediction) {
			Settings.prediction = prediction;
			UsageTracker.recordEvent("set_prediction");
		}
	}
	
	public static void setShowKeyPreview(boolean showKeyPreview) {
		Settings.showKeyPreview = showKeyPreview;
	}
	
	public static void setSkinType(String skinType) {
		Settings.skinType = skinType;
	}
	
	/**
	 * Changing the system-sound flag also sets the sound switch to the same value; turning it on
	 * skips the level-2 default in setEnableKeySound because soundSystem is already true by then.
	 */
	public static void setSoundSystem(boolean soundSystem){
		if(Settings.soundSystem != soundSystem) {
			Settings.soundSystem = soundSystem;
			setEnableKeySound(Settings.soundSystem);
			UsageTracker.recordEvent("turn_sound");
		}
	}

	public static void setUpdateCycle(int updateCycle) {
		Settings.updateCycle = updateCycle;
	}
	/**
	 * Works like setKeySound: 0 turns vibration off, any other level turns it on, and
	 * setEnableVibrate calls back at most once.
	 */
	public static void setVibrate(int vibrate){
		if(Settings.vibrate != vibrate) {
			Settings.vibrate               = vibrate;
			if(Settings.vibrate==0)
				setEnableVibrate(false);
			else
				setEnableVibrate(true);
			UsageTracker.recordEvent("turn_vibrator");
		}
	}
	
	/**
	 * Each preference falls back to its default when absent. Because it reads preferences, context
	 * and defaultIsoName, only the constructor calls it, after all three are set.
	 */
	private static void loadSettings() {
		keySound   						= preferences.getInt(CONFS_KEYSOUND_KEY, 0);
		vibrate    						= preferences.getInt(CONFS_VIBRATE_KEY, 0);
		soundSystem    					= preferences.getBoolean(CONFS_KEYSOUND_SYSTEM_KEY, false);
		keySoundEnabled 				= preferences.getBoolean(CONFS_ENABLE_KEYSOUND_KEY, false);
		vibrateEnabled					= preferences.getBoolean(CONFS_ENABLE_VIBRATE_KEY, false);
		showKeyPreview 					= preferences.getBoolean(CONFS_SHOW_KEY_PREVIEW,SettingsDefault.enablePopupKeypreview);
		keyLongPressTime 				= preferences.getInt(CONFS_KEY_LONGPRESS_TIME,KeyboardView.LONGPRESS_TIMEOUT);
		portKeyboardSacleHeight 		= preferences.getInt(CONFS_PORT_KEYBOARD_SCALE_HEIGHT,	1); /*竖屏默认降低一级高度*/
		landKeyboardSacleHeight 		= preferences.getInt(CONFS_LAND_KEYBOARD_SCALE_HEIGHT,	0);
		portKeyboardSacleWidth  		= preferences.getInt(CONFS_PORT_KEYBOARD_SCALE_WIDTH,	100);
		landKeyboardSacleWidth  		= preferences.getInt(CONFS_LAND_KEYBOARD_SCALE_WIDTH,	100);
		engAutoSpace         			= preferences.getBoolean(CONFS_ENGAUTOSPACE_KEY, true);
		autoCorrection					= preferences.getBoolean(CONFS_AUTO_CORRECTION_KEY, true);
		prediction         				= preferences.getBoolean(CONFS_PREDICTION, true);
		doubleSpace     				= preferences.getBoolean(CONFS_DOUBLE_SPACE, false);
		associate						= preferences.getBoolean(CONFS_ASSOCIATE, true);
		updateCycle						= preferences.getInt(CONFS_UPATE_CYCLE, 30);
		lastUpdateTime					= preferences.getLong(CONFS_LAST_UPDATE_TIME, 0);
		candidatesR2LAr			 		= preferences.getBoolean(CONFS_AR_R2L_CANDIDATES_KEY,true);
		keyboardR2LAr			 		= preferences.getBoolean(CONFS_AR_R2L_KEYBOARD_KEY,false);
		keyboardTypeLatin		 		= preferences.getString(CONFS_LATIN_KEYBOARDTYPE_KEY,"");
		keyboardTypes		 			= preferences.getString(CONFS_KEYBOARDTYPE_KEY,"");
		skinType						= preferences.getString(CONFS_SKIN_KEY, "default");
		inputMethod 					= preferences.getString(CONFS2_IM, "");
		myLanguage						= preferences.getString(CONFS2_MY_LANG, defaultIsoName);
		currLanguage					= preferences.getString(CONFS2_CURR_LANG, "");
		inputMode						= preferences.getInt(CONFS2_INPUT_MODE, 6);
		// The default is a tab-separated list of symbol strings.
		customSymbol					= preferences.getString(CONFS2_CUSTOM_SYMBOL, "www.\t.com\t:-)\t:-(\t?_?\t-_-!\t=_=\t(∩_∩)\t(╯3╰)\t+_+\t$_$");
		customSymbolDisplay				= preferences.getString(CONFS2_CUSTOM_SYMBOL_DISPLAY, "");
		
		// The field is reset to "" first because setLanguagesByLocal reads it and appends to it.
		// Six or fewer loaded alphabets are all enabled, more get the locale-based list, and a
		// stored value replaces either default; with no loaded alphabets the default is "".
		languages = "";
		ArrayList<AlphabetInfo> langs = InputMethodConfigLoader.getLanguages();
		if (langs.size() <= 6) {
			for (AlphabetInfo al : langs) {
				languages =languages + al.getIsoName() + ",";
			}
		} else {
			setLanguagesByLocal();
		}
		languages			     		= preferences.getString(CONFS_LANGUAGES, languages);
	}

	private static int inputMode;
	
	/** 获取开启语言的全名列表 */
	public static ArrayList getEnabledLanguageNames() {
		// The default language comes first, then other enabled languages in loader order; the loop
		// skips the default so it is not listed twice, and the default is returned alone when
		// nothing else is enabled.
		ArrayList<AlphabetInfo> langs = InputMethodConfigLoader.getLanguages();
		ArrayList<String> langNames = new ArrayList<String>();
		
		//默认语言排在最前
		if(isLanguageEnabled(getDefaultIsoName())) {
			langNames.add(getDefaultFullName());
		}
		
		for(AlphabetInfo lang: langs) {
			if(getDefaultIsoName().equalsIgnoreCase(lang.getIsoName())) continue;
			if(!isLanguageEnabled(lang.getIsoName())) continue;
			langNames.add(lang.getFullName());
		}
		
		if(langNames.size() == 0) {
			langNames.add(getDefaultFullName());
		}
		
		return langNames;
	}
	
	public static String getInputMethod() {
		return inputMethod;
	}
	
	/** 由包名获取语言的 iso 名 */
	public static String getIsoName(String packageName) {
		// The package prefix is stripped and everything after the first underscore is upper-cased.
		// "com.oblaren.gbime.alph.fa_ir" becomes "fa_IR" and "com.oblaren.gbime.alph.fa" becomes "fa".
		packageName = packageName.replace("com.oblaren.gbime.alph.", "");
		int pos = packageName.indexOf("_");
		if (pos > 0) {
			packageName = packageName.substring(0, pos + 1) + packageName.substring(pos + 1).toUpperCase();
		}
		
		return packageName; 
	}
	
	/**
	 * Writes every persisted field and commits synchronously; autoHiddenCandidate and
	 * currKeyboardType are not written, so they live in memory only.
	 */
	public static void writeBack() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(CONFS_VIBRATE_KEY,vibrate);
		editor.putBoolean(CONFS_ENABLE_VIBRATE_KEY, vibrateEnabled);
		editor.putInt(CONFS_KEYSOUND_KEY,keySound);
		editor.putBoolean(CONFS_ENABLE_KEYSOUND_KEY, keySoundEnabled);
		editor.putBoolean(CONFS_KEYSOUND_SYSTEM_KEY,soundSystem);
		editor.putBoolean(CONFS_SHOW_KEY_PREVIEW,showKeyPreview);
		editor.putInt(CONFS_KEY_LONGPRESS_TIME,keyLongPressTime);
		editor.putInt(CONFS_PORT_KEYBOARD_SCALE_HEIGHT,	portKeyboardSacleHeight);
		editor.putInt(CONFS_LAND_KEYBOARD_SCALE_HEIGHT,	landKeyboardSacleHeight);
		editor.putInt(CONFS_PORT_KEYBOARD_SCALE_WIDTH,	portKeyboardSacleWidth);
		editor.putInt(CONFS_LAND_KEYBOARD_SCALE_WIDTH,	landKeyboardSacleWidth);
		editor.putBoolean(CONFS_ENGAUTOSPACE_KEY,engAutoSpace);
		editor.putBoolean(CONFS_AUTO_CORRECTION_KEY, autoCorrection);
		editor.putBoolean(CONFS_DOUBLE_SPACE, doubleSpace);
		editor.putBoolean(CONFS_PREDICTION, prediction);
		editor.putBoolean(CONFS_ASSOCIATE, associate);
		editor.putInt(CONFS_UPATE_CYCLE, updateCycle);
		editor.putLong(CONFS_LAST_UPDATE_TIME, lastUpdateTime);
		editor.putBoolean(CONFS_AR_R2L_CANDIDATES_KEY,candidatesR2LAr);
		editor.putBoolean(CONFS_AR_R2L_KEYBOARD_KEY,keyboardR2LAr);
		editor.putString(CONFS_LATIN_KEYBOARDTYPE_KEY,keyboardTypeLatin);
		editor.putString(CONFS_KEYBOARDTYPE_KEY, keyboardTypes);
		editor.putString(CONFS_SKIN_KEY, skinType);
		editor.putString(CONFS_LANGUAGES, languages);
		editor.putString(CONFS2_IM, inputMethod);
		editor.putString(CONFS2_MY_LANG, myLanguage);
		editor.putString(CONFS2_CURR_LANG, currLanguage);
		editor.putString(CONFS2_CUSTOM_SYMBOL, customSymbol);
		editor.putString(CONFS2_CUSTOM_SYMBOL_DISPLAY, customSymbolDisplay);
		editor.putInt(CONFS2_INPUT_MODE, inputMode);
		editor.commit();
	}
	
	/**
	 * Only the first call, or the first after the count returns to zero, builds and loads. Later
	 * calls return that instance even when given other preferences, and the assert checks this
	 * only when assertions are enabled.
	 */
	public static  Settings getInstance(SharedPreferences preferences,Context context) {
		if (instance == null) {
			instance = new Settings(preferences,context);
            
		}
		assert(preferences == Settings.preferences);
		instanceCount++;
		return instance;
	}
}
