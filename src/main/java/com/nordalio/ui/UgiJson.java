/*
 * Reads and writes objects as JSON files with Gson and turns I/O failures into log entries. A
 * failed read returns null, and a failed write returns normally with nothing reported. Both
 * methods close their stream in finally through Util.silentClose.
 */
package com.nordalio.ui;

import android.util.Log;

import com.google.gson.Gson;
import com.nordalio.api.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class UgiJson
{
    private static final String TAG = "UgiJson";

    public static <T> T readFromFile(File filePath, Class<T> classOf)
    {
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(filePath));
            Gson gson = new Gson();
            // Gson's parse errors are unchecked and are not caught here, so malformed JSON
            // propagates to the caller instead of yielding null.
            return gson.fromJson(reader, classOf);
        }
        catch (IOException e)
        {
            Log.e(TAG, "readFromFile: " + filePath, e);
            return null;
        }
        finally
        {
            Util.silentClose(reader);
        }
    }

    public static void writeToFile(File filePath, Object object)
    {
        BufferedWriter writer = null;
        try
        {
            // FileWriter creates the file or replaces its existing contents.
            writer = new BufferedWriter(new FileWriter(filePath));
            Gson gson = new Gson();
            gson.toJson(object, writer);
        }
        catch (IOException e)
        {
            Log.e(TAG, "writeToFile: " + filePath, e);
        }
        finally
        {
            Util.silentClose(writer);
        }
    }
}
