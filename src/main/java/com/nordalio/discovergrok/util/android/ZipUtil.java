/*
 * Extracts a ZIP stream into a directory on disk, with small helpers that close streams and log
 * failures instead of throwing. unzipAssetIntoDirectory reads entries in order and passes each
 * name through resolveEntry to map it under the canonical target directory. It then creates
 * directories or copies file contents through one shared 2048-byte buffer. Entries that resolve
 * outside the target are skipped, and I/O failures are logged rather than thrown, so callers get
 * no signal that extraction stopped early.
 */
package com.nordalio.discovergrok.util.android;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil
{
    private static final String TAG = "ZipUtil";

    public static void unzipAssetIntoDirectory(InputStream zipIn,
                                               String toDirectory)
    {
        Preconditions.checkNotNull(zipIn);
        // A null stream throws NullPointerException and a null or empty directory throws
        // IllegalArgumentException, before any stream is opened.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(toDirectory), "Must pass in a fully qualified root path.");

        // Normalises the path to end with a separator, e.g. "/data/out" becomes "/data/out/".
        if (toDirectory.charAt(toDirectory.length() - 1) != File.separatorChar)
        {
            toDirectory = toDirectory + File.separator;
        }

        ZipInputStream zis = null;
        BufferedOutputStream bos = null;

        try
        {
            Log.d(TAG, "Planning to plunk contents of ZIP file into " + toDirectory);

            zis = new ZipInputStream(new BufferedInputStream(zipIn));

            // Canonical form resolves symlinks and "." or ".." parts, so resolveEntry compares
            // entry paths against the same normalised base.
            File baseDir = new File(toDirectory).getCanonicalFile();

            ZipEntry ze;
            int     size;
            byte[]  buffer  = new byte[2048];

            while ((ze = zis.getNextEntry()) != null)
            {
                File target = resolveEntry(baseDir, ze.getName());
                if (target == null)
                {
                    Log.w(TAG, "Skipping entry outside of " + toDirectory + ": " + ze.getName());
                    continue;
                }

                if (ze.isDirectory())
                {
                    String path = target.getPath();
                    Log.i(TAG, "Creating directory " + path);
                    target.mkdirs();
                }
                else
                {
                    String path = target.getPath();
                    // An archive need not list a file's folders as entries of their own
                    target.getParentFile().mkdirs();

                    FileOutputStream fos = new FileOutputStream(path);

                    // WRONGNESS
                    // Put this into a try/finally block.
                    // ONNGRNWESS

                    bos = new BufferedOutputStream(fos, buffer.length);

                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one file.
                    while ((size = zis.read(buffer, 0, buffer.length)) != -1)
                    {
                        bos.write(buffer, 0, size);
                    }

                    bos.flush();
                    bos.close();
                }
            }

            zis.closeEntry();
        }
        catch(IOException ioe)
        {
            // Logged only; files already extracted stay on disk and the method returns normally.
            Log.e(TAG, "While reading zip file " + zipIn, ioe);
        }
        finally
        {
            // The caller's stream is closed here as well, so it cannot be reused after this call.
            safelyClose(zipIn);
            safelyClose(zis);
            safelyClose(bos);
        }
    }

    /**
     * Returns the canonical file for an entry name, or null when it lies outside baseDir. With
     * baseDir /data/out, "a/b.txt" gives /data/out/a/b.txt, while "../x" canonicalises to /data/x
     * and is rejected.
     */
    private static File resolveEntry(File baseDir, String name) throws IOException
    {
        File target = new File(baseDir, name).getCanonicalFile();
        String basePath = baseDir.getPath();
        // The trailing separator keeps a sibling such as /data/outside from passing as a child of
        // /data/out; the equality test admits an entry that resolves to the base itself.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.getPath().equals(basePath) && !target.getPath().startsWith(prefix))
        {
            return null;
        }
        return target;
    }

    /**
     * Ignores null and logs any IOException from close, so it can sit in a finally block without
     * replacing an exception already in flight.
     */
    public static void safelyClose(InputStream s)
    {
        if ( s != null)
        {
            try
            {
                s.close();
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "While closing input stream", ioe);
            }
        }
    }

    /**
     * Same close-and-log behaviour for a Reader.
     */
    public static void safelyClose(Reader r)
    {
        if ( r != null)
        {
            try
            {
                r.close();
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "While closing reader", ioe);
            }
        }
    }

    /**
     * Same close-and-log behaviour for an OutputStream.
     */
    public static void safelyClose(OutputStream s)
    {
        if ( s != null)
        {
            try
            {
                s.close();
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "While closing output stream", ioe);
            }
        }
    }
}
