/*
 * Keeps diagnostic stats (error codes, exception strings and click positions) for each ad instance
 * in a static registry keyed by the ad instance id, and turns one instance into a Base64-encoded
 * JSON payload. The static methods look up the instance and forward to its private counterpart. A
 * null id, or an id never registered with newStatsMap or already removed, is ignored, and
 * getPayload then returns an empty string. Calling newStatsMap again for the same id replaces the
 * map and discards what it had collected.
 */
package com.lanvaza.android.publisher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TSStatsMap {

    /**
     * Top-level JSON keys removed one at a time, in this order, when the encoded payload is longer
     * than the configured maximum; "id" is not listed, so it is never dropped.
     */
    private static final String[] DROP_ORDER = new String[] {"clicks", "errs", "exceptions", "rejects"};

    /**  ------------- static members ------------- **/

    private static Map<String, TSStatsMap> instances = new HashMap<String, TSStatsMap>();

    public static void newStatsMap(String adInstanceId) {

        if (adInstanceId != null)
            instances.put(adInstanceId, new TSStatsMap(adInstanceId));
    }

    public static void remove(String adInstanceId) {
        if (adInstanceId != null)
            instances.remove(adInstanceId);
    }

    public static String getPayload(String adInstanceId) {

        if (adInstanceId != null) {

            TSStatsMap statsMap = instances.get(adInstanceId);

            if (statsMap != null) {
                return statsMap.getPayload();
            }
        }
        return "";
    }

    public static void addError(String adInstanceId, TSErrorCode error) {

        if (adInstanceId != null) {

            TSStatsMap statsMap = instances.get(adInstanceId);

            if (statsMap != null) {
                statsMap.addError(error);
            }
        }
    }

    public static void addException(String adInstanceId, String exception) {

        if (adInstanceId != null) {

            TSStatsMap statsMap = instances.get(adInstanceId);

            if (statsMap != null) {
                statsMap.addException(exception);
            }
        }
    }

    public static void addClick(String adInstanceId, int adUnitIndex, int x, int y) {

        if (adInstanceId != null) {

            TSStatsMap statsMap = instances.get(adInstanceId);

            if (statsMap != null) {
                statsMap.addClick(adUnitIndex, x, y);
            }
        }
    }

    /**  ------------- instance members ------------- **/

    private String id;
    private List<TSErrorCode> errs;
    private List<String> exceptions;
    private List<Integer[]> clicks;

    private TSStatsMap(String id) {

        this.id = id;

        // The lists stay null until the first add, so Gson's default serialization leaves them out
        // of the JSON instead of writing empty arrays.
        errs = null;
        exceptions = null;
        clicks = null;
    }

    private String getPayload() {

        try {
            JsonObject jsonObj = new Gson().toJsonTree(this).getAsJsonObject();

            if (TSUtils.showDebugLog)
                TSUtils.printDebugLog("stats: " + jsonObj.toString());

            String payload;

            payload = TSUtils.getBase64String(jsonObj.toString());

            // payload drop logic
            List<String> drop = new ArrayList<String>();
            int dropNdx = 0;

            // Each pass checks one key: if present, it is removed, appended to a "drop" array and
            // the payload re-encoded; for example, if removing clicks is enough, the payload
            // carries "drop":["clicks"]. After all four keys the loop stops even if the payload is
            // still too long.
            while (payload.length() > TSConfigHelper.getConfig().maxStatsMapLength && dropNdx < DROP_ORDER.length) {

                if (jsonObj.has(DROP_ORDER[dropNdx])) {

                    jsonObj.remove(DROP_ORDER[dropNdx]);
                    drop.add(DROP_ORDER[dropNdx]);

                    jsonObj.add("drop", new Gson().toJsonTree(drop));
                    payload = TSUtils.getBase64String(jsonObj.toString());
                }
                dropNdx++;
            }

            return payload;

        } catch (Exception e) {
            // Any failure returns the exception text itself as the payload.
            return e.toString();
        }
    }

    private void addError(TSErrorCode err) {

        if (errs == null)
            errs = new ArrayList<TSErrorCode>();

        errs.add(err);
    }

    private void addException(String exception) {

        if (exceptions == null)
            exceptions = new ArrayList<String>();

        exceptions.add(exception);
    }

    private void addClick(int adUnitIndex, int x, int y) {

        if (clicks == null)
            clicks = new ArrayList<Integer[]>();

        // Each click is kept as an [adUnitIndex, x, y] triple, which serializes as a three-element
        // array.
        clicks.add(new Integer[]{adUnitIndex, x, y});
    }
}
