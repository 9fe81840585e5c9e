/*
 * Persists SDK state for the app. The flags, install id and raw referrer live in one private
 * SharedPreferences file, and the event queue lives in a private file named events as a
 * Java-serialized ArrayList. Every queue change reads, modifies and rewrites the whole list, and
 * reads fall back to an empty list on any error, so a missing or damaged file acts as an empty
 * queue. Preference setters use commit, which blocks until the value is on disk. A listener hook
 * passes each new referrer to a callback.
 */
package com.dorvivia.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvivia.sdk.internal.model.Referrer;
import com.dorvivia.sdk.internal.model.events.Event;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Storage {
    public static final String PREF_INSTALL_REPORTED = "com.dorvivia.sdk.persist.installReported";
    public static final String PREF_INSTALL_ATTRIBUTED = "com.dorvivia.sdk.persist.installAttributed";
    public static final String PREF_INSTALL_ID = "com.dorvivia.installInfo.installId";
    public static final String PREF_REFERRER = "com.dorvivia.sdk.persist.referrer";
    /**
     * Lists every preference key so that clearStorage can remove them all; a key left out of this
     * list survives a clear.
     */
    public static final List<String> ALL_KEYS = Collections.unmodifiableList(Arrays.asList(
            PREF_INSTALL_REPORTED,
            PREF_INSTALL_ATTRIBUTED,
            PREF_INSTALL_ID,
            PREF_REFERRER
    ));

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.dorvivia.sdk.persist", Context.MODE_PRIVATE);
    }

    private Storage() {}

    public static String getInstallId(Context context) {
        return getPrefs(context).getString(PREF_INSTALL_ID, null);
    }

    public static void setInstallId(Context context, String installId) {
        getPrefs(context).edit().putString(PREF_INSTALL_ID, installId).commit();
    }

    public static void setReferrer(Context context, Referrer referrer) {
        // Only the raw referrer text is stored, and getReferrer parses it again on each read.
        getPrefs(context).edit().putString(PREF_REFERRER, referrer.getRaw()).commit();
    }

    public static Referrer getReferrer(Context context) {
        String raw = getPrefs(context).getString(PREF_REFERRER, null);
        return Referrer.fromString(raw);
    }

    public interface OnReferrerListener {
        void onReferrer(Referrer referrer);
    }

    public static SharedPreferences.OnSharedPreferenceChangeListener setReferrerListener(Context context, final OnReferrerListener referrerListener) {
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The callback fires only for the referrer key; changes to other keys in the same
                // file are ignored.
                if (key.equals(PREF_REFERRER)) {
                    referrerListener.onReferrer(Referrer.fromString(sharedPreferences.getString(PREF_REFERRER, null)));
                }
            }
        };
        getPrefs(context).registerOnSharedPreferenceChangeListener(listener);
        // The listener is returned so the caller can unregister it. SharedPreferences holds
        // listeners only weakly, so the caller must also keep a reference to go on receiving
        // calls.
        return listener;
    }

    public static void unregisterReferrerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // A null listener is accepted, so callers can unregister one that was never set.
        if (listener != null) {
            getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    public static void setInstallAttributed(Context context, boolean installAttributed) {
        getPrefs(context).edit().putBoolean(PREF_INSTALL_ATTRIBUTED, installAttributed).commit();
    }

    public static void setInstallReported(Context context, boolean installReported) {
        getPrefs(context).edit().putBoolean(PREF_INSTALL_REPORTED, installReported).commit();
    }

    public static boolean getInstallAttributed(Context context) {
        return getPrefs(context).getBoolean(PREF_INSTALL_ATTRIBUTED, false);
    }

    public static boolean getInstallReported(Context context) {
        return getPrefs(context).getBoolean(PREF_INSTALL_REPORTED, false);
    }

    public static void clearStorage(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Removes all listed keys in one commit, then deletes the events file, which resets the
        // flags, install id, referrer and queue.
        for (String key : ALL_KEYS) {
            editor.remove(key);
        }
        editor.commit();
        context.deleteFile("events");
    }

    // Events storage
    public static ArrayList<Event> getStoredEvents(Context context) {
        ArrayList<Event> result;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("events");
            ObjectInputStream ois = new ObjectInputStream(fis);
            result = (ArrayList<Event>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            InternalLogger.w("Creating new queue file.");
            result = new ArrayList<Event>();
        } catch (StreamCorruptedException e) {
            InternalLogger.e(e, "Stream corrupted while reading event queue");
            result = new ArrayList<Event>();
        } catch (IOException e) {
            InternalLogger.e(e, "Error reading event queue");
            result = new ArrayList<Event>();
        } catch (ClassNotFoundException e) {
            InternalLogger.e(e, "Error reading event queue");
            result = new ArrayList<Event>();
        } finally {
            // On success ois.close has already closed fis; this close covers the paths where an
            // exception skipped it.
            try {
                if (fis != null) fis.close();
            } catch (IOException ignored) {
            }
        }

        return result;
    }

    public static void setStoredEvents(Context context, ArrayList<Event> events) {
        FileOutputStream fos = null;
        try {
            // openFileOutput in MODE_PRIVATE truncates the file, so each call replaces the whole
            // queue with the given list.
            fos = context.openFileOutput("events", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(events);
            oos.close();
        } catch (FileNotFoundException e) {
            // Write failures are logged and not rethrown, so callers are not told that a save
            // failed.
            InternalLogger.w("Event queue file not found white writing.");
        } catch (IOException e) {
            InternalLogger.e(e, "Error writing events to file.");
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Appending at the end keeps the queue in the order events were added; the returned list is
     * the one just written.
     */
    public static ArrayList<Event> addEventToQueue(Event event, Context context) {
        ArrayList<Event> events = getStoredEvents(context);
        events.add(event);
        setStoredEvents(context, events);
        return events;
    }

    public static boolean removeFromEventQueue(Context context, Event event) {
        ArrayList<Event> events = getStoredEvents(context);
        // Removal matches through Event.equals and returns false when nothing matches; the file is
        // rewritten either way.
        boolean res = events.remove(event);
        setStoredEvents(context, events);
        return res;
    }

}
