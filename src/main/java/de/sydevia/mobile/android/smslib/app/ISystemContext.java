/*
 * Gives access to shared preferences, statistics, the application context, shake-gesture creation
 * and system services through one interface.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Context;
import android.content.SharedPreferences;

import de.sydevia.mobile.android.smslib.statistics.StatisticsApi;

public interface ISystemContext {
    
    public SharedPreferences getSharedPreferences();
    
    public StatisticsApi getStatisticsApi();
    
    public Context getApplicationContext();
    
    public ShakeGestureApi createShakeGestureApi(IMessageAccess messageAccess);

    public Object getSystemService(final String name);
}
