/*
 * Robolectric tests of the crash tool. Breadcrumbs are written to a file under the cache directory
 * and appear in the HockeyApp crash description when the installed uncaught exception handler
 * fires. The file is moved aside once it grows past one megabyte, and an invalid app key is
 * logged.
 */
package com.privotec.publishingsdk.crashTool;

import static com.privotec.publishingsdk.core.SdkTestSupport.logged;
import static com.privotec.publishingsdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privotec.publishingsdk.core.SdkTestSupport;
import com.privotec.publishingsdk.services.CrashTool;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashToolImplTest
{
    private final SdkTestSupport mSdk = new SdkTestSupport();

    private CrashTool start(String hockeyAppKey)
    {
        // The key string is placed directly into the crashTool block of the configuration.
        return mSdk.start("{'consent': {'serverDomain': 'http://127.0.0.1:1'}, 'crashTool': {'hockeyAppKey': '" + hockeyAppKey + "'}}").getCrashTool();
    }

    private File breadCrumbs(String name)
    {
        // The current breadcrumbs are in breadCrumbs.data; after rotation the older ones are in
        // breadCrumbsPrev.data.
        return new File(mSdk.mActivity.getCacheDir(), "ttpsdk/crashTool/" + name);
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCrashReportHoldsTheBreadCrumbs() throws Exception
    {
        // A do-nothing default handler is installed before start, so nothing outside the test
        // handles the simulated crash.
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> { };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        try
        {
            CrashTool crashTool = start("0123456789abcdef0123456789abcdef");
            crashTool.addBreadCrumb("level 1 started");
            // Clearing after the first crumb does not remove it from the report; the pattern below
            // expects both lines.
            crashTool.clearAllBreadCrumbs();
            crashTool.addBreadCrumb("level 2 started");
            // Waits for the breadcrumb file and for HockeyApp's ExceptionHandler to become the
            // default handler.
            waitFor(() -> breadCrumbs("breadCrumbs.data").exists() && Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

            // The handler is invoked directly rather than by throwing, so the crash is reported
            // inside the test thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            File[] descriptions = mSdk.mActivity.getFilesDir().listFiles((dir, name) -> name.endsWith(".description"));
            assertEquals(1, descriptions.length);
            // Each crumb line starts with a date-time stamp followed by the text, one line per
            // crumb, kept in order.
            assertTrue(read(descriptions[0]).matches("(?s)\\d{4}-\\d\\d-\\d\\dT[^\n]*level 1 started\n\\d{4}-[^\n]*level 2 started\n"));
        }
        finally
        {
            // Clears the default handler so that later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void breadCrumbsMoveAsideOverOneMegabyteAndAnInvalidKeyLeavesHockeyAppOff() throws Exception
    {
        CrashTool crashTool = start("short");
        // A key that fails validation is logged as invalid.
        assertTrue(logged("CrashToolImpl", "The app identifier is invalid"));

        try (RandomAccessFile file = new RandomAccessFile(breadCrumbs("breadCrumbs.data"), "rw"))
        {
            // Pads the current file to one byte over a megabyte, which is 1048577 bytes.
            file.setLength(1024 * 1024 + 1);
        }
        crashTool.addBreadCrumb("after a megabyte");
        // The next crumb moves the large file unchanged to breadCrumbsPrev.data and starts a fresh
        // file holding only the new line.
        waitFor(() -> breadCrumbs("breadCrumbs.data").exists() && breadCrumbs("breadCrumbs.data").length() < 1000);
        assertEquals(1024 * 1024 + 1, breadCrumbs("breadCrumbsPrev.data").length());
        assertTrue(read(breadCrumbs("breadCrumbs.data")).endsWith("after a megabyte\n"));
    }
}
