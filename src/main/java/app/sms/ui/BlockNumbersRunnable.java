/*
 * Formats the given numbers to local form and asks the block-contacts activity to add every number
 * that could be formatted. It then collects the numbers that could not be formatted and lists them
 * in dialog 6.
 */
package app.sms.ui;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.messaging.notify.AppLogger;
import app.messaging.notify.LongArrays;
import app.messaging.notify.NumberUtil;

class BlockNumbersRunnable implements Runnable {
	final BlockContactsActivity activity;
	final String[] numbers;

	BlockNumbersRunnable(BlockContactsActivity activity, String[] numbers) {
		this.activity = activity;
		this.numbers = numbers;
	}

	@Override
	public void run() {
		AppLogger.logVerbose("BlockContactsLibActivity", "numbers to block " + Arrays.toString(numbers));
		String[] localizedNumbers = NumberUtil.formatAllLocal(numbers);
		// An empty result adds nothing, but any rejected numbers are still reported below.
		if (localizedNumbers.length > 0) {
			BlockContactsActivity.requestAddEntries(activity, localizedNumbers);
		}
		// Some inputs were dropped. For example, with three inputs and two formatted results, one
		// original number is rejected.
		if (localizedNumbers.length < numbers.length) {
			List<String> rejectedNumbers = new ArrayList<String>();
			for (String number : numbers) {
				// An original is rejected when its local form is not among the results, or when
				// formatting it throws.
				try {
					if (!LongArrays.contains(localizedNumbers,
							NumberUtil.formatLocal(number))) {
						rejectedNumbers.add(number);
					}
				} catch (NumberFormatException e) {
					rejectedNumbers.add(number);
				}
			}
			Bundle bundle = new Bundle();
			// The rejected originals, unformatted, go to dialog 6 under the key "numbers".
			bundle.putStringArray("numbers",
					rejectedNumbers.toArray(new String[rejectedNumbers.size()]));
			activity.showDialog(6, bundle);
		}
	}
}
