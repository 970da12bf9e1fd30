/*
 * Base for services that run request objects and fan out their responses. onHandleIntent reads an
 * optional reply Messenger and a per-intent broadcast flag from the intent extras, then hands the
 * intent to the subclass's processIntent. The reply Messenger is reachable from deliverResponse
 * only while processIntent runs, because the field is cleared right after it. executeActions runs
 * the requests on a cached thread pool and waits for their results in submission order. It passes
 * each result, or a ServiceErrorException built from a failure, to deliverResponse, which sends it
 * as a broadcast, a Messenger reply and a call to each registered listener.
 */
package de.sydevia.mobile.android.smslib.services;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.messaging.notify.AppLogger;
import app.sms.ui.AppConstants;
import app.sms.ui.ComponentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Abstract Service
 * 
 * Executes service requests and delivers their responses to an optional broadcast,
 * the messenger passed in the intent and all registered listeners.
 * 
 * @param <ActionType>
 * @param <ResponseType>
 */
public abstract class AbstractService<ActionType extends ServiceFault, ResponseType extends AbstractServiceResponse<ActionType>>
		extends ExplicitIntentService implements ServiceMarker {

	/** Binder given to clients */
	protected final AbstractService<ActionType, ResponseType>.ServiceBinder binder = new ServiceBinder();

	/**
	 * Returned by onBind so that a client bound in the same process can reach this service
	 * instance and register listeners.
	 */
	public class ServiceBinder extends Binder {

		/**
		 * Return this service instance so clients can call public
		 * methods
		 */
		public AbstractService<ActionType, ResponseType> getService() {
			return AbstractService.this;
		}
	}

	/**
	 * A cached pool creates threads as needed, so all requests of one batch can run at the same
	 * time.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * A copy-on-write set lets deliverResponse iterate while listeners are added or removed from
	 * other threads; adding the same listener twice keeps one entry.
	 */
	private final Set<ServiceCallback> listeners;

	/**
	 * Set for each intent from responseExtra, falling back to isBroadcastEnabled().
	 */
	private boolean broadcastEnabled;

	private Messenger replyMessenger;

	public static String ownerPhoneNumberExtra;

	/**
	 * The default null makes deliverResponse throw once broadcasting is switched on, so a subclass
	 * that broadcasts must override this.
	 */
	protected String getBroadcastAction() { return null; }

	protected void addBroadcastExtras(Bundle extras) {}

	/**
	 * Every construction calls initKeys, so the static keys are rebuilt from the current
	 * AppConstants prefix.
	 */
	public AbstractService() {
		super("AbstractService");
		initKeys();
		listeners = new CopyOnWriteArraySet<>();
	}

	/**
	 * The keys stay null until this runs at least once; other code that reads them before any
	 * service exists must call it first.
	 */
	public static void initKeys() {
		String extraPrefix = AppConstants.getInstance().getExtraPrefix();
		ownerPhoneNumberExtra = extraPrefix + "OWNER_PHONE_NUMBER";
		messengerExtra = extraPrefix + "MESSENGER";
		responseExtra = extraPrefix + "EXTRA_BROADCAST_RESPONSE";
		broadcastResponseExtra = extraPrefix + "BROADCAST_EXTRA_SERVICE_RESPONSE";
		broadcastResponseExceptionalExtra = extraPrefix + "BROADCAST_EXTRA_SERVICE_RESPONSE_EXCEPTIONAL";
	}

	/**
	 * execute a single request
	 * 
	 * @param serviceActionTask
	 */
	protected final void executeAction(BaseRequest<ActionType, ResponseType> serviceActionTask) {
		ArrayList<BaseRequest<ActionType, ResponseType>> serviceActions = new ArrayList<>(1);
		serviceActions.add(serviceActionTask);
		executeActions(serviceActions);
	}

	/**
	 * deliver response to the broadcast, the reply messenger and all registered listeners
	 * 
	 * @param response
	 */
	protected final void deliverResponse(AbstractServiceResponse<? extends ServiceFault> response) {

		// Broadcast response to the OS
		if (broadcastEnabled && shouldBroadcastResponses()) {

			// Broadcasting needs both the per-intent flag and shouldBroadcastResponses(), which
			// returns false by default, so a subclass has to opt in.
			String broadcastAction = getBroadcastAction();
			if (broadcastAction == null) {
				throw new RuntimeException(
						"The method getBroadcastServiceResponseAction() must return a meaningful action "
								+ "string if this AbstractService broadcasts service responses.");
			}

			AppLogger.logVerbose("AbstractService", "Broadcasting response " + broadcastAction);

			Intent intent = new Intent(broadcastAction);
			Bundle extras = new Bundle();

			// The subclass hook runs before the response extras are put, so a subclass key with
			// the same name is overwritten by the response data.
			addBroadcastExtras(extras);

			extras.putParcelable(broadcastResponseExtra, response.saveState());
			extras.putBoolean(broadcastResponseExceptionalExtra, response.hasFailed());

			intent.putExtras(extras);
			// Only receivers that hold the permission from AppConstants for
			// ComponentType.BROADCAST get this broadcast.
			sendBroadcast(intent, AppConstants.getInstance().getComponentAction(ComponentType.BROADCAST));
		}

		// send the response back to the messenger passed in the intent
		if (replyMessenger != null) {

			AppLogger.logVerbose("AbstractService", "Sending response message back to starter");

			Message message = Message.obtain();
			// The receiving Handler tells a service response apart from other messages only by
			// this what value.
			message.what = 0x101;

			Bundle data = new Bundle();
			data.putParcelable("serviceResponse", new ServiceResponseParcel(response));

			addMessageExtras(response.action, message, data);

			message.setData(data);
			// A send failure, for example when the starting process has died, is only logged, so
			// the listeners below are still notified.
			try {
				replyMessenger.send(message);
			}
			catch (RemoteException | RuntimeException e) {
				AppLogger.logInfoWithError2("AbstractService", "Couldn't send message.", e);
			}
		}

		// info all registered listeners ...
		if (listeners.size() > 0) {

			AppLogger.logVerbose("AbstractService", "fire handlers (have " + listeners.size() + ")");

			for (ServiceCallback callback : listeners) {

				AppLogger.logError("AbstractService", "handle response for listener: " + callback.toString());

				// ... if they exist
				callback.onResponse(response);
			}
		}
	}

	protected void addMessageExtras(ServiceFault action, Message message, Bundle data) {}

	/**
	 * add a listener
	 * 
	 * @param listener
	 */
	public final void addListener(ServiceCallback listener) {

		// A null listener is ignored rather than stored.
		if (listener == null) { return; }

		listeners.add(listener);

		AppLogger.logVerbose("AbstractService", "add listeners: " + listeners.size() + " type: " + listener.toString());
	}

	/**
	 * execute the requests on the executor and deliver each response
	 * 
	 * @param serviceActions
	 */
	@SuppressWarnings("unchecked")
	protected final void executeActions(List<? extends BaseRequest<ActionType, ResponseType>> serviceActions) {

		ArrayList<FaultAwareFuture> result = new ArrayList<>(serviceActions.size());
		Future<ResponseType> future;

		// submit all requests ...
		for (BaseRequest<ActionType, ResponseType> serviceActionTask : serviceActions) {

			// A null task, or a task whose action is null, is skipped and produces no response at
			// all.
			if (serviceActionTask == null) {

				AppLogger.logWarn("AbstractService", "skipping null task");
				continue;
			}

			ServiceFault action = serviceActionTask.getAction();

			if (action == null) {

				AppLogger.logWarn("AbstractService", "action is <null>. cancelling this one.");
				continue;
			}

			AppLogger.logError("AbstractService", "execute " + action + " / " + serviceActionTask);

			future = executor.submit(serviceActionTask);
			result.add(new FaultAwareFuture(future, action));
		}

		// wait for all results ...
		ResponseType response;
		ServiceErrorException exception;

		// Results are taken in submission order, so a slow first request holds back later ones: if
		// A takes 5 s and B takes 1 s, B is delivered only after A.
		for (FaultAwareFuture futureTask : result) {

			if (futureTask == null) {

				AppLogger.logWarn("AbstractService", "null task occured!");
				continue;
			}

			AppLogger.logError("AbstractService", "get result " + futureTask);

			try {
				response = (ResponseType) futureTask.get();

				// A null result is turned into an error response whose cause is a
				// NullPointerException, so the callers still hear back.
				if (response == null) {

					AppLogger.logWarn("AbstractService", "null response occured!");

					exception = new ServiceErrorException(futureTask.getFault());
					exception.setThrowable(new NullPointerException());
				}
				else {

					// A failing onResponse hook is logged and does not stop delivery of the
					// response.
					try {
						onResponse(response);
					}
					catch (Throwable tr) {
						AppLogger.logDebugWithError("AbstractService", "Processing service response failed!.", tr);
					}

					deliverResponse(response);
					continue;
				}

			}
			catch (InterruptedException ie) {

				// An interrupted wait is logged and skipped, and no response is delivered for that
				// request.
				AppLogger.logDebugWithError("AbstractService", "executeServiceActions", ie);
				continue;
			}
			catch (ExecutionException ee) {

				AppLogger.logDebugWithError("AbstractService", "executeServiceActions", ee);
				// The request's own exception is unwrapped from the ExecutionException and
				// attached to the error response.
				exception = new ServiceErrorException(futureTask.getFault());
				exception.setThrowable(ee.getCause());
			}

			// deliver the error response
			deliverResponse(exception);

		}
	}

    /**
     * Called on the intent worker thread with a non-null intent whose extras are non-null.
     */
    protected abstract void processIntent(Intent intent);

	/**
	 * Runs only for non-null successful results, before they are delivered.
	 */
	protected void onResponse(ResponseType response) {}

	/**
	 * remove a listener
	 * 
	 * @param listener
	 */
	public final void removeListener(ServiceCallback listener) {

		if (listener == null) { return; }

		listeners.remove(listener);

		AppLogger.logVerbose("AbstractService", "remove listeners: " + listeners.size() + " type: " + listener.toString());
	}

	/**
	 * Determine if the broadcast is enabled for specific service
	 * 
	 * @return if enabled or not
	 */
	protected boolean isBroadcastEnabled() {
		return shouldBroadcastResponses();
	}

	protected boolean shouldBroadcastResponses() {
		return false;
	}

	/**
	 * Returns the binder of this service
	 */
	@Override
	public IBinder onBind(Intent intent) {

		// Each bind gets the same binder instance, whatever the intent.
		AppLogger.logVerbose("AbstractService", intent != null ? intent.toString() : "");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Listeners are dropped so that the destroyed service holds no references to clients;
		// errors from the superclass are only logged.
		listeners.clear();

		try {
			super.onDestroy();
		}
		catch (Exception ex) {
			AppLogger.logDebugWithError("AbstractService", "Error in onDestroy: . Worker thread wasn't properly "
					+ "initialized (this shouldn't have happend!)", ex);
		}
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		// The system may deliver a null intent, which is ignored here.
		if (intent == null) {
			AppLogger.logDebug("AbstractService", "received a null intent!!!");
			return;
		}

		if (intent.hasExtra(messengerExtra)) {
			replyMessenger = intent.getParcelableExtra(messengerExtra);
		}

		broadcastEnabled = intent.getBooleanExtra(responseExtra, isBroadcastEnabled());

		// An empty Bundle is added so that processIntent can read extras without a null check.
		if (intent.getExtras() == null) {
			AppLogger.logWarn("AbstractService", "intent extras are null!");
			intent.putExtras(new Bundle());
		}

		processIntent(intent);
		// Cleared so that a later intent without a messenger does not reply to this intent's
		// sender.
		replyMessenger = null;
	}

	@Override
	public final void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	public static String messengerExtra;
	public static String responseExtra;
	public static String broadcastResponseExtra;
	public static String broadcastResponseExceptionalExtra;
}
