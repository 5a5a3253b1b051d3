/*
 * Holds the server-provided init settings: salt, key counter, timeouts in milliseconds, image
 * limits and user messages. It caches them in one static instance and mirrors each field in
 * SharedPreferences. parse fills the fields from the init JSON, save writes them all back and
 * stamps the sync time, and loadCached hands out the instance only while that stamp is under a day
 * old or when the caller forces it. nextSaltKey bumps and persists the counter on its own.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

final class InitConfig {

    String salt = "";
    /**
     * Incremented by nextSaltKey and written by save; parse never changes it, so a fresh server
     * payload keeps the current count.
     */
    int keyCounter = 0;
    int uploadTimeout = 0;
    int getsTimeout = 0;
    int processTimeout = 0;
    private int maxImageSize = 1080;
    /**
     * Stored as a float in preferences, so values read back have float precision.
     */
    private double imageCompression = 0.8f;
    String noConnectionMessage = "";
    String processTimeoutMessage = "";


    /**
     * Shared by every caller of load and loadCached; once built it is reused until an expired
     * check sets it back to null.
     */
    private static InitConfig instance = null;

    /**
     * Returns null when the last sync is a day or more old.
     */
    static InitConfig load(SharedPreferences prefs) {
        return loadCached(prefs, false);
    }

    static InitConfig loadCached(SharedPreferences prefs, boolean newRequest) {

        long lastSync = prefs.getLong("prp_core_init_last_sync", -1);
        long now = Calendar.getInstance().getTimeInMillis();

        final long ONE_DAY = 24 * 60 * 60 * 1000;

        // With no stored sync time the stamp is treated as one month ago, so the age check fails;
        // a never-synced install gets null unless newRequest is true.
        if (lastSync == -1) {
            Calendar diff = Calendar.getInstance();
            diff.add(Calendar.MONTH, -1);
            lastSync = diff.getTimeInMillis();
        }

         // Example: a sync 23 hours ago gives about 82,800,000 ms, below 86,400,000, so the cached
         // instance is returned; at 25 hours it is cleared. A forced request skips the check and,
         // when nothing is cached, rebuilds the instance from preferences.
         if (now - lastSync < ONE_DAY || newRequest) {

             if (instance == null) {
                 instance = new InitConfig();
                 instance.salt = prefs.getString("prp_core_init_salt", "");
                 instance.keyCounter = prefs.getInt("prp_core_init_salt_key_counter", 0);
                 instance.uploadTimeout = prefs.getInt("prp_core_init_image_upload_timeout", 0);
                 instance.getsTimeout = prefs.getInt("prp_core_init_image_gets_timeout", 0);
                 instance.processTimeout = prefs.getInt("prp_core_init_image_process_timeout", 0);
                 instance.maxImageSize = prefs.getInt("prp_core_init_image_max_size", 1080);
                 instance.imageCompression = prefs.getFloat("prp_core_init_image_compression", 0.8f);
                 instance.noConnectionMessage = prefs.getString("prp_core_init_message_no_connection", "");
                 instance.processTimeoutMessage = prefs.getString("prp_core_init_message_process_timeout", "");
             }

         } else {
             // Dropping the cache means the next in-window call rereads preferences instead of
             // reusing old fields.
             instance = null;
         }

        return instance;
    }

    /**
     * Only the JSONObject constructor can throw here, since the opt accessors return defaults, so
     * a body that fails to parse leaves every field as it was. Absent sections also keep the
     * current values.
     */
    final InitConfig parse(String json) {

        try {
            JSONObject payload = new JSONObject(json);

            this.salt = payload.optString("salt", "");

            JSONObject timeouts = payload.optJSONObject("timeouts");

            if (timeouts != null) {
                // The server sends seconds; for example "upload": 30 becomes 30000 ms, the unit
                // the HTTP timeouts use.
                this.uploadTimeout = timeouts.optInt("upload", 0) * 1000;
                this.getsTimeout = timeouts.optInt("gets", 0) * 1000;
                this.processTimeout = timeouts.optInt("process", 0) * 1000;
            }

            JSONObject image = payload.optJSONObject("image");

            if (image != null) {
                this.maxImageSize = image.optInt("max_size", 1080);
                this.imageCompression = image.optDouble("compression", 0.8f);
            }

            JSONObject messages = payload.optJSONObject("messages");

            if (messages != null) {
                this.noConnectionMessage = messages.optString("connection_error", "");
                this.processTimeoutMessage = messages.optString("process_timeout", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * commit writes synchronously, and the new sync stamp restarts the one-day window checked by
     * loadCached.
     */
    final synchronized void save(SharedPreferences prefs) {

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("prp_core_init_salt", salt);
        editor.putInt("prp_core_init_salt_key_counter", keyCounter);
        editor.putInt("prp_core_init_image_upload_timeout", this.uploadTimeout);
        editor.putInt("prp_core_init_image_gets_timeout", this.getsTimeout);
        editor.putInt("prp_core_init_image_process_timeout", this.processTimeout);
        editor.putInt("prp_core_init_image_max_size", this.maxImageSize);
        editor.putFloat("prp_core_init_image_compression", (float) this.imageCompression);
        editor.putString("prp_core_init_message_no_connection", noConnectionMessage);
        editor.putString("prp_core_init_message_process_timeout", processTimeoutMessage);

        long now = Calendar.getInstance().getTimeInMillis();

        editor.putLong("prp_core_init_last_sync", now);

        editor.commit();
    }

    /**
     * Pre-increments, so a counter at 0 returns 1; the value is committed before returning so the
     * sequence survives restarts.
     */
    public final synchronized int nextSaltKey(SharedPreferences prefs) {
        int count = ++keyCounter;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("prp_core_init_salt_key_counter", keyCounter);
        editor.commit();
        return count;
    }
}
