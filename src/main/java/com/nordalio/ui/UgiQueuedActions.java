/*
 * Persists deferred calls to static methods as JSON files under the app's files directory and
 * later replays them by reflection. queueAction writes one file per action, named with a strictly
 * increasing millisecond timestamp. attemptQueuedActions reads the files in name order, invokes
 * each named method as method(Object, QueuedActionCompletion) and deletes a file once its method
 * reports success. Counters for a pass live in the shared singleton, and the caller's completion
 * runs when every action has reported back or failed to start. While a pass runs, further calls do
 * nothing, not even call their completion.
 */
package com.nordalio.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

public class UgiQueuedActions
{
    private static final String TAG = "UgiQueuedActions";
    private static UgiQueuedActions singleton;
    private boolean inAttemptQueuedActions;
    private int numSuccessful;
    private int numPending;
    private static final String QUEUED_ACTIONS_FOLDER = "QueuedActions";

    public static UgiQueuedActions getSingleton()
    {
        if (singleton == null)
        {
            singleton = new UgiQueuedActions();
        }
        return singleton;
    }

    public interface QueuedActionsCompletion
    {
        /**
         * totalActions counts every file in the pass, including ones that could not be read or
         * invoked.
         */
        void exec(int totalActions, int successfulActions);
    }

    public interface QueuedActionCompletion
    {
        void exec(boolean success);
    }

    private File getDir(Context context)
    {
        File dir = new File(context.getFilesDir(), QUEUED_ACTIONS_FOLDER);
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    private static class UgiQueuedAction
    {
        public String className;
        public String staticMethod;
        /**
         * Stored through Gson; read back into an Object field, Gson rebuilds it as generic maps,
         * lists, strings, numbers and booleans rather than the original class, and the target
         * method receives that form.
         */
        public Object object;
    }

    public void queueAction(Context context, Class classToStatic, String staticMethod, Object object)
    {
        // File names are millisecond timestamps, each after every name already queued, so each
        // action keeps its own file and the names sort in the order queued.
        long millis = System.currentTimeMillis();
        // With the clock at 1000 and files 1000 and 1001 present, the new name is 1002. Any
        // non-numeric file name in the folder makes Long.parseLong throw.
        for (File queued : getFiles(context))
            millis = Math.max(millis, Long.parseLong(queued.getName()) + 1);
        String time = "" + millis;
        UgiQueuedAction action = new UgiQueuedAction();
        action.className = classToStatic.getName();
        action.staticMethod = staticMethod;
        action.object = object;
        File f = new File(getDir(context), time);
        UgiJson.writeToFile(f, action);
    }

    private File[] getFiles(Context context)
    {
        // listFiles returns null when the folder cannot be listed, and that case is treated as an
        // empty queue.
        File[] files = getDir(context).listFiles();
        if (files == null)
            files = new File[0];
        // Sorted by name, so the actions run in the order queued.
        Arrays.sort(files);
        // File sorting compares path strings, which matches numeric order only while all names
        // have the same number of digits.
        return files;
    }

    public void attemptQueuedActions(Context context, final QueuedActionsCompletion completion)
    {
        if (!inAttemptQueuedActions)
        {
            // This snapshot fixes the pass's total; actions queued while it runs wait for the next
            // pass.
            final File[] files = getFiles(context);
            if (files.length > 0)
            {
                inAttemptQueuedActions = true;
                numSuccessful = 0;
                // The pass ends when the actions' callbacks, or their failures, bring numPending
                // down to 0.
                numPending = files.length;
                for (final File f : files)
                {
                    UgiQueuedAction queued_action = UgiJson.readFromFile(f, UgiQueuedAction.class);
                    // An action that can't be read or invoked still counts as done for the pass
                    boolean invoked = false;
                    // An unreadable file is left in place and tried again in the next pass.
                    if (queued_action != null)
                    {
                        try
                        {
                            Class classToStatic = Class.forName(queued_action.className);
                            Method m = classToStatic.getMethod(queued_action.staticMethod,
                                                               Object.class, QueuedActionCompletion.class);
                            // The receiver is null because the method is static. It may call the
                            // completion at once or later, and numPending counts down either way:
                            // with three files whose first succeeds synchronously, pending drops
                            // from 3 to 2 before the loop reaches the second.
                            m.invoke(null, queued_action.object, new QueuedActionCompletion()
                            {
                                @Override
                                public void exec(boolean success)
                                {
                                    if (success)
                                    {
                                        // Only success deletes the file; a false result keeps the
                                        // action for the next pass.
                                        f.delete();
                                        numSuccessful++;
                                    }
                                    numPending--;
                                    if (numPending == 0)
                                    {
                                        inAttemptQueuedActions = false;
                                        if (completion != null)
                                            completion.exec(files.length, numSuccessful);
                                    }
                                }
                            });
                            invoked = true;
                        }
                        catch (Exception e)
                        {
                            // Catches a missing class or method and, wrapped in
                            // InvocationTargetException, an exception thrown by the method itself;
                            // the file is deleted so the action is not run again.
                            String path = "" + queued_action.className + "." + queued_action.staticMethod;
                            Log.e(TAG, "Can't execute action: " + path, e);
                            f.delete();
                        }
                    }
                    // Counts down for actions that never got a completion, so the pass still ends,
                    // and whichever action finishes last reports the totals.
                    if (!invoked && --numPending == 0)
                    {
                        inAttemptQueuedActions = false;
                        if (completion != null)
                            completion.exec(files.length, numSuccessful);
                    }
                }
            }
            else
            {
                // An empty queue reports (0, 0) straight away.
                if (completion != null)
                    completion.exec(0, 0);
            }
        }
    }

    public void removeQueuedActions(Context context)
    {
        for (File file : getFiles(context))
            file.delete();
    }

    public int getQueuedCount(Context context)
    {
        return getFiles(context).length;
    }

}
