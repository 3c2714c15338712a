/*
 * Sets up HockeyApp crash reporting and keeps a breadcrumb log that is attached to each crash
 * report as its description. Initialisation is attempted in the constructor and again on every
 * configuration fetch. It is skipped while no key is configured or once it has succeeded, and it
 * runs on the main thread. Breadcrumbs are queued by addBreadCrumb and appended, with a timestamp,
 * to a file by a background consumer thread. The current file is rotated to a previous file when
 * it grows past 1 MiB or after crashes are sent. The object's monitor serialises initialisation,
 * file appends, rotation and reading.
 */
package com.privotec.publishingsdk.crashTool;

import android.os.Looper;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.CrashTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;
import net.hockeyapp.android.utils.HockeyLog;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrashToolImpl implements CrashTool, ConfigurationFetcherDelegate
{
    private final static String TAG = CrashToolImpl.class.getSimpleName();
    
    private static final String CONFIG_HOCKEY_KEY = "hockeyAppKey";

    private static final String PSDK_HOCKEY_BREADCRUMBS_FILE = "breadCrumbs.data";
    private static final String PSDK_HOCKEY_BREADCRUMBS_FILE_PREV = "breadCrumbsPrev.data";
    /**
     * Size limit checked before each append; the current file can exceed it by at most one line.
     */
    private static final int PSDK_MAX_LOG_FILE_SIZE = 1024 * 1024;

    private final ConfigurationFetcherHelper mConfigurationFetcherHelper;
    private final LinkedBlockingQueue<String> mQueue;
    private final String mBreadcrumbFilePath;
    private final String mBreadcrumbFilePrevPath;
    private final Thread mRemConsumerThread;
    private final PublishingSDKFileUtils mFileUtils;
    private final PublishingSDKAppInfo mAppInfo;
    /**
     * Set inside the synchronized block before registering and reset on failure, so a later
     * configuration fetch can retry.
     */
    private boolean mInitialized;
    private boolean mFolderCreated;

    /**
     * True when initialisation already succeeded or the key is null or empty; every init path
     * returns early on it.
     */
    protected boolean alreadyInitializedOrNotEnabled(String hockeyAppKey)
    {
        return mInitialized || hockeyAppKey == null || hockeyAppKey.equals("");
    }

    /**
     * Reads the key on each call. On the main thread it initialises inline; otherwise it posts the
     * work to the activity's UI thread.
     */
    protected void initCrashTool()
    {
        final String hockeyAppKey = mConfigurationFetcherHelper.getString(CONFIG_HOCKEY_KEY);

        if (!alreadyInitializedOrNotEnabled(hockeyAppKey))
        {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
            {
                initHockeyAppSDK(hockeyAppKey);
            }
            else
            {
                mAppInfo.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initHockeyAppSDK(hockeyAppKey);
                    }
                });
            }
        }
    }

    /**
     * The outer check skips the lock in the common case. The inner check under the lock ensures
     * that two racing calls register only once.
     */
    protected void initHockeyAppSDK(String hockeyAppKey)
    {
        if (!alreadyInitializedOrNotEnabled(hockeyAppKey))
        {
            synchronized (this)
            {
                if (!alreadyInitializedOrNotEnabled(hockeyAppKey))
                {
                    try
                    {
                        mInitialized = true;

                        Log.d(TAG, "CrashToolImpl init HockeyApp SDK with key " + hockeyAppKey);
                        HockeyLog.setLogLevel(Log.VERBOSE);
                        CrashManager.resetAlwaysSend(new WeakReference<>(mAppInfo.getActivity()));
                        // The listener uploads crashes automatically without showing an alert. It
                        // includes device data, device identifier and thread details, uses the
                        // breadcrumbs as the description, and allows 5 retries.
                        CrashManager.register(mAppInfo.getActivity(), hockeyAppKey, new CrashManagerListener()
                        {
                            @Override
                            public boolean includeDeviceData()
                            {
                                return true;
                            }

                            @Override
                            public boolean includeDeviceIdentifier()
                            {
                                return true;
                            }

                            @Override
                            public boolean shouldAutoUploadCrashes()
                            {
                                return true;
                            }

                            @Override
                            public boolean onHandleAlertView()
                            {
                                return false;
                            }

                            @Override
                            public void onCrashesSent()
                            {
                                // Rotates rather than deletes, so the batch just sent still
                                // appears as the previous file in the next report.
                                clearAllBreadCrumbs();
                            }

                            @Override
                            public void onCrashesNotSent()
                            {

                            }

                            @Override
                            public boolean includeThreadDetails()
                            {
                                return true;
                            }

                            @Override
                            public String getDescription()
                            {
                                return getAllBreadCrumbs();
                            }

                            @Override
                            public int getMaxRetryAttempts()
                            {
                                return 5;
                            }
                        });
                        MetricsManager.register(mAppInfo.getActivity().getApplication(), hockeyAppKey);
                    }
                    catch (Exception e)
                    {
                        // Resetting the flag lets the next call to initCrashTool try again with
                        // the key it then reads.
                        Log.e(TAG, "ERROR: The app identifier is invalid! Please use the HockeyApp app identifier you find on the apps website on HockeyApp! The SDK is disabled!");
                        mInitialized = false;
                    }
                }
            }
        }
    }

    /**
     * Blocks on the queue and appends each string under the outer object's lock, so writes do not
     * interleave with rotation or reads. An interrupt ends the thread.
     */
    private class RemovingConsumer implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    String str = mQueue.take();

                    if (str == null)
                        break;

                    synchronized (CrashToolImpl.this)
                    {
                        // Rotating before the append means the line is written to a fresh file,
                        // and at most one previous file is kept.
                        if (mFileUtils.getFileSize(mBreadcrumbFilePath) > PSDK_MAX_LOG_FILE_SIZE)
                        {
                            clearAllBreadCrumbs();
                        }

                        // The timestamp is ISO-style with milliseconds and a zone offset. It is
                        // joined directly to the text, with no separator.
                        DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withLocale(Locale.US);
                        String timeStamp = (new DateTime()).toString(df);

                        mFileUtils.appendLine(mBreadcrumbFilePath, timeStamp + str);
                    }
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

        }
    }


    /**
     * Builds both breadcrumb paths under the cache directory, creates the folder and starts the
     * consumer before initCrashTool, so breadcrumbs added from here on are written. The
     * configuration delegate is registered last.
     */
    public CrashToolImpl(PublishingSDKAppInfo appInfo, Map <String, Object> config, String psdkServiceName)
    {
        mAppInfo = appInfo;
        mInitialized = false;
        mFileUtils = new PublishingSDKFileUtils();
        mBreadcrumbFilePath = mAppInfo.getCacheDir() + "/ttpsdk/crashTool/" + PSDK_HOCKEY_BREADCRUMBS_FILE;
        mBreadcrumbFilePrevPath = mAppInfo.getCacheDir() + "/ttpsdk/crashTool/" + PSDK_HOCKEY_BREADCRUMBS_FILE_PREV;
        mFolderCreated = false;
        mConfigurationFetcherHelper = new ConfigurationFetcherHelper(config, psdkServiceName);

        // create the breadcrumbs folder once
        if (!mFolderCreated)
        {
            mFileUtils.makeDir(new File(mBreadcrumbFilePath).getParent());
            mFolderCreated = true;
        }

        mQueue = new LinkedBlockingQueue<String>();
        mRemConsumerThread = new Thread(new RemovingConsumer());
        mRemConsumerThread.start();

        initCrashTool();
        Log.d(TAG, "PSDK FULL VERSION 4.20.1.930.40");


        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }
    
    @Override
    public void onConnectivityChanged()
    {
    }

    /**
     * Null text is ignored. The queue is unbounded, so put returns at once and the file is written
     * later on the consumer thread.
     */
    @Override
    public void addBreadCrumb(String txt)
    {
        try
        {
            if (null != txt && null != mQueue)
            {
                mQueue.put(txt);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the old previous file and renames the current one over it. Breadcrumbs are therefore
     * kept for one more report rather than erased.
     */
    @Override
    public void clearAllBreadCrumbs()
    {
        synchronized (this)
        {
            if (null != mFileUtils)
            {
                mFileUtils.removeFile(mBreadcrumbFilePrevPath);
                mFileUtils.rename(mBreadcrumbFilePath, mBreadcrumbFilePrevPath);
            }
        }
    }

    /**
     * Concatenates the previous file first and then the current one, keeping chronological order.
     * Returns an empty string when neither file exists. On an error it logs and returns whatever
     * was read so far.
     */
    private String getAllBreadCrumbs()
    {
        String str = "";

        synchronized (this)
        {
            try
            {
                if (null != mFileUtils)
                {
                    if (mFileUtils.isFileExist(mBreadcrumbFilePrevPath))
                    {
                        str += mFileUtils.getStringFromFile(mBreadcrumbFilePrevPath);
                    }

                    if (mFileUtils.isFileExist(mBreadcrumbFilePath))
                    {
                        str += mFileUtils.getStringFromFile(mBreadcrumbFilePath);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "get exception " + e.toString());
            }
        }

        return str;
    }

    /**
     * Retries initialisation with the newly fetched key; once it has succeeded, each call stops at
     * the guard.
     */
    @Override
    public void onConfigurationFetched(boolean succeeded)
    {
        initCrashTool();
    }
}
