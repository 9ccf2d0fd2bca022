/*
 * Gives a lazily created shared instance whose getJSONObject parses text into an org.json
 * JSONObject. Null, empty or malformed text yields null instead of an exception, and
 * getInstance(true) swaps in a new instance, which holds no state.
 */
package com.ralrero.lib;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataHelper {

    private static final String m_className = "JsonDataHelper";

    private static JsonDataHelper m_inst;

    public static JsonDataHelper getInstance(boolean bForceNew) {
        if (bForceNew) {
            m_inst = null;
        }
        return getInstance();
    }

    public static JsonDataHelper getInstance() {
        if (m_inst == null) {
            m_inst = new JsonDataHelper();
        }
        return m_inst;
    }

    private JsonDataHelper() {
        init();
    }

    private void init() {
    }

    public JSONObject getJSONObject(String contentString) {

        JSONObject content = null;

        if (contentString != null && !contentString.equals("")) {
            try {
                content = new JSONObject(contentString);
            } catch (JSONException e) {
                content = null;
            }
        }

        return content;
    }
}
