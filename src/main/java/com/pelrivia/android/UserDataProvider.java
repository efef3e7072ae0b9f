/*
 * Reads privacy-consent values from the app's default SharedPreferences each time a getter is
 * called. Most getters try a GPP-section key first and fall back to an older key when the first is
 * absent or empty. Every getter goes through one lazily created static preferences instance,
 * obtained with the activity passed to the constructor. A getter whose stored value has the wrong
 * type returns an empty string, an empty array or 0 instead of throwing.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

// Retrieving user data from SharedPreference
public class UserDataProvider {
    /**
     * Static, so every instance shares it; it is bound to whichever instance's activity first
     * fills it, and later instances reuse it.
     */
    private static SharedPreferences preferences;
    private Activity mainActivity;
    UserDataProvider(Activity mainActivity)
    {
        this.mainActivity = mainActivity;
    }

    /**
     * Fills the static field on first use only, so the activity given to the constructor must be
     * non-null by the time any getter runs.
     */
    private SharedPreferences GetSharedPreferences()
    {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        }

        return preferences;
    }

    /**
     * Returns consent string
     * @return String
     */
    public String GetConsentString() {
        try{
            String consentString = GetSharedPreferences().getString("IABGPP_2_TCString", "");

            // An absent key and a stored "" both read as empty here, so either one sends the
            // lookup to the fallback key.
            if(TextUtils.isEmpty(consentString)){
                consentString = GetSharedPreferences().getString("IABTCF_TCString", "");
            }

            return consentString;
        }catch (ClassCastException exc){
            return "";
        }
    }

    public String GetGPPConsentString() {
        try{
            return GetSharedPreferences().getString("IABGPP_HDR_GppString", "");
        }catch (ClassCastException exc){
            return "";
        }
    }

    public int[] GetGPPSid() {
        try{
            SharedPreferences sharedPrefs = GetSharedPreferences();
            // The SID list may be stored as a comma- or underscore-separated string or as a single int, so the
            // string form is tried first.
            Object stored = sharedPrefs.getAll().get("IABGPP_GppSID");
            // A non-String value such as a stored int leaves rawValue null, which sends control to
            // the int path below.
            String rawValue = stored instanceof String ? (String) stored : null;
            if (rawValue != null) {
                // Example: "2_6,7" splits into "2", "6" and "7" and yields {2, 6, 7}; "2,x" yields
                // {2}; an empty string yields one unparsable part and so an empty array.
                String[] parts = rawValue.split("[,_]");
                int[] result = new int[parts.length];
                int count = 0;
                for (String part : parts) {
                    try {
                        int value = Integer.parseInt(part.trim());
                        result[count++] = value;
                    } catch (NumberFormatException nfe) {
                        // unparsable entries are skipped
                    }
                }
                // Only reached with fewer numbers than parts, so the unfilled tail slots are cut
                // off instead of being returned as zeros.
                if (count != result.length) {
                    int[] trimmed = new int[count];
                    System.arraycopy(result, 0, trimmed, 0, count);
                    return trimmed;
                }
                return result;
            }
            // A stored 0 cannot be told apart from a missing key, so both give an empty array.
            int singleValue = sharedPrefs.getInt("IABGPP_GppSID", 0);
            if (singleValue != 0) {
                return new int[] { singleValue };
            }
            return new int[]{};
        } catch (ClassCastException exc) {
            return new int[]{};
        }
    }

    public String GetUSPrivacyString() {
        try{
            String uspString = GetSharedPreferences().getString("IABGPP_7_TCString", "");

            if(TextUtils.isEmpty(uspString)){
                uspString = GetSharedPreferences().getString("IABUSPrivacy_String", "");
            }

            return uspString;
        }catch (ClassCastException exc){
           return "";
        }
    }

    public int  GetGDRPApplyFlag() {
        try{
            // -1 marks the first key as absent, and only then is the fallback read, with 0 as its
            // default; a stored 0 or 1 here is returned as is.
            int gdprFlag = GetSharedPreferences().getInt("IABGPP_TCFEU2_gdprApplies", -1);
            if(gdprFlag == -1){
                gdprFlag = GetSharedPreferences().getInt("IABTCF_gdprApplies", 0);
            }
            return gdprFlag;
        } catch (ClassCastException exc){
            return  0;
        }

    }
}
