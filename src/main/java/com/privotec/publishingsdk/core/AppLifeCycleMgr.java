package com.privotec.publishingsdk.core;

import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's Activity hands its life cycle here; every registered delegate is told of it.
 */
public class AppLifeCycleMgr
{
    private final static String TAG = AppLifeCycleMgr.class.getSimpleName();
    //a resume after a longer pause starts a new session
    private static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000;

    private final List<AppLifeCycleDelegate> mDelegates = new CopyOnWriteArrayList<>();
    private boolean mResumedOnce;
    private long mPausedAt;

    //true once the SDK has a valid consent status and is ready
    public volatile boolean mOnPSDKReadySent;

    public void register(AppLifeCycleDelegate delegate)
    {
        mDelegates.add(delegate);
    }

    public void onResume()
    {
        AppLifeCycleResumeState state = AppLifeCycleResumeState.ALCRS_RESUME;
        if (!mResumedOnce)
        {
            state = AppLifeCycleResumeState.ALCRS_RESTART_APP;
        }
        else if (SystemClock.elapsedRealtime() - mPausedAt > SESSION_TIMEOUT_MS)
        {
            state = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
        }
        mResumedOnce = true;
        Log.d(TAG, "onResume " + state);
        for (AppLifeCycleDelegate delegate : mDelegates)
        {
            delegate.onResume(state, this);
        }
    }

    public void onPause()
    {
        mPausedAt = SystemClock.elapsedRealtime();
    }

    public boolean onBackPressed()
    {
        for (AppLifeCycleDelegate delegate : mDelegates)
        {
            if (delegate.onBackPressed())
            {
                return true;
            }
        }
        return false;
    }
}
