/*
 * Keeps a language code in the default SharedPreferences under a caller-chosen key. It turns the
 * code into a Locale applied either to the context's base Resources configuration or to the
 * JVM-wide default. A code is a bare language or a language and region joined by "-" or "-r". The
 * split pattern drops the optional r, so "zh-rTW" and "zh-TW" both give Locale("zh", "TW").
 * getOriginalLocale reads the current JVM default, so it reflects any earlier setDefaultLocale
 * call.
 */
package com.ralrero.lib;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LanguageHelper {

    private static final String m_className = "LanguageHelper";

    public static String getLocaleStringFromPreference(ContextWrapper context, String languagePreferenceKey) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        String languageCode = prefs.getString(languagePreferenceKey, "");
        return languageCode;
    }

    /**
     * Stores a non-empty code, or removes the key for null or empty, and returns the result of the
     * synchronous commit.
     */
    public static boolean set2Preference(ContextWrapper context, String languagePreferenceKey, String languageCode) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        boolean bCommit = false;
        if (languageCode != null && !languageCode.equals(""))
            bCommit = prefs.edit().putString(languagePreferenceKey, languageCode).commit();
        else
            bCommit = prefs.edit().remove(languagePreferenceKey).commit();

        return bCommit;
    }

    public static void setFromPreference(ContextWrapper context, String languagePreferenceKey) {
        setFromPreference(context, languagePreferenceKey, false);
    }

    public static void setFromPreference(ContextWrapper context, String languagePreferenceKey, boolean forceUpdate) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        setFromPreference(context, languagePreferenceKey, forceUpdate, prefs);
    }

    public static void setFromPreference(ContextWrapper context, String languagePreferenceKey, boolean forceUpdate, SharedPreferences prefs) {

        String languageCode = prefs.getString(languagePreferenceKey, "");

        set(context, languageCode, forceUpdate);
    }

    /**
     * An empty code does nothing unless forceUpdate is set; then the base context's resources
     * return to the JVM default locale. Exceptions inside are swallowed and leave the
     * configuration unchanged; for example, "en-" splits into one part and fails on the region
     * index. A null code throws NullPointerException before the try.
     */
    public static void set(ContextWrapper context, String languageCode, boolean forceUpdate) {

        if (
                (!languageCode.equals(""))
                        || forceUpdate
        ) {
            try {
                Locale newLocale = null;

                if (languageCode.equals("")) {
                    newLocale = getOriginalLocale();
                } else {
                    if (languageCode.contains("-r") || languageCode.contains("-")) {
                        //resources language and region
                        String[] language_region = languageCode.split("\\-(r)?");//"-r"
                        newLocale = new Locale(language_region[0], language_region[1]);
                    } else {
                        //resources language
                        newLocale = new Locale(languageCode);
                    }
                }

                if (newLocale != null) {
                    Resources resources = context.getBaseContext().getResources();
                    Configuration conf = resources.getConfiguration();
                    conf.locale = newLocale;
                    resources.updateConfiguration(conf, resources.getDisplayMetrics());
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds a Locale only for a code with a region; a bare language code or an absent key yields
     * the JVM default instead. A code such as "en-" lets ArrayIndexOutOfBoundsException reach the
     * caller.
     */
    public static Locale getLocaleFromPreference(ContextWrapper context, String languagePreferenceKey) {

        Locale locale = null;

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        String languageCode = prefs.getString(languagePreferenceKey, "");

        if (languageCode.contains("-r") || languageCode.contains("-")) {
            //resources language and region
            String[] language_region = languageCode.split("\\-(r)?");//"-r"
            locale = new Locale(language_region[0], language_region[1]);
        } else {
            locale = getOriginalLocale();
        }

        return locale;
    }

    public static void setDefaultLocale(String languageCode) {

        if (languageCode == null) {
            Logger.w(m_className, "setDefaultLocale, languageCode is null");
            return;
        }

        if (languageCode.equals("")) {
            Logger.w(m_className, "setDefaultLocale, languageCode is empty");
            return;
        }

        Locale newLocale = null;
        if (languageCode.contains("-r") || languageCode.contains("-")) {//ex. "en-US", "zh-CN"
            //resources language and region
            String[] language_region = languageCode.split("\\-(r)?");//"-r"
            newLocale = new Locale(language_region[0], language_region[1]);
        } else {//ex. "en", "zh"
            //resources language
            newLocale = new Locale(languageCode);
        }

        setDefaultLocale(newLocale);
    }

    public static void setDefaultLocale(Locale locale) {
        if (locale == null) {
            Logger.w(m_className, "setDefaultLocale, locale is null");
            return;
        }

        // Changes the JVM-wide default, which getOriginalLocale returns from then on, so a later
        // forced set with an empty code applies this locale.
        Locale.setDefault(locale);
    }

    public static Locale getOriginalLocale() {
        return Locale.getDefault();
    }
}
