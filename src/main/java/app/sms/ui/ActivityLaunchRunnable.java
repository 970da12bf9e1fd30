package app.sms.ui;

/**
 * Calls launchActivity on the SplashWaiter's activity, on whichever thread runs this.
 */
class ActivityLaunchRunnable implements Runnable {
    final SplashWaiter owner;

    ActivityLaunchRunnable(SplashWaiter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.activity.openNextScreen();
    }
}
