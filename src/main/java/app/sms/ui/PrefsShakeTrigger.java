/*
 * Shake trigger that keeps a code in a text sink and mirrors it in the shared resolver's token. A
 * shake is allowed when the stored code is empty or still equals the token. Shaking is enabled
 * when the shake_gesture preference is on and 500 ms have passed since the last shake, and each
 * shake stores a new random quote that differs from the token.
 */
package app.sms.ui;

import android.content.SharedPreferences;

import app.messaging.notify.AbstractContactResolver;
import app.share.intent.PageNavigator;

public final class PrefsShakeTrigger implements ShakeTrigger {
    private final SharedPreferences prefs;
    private final TextSink store;
    private final PageNavigator listener;

    public PrefsShakeTrigger(final SharedPreferences prefs, final TextSink store, final PageNavigator listener) {
        this.prefs = prefs;
        this.store = store;
        this.listener = listener;
    }

    private boolean saveCode(final String code) {
        try {
            this.store.setValue(code);
            return true;
        } catch (Exception e) {
            // failures to store the value are ignored, and the shake ends
            return false;
        }
    }

    private String currentCode() {
        return this.store.getValue();
    }

    private boolean isCodeEmpty() {
        return this.currentCode().length() == 0;
    }

    private boolean isCodeCurrent() {
        return this.currentCode().equals(AbstractContactResolver.getInstance().token);
    }

    @Override
    public final boolean canShake() {
        return this.isCodeEmpty() || this.isCodeCurrent();
    }

    @Override
    public final void onShake() {
        String newCode;
        // Retries until the stored value differs from the token; a failed store ends the shake and
        // leaves the token and timestamp unchanged.
        do {
            if (!this.saveCode(AbstractContactResolver.getInstance().randomQuote())) {
                return;
            }
            newCode = this.currentCode();
        } while (newCode.equals(AbstractContactResolver.getInstance().token));
        AbstractContactResolver.getInstance().token = this.currentCode();
        AbstractContactResolver.getInstance().resolving = true;
        this.listener.showSlogan();
        AbstractContactResolver.getInstance().timestamp = System.currentTimeMillis();
    }

    @Override
    public final boolean isShakeEnabled() {
        final long now = System.currentTimeMillis();
        // Example: a last shake at 1000 ms and now at 1400 ms gives 400, which is under 500, so
        // shaking stays disabled.
        return now - AbstractContactResolver.getInstance().timestamp >= 500L && this.prefs.getBoolean("shake_gesture", false);
    }
}
