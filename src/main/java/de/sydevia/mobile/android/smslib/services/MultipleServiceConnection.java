/*
 * Tracks several bound services through one ServiceConnection, keyed by component name. On connect
 * it casts the binder, stores the service and passes it to the subclass. On disconnect it passes
 * the stored service first and only then removes it.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;

public abstract class MultipleServiceConnection implements ServiceConnection {

    protected HashMap<ComponentName, AbstractService> services = new HashMap<ComponentName, AbstractService>();

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {

        // A binder of any other type throws ClassCastException here.
        AbstractService s = ((AbstractService.ServiceBinder) service).getService();

        services.put(name, s);
        onServiceConnected(services.get(name));

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // An unknown name passes null to the subclass.
        onServiceDisconnected(services.get(name));
        services.remove(name);
    }

    public abstract void onServiceConnected(AbstractService service);

    public abstract void onServiceDisconnected(AbstractService service);
}
