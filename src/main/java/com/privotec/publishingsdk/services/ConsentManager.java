/*
 * Works out the user's ad-consent mode at startup and keeps it in step with a remote privacy
 * server. The constructor loads the last saved mode, finds the bundled form pages and prefetches
 * UMP consent info. It calls manageConsent once the advertising ID is known. manageConsent posts
 * app and audience data on a worker thread, takes a mode from the reply or falls back locally,
 * then shows a web consent form at once or after the splash is removed, and informs the startup
 * delegate and listeners. setConsent and forgetUser post changes to the server; a failed post is
 * flagged in local storage and resent on a later resume. The mode, URLs and flags are shared
 * between the UI thread, worker threads and web view callbacks.
 */
package com.privotec.publishingsdk.services;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentManager implements SplashDelegate
{
    //local storage key when saving locally the consent mode after setConsent
    private static final String PERSISTENCY_KEY_LOCAL_CONSENT_MODE = "psdkLocalConsentMode";
    /**
     * Stored booleans: each is set when its post fails or cannot be made, and cleared only after a
     * 200 reply, so the resume handler knows what to resend.
     */
    private static final String PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND = "failedServerData";
    private static final String PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND = "failedServerForgetRequestSend";
    /**
     * Shown in a dialog only when a send started by the user fails.
     */
    private static final String MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED = "Failed to connect to server. Request to update consent will be resent automatically next time you start the app.";
    private static final String MESSAGE_FORGET_USER_FAILED = "Failed to connect to server. Request to forget will be resent automatically next time you start the app";

    //remote settings json values strings
    private static final String CONFIG_KEY_USE_LOCAL_CONSENT		    = "useLocalConsent";
    /**
     * Keys read from the consent config reply in manageConsent; the reply itself picks between the
     * remote mode and the override mode.
     */
    private static final String CONFIG_KEY_REMOTE_CONSENT_MODE			= "remoteConsentMode";
    private static final String CONFIG_KEY_OVERRIDE_CONSENT_MODE		= "overrideConsentMode";
    private static final String CONFIG_KEY_PSDK_CONSENT_FORM_URL		= "consentFormURL";
    private static final String CONFIG_KEY_PRIVACY_SETTINGS_URL		    = "privacySettingsURL";
    private static final String CONFIG_KEY_PSDK_CONSENT_FORM_VERSION	= "consentFormVersion";

    //default configuration
    private static final String DEFAULT_SERVER_DOMAIN = "gateway.ttpsdk.info";
    private static final String PSDK_CONSENT_POPUP_DEFAULT_URL = "consentForm/index.html";
    private static final String PRIVACY_SETTINGS_DEFAULT_URL = "privacyForm/index.html";
    /**
     * Sent with the config request, the analytics event and the privacy settings URL.
     */
    private static final String PSDK_VERSION_STR = "4.20.99.1";

    //server request timeout in milliseconds
    private static final int SERVER_REQUEST_TIMEOUT = 4000;
    private static final String TAG = ConsentManager.class.getSimpleName();
    private PublishingSDKAppInfo mAppInfo;
    private LocalStorage mLocalStorage;

    private boolean mUsePSDKGDPRPopups;
    private String mPrivacySettingsUrl;
    private String mLocalPrivacySettingsUrl;
    /**
     * Whole config reply from the last successful manageConsent request; its keys are copied into
     * the displayConsentForm analytics event.
     */
    private JSONObject mResponse;

    /**
     * Static, so it is shared by all instances; sendRemoteConsentReadyEvent stops scheduling
     * retries once it reaches five.
     */
    static int retryCount=0;

    /**
     * Set true in showPrivacySettings and back to false when the web view's delegate reports it
     * closed.
     */
    public boolean isPrivacyWebViewDisplayed() {
        return mPrivacyWebViewDisplayed;
    }

    //the current GDPR consent mode
    private ConsentType mLocalConsentMode;
    //true when we need to obtain consent from user
    private boolean mIsConsentNeeded;

    //psdk versions for consent forms
    private String mConsentFormVersion;//from server response
    /**
     * Defaults to "NA"; sent with the local form URL when set-consent data is posted while
     * offline.
     */
    private String mLocalConsentFormVersion;//from local configuration

    //URLs for consent forms
    private String mConsentFormUrl;
    /**
     * Null when the consent form asset is missing, so it may not be usable as a fallback.
     */
    private String mLocalConsentFormUrl;

    //true until manageConsent has started its server request
    private boolean mShouldCallManageConsent;
    /**
     * May stay null; manageConsent then sends "anonymous", while sendServerData and
     * sendForgetUserRequest skip the post and only set their failure flag.
     */
    private String mAdvertisingId;
    /**
     * May be null; it is told which form type startup should wait for, or NONE once the SDK's own
     * form has been shown.
     */
    private StartupDelegate mStartUpDelegate;
    //server domain to send requests to
    private String mServerDomain;
    /**
     * Chooses NO_PURCHASE over ANY as the form type, both in manageConsent and in the set-consent
     * post.
     */
    private boolean mNoAdsPurchased;

    /**
     * Set by onSplashRemoved; the manageConsent worker reads it to show the form now or defer it.
     */
    private boolean mSplashIsDone;
    /**
     * One handler, mapped as "setConsent" in both the consent form and the privacy settings view;
     * a missing or UNKNOWN type is ignored.
     */
    private TTFormWebView.TTFormAction mSetConsentFormAction;
    //true when the consent form is waiting for the splash to be removed
    private boolean mWaitForSplashIsDone;

    /**
     * Listeners are called once and the set is cleared, either when manageConsent ends with no
     * form needed or when setConsent runs; iteration uses a snapshot, so adds during the loop do
     * not disturb it.
     */
    private Set<ConsentListener> mConsentListeners;
    /**
     * True unless the last config request got a 200 with a body; reported in the analytics event.
     */
    private boolean mFailedToConnect;
    private boolean mPrivacyWebViewDisplayed=false;
    /**
     * Kept so that a back press can close the privacy view while it is open.
     */
    private TTFormWebView mTTFormWebViewPrivacySettings;
    /**
     * Gate for manageConsent; set by either the immediate ad info result or the later callback.
     */
    private boolean mAdInfoRecieved;
    private ConsentForm mConsentFormUMP;
    private ConsentInformation mConsentInformationUMP;
    /**
     * Set true when the UMP flow finishes, whether it succeeded or failed.
     */
    private boolean mConsentUMPDone;
    /**
     * When true at the end of the UMP flow, manageConsent is called once and the flag is cleared.
     */
    private boolean mCallManageConsentAfterConsentUMPReady;

    /**
     * Callback for code that must wait until a consent mode is settled.
     */
    public interface ConsentListener
    {
        void onReceivedValidConsentStatus();
    }

    /**
     * Null listeners are ignored, and the set drops duplicates.
     */
    public void addListener(ConsentListener listener)
    {
        if (listener != null)
        {
            mConsentListeners.add(listener);
        }
    }

    /**
     * localConfiguration must be non-null. Storage and the saved mode are loaded before the
     * advertising ID lookup, because that lookup can return at once and run manageConsent inside
     * this constructor.
     */
    public ConsentManager(PublishingSDKAppInfo appInfo, String serversDomain, StartupDelegate startUpDelegate, boolean noAdsPurchased, JSONObject localConfiguration)
    {
        mLocalConsentFormVersion = localConfiguration.optString("consentFormVersion", "NA");
        // SDK popups are on unless the local configuration turns them off.
        mUsePSDKGDPRPopups = localConfiguration.optBoolean("usePSDKGDPRPopups", true);

        mConsentListeners = new CopyOnWriteArraySet<>();
        mAppInfo = appInfo;
        mNoAdsPurchased = noAdsPurchased;
        mShouldCallManageConsent = true;
        mIsConsentNeeded = true;

        mLocalConsentMode = ConsentType.UNKNOWN;
        mStartUpDelegate = startUpDelegate;

        mServerDomain = serversDomain;
        //default local forms URLs

        AssetManager assetManager = mAppInfo.getActivity().getAssets();
        String fileUrl = PRIVACY_SETTINGS_DEFAULT_URL;
        // A missing asset leaves the local URL null; showPrivacySettings then does nothing unless
        // a server URL is used.
        if (!Utils.fileExistsInAssets(fileUrl, assetManager))
        {
            mLocalPrivacySettingsUrl = null;
            Log.e(TAG, "Missing from assets privacySettings.html file.");
        }
        else
        {
            mLocalPrivacySettingsUrl = "file:///android_asset/" + fileUrl;
        }

        fileUrl = PSDK_CONSENT_POPUP_DEFAULT_URL;
        if (!Utils.fileExistsInAssets(fileUrl, assetManager))
        {
            mLocalConsentFormUrl = null;
            Log.e(TAG, "Missing from assets consentPopup.html file.");
        }
        else
        {
            mLocalConsentFormUrl = "file:///android_asset/" + fileUrl;
        }


        // A null domain falls back to the default server domain.
        if (mServerDomain == null)
        {
            mServerDomain = DEFAULT_SERVER_DOMAIN;
        }

        mLocalStorage = new LocalStorage(mAppInfo.getActivity());

        //retrieve consent data stored locally
        if (mLocalStorage.hasKey(PERSISTENCY_KEY_LOCAL_CONSENT_MODE))
        {
            String consentStr = mLocalStorage.getString(PERSISTENCY_KEY_LOCAL_CONSENT_MODE);
            if (consentStr != null)
            {
                // Restores the choice made in an earlier session, so manageConsent can keep it
                // when local consent is allowed.
                mLocalConsentMode = ConsentType.fromString(consentStr);
            }
        }

        //handle consent change action from javascript web
        mSetConsentFormAction = new TTFormWebView.TTFormAction() {
            @Override
            public void doAction(JSONObject params)
            {
                // A null fallback makes a missing consentType key skip the action.
                String consentTypeStr = params.optString("consentType", null);
                if (consentTypeStr != null)
                {
                    ConsentType consentMode = ConsentType.fromString(consentTypeStr);
                    if (consentMode != ConsentType.UNKNOWN)
                    {
                        setConsent(consentMode);
                    }
                }
            }
        };

        mConsentUMPDone = false;
        // Skipped while the audience is mixed and the age is unknown; see
        // shouldSendConsentUMPRequest.
        manageConsentUMP(); // prefetch

        // The ad info may be returned at once or later through the delegate; both paths set the
        // flag and ID and then call manageConsent, whose guard stops a second call from sending
        // another request.
        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
            @Override
            public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo)
            {
                mAdInfoRecieved = true;
                mAdvertisingId = adInfo.getId();
                manageConsent();
            }
        });

        if (adInfo!=null) {
            mAdInfoRecieved = true;
            mAdvertisingId = adInfo.getId();
            manageConsent();
        }

        // On resume or app restart, resends any flagged failed posts; a back press closes the
        // privacy view if it is open and consumes the event.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate()
        {
            @Override
            public void onResume(AppLifeCycleResumeState alcrs, Object appLifeCycleResumeData)
            {
                // Other resume states are ignored.
                if (alcrs != AppLifeCycleResumeState.ALCRS_RESUME && alcrs != AppLifeCycleResumeState.ALCRS_RESTART_APP)
                {
                    return;
                }

                if (mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, false))
                {
                    // false marks this as not a user action, so no dialog appears if it fails
                    // again.
                    sendServerData(false);
                }

                if (mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, false))
                {
                    sendForgetUserRequest(false);
                }
            }

            @Override
            public boolean onBackPressed() {
                if (mPrivacyWebViewDisplayed)
                {
                    mTTFormWebViewPrivacySettings.closeWebView();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns early while the audience is mixed and the age is unknown, or while ad info is
     * missing, without using up its guard, so a later call can still proceed. Past the guards it
     * runs once per instance, and its result arrives on a new thread.
     */
    public void manageConsent()
    {
        GlobalData globalData = ServiceManager.instance().getGlobalData();
        GlobalData.AudienceMode audienceMode = globalData.getAudience().getAudienceMode();

        if (audienceMode == GlobalData.AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG, "manageConsent not calling consent since we are mixed mode and age was not set yet.");
            return;
        }


        if (!mAdInfoRecieved) {
            Log.v(TAG, "manageConsent not calling consent we did not receive google ad info yet.");
            return;
        }

        if (!mShouldCallManageConsent)
        {
            Log.v(TAG, "manageConsent not calling because it was already called.");
            return;
        }


        // Cleared on the calling thread before the worker starts, so a repeat call during the
        // request stops at the guard.
        mShouldCallManageConsent = false;


        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject jsonArgs = new JSONObject();

                    HttpConnector httpConnector = new HttpConnector();

                    if (mAdvertisingId != null)
                    {
                        jsonArgs.put("idfa", mAdvertisingId);
                    }
                    else
                    {
                        jsonArgs.put("idfa", "anonymous");
                    }

                    GlobalData globalData = ServiceManager.instance().getGlobalData();

                    int age = globalData.getAudience().getAge();
                    // An unknown age is sent as "0": age -1 gives "0", age 13 gives "13".
                    if (age>-1) {
                        jsonArgs.put("age", Integer.toString(age));
                    }
                    else {
                        jsonArgs.put("age", "0");
                    }

                    jsonArgs.put("audienceMode", globalData.getAudience().getAudienceModeStr());
                    jsonArgs.put("psdkVersion", PSDK_VERSION_STR);


                    // Success needs status 200 and a non-null body; anything else goes to
                    // handleServerFailure.
                    Pair<Integer, String> response = httpConnector.postData(mServerDomain + "/privacy/v4/rest/consent/config/" + globalData.getStore() + "/" + mAppInfo.getAppId(), jsonArgs.toString(), SERVER_REQUEST_TIMEOUT, true);
                    // Preset to true and cleared only on success.
                    mFailedToConnect = true;
                    if (response!=null && response.first == 200 && response.second != null) {
                        mFailedToConnect = false;
                        mResponse = new JSONObject(response.second);
                        mConsentFormUrl = mResponse.optString(CONFIG_KEY_PSDK_CONSENT_FORM_URL, null);
                        mPrivacySettingsUrl = mResponse.optString(CONFIG_KEY_PRIVACY_SETTINGS_URL, null);
                        mConsentFormVersion = mResponse.optString(CONFIG_KEY_PSDK_CONSENT_FORM_VERSION, null);
                        // Defaults to true when the reply lacks the key.
                        boolean useLocalConsent = mResponse.optBoolean(CONFIG_KEY_USE_LOCAL_CONSENT, true);
                        //if flag use local consent is set to true and the user never chose(set consent was not received)
                        //we will use the server result data,  else if flag is false we override and use overrideConsentMode value

                        //if  flag use local consent is set to true select GDPR mode according to remoteConsentMode value from json
                        //else select GDPR mode according to overrideConsentMode value from json

                        if (useLocalConsent)
                        {
                            // With local consent allowed, a saved choice wins and the remote mode
                            // is used only when nothing was saved. Example: nothing saved and
                            // remoteConsentMode unparseable leaves the mode UNKNOWN and consent
                            // still needed, so the form path runs.
                            if (mLocalConsentMode == ConsentType.UNKNOWN)
                            {
                                String modeStr = mResponse.optString(CONFIG_KEY_REMOTE_CONSENT_MODE, ConsentType.UNKNOWN.toString());
                                ConsentType mode = ConsentType.fromString(modeStr);
                                if (mode != ConsentType.UNKNOWN)
                                {
                                    updateConsent(mode);
                                    mIsConsentNeeded = false;
                                }
                            }
                            else
                            {
                                mIsConsentNeeded = false;
                            }
                        }
                        else
                        {
                            // The override ignores any saved choice; a valid override replaces the
                            // mode and saves it unless it is NE, while an unknown override leaves
                            // mIsConsentNeeded as it was.
                            String modeStr = mResponse.optString(CONFIG_KEY_OVERRIDE_CONSENT_MODE, ConsentType.UNKNOWN.toString());
                            ConsentType mode = ConsentType.fromString(modeStr);
                            if (mode != ConsentType.UNKNOWN) {
                                updateConsent(mode);
                                mIsConsentNeeded = false;
                            }
                        }
                    }
                    else
                    {
                        handleServerFailure();
                    }

                }
                catch (JSONException e)
                {
                    Log.e(TAG, "json exception while parsing server response - " + e.getMessage());
                    // A parse error is handled like a failed request, so no consent is requested
                    // and a fallback mode is chosen.
                    handleServerFailure();
                }

                // NONE when no consent is needed, NO_PURCHASE when no-ads was bought, otherwise
                // ANY; sent to analytics and, when SDK popups are off, to the delegate.
                ConsentFormType consentFormType = ConsentFormType.NONE;
                if (mIsConsentNeeded)
                {
                    if (mNoAdsPurchased)
                    {
                        consentFormType = ConsentFormType.NO_PURCHASE;
                    }
                    else
                    {
                        consentFormType = ConsentFormType.ANY;
                    }
                }
                // The analytics event is sent before any form is shown.
                sendRemoteConsentReadyEvent(consentFormType);
                Log.v(TAG, "manageConseent: mSplashIsDone - "+mSplashIsDone+", mUsePSDKGDPRPopups - "+mUsePSDKGDPRPopups + ", (mConsentFormUrl != null) - "+(mConsentFormUrl!=null));
                if (mIsConsentNeeded)
                {
                    if (mUsePSDKGDPRPopups)
                    {
                        if (mConsentFormUrl != null || mLocalConsentFormUrl != null)
                        {
                            // The splash is already gone, so the form is shown now and the
                            // delegate gets NONE because the form handles consent itself.
                            if (mSplashIsDone)
                            {
                                TTFormWebView ttFormWebView = new TTFormWebView();
                                ttFormWebView.mapAction("setConsent", mSetConsentFormAction);
                                boolean isOnline = Utils.isNetworkAvailable(mAppInfo.getActivity());
                                // A non-empty server URL is preferred when online; otherwise the
                                // local asset URL is used.
                                if (isOnline && mConsentFormUrl != null && !mConsentFormUrl.isEmpty())
                                {
                                    ttFormWebView.start(mConsentFormUrl, mAppInfo.getActivity());
                                }
                                else
                                {
                                    ttFormWebView.start(mLocalConsentFormUrl, mAppInfo.getActivity());
                                }

                                if (mStartUpDelegate != null)
                                {
                                    mStartUpDelegate.onRemoteConsentModeReady(ConsentFormType.NONE);
                                }
                            }
                            else
                            {
                                // The splash is not done yet. The flag is set under the instance
                                // lock, which onSplashRemoved also holds, and mSplashIsDone is
                                // then checked again, so a splash removed between the first check
                                // and the flag still gets the form.
                                synchronized (ConsentManager.this)
                                {
                                    mWaitForSplashIsDone = true;
                                }
                                if (mSplashIsDone)
                                {
                                    onSplashRemoved();
                                }
                            }
                        }
                        else
                        {
                            // With neither URL available, only an analytics event is logged and
                            // the delegate is not called on this path.
                            Log.w(TAG, "Consent form URL is null, app will not resume.");
                            try
                            {
                                JSONObject dataObj = new JSONObject();
                                dataObj.put("consentUrlIsNull", true);
                                if (ServiceManager.instance().getAnalytics() != null) {
                                    ServiceManager.instance().getAnalytics().logEvent(2, "consentUrlIsNull", dataObj, false);
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        // With SDK popups off, the delegate gets the real form type so it can show
                        // its own UI.
                        if (mStartUpDelegate != null)
                        {
                            mStartUpDelegate.onRemoteConsentModeReady(consentFormType);
                        }
                    }
                }
                else
                {
                    if (mStartUpDelegate != null)
                    {
                        mStartUpDelegate.onRemoteConsentModeReady(ConsentFormType.NONE);
                    }
                }

                // Listeners are told now only when no form is needed; otherwise they wait for
                // setConsent.
                if (consentFormType == ConsentFormType.NONE)
                {
                    for (ConsentListener listener : mConsentListeners)
                    {
                        listener.onReceivedValidConsentStatus();
                    }
                    mConsentListeners.clear();
                }
            }
        }).start();
    }

    /**
     * Builds the displayConsentForm payload with null-checked global data and the defaults "NA"
     * and "google", then merges every key of the server reply, overwriting same-named fields. If
     * analytics is absent or fake, it retries after 500 ms until the static counter reaches five.
     * Any exception is only printed.
     */
    private void sendRemoteConsentReadyEvent(ConsentFormType consentFormType)
    {
        try
        {
            JSONObject dataObj = new JSONObject();
            dataObj.put("consentFormType", consentFormType.toString());
            dataObj.put("localConsentMode", mLocalConsentMode.toString());
            dataObj.put("bundleId", mAppInfo.getAppId());
            dataObj.put("failedToConnect", mFailedToConnect);

            GlobalData globalData = null;
            if (ServiceManager.instance() != null)
            {
                globalData = ServiceManager.instance().getGlobalData();
            }

            int age = -1;
            if (globalData != null && globalData.getAudience() != null)
            {
                age = globalData.getAudience().getAge();
            }

            if (age>-1) {
                dataObj.put("age", Integer.toString(age));
            }
            else {
                dataObj.put("age", "0");
            }

            dataObj.put("audienceMode", globalData != null && globalData.getAudience() != null ? globalData.getAudience().getAudienceModeStr() : "NA");
            dataObj.put("psdkVersion", PSDK_VERSION_STR);
            dataObj.put("store", globalData != null && globalData.getStore() != null ? globalData.getStore() : "google");


            if (mResponse != null) {

                Iterator<String> keys=mResponse.keys();

                while (keys.hasNext()) {
                    String k = keys.next();
                    dataObj.put(k,mResponse.get(k));
                }
            }

            // A fake analytics instance counts as not ready, so the event is retried.
            if (ServiceManager.instance().getAnalytics() != null && !(ServiceManager.instance().getAnalytics() instanceof ServiceManager.AnalyticsFake))
            {

                ServiceManager.instance().getAnalytics().logEvent(3, "displayConsentForm", dataObj, false);

            }
            else {

                // A new Timer is created for each retry, and the task runs again with the same
                // form type.
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                            if(retryCount<5) {
                                Log.d(TAG,"sendRemoteConsentReadyEvent retry in 0.5 sec");
                                retryCount++;
                                sendRemoteConsentReadyEvent(consentFormType);
                            }

                    }
                },500);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * After a failure no consent is requested. A saved mode is kept; otherwise the mode becomes UA
     * if the audience reports under age, else NPA. This fallback bypasses updateConsent, so it is
     * not saved.
     */
    private void handleServerFailure()
    {
        Log.e(TAG, "manageConsent Failed to get server response - using locally stored mode - " + mLocalConsentMode.toString());
        mIsConsentNeeded = false;

        if (mLocalConsentMode == ConsentType.UNKNOWN)
        {
            if (ServiceManager.instance() != null && ServiceManager.instance().getGlobalData() != null && ServiceManager.instance().getGlobalData().getAudience() != null && ServiceManager.instance().getGlobalData().getAudience().isUnderAged())
            {
                mLocalConsentMode = ConsentType.UA;
            }
            else
            {
                mLocalConsentMode = ConsentType.NPA;
            }
        }
    }

    /**
     * Updates the mode in memory and saves it, except NE, which lasts only this session while
     * storage keeps the previous mode.
     */
    private void updateConsent(ConsentType mode)
    {
        mLocalConsentMode = mode;
        //the NE mode is not persisted
        if (mode != ConsentType.NE)
        {
            mLocalStorage.setString(PERSISTENCY_KEY_LOCAL_CONSENT_MODE, mLocalConsentMode.toString());
        }
    }

    /**
     * Example: a saved NPA with useLocalConsent false and an unknown override leaves
     * mIsConsentNeeded true, so this returns false.
     */
    public boolean hasConsent()
    {
        return mLocalConsentMode != ConsentType.UNKNOWN && !mIsConsentNeeded;
    }

    public ConsentType getConsentMode()
    {
        return mLocalConsentMode;
    }

    /**
     * Comes from the last successful server reply; null before one arrives or if the reply lacked
     * it.
     */
    public String getConsentVersion()
    {
        return mConsentFormVersion;
    }

    /**
     * Posts the current mode; without an advertising ID it only flags a retry. When not given a
     * 200, it sets the retry flag, and if userAction is true a dialog is shown on the UI thread. A
     * JSON error is only logged and leaves the flag unchanged.
     */
    private void sendServerData(final boolean userAction)
    {

        if (mAdvertisingId == null)
        {
            Log.d(TAG, "Server Failure - Cannot send Set Consent to server - missing IDFA");
            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, true);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    JSONObject jsonArgs = new JSONObject();
                    HttpConnector httpConnector = new HttpConnector();

                    GlobalData globalData = ServiceManager.instance().getGlobalData();

                    jsonArgs.put("idfa", mAdvertisingId);
                    jsonArgs.put("bundleId", mAppInfo.getAppId());
                    jsonArgs.put("store", globalData.getStore());
                    jsonArgs.put("consentMode", mLocalConsentMode.toString());
                    // Online sends report the server form version and URL, offline sends report
                    // the local ones; either may be null if it was never set.
                    if (Utils.isNetworkAvailable(mAppInfo.getActivity()))
                    {
                        jsonArgs.put("consentFormVersion", mConsentFormVersion);
                        jsonArgs.put("consentFormURL", mConsentFormUrl);
                    }
                    else
                    {
                        jsonArgs.put("consentFormVersion", mLocalConsentFormVersion);
                        jsonArgs.put("consentFormURL", mLocalConsentFormUrl);
                    }
                    jsonArgs.put("consentFormType", mNoAdsPurchased? ConsentFormType.NO_PURCHASE.toString() : ConsentFormType.ANY.toString());

                    Pair<Integer, String> response = httpConnector.postData(mServerDomain + "/privacy/v4/rest/consent/user/set/", jsonArgs.toString(), SERVER_REQUEST_TIMEOUT, true);
                    if (response!=null && response.first== 200)
                    {
                        Log.d(TAG, "SetConsent was sent to server successfully");
                        Log.d(TAG, "SetConsent params: " + jsonArgs.toString());
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, false);
                    }
                    else
                    {
                        Log.d(TAG, "Failed sending log to the server. Retrying in the next session");
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, true);

                        if (userAction)
                        {
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showUpdateConsentFailed();
                                }
                            });
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "json exception while parsing server response - " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Saves the mode and clears the need for consent, then logs analytics and either notifies
     * listeners or, once the ready signal was sent, has the instructor apply consent to all
     * providers. Listeners are cleared in both cases before the server post, which shows dialogs
     * on failure.
     */
    public void setConsent(ConsentType consentMode)
    {
        updateConsent(consentMode);

        mIsConsentNeeded = false;

        try
        {
            JSONObject jsonArgs = new JSONObject();
            jsonArgs.put("consentmode", consentMode.toString());
            if (ServiceManager.instance().getAnalytics()!= null) {
                ServiceManager.instance().getAnalytics().logEvent(2, "setConsent", jsonArgs, false);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // mOnPSDKReadySent decides whether waiting listeners or the providers receive the new
        // consent.
        if (!ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent)
        {
            for (ConsentListener listener : mConsentListeners)
            {
                listener.onReceivedValidConsentStatus();
            }
        }
        else
        {
            ConsentInstructor consentInstructor = ServiceManager.instance().getConsentInstructor();
            consentInstructor.setConsentToAllProviders(true);
        }
        mConsentListeners.clear();

        sendServerData(true);
    }

    /**
     * Posts a forget request with mode NPA and forgetUser true; any failure, a JSON error
     * included, sets the retry flag. For a user action, the local mode is set to NPA on the
     * calling thread right away without waiting for the reply. The early return for a missing ID
     * skips that local update.
     */
    private void sendForgetUserRequest(final boolean userAction)
    {
        if (mAdvertisingId == null)
        {
            //data will be sent the next time the app resumes
            Log.d(TAG, "Forget me was not sent to server - failure");
            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    JSONObject jsonArgs = new JSONObject();
                    HttpConnector httpConnector = new HttpConnector();
                    GlobalData globalData = ServiceManager.instance().getGlobalData();

                    jsonArgs.put("idfa", mAdvertisingId);
                    jsonArgs.put("consentMode", ConsentType.NPA.toString());
                    jsonArgs.put("forgetUser", true);
                    jsonArgs.put("bundleId", mAppInfo.getAppId());
                    jsonArgs.put("store", globalData.getStore());
                    if (ServiceManager.instance().getAnalyticsExt() != null) {
                        String customerId = ServiceManager.instance().getAnalyticsExt().getCustomerUserId();
                        // An empty or null customer ID is sent as "NA".
                        jsonArgs.put("ddnaUserId", customerId == null || customerId.isEmpty() ? "NA" : customerId);
                    }
                    Pair<Integer, String> response = httpConnector.postData(mServerDomain + "/privacy/v4/rest/consent/user/forget/", jsonArgs.toString(), SERVER_REQUEST_TIMEOUT, true);
                    if (response!= null && response.first== 200)
                    {
                        Log.d(TAG, "Forget me was sent to server successfully");
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, false);
                    }
                    else
                    {
                        if (response != null)
                        {
                            Log.e(TAG, "server error for forget request - " + response.first);
                        }

                        Log.d(TAG, "Forget me was not sent to server - failure");
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);

                        if (userAction)
                        {
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showForgetUserFailed();
                                }
                            });
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "json exception creating request - " + e.getMessage());
                    //data will be sent the next time the app resumes
                    Log.d(TAG, "Forget me was not sent to server - failure");
                    mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
                }
            }
        }).start();


        //set consent locally without calling the server
        if (userAction)
        {
            updateConsent(ConsentType.NPA);
        }
    }

    /**
     * Builds a dialog on the activity, so it must run on the UI thread; callers post it with
     * runOnUiThread.
     */
    private void showForgetUserFailed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(MESSAGE_FORGET_USER_FAILED)
                .setTitle("Request Failed")
                .setNeutralButton("OK", null);
        builder.create().show();
    }

    private void showUpdateConsentFailed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED)
                .setTitle("Request Failed")
                .setNeutralButton("OK", null);
        builder.create().show();
    }

    private void showNoInternetDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage("No network connection available.")
                .setTitle("Error")
                .setNeutralButton("OK", null);
        builder.create().show();
    }

    /**
     * The analytics user is cleared first, then the forget request is sent as a user action.
     */
    public void forgetUser()
    {
        ServiceManager.instance().getAnalytics().forgetUser();
        sendForgetUserRequest(true);
    }

    /**
     * Uses the server URL when online and non-empty, else the local asset URL; does nothing if
     * there is no URL or the view is already open. Example: mode NPA and no store gives
     * url?consentType=NPA&store=google&psdkVersion=4.20.99.1.
     */
    public void showPrivacySettings()
    {
        //default
        String url = mLocalPrivacySettingsUrl;
        //if we have server url and have connection use it
        if (Utils.isNetworkAvailable(mAppInfo.getActivity()) && mPrivacySettingsUrl != null && !mPrivacySettingsUrl.isEmpty())
        {
            url = mPrivacySettingsUrl;
        }
        if (url != null && !mPrivacyWebViewDisplayed)
        {
            // Set before the view starts so a repeat call cannot open a second one; the onClosed
            // delegate resets it.
            mPrivacyWebViewDisplayed = true;
            mTTFormWebViewPrivacySettings = new TTFormWebView();
            mTTFormWebViewPrivacySettings.setDelegate(new TTFormWebView.TTFormDelegate()
            {
                @Override
                public void onClosed()
                {
                    mPrivacyWebViewDisplayed = false;
                }
            });

            // The privacy view handles both consent changes and forget requests from its page.
            mTTFormWebViewPrivacySettings.mapAction("setConsent", mSetConsentFormAction);
            mTTFormWebViewPrivacySettings.mapAction("forgetUser", new TTFormWebView.TTFormAction()
            {
                @Override
                public void doAction(JSONObject params)
                {
                    forgetUser();
                }
            });

            String urlToCall = url + "?consentType=" + mLocalConsentMode.toString();
            String store = ServiceManager.instance().getGlobalData().getStore();
            if (store != null)
            {
                urlToCall += "&store=" + store + "&psdkVersion="+PSDK_VERSION_STR;
            }
            else
            {
                urlToCall += "&store=google&psdkVersion="+PSDK_VERSION_STR;
            }
            mTTFormWebViewPrivacySettings.start(urlToCall, mAppInfo.getActivity());
        }
    }

    /**
     * Shares the instance lock with manageConsent's flag. The deferred form is shown only if one
     * is waiting, SDK popups are on, a URL exists and the audience is not mixed-unknown. Clearing
     * the wait flag makes it show once; in a mixed audience the flag stays set, so a later call
     * can still show it.
     */
    @Override
    public synchronized void onSplashRemoved()
    {
        mSplashIsDone = true;
        GlobalData globalData = ServiceManager.instance().getGlobalData();
        GlobalData.AudienceMode audienceMode = globalData.getAudience().getAudienceMode();
        boolean mixedAudience = audienceMode == GlobalData.AudienceMode.MIXED_UNKNOWN;
        Log.v(TAG, "onSplashRemoved: mWaitForSplashIsDone - "+mWaitForSplashIsDone+", mUsePSDKGDPRPopups - "+mUsePSDKGDPRPopups + ", isMixedAudience - "+mixedAudience);
        String url = mLocalConsentFormUrl;
        //if we have server url and have connection use it
        if (Utils.isNetworkAvailable(mAppInfo.getActivity()) && mConsentFormUrl != null && !mConsentFormUrl.isEmpty())
        {
            url = mConsentFormUrl;
        }
        if (mWaitForSplashIsDone && mUsePSDKGDPRPopups && url != null && !mixedAudience)
        {
            mWaitForSplashIsDone = false;
            TTFormWebView ttFormWebView = new TTFormWebView();
            ttFormWebView.mapAction("setConsent", mSetConsentFormAction);
            ttFormWebView.start(url, mAppInfo.getActivity());

            if (mStartUpDelegate != null)
            {
                mStartUpDelegate.onRemoteConsentModeReady(ConsentFormType.NONE);
            }
        }
    }

    @Override
    public void onSplashAdded()
    {
        //not using this
    }

    /**
     * Requests UMP consent info with the under-age tag set. On success it loads the form if one is
     * available. Each outcome ends in manageConsentUMPPostProcess. It is skipped while the
     * audience is mixed-unknown.
     */
    private void manageConsentUMP()
    {
        Log.d(TAG, "manageConsentUMP::");

        if (!shouldSendConsentUMPRequest()) {
            Log.d(TAG, "manageConsentUMP::not shouldSendConsentRequest");
            return;
        }

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(true)
                .build();

        mConsentInformationUMP = UserMessagingPlatform.getConsentInformation(mAppInfo.getActivity());
        mConsentInformationUMP.requestConsentInfoUpdate(
                mAppInfo.getActivity(),
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Log.d(TAG, "manageConsentUMP::requestConsentInfoUpdate:onConsentInfoUpdateSuccess:consent="+getConsentUMP());
                        if (mConsentInformationUMP.isConsentFormAvailable()) {
                            loadFormUMP();
                        }
                        else {
                            manageConsentUMPPostProcess();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.d(TAG, "manageConsentUMP::requestConsentInfoUpdate:onConsentInfoUpdateFailure:"+formError.getMessage());
                        Log.d(TAG, "manageConsentUMP::requestConsentInfoUpdate:onConsentInfoUpdateFailure:consent="+getConsentUMP());
                        manageConsentUMPPostProcess();
                    }
                }
        );
    }

    /**
     * Status as text for logging; "null" before consent info has been requested.
     */
    private String  getConsentUMP() {
        if (mConsentInformationUMP==null) {
            return "null";
        }
        switch (mConsentInformationUMP.getConsentStatus()) {
            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                return "NOT_REQUIRED";

            case ConsentInformation.ConsentStatus.OBTAINED:
                return "OBTAINED";

            case ConsentInformation.ConsentStatus.REQUIRED:
                return "REQUIRED";

            default:
                return "UNKNOWN";
        }
    }

    /**
     * Form loading is posted to the UI thread; both outcomes end in post-processing, and success
     * also keeps the form.
     */
    private void loadFormUMP() {
        Log.d(TAG, "loadFormUMP:consentUMP="+getConsentUMP());
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserMessagingPlatform.loadConsentForm(
                        mAppInfo.getActivity(),
                        new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                            @Override
                            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                Log.d(TAG, "loadConsentForm:onConsentFormLoadSuccess:");
                                mConsentFormUMP = consentForm;
                                manageConsentUMPPostProcess();
                            }
                        },
                        new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                            @Override
                            public void onConsentFormLoadFailure(FormError formError) {
                                Log.d(TAG, "loadConsentForm:onConsentFormLoadFailure:"+formError.getMessage());
                                manageConsentUMPPostProcess();
                            }
                        }
                );
            }
        });
    }

    /**
     * Returns false only for a mixed audience whose age has not been set yet.
     */
    private boolean shouldSendConsentUMPRequest() {
        GlobalData globalData = ServiceManager.instance().getGlobalData();
        GlobalData.AudienceMode audienceMode = globalData.getAudience().getAudienceMode();

        if (audienceMode == GlobalData.AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG, "shouldSendConsentUMPRequest:not calling consent since we are mixed mode and age was not set yet.");
            return false;
        }

        return true;
    }

    /**
     * Marks the UMP flow done; if a manageConsent call is waiting on it, runs that call once.
     */
    private void manageConsentUMPPostProcess() {
        Log.d(TAG, "manageConsentUMPPostProcess:mConsentUMPDone=" + mConsentUMPDone + " mCallManageConsentAfterConsentUMPReady=" + mCallManageConsentAfterConsentUMPReady);
        mConsentUMPDone = true;
        if (mCallManageConsentAfterConsentUMPReady) {
            mCallManageConsentAfterConsentUMPReady = false;
            manageConsent();
        }
    }
}
