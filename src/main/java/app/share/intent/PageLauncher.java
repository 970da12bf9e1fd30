package app.share.intent;

import android.content.Context;
import android.content.Intent;

import app.messaging.notify.CredentialLocker;
import de.sydevia.mobile.android.smslib.services.statistics.StatisticService;

/**
 * Sends each statistics hit at once to the app's statistics service, one fresh intent per hit.
 */
public class PageLauncher implements PageNavigator {

    private final Context context;

    public PageLauncher(final Context context) {
        this.context = context;
    }

    @Override
    public void showSlogan() {
        launch("slogan");
    }

    @Override
    public void reload() {
        launch("startup");
    }

    @Override
    public void onSmsSent() {
        context.startService(hit("sent").putExtra("smsapp_sms", "1").putExtra("smsapp_twitter", "0"));
    }

    @Override
    public void handleErrorCode(final int errorCode) {
        context.startService(hit("error").putExtra("smsapp_errid", errorCode));
    }

    private void launch(final String page) {
        context.startService(hit(page));
    }

    /**
     * The intent of one hit on the given page, not yet sent.
     */
    private Intent hit(final String page) {
        final Intent intent = new Intent(StatisticService.statisticsAction);
        // The service is chosen by its action filter within this package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("page", page);
        // A null user name is sent as the undefined user.
        intent.putExtra("email", CredentialLocker.getUsername());
        return intent;
    }
}
