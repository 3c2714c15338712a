/*
 * Small file helpers working on path strings. Most return the boolean or length that java.io.File
 * gives instead of throwing.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PublishingSDKFileUtils
{
    private final static String TAG = PublishingSDKFileUtils.class.getSimpleName();

    public boolean makeDir(String path)
    {
        // Also false when the directory already exists.
        return new File(path).mkdirs();
    }

    public void appendLine(String path, String line)
    {
        // Opened in append mode, and each line ends with a newline. A failure is only logged.
        try (FileWriter writer = new FileWriter(path, true))
        {
            writer.write(line + "\n");
        }
        catch (IOException e)
        {
            Log.e(TAG, "appendLine failed for " + path + " - " + e.getMessage());
        }
    }

    public long getFileSize(String path)
    {
        // 0 for a missing file.
        return new File(path).length();
    }

    public boolean removeFile(String path)
    {
        return new File(path).delete();
    }

    public boolean rename(String from, String to)
    {
        return new File(from).renameTo(new File(to));
    }

    public boolean isFileExist(String path)
    {
        return new File(path).exists();
    }

    /**
     * Unlike the other helpers, this one lets a read error reach the caller.
     */
    public String getStringFromFile(String path) throws IOException
    {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
