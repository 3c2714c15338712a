/*
 * Lets a caller register named handlers with mapAction and a close delegate with setDelegate,
 * after which start adds a full-screen, JavaScript-enabled WebView to the given Activity on its UI
 * thread and loads the URL. Calls from the page to doAction are routed to the handler registered
 * under that name, with the JSON text parsed into an object. closeWebView removes and destroys the
 * view on the UI thread and then tells the delegate. start must run before closeWebView, because
 * closeWebView uses the Activity that start stores.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a form page over the game's Activity. The page reaches its mapped actions through
 * the JavaScript interface "TTForm": TTForm.doAction(name, jsonParams) and TTForm.closeWebView().
 */
public class TTFormWebView
{
    private final static String TAG = TTFormWebView.class.getSimpleName();

    public interface TTFormAction
    {
        void doAction(JSONObject params);
    }

    public interface TTFormDelegate
    {
        void onClosed();
    }

    /**
     * A concurrent map is used because WebView invokes JavaScript interface methods on its own
     * background thread, while mapAction may be called from another thread.
     */
    private final Map<String, TTFormAction> mActions = new ConcurrentHashMap<>();
    private TTFormDelegate mDelegate;
    private Activity mActivity;
    private WebView mWebView;

    public void mapAction(String name, TTFormAction action)
    {
        mActions.put(name, action);
    }

    public void setDelegate(TTFormDelegate delegate)
    {
        mDelegate = delegate;
    }

    public void start(final String url, Activity activity)
    {
        mActivity = activity;
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mWebView = new WebView(mActivity);
                mWebView.getSettings().setJavaScriptEnabled(true);
                // Only methods marked @JavascriptInterface are callable from the page through this
                // object.
                mWebView.addJavascriptInterface(TTFormWebView.this, "TTForm");
                mActivity.addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Log.d(TAG, "start " + url);
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * Runs on the WebView's JavaScript thread, so the mapped action runs there too, not on the UI
     * thread. An unmapped name or unparsable JSON is logged and dropped. A null string counts as
     * an empty object, so doAction("submit", null) hands {} to the action.
     */
    @JavascriptInterface
    public void doAction(String name, String jsonParams)
    {
        TTFormAction action = mActions.get(name);
        if (action == null)
        {
            Log.e(TAG, "no action mapped for " + name);
            return;
        }
        try
        {
            action.doAction(new JSONObject(jsonParams == null ? "{}" : jsonParams));
        }
        catch (JSONException e)
        {
            Log.e(TAG, "bad params for " + name + " - " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void closeWebView()
    {
        // Moves to the UI thread because the view can only be detached and destroyed there. The
        // null check makes any close after the first do nothing.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mWebView == null)
                {
                    return;
                }
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                mWebView.destroy();
                // Cleared so that a later close returns early instead of touching a destroyed
                // view.
                mWebView = null;
                if (mDelegate != null)
                {
                    mDelegate.onClosed();
                }
            }
        });
    }
}
