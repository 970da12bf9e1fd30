package app.sms.ui;

/**
 * Calls launchActivity on the SplashWaiter's activity, on whichever thread runs this, unless the
 * activity has been destroyed meanwhile.
 */
class ActivityLaunchRunnable implements Runnable {
    final SplashWaiter owner;

    ActivityLaunchRunnable(SplashWaiter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!this.owner.activity.initialized)
            this.owner.activity.openNextScreen();
    }
}
