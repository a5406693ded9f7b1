/*
 * Delivers messages from Java to a Unity GameObject. The two-argument psdkUnitySendMessage queues
 * (method, payload) pairs until registerPsdkEventSystemGameObjectListener supplies a GameObject
 * name, then flushes the queue in arrival order and sends later messages straight through. The
 * three-argument overload calls UnityPlayer.UnitySendMessage on the main thread: directly when
 * already there, otherwise by posting to the Unity activity, which it finds by reflection and
 * caches.
 */
package com.privotec.publishingsdk.unity;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings(value = {"unchecked"})
public class UnityUtils {

    private static final String TAG = "UnityUtils";

    // Filled lazily from UnityPlayer.currentActivity on the first send made off the main thread.
    // If that field is null, this stays null and the lookup is retried on the next such send.
    public static Activity _mainActivity = null;

    // Stays null until registration, and while it is null every two-argument send with a method is
    // queued instead of delivered.
    private static String _unityGameObjectListenerName = null;
    private static List<Pair<String, String>> _waitingMsgs = null;

    // A null method is the flush signal: with a listener registered it replays the queue, and
    // without one it does nothing. The class lock keeps another send from landing between the
    // flush and the clear.
    public static synchronized void psdkUnitySendMessage(final String method, final String msg) {


        Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 1");

        if (_waitingMsgs == null) {
            Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 2");
            _waitingMsgs = new ArrayList<Pair<String, String>>();
        }

        Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 3");
        if (_unityGameObjectListenerName == null) {
            Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 4");
            if (method != null )
            {
                Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 5");
                _waitingMsgs.add(new Pair<>(method, msg));
            }
            return;
        }

        Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 6");
        if (method == null) {
            Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 7");
            // Each queued pair goes to the current listener name in its original order.
            for (Pair<String, String> nameMsg : _waitingMsgs) {
                psdkUnitySendMessage(_unityGameObjectListenerName,
                                     nameMsg.first,
                                     nameMsg.second);
            }

            Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 8");
            // Cleared after the loop rather than inside it, so the list is not modified while it
            // is being iterated.
            _waitingMsgs.clear();
        }

        Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 9");
        if (method != null) {
            Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 10");
            psdkUnitySendMessage(_unityGameObjectListenerName,
                                 method,
                                 msg);
        }

        Log.w(TAG, "debug psdkUnitySendMessage: " + method + ", " + msg + " - 11");
    }

    public static void psdkUnitySendMessage(final String gameObject, final String method, final String msg) {
        Log.w(TAG, "debug psdkUnitySendMessage: " + (gameObject != null ? gameObject : "null") + ", " + method + ", " + msg + " - 1");
        // UnitySendMessage is called directly only on the main thread; any other thread hands the
        // call to runOnUiThread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Log.w(TAG, "debug psdkUnitySendMessage: " + (gameObject != null ? gameObject : "null") + ", " + method + ", " + msg + " - 2");
            UnityPlayer.UnitySendMessage(gameObject, method, msg);

        } else {
            if (_mainActivity == null) {
                try
                {
                    Log.w(TAG, "debug psdkUnitySendMessage: " +(gameObject != null ? gameObject : "null")  + ", " + method + ", " + msg + " - 3");
                    // Reads UnityPlayer's public static currentActivity field. Any reflection
                    // failure is logged and drops this message instead of throwing.
                    Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
                    Field currentActivityField = cls.getField("currentActivity");
                    _mainActivity = (Activity) currentActivityField.get(null);
                } catch (IllegalAccessException e) {
                    Log.w(TAG, "debug psdkUnitySendMessage: " + (gameObject != null ? gameObject : "null") + ", " + method + ", " + msg + " - 4");
                    Log.e(TAG, e.toString());
                    return;
                } catch (NoSuchFieldException e) {
                    Log.w(TAG, "debug psdkUnitySendMessage: " + (gameObject != null ? gameObject : "null") + ", " + method + ", " + msg + " - 5");
                    Log.e(TAG, e.toString());
                    return;
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "debug psdkUnitySendMessage: " + (gameObject != null ? gameObject : "null") + ", " + method + ", " + msg + " - 6");
                    Log.e(TAG, e.toString());
                    return;
                }
            }

            if (_mainActivity == null) {
                Log.w(TAG, "debug psdkUnitySendMessage: " + (gameObject != null ? gameObject : "null") + ", " + method + ", " + msg + " - 7");
                Log.e(TAG, "main activity is null !");
                return;
            }

            Log.w(TAG, "debug psdkUnitySendMessage: " + (gameObject != null ? gameObject : "null") + ", " + method + ", " + msg + " - 8");
            // The post is asynchronous, so the caller returns before Unity receives the message.
            _mainActivity.runOnUiThread(new Runnable(){
                public void run() {
                    Log.w(TAG, "debug psdkUnitySendMessage: " + (gameObject != null ? gameObject : "null") + ", " + method + ", " + msg + " - 9");
                    UnityPlayer.UnitySendMessage(gameObject, method, msg);
                }

            });

        }
    }

    // Sets the target name and flushes the queue under the same lock, so messages queued earlier
    // reach Unity before any sent later. If the name is null, the queue is kept, because the flush
    // runs only with a non-null name.
    public static synchronized void registerPsdkEventSystemGameObjectListener(String gameObjectName)
    {
        _unityGameObjectListenerName = gameObjectName;
        psdkUnitySendMessage(null, null);
    }

}
