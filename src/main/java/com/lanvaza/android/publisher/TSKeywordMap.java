package com.lanvaza.android.publisher;

import android.location.Location;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TSKeywordMap holds targeting parameters for banner and interstitial requests. It is a simple way to define
 * advance targeting without building a URL String. Instances are created through {@link Builder}.
 */
public class TSKeywordMap {

    /**
     * The TSKeywordMap.Gender enum value is used to pass in a users gender for advance targeting.
     */
    public enum Gender {
        MALE, FEMALE, UNKNOWN;
    }

    /**
     * Wire format example: gender MALE plus custom pair "a b"="c" gives "gender:MALE,a+b:c".
     */
    private static String KEY_VALUE_SEPARATOR = ":"; // gender:FEMALE
    private static String KEYWORDS_SEPARATOR = ","; // key1:value1,key2:value2,key3:value3 ....

    private Gender gender = null;
    private Date birthday = null;
    private Location location = null;
    private Map<String, String> customKeywordsMap = null;

    /**
     * Shared instance with no targeting; its toString() is "".
     */
    public static TSKeywordMap EMPTY_TS_KEYWORD_MAP = new TSKeywordMap.Builder().build();

    public static class Builder {

        /**
         * Sets the <code>Gender</code>.
         */
        public TSKeywordMap.Builder setGender(Gender gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Sets the <code>Birthday</code>.
         */
        public TSKeywordMap.Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        /**
         * Sets the <code>Location</code> of the user.
         */
        public TSKeywordMap.Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        /**
         * Sets a custom key value.
         */
        public TSKeywordMap.Builder setValueForKey(String value, String key) {
            // Note the argument order: value first, then key. A null key or value is dropped
            // without notice.
            if ((key != null) && (value != null)) {
                customKeywordsMap.put(key, value);
            }
            return this;
        }

        /**
         * Creates a TSKeywordMap from the current keyword map builder.
         */
        public TSKeywordMap build() {
            return new TSKeywordMap(this);
        }

        private Map<String, String> customKeywordsMap = new HashMap<String, String>();

        private Gender gender;
        private Date birthday;
        private Location location;
    }

    /**
     * Creates this object from the builder object passed in.
     */
    private TSKeywordMap(TSKeywordMap.Builder builder) {
        this.gender = builder.gender;
        this.birthday = builder.birthday;
        // The builder's map is not copied, so later setValueForKey calls on the same builder also
        // change this map.
        this.customKeywordsMap = builder.customKeywordsMap;
        this.location = builder.location;
    }

    /**
     * Returns a string in a format friendly for the server
     */
    @Override
    public String toString() {
        try {
            List<String> keywordsList = new ArrayList<String>();

            if (gender != null) {
                keywordsList.add("gender" + KEY_VALUE_SEPARATOR + gender.toString());
            }

            if (birthday != null) {
                // Sent as milliseconds since the epoch.
                keywordsList.add("birthday" + KEY_VALUE_SEPARATOR + birthday.getTime());
            }

            if (location != null) {
                keywordsList.add("location" + KEY_VALUE_SEPARATOR + getEncodedString(location.toString()));
            }

            if ((customKeywordsMap != null) && (!customKeywordsMap.isEmpty())) {
                // Custom pairs, like the location, are URL-encoded, so a ':' or ',' inside them
                // cannot split the list. For example, "a:b" becomes "a%3Ab". Pair order follows
                // HashMap iteration, not insertion.
                keywordsList.add(TSKeywordMap.getEncodedCustomKeywordsMap(customKeywordsMap));
            }

            return TextUtils.join(KEYWORDS_SEPARATOR, keywordsList);
        } catch (Exception e) {
            TSUtils.handleException(e);
        }
        // Reached only when a step above throws.
        return "";
    }

    /**
     * Returns a string in a format specified by the request format ([key:value,key2:value2...]).
     */
    static String getEncodedCustomKeywordsMap(Map<String, String> customKeywordsMap) {
        try {
            List<String> keywordsList = new ArrayList<String>();

            for (Map.Entry<String, String> entry : customKeywordsMap.entrySet()) {
                keywordsList.add((getEncodedString(entry.getKey())) + KEY_VALUE_SEPARATOR + (getEncodedString(entry.getValue())));
            }

            return (TextUtils.join(KEYWORDS_SEPARATOR, keywordsList));
        } catch (Exception e) {
            TSUtils.handleException(e);
        }

        return "";
    }

    static String getEncodedString(String string) {
        try {
            // Every Java platform supports UTF-8, so the fallback to "" is not hit in practice.
            // The builder never stores null keys or values.
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            TSUtils.printDebugLog(TSKeywordMap.class.getSimpleName() + ": Unable to encode string " + string);
            return "";
        }
    }
}
