/*
 * Looks up UI strings by language in a JSON dictionary whose top-level keys are language codes.
 * The language comes from the device language tag unless set explicitly, and falls back to "en"
 * when the dictionary has no entry for it; a missing string returns the key itself.
 */
package com.fenroren.tsugunai;

import org.json.JSONObject;

public class LocalizeModel {
    private final JSONObject dictionary;
    private final String languageOS;
    private String lang;

    LocalizeModel(JSONObject dictionary, String languageOS) {
        this.dictionary = dictionary;
        this.languageOS = languageOS;
        this.lang = null;
    }

    private String getDeviceLang() {
        // en-US => en; zh-TW => zh-TW; zh-CN => zh-CN
        String[] arr = languageOS.split("-");
        if (arr[0].equals("zh") && arr.length > 1) {
            return arr[0] + "-" + arr[1];
        } else {
            return arr[0];  // Return only the language code without the region code
        }
    }

    public String getLanguage() {
        if (this.lang == null) {
            this.lang = this.getDeviceLang();
        }

        // The check runs on every call, so a language passed to setLanguage that the dictionary
        // lacks is replaced by en on the next lookup.
        if (!this.dictionary.has(this.lang)) {
            this.lang = "en";
        }

        return this.lang;
    }

    public void setLanguage(String lang) {
        this.lang = lang;
    }

    public String getText(String key) {
        JSONObject text = this.dictionary.optJSONObject(this.getLanguage());

        if (text != null && text.has(key)) {
            return text.optString(key);
        }

        return key;
    }
}
