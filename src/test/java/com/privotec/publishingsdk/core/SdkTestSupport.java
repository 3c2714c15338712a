/*
 * Test harness shared by the SDK tests. It builds one Robolectric Activity per instance, starts
 * ServiceManager with JSON configuration text, and records every consent form type the startup
 * delegate receives. waitFor is how tests let background work land: it polls a condition while
 * draining the main looper and fails after ten seconds. Other helpers find the form's WebView and
 * its JavaScript bridge, and search the captured log.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishingsdk.services.ConsentFormType;
import com.privotec.publishingsdk.services.TTFormWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the SDK as the game does, and waits for the work that its threads post to the main looper.
 */
public class SdkTestSupport
{
    /**
     * The delegate may add to this from any thread, hence a copy-on-write list. Tests clear it
     * before starting again.
     */
    public final List<ConsentFormType> mFormTypes = new CopyOnWriteArrayList<>();
    public Activity mActivity;

    public final StartupDelegate mStartupDelegate = new StartupDelegate()
    {
        @Override
        public void onRemoteConsentModeReady(ConsentFormType consentFormType)
        {
            mFormTypes.add(consentFormType);
        }
    };

    public static JSONObject json(String text)
    {
        try
        {
            // The tests write JSON with single quotes, which org.json's parser accepts.
            return new JSONObject(text);
        }
        catch (JSONException e)
        {
            // Rethrows as an unchecked exception so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    public ServiceManager start(String configuration)
    {
        // The Activity is built once and then reused, so repeated starts within one test share it.
        if (mActivity == null)
        {
            mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        // The manager that start sets up is the one instance() returns.
        ServiceManager.start(mActivity, json(configuration), mStartupDelegate);
        return ServiceManager.instance();
    }

    /** The form's WebView shown over the Activity, or null. */
    public WebView webView()
    {
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        // Scans from the top-most child downward, so the most recently added WebView is returned.
        for (int i = content.getChildCount() - 1; i >= 0; i--)
        {
            if (content.getChildAt(i) instanceof WebView)
            {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The JavaScript interface that the shown page calls. */
    public TTFormWebView form()
    {
        waitFor(() -> webView() != null);
        // Returns the object that was registered under the name TTForm with
        // addJavascriptInterface.
        return (TTFormWebView) shadowOf(webView()).getJavascriptInterface("TTForm");
    }

    public static void waitFor(BooleanSupplier condition)
    {
        // The deadline is ten seconds; once it has passed, the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs everything posted to the main looper, so callbacks from SDK threads can make
            // the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                // A short sleep gives background threads time to make progress between polls.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        // A final idle runs even when the condition is true at once, so waitFor(() -> true) simply
        // drains the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean logged(String tag, String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            // Uses a substring match, so callers can check for a fragment of a longer message.
            if (item.msg.contains(text))
            {
                return true;
            }
        }
        return false;
    }

    public static void clearLogs()
    {
        ShadowLog.clear();
    }
}
