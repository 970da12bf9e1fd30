/*
 * The host side of a run under Robolectric, as a phone would have it: registers the stores
 * Robolectric lacks (stubs.host.TelephonyStore for sms, mms and mms-sms; stubs.host.ContactsStore
 * for com.android.contacts) and connects the web service stand-in to this phone (the SMS it sends
 * arrive as incoming SMS, its pushes reach the app through the push client).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.internal.telephony.ISms;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayDeque;
import java.util.Deque;

import stubs.server.ServiceStandIn;
import stubs.server.ServiceStandIn.OutgoingSms;

public final class HostStores {

	private HostStores() {
	}

	/**
	 * Registers the SMS/MMS store, the contacts store and the SMS service (again in each test: Robolectric resets
	 * providers). The phone's SMS broadcasts come from the system, which holds BROADCAST_SMS; here
	 * they are sent from the app's process, so the app is given it for them to pass.
	 */
	public static void install() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BROADCAST_SMS");
		ProviderInfo telephony = new ProviderInfo();
		telephony.authority = "sms;mms;mms-sms";
		Robolectric.buildContentProvider(TelephonyStore.class).create(telephony);
		Robolectric.buildContentProvider(ContactsStore.class).create(ContactsContract.AUTHORITY);
		// the phone's SMS service, which SmsManager asks for the subscription to send with
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
	}

	/**
	 * Hands the server's SMS (e.g. verification codes) and pushes to this phone, on the main looper.
	 * SMS go one per looper turn: Robolectric mixes up ordered broadcasts queued together.
	 */
	public static void connect(Context context, ServiceStandIn server) {
		Context app = context.getApplicationContext();
		Handler main = new Handler(Looper.getMainLooper());
		Deque<OutgoingSms> waiting = new ArrayDeque<>();
		Runnable drain = new Runnable() {
			@Override
			public void run() {
				synchronized (waiting) {
					OutgoingSms sms = waiting.peek();
					IncomingSms.deliver(app, sms.from(), sms.text());
					waiting.poll();
					if (!waiting.isEmpty()) {
						main.post(this);
					}
				}
			}
		};
		server.setSmsListener(sms -> {
			synchronized (waiting) {
				waiting.add(sms);
				if (waiting.size() == 1) {
					main.post(drain);
				}
			}
		});
		server.setPushListener(push -> main.post(() -> PushBridge.deliver(app, push)));
	}
}
