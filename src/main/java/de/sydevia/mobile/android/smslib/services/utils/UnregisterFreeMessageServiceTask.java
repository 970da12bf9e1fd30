/*
 * Unregisters the device in two phases on a background thread: first at the registration service
 * through a started-service intent, then with GCMRegistrar, and hands true to the callback only if
 * both phases succeed. onPreExecute registers a broadcast receiver and binds the service. The
 * binding's listener and the receiver set status flags and count down latches, which
 * doInBackground polls in 50 ms steps. onCancel releases the latches; then the post-execute hook
 * or onCancelled unregisters the receiver, unbinds and calls the callback.
 */
package de.sydevia.mobile.android.smslib.services.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;
import de.sydevia.mobile.android.smslib.app.GCMLibIntentService;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.BaseServiceError;
import de.sydevia.mobile.android.smslib.services.IServiceResponseListener2;
import de.sydevia.mobile.android.smslib.services.ServiceError;
import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.util.Callback;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.RotationAwareAsyncTask;
import de.sydevia.mobile.android.smslib.view.DialogHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UnregisterFreeMessageServiceTask extends RotationAwareAsyncTask<String, String, Boolean> {

  private static final String TAG = "UnregisterFreeMessageServiceTask";

  /**
   * These are the poll step and the per-phase limit in milliseconds, so each wait loop runs at
   * most 20000/50 = 400 steps. From step 200 on (i = 10000), every step publishes the "shouldn't
   * take much longer" message.
   */
  private static final int WAIT = 50;
  private static final int MAX_WAIT = 20000;
  
  private final Callback<Boolean> callback;
  private final Context ctx;
  
  /**
   * Each latch is counted down once: latchConnection when the service is bound, latchFm when the
   * service answers or on cancel, and latchC2DM when the unregistered broadcast arrives or on
   * cancel.
   */
  private final CountDownLatch latchC2DM = new CountDownLatch(1);
  private final CountDownLatch latchFm = new CountDownLatch(1);
  private final CountDownLatch latchConnection = new CountDownLatch(1);

  private ServiceConnection connection;

  private boolean isReceiverRegistered;

  // the status of unregistration
  private boolean isFreemessageServiceUnregOk = false;
  private boolean isC2DMServiceUnregOk = false;

  private UnregistrationReceiver receiver;

  public UnregisterFreeMessageServiceTask(IRotationAwareTaskHolder<String> holder, Callback<Boolean> callback) {
    super(holder);
    this.callback = callback;
    // The application context is kept so that the receiver and the binding do not belong to an
    // activity that may be recreated on rotation.
    this.ctx = holder.getContext().getApplicationContext();
  }

  private void unregAtFreemessageService(String number) {
    Intent intent = new Intent(RegistrationService.ACTION_UNREGISTER_DEVICE);
    intent.putExtra(RegistrationService.EXTRA_PHONE_NUMBER, number);
    ctx.startService(intent);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    
    // register a receiver to get the unregister callback.
    this.receiver = new UnregistrationReceiver();
    IntentFilter intentFilter = new IntentFilter(GCMLibIntentService.ACTION_BROADCAST_UNREGISTERED);
    // With the broadcast permission set, only senders holding it can deliver the unregistered
    // broadcast to this receiver.
    ctx.registerReceiver(receiver, intentFilter, ApplicationConstants.getInstance().getPermission(
            ApplicationPermission.BROADCAST), null);
    this.isReceiverRegistered = true;
    
    // bind the freemessage service (but do not start it explicitly - it will be started
    // on first binding)
    this.connection = new UnregisterConnection();
    ctx.bindService(new Intent(ctx, RegistrationService.class), connection, Context.BIND_AUTO_CREATE);
  }

  private class UnregisterConnection implements ServiceConnection {

    private AbstractService service;

    private final IServiceResponseListener2 listener = new IServiceResponseListener2() {
      // this is a listener for any responses from the freemessage service
      @Override
      public void handleResponse(AbstractServiceResponse<?> serverResponse) {
        Log.d(TAG, "answer from FM " + serverResponse.isSuccess());
        
        // Forbidden or number-not-found counts as already unregistered. Connection errors cancel
        // and leave the release of latchFm to onCancel. Any other failure releases latchFm with
        // the flag still false.
        isFreemessageServiceUnregOk = serverResponse.isSuccess();

        if (!serverResponse.isSuccess()) {
          // not success, but mark freemessage unregistration as ok under certain conditions 
          // and cancel task
          ServiceError errorType = serverResponse.getErrorType();
          if (ServiceError.isOneOf(errorType, BaseServiceError.FORBIDDEN, 
              BaseServiceError.PHONENUMBER_NOT_FOUND, BaseServiceError.PHONE_NUMBER_NOT_FOUND))
          {
            // this means registration data is here already gone
            isFreemessageServiceUnregOk = true;
            latchFm.countDown();
            return;
          } else if (ServiceError.isOneOf(errorType, BaseServiceError.NO_ACTIVE_NETWORK_CONNECTION, 
              BaseServiceError.HOST_UNREACHABLE, BaseServiceError.HOST_UNREACHABLE_NO_ACTIVE_NETWORK_CONNECTION, 
              BaseServiceError.COULD_NOT_ESTABLISH_CONNECTION, 
              BaseServiceError.COULD_NOT_ESTABLISH_CONNECTION_NO_ACTIVE_NETWORK_CONNECTION, 
              BaseServiceError.UNKOWN_HOST, BaseServiceError.UNKOWN_HOST_NO_ACTIVE_NETWORK_CONNECTION)) {
            // no connection -> cancel the process
            Log.v(TAG, "no connection/cannot reach server");
            // Shows the error through the holder. onCancel then interrupts doInBackground and
            // releases both latches, so the task ends through onCancelled.
            getHolder().onShowRotationAwareTaskError(DialogHelper.getErrorFrom(ctx, serverResponse));
            onCancel();// notify async task
            return;
          }
        }
        
        latchFm.countDown();
      }
    };

    @Override
    public void onServiceDisconnected(ComponentName name) {
      service.removeIServiceResponseListener(listener);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder bnder) {
      service = ((AbstractService.LocalBinder)bnder).getService();
      // Adding the listener before latchConnection is counted down ensures it is in place before
      // doInBackground sends the unregister request.
      service.addIServiceResponseListener(listener);

      latchConnection.countDown();
    }
  }
  
  private class UnregistrationReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        // handle the answer on a separate thread
        new Thread(new Runnable() {

          @Override
          public void run() {
            Log.d(TAG, "answer from c2dm");
            
            // The flag is written before countDown, so the polling loop sees it set once the latch
            // wakes it.
            isC2DMServiceUnregOk = true;
            latchC2DM.countDown();

          }
        }).start();
      }
  };
  
  @Override
  protected void onRotationAwarePostExecute(Boolean result) {
    // Unregistering a receiver that is not registered throws, so both cleanup steps swallow
    // exceptions.
    if(isReceiverRegistered) {
      try {
        ctx.unregisterReceiver(receiver);
      } catch(Exception ex) {
      }
    }

    try {
      ctx.unbindService(connection);
    } catch(Exception ex) {
    }
    connection = null;

    callback.doCallback(result);
  }

  @Override
  public void onCancel() {
    // cancel(true) interrupts the background thread. Counting down the latches also returns any
    // pending await at once, and isCancelled() then ends each loop.
    cancel(true);

    // this will release any thread waiting for callbacks
    latchC2DM.countDown();
    latchFm.countDown();
  }

  @Override
  protected void onCancelled() {
   try {
     ctx.unbindService(connection);
   } catch(Exception ex) {
   }

   if (isReceiverRegistered) {
     try {
        ctx.unregisterReceiver(receiver);
     } catch(Exception ex) {
     }
   }
 
   // A cancelled task always reports false, whatever the flags hold.
   callback.doCallback(false);
  }
  
  @Override
  protected Boolean doInBackground(String... params) {
    String phoneNumber = params[0];

    if(TextUtils.isEmpty(phoneNumber)) {
      // paranoia
      return false;
    }
    
    try {
      // Blocks until onServiceConnected has added the listener; otherwise the service's answer to
      // the request below could arrive with no one listening.
      latchConnection.await();
    } catch (InterruptedException e) {
      return false;
    }

    try {
      Log.d(TAG, "unreg @ FM");
      unregAtFreemessageService(phoneNumber);
      // The loop ends when the flag is set, on cancel, or after MAX_WAIT. A timeout falls through
      // to the GCM phase with the flag still false.
      for(int i=0; !isCancelled() && i<MAX_WAIT; i+=WAIT) {
        if(isFreemessageServiceUnregOk) {
          publishProgress(ctx.getString(R.string.successfully_unregistered));
          break;
        }

        if(i >= MAX_WAIT/2) {
          publishProgress(ctx.getString(R.string.shouldnt_take_much_longer));
        }
        
        latchFm.await(WAIT, TimeUnit.MILLISECONDS);
      }

    } catch (InterruptedException e) {
      // An interrupt after a successful answer is ignored, so the GCM phase still runs; otherwise
      // the task fails here.
      if (!isFreemessageServiceUnregOk) {
        publishProgress(ctx.getString(R.string.error));
        return false;
      }
    }

    publishProgress(ctx.getString(R.string.dialog_progress_unregister_service));
    Log.d(TAG, "unreg @ c2dm");
    GCMRegistrar.unregister(ctx);

    try {
      for (int i=0; !isCancelled() && i < MAX_WAIT; i += WAIT) {
        if (isC2DMServiceUnregOk) {
          break;
        }
        
        if (i >= MAX_WAIT/2) {
          publishProgress(ctx.getString(R.string.shouldnt_take_much_longer));
        }

        latchC2DM.await(WAIT, TimeUnit.MILLISECONDS);
      }
    } catch(InterruptedException ex) {
      // An interrupt while waiting for the broadcast counts the GCM phase as done.
      isC2DMServiceUnregOk = true;
    }
    
    // For example, if the service answered FORBIDDEN and the broadcast arrived, both flags are
    // true and the result is true. A timeout in either phase leaves its flag false and gives
    // false.
    return isFreemessageServiceUnregOk && isC2DMServiceUnregOk;
  }
}
