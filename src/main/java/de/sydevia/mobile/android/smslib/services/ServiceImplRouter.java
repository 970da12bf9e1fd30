package de.sydevia.mobile.android.smslib.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * The abstract base class for a router implementation which does some stuff needed
 * for a centralized routing of intents using Context.startService(Intent service).
 * </p><p>
 * The instance in use is retrieved via {@link SmsLibApplication#getServiceImplRouter()};
 * it maps actions to service classes, see {@link #getServiceClass(String)}.
 * </p>
 *
 */
public abstract class ServiceImplRouter {

  private static final String TAG = ServiceImplRouter.class.getSimpleName();

  /**
   * Actions map to an index into this list, so one service class registered under several actions
   * is stored once.
   */
  private ArrayList<Class<? extends Service>> serviceRegistry;
  private HashMap<String, Integer> actionRegistry;

  /**
   * Returns true if the given intent should be explicit within its context if submitted to
   * Context.startService(Intent service), i.e. it has no component, a non-android action
   * and the action either starts with the application's intent base or is registered.
   * @param service
   * @return
   */
  public static boolean shouldBeExplicitServiceStart(Intent service) {
    // System actions starting with "android" are never made explicit, even if they are registered.
    return (service != null &&
      service.getAction() != null &&
      service.getComponent() == null &&
      !service.getAction().startsWith("android") &&
      (service.getAction().startsWith(ApplicationConstants.getInstance().getIntentBase())
        || SmsLibApplication.getInstance().getServiceImplRouter().isActionRegistered(service.getAction())
      )
    );
  }

  /**
   * Sets the target class if an appropriate action is set.
   * @param context
   * @param service
   * @return true if the target is set, false otherwise
   */
  public static boolean makeServiceStartExplicit(Context context, Intent service) {
    // With a null or unregistered action the intent is left unchanged and false is returned.
    if (service.getAction() != null) {
      Class<? extends Service> serviceClass = SmsLibApplication.getInstance().getServiceImplRouter().getServiceClass(service.getAction());
      if (serviceClass != null) {
        service.setClass(context, serviceClass);
        return true;
      }
    }
    return false;
  }

  protected ServiceImplRouter() {
    serviceRegistry = new ArrayList<Class<? extends Service>>();
    actionRegistry = new HashMap<String, Integer>();
  }

  protected void registerServiceClass(Class<? extends Service> service,  String... actions) {
    // Registering a known class again only adds actions at its existing index. An action
    // registered twice points to the class from the later call.
    int idx = serviceRegistry.indexOf(service);
    if (idx < 0) {
      idx = serviceRegistry.size();
      serviceRegistry.add(idx, service);
    }
    for (String action: actions) {
      actionRegistry.put(action, idx);
    }
  }

  /**
   * Retrieves the class of the given intent action that this router reports
   * to supply a dedicated implementation.
   */
  public final Class<? extends Service> getServiceClass(String action) {
    Class<? extends Service> result;
    Integer idx = actionRegistry.get(action);
    if (idx != null) {
      result = serviceRegistry.get(idx);
    } else {
      Log.w(TAG, "action is not registered: " + action);
      result = null;
    }
    return result;
  }

  /**
   * Returns true if the specified action identifies a service
   * reported by {@link #getServiceClass(String)}
   */
  public final boolean isActionRegistered(String action) {
    // Unlike getServiceClass, this does not log a warning for an unknown action.
    return actionRegistry.keySet().contains(action);
  }

}
