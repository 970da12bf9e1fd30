/*
 * Runnable that tells the home overview screen's free message adapter that its data changed, so
 * the bound list redraws.
 */
package app.sms.ui;

class AdapterRefreshRunnable implements Runnable {
    final HomeOverviewActivity adapterOwner;

    AdapterRefreshRunnable(HomeOverviewActivity adapterOwner) {
        this.adapterOwner = adapterOwner;
    }

    @Override
    public void run() {
        this.adapterOwner.freemessageAdapter.notifyDataSetChanged();
    }
}
