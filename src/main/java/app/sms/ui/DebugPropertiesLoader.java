/*
 * Reads a debug properties file from external storage and switches the app between test mode and
 * live mode. It records each switch time in the debug preferences and restarts the app when the
 * mode changes. A file whose secret entry matches the configured placeholder has its entries
 * copied into AppConstants.properties; any other file ends a previously recorded test mode. When a
 * latch is given, it is counted down on every exit path.
 */
package app.sms.ui;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import app.messaging.notify.AppLogger;

class DebugPropertiesLoader implements Runnable {
    private final SmsApplication owner;
    private final CountDownLatch latch;

    DebugPropertiesLoader(final SmsApplication owner, final CountDownLatch latch) {
        this.owner = owner;
        this.latch = latch;
    }

    @Override
    public void run() {
        // Cleared first, so a failed or missing file leaves no stale debug entries behind.
        AppConstants.properties.clear();
        final long now = System.currentTimeMillis();
        final SharedPreferences.Editor editor = this.owner.debugPreferences.edit();
        try {
            final String state = Environment.getExternalStorageState();
            // Both the read-write and the read-only mounted states allow reading; any other state
            // wipes all debug preferences.
            if (!"mounted".equals(state) && !"mounted_ro".equals(state)) {
                editor.clear().commit();
                return;
            }
            final String debugPropertiesPath = AppConstants.getInstance().getPropertiesFileName();
            final String placeholder = AppConstants.getInstance().getPlaceholder();
            final File file = new File(Environment.getExternalStorageDirectory(), debugPropertiesPath);
            // A missing file throws FileNotFoundException here, which is an IOException; the catch
            // below only logs it, so no mode change or restart happens.
            final BufferedInputStream stream = new BufferedInputStream(
                    new FileInputStream(file), 4096);
            final Properties debugProps = new Properties();
            try {
                debugProps.load(stream);
            } finally {
                stream.close();
            }
            if (placeholder.equals(debugProps.getProperty("secret"))) {
                AppLogger.logInfo("SmsLibApplication", "loaded debug.properties");
                editor.putLong("appTestmodeAt", now).commit();
                // Coming from live mode: the restart is marked, the live timestamp is reset to 0
                // and the app is restarted.
                if (this.owner.debugPreferences.getLong("appLivemodeAt", 0L) != 0L) {
                    editor.putBoolean("appRestarted", true).commit();
                    editor.putLong("appLivemodeAt", 0L).commit();
                    this.owner.restartApp(editor);
                } else {
                    AppConstants.properties.clear();
                    AppConstants.properties.putAll(debugProps);
                    for (final Map.Entry<Object, Object> entry : AppConstants.properties.entrySet()) {
                        // never write the secret itself to the log
                        AppLogger.logInfo("SmsLibApplication", "   " + entry.getKey() + " = "
                                + ("secret".equals(entry.getKey()) ? "***" : entry.getValue()));
                    }
                    this.owner.applyDebugSettings();
                }
            } else if (this.owner.debugPreferences.getLong("appTestmodeAt", 0L) != 0L) {
                // No matching secret, but test mode was recorded: switch to live mode, stamp the
                // current time, clear the test timestamp and restart.
                editor.putBoolean("appRestarted", true).commit();
                editor.putLong("appLivemodeAt", System.currentTimeMillis()).commit();
                editor.putLong("appTestmodeAt", 0L).commit();
                this.owner.restartApp(editor);
                return;
            }
            this.owner.configureLogging();
            boolean needsRestart = false;
            // appRestarted limits this to a single restart: the first run that reaches this point
            // sets the flag and restarts, and later runs skip the restart.
            if (!this.owner.debugPreferences.getBoolean("appRestarted", false)) {
                editor.putBoolean("appRestarted", true);
                needsRestart = true;
            }
            editor.commit();
            if (needsRestart) {
                this.owner.restartApp(editor);
            }
        } catch (IOException e) {
            AppLogger.logWarn("SmsLibApplication", e.getMessage());
        } finally {
            // The latch is optional; when present, it is released even after an early return or a
            // logged exception.
            if (this.latch != null) {
                this.latch.countDown();
            }
        }
    }
}
