package app.share.intent;

/**
 * Statistics hits the screens report.
 */
public interface PageNavigator {

    /**
     * A shake showed a new slogan.
     */
    void showSlogan();

    /**
     * The app runs again, now with new credentials.
     */
    void reload();

    /**
     * An SMS went out through the web service.
     */
    void onSmsSent();

    /**
     * The web service answered a send with this error code.
     */
    void handleErrorCode(int errorCode);
}
