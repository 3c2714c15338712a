/*
 * Receives conversion results through the s.c callbacks. On success it merges the reported entries
 * into the held conversion map, writes that map as JSON under the key "deeplinkAttribution"
 * through AppsFlyerLib.access$5500, then passes the map to AppsFlyerLib.access$7200. On failure it
 * stores the same way and reports the message, but only when AppsFlyerLib.conversionListener is
 * set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibClosure implements s.c {
    private AppsFlyerLib lib;
    private Map conversionData;
    /**
     * Held weakly, so the store step is skipped once the context has been collected.
     */
    private WeakReference contextRef;

    AppsFlyerLibClosure(AppsFlyerLib lib, Map conversionData, WeakReference weakReference) {
        this.lib = lib;
        this.conversionData = conversionData;
        this.contextRef = weakReference;
    }

    @Override
    public final void onConversionDataSuccess(Map<String, String> map) {
        // Reported entries overwrite equal keys in the map given to the constructor, which is
        // changed in place.
        for(String s :map.keySet()){
            conversionData.put(s, map.get(s));
        }
        storeDeepLinkAttribution(this.conversionData);
        AppsFlyerLib.access$7200(conversionData);
    }

    @Override
    public final void onConversionDataFail(String s) {
        // With no listener set, nothing is stored or reported.
        if(AppsFlyerLib.conversionListener != null){
            storeDeepLinkAttribution(this.conversionData);
            AppsFlyerLib.conversionListener.onAttributionFailure(s);
        }
    }

    private void storeDeepLinkAttribution(Map<String, String> conversionData) {
        if(contextRef.get() != null){
            String jsonString = new JSONObject(conversionData).toString();
            AppsFlyerLib.access$5500((Context) contextRef.get(), "deeplinkAttribution", jsonString);
        }
    }
}
