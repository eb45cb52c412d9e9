/*
 * Reads the line number, SIM serial number and subscriber ID through the telephony service taken
 * from the given context, and maps the start of the subscriber ID to a provider name.
 */
package org.melrodex.pdfdroid.pdflist;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMCardInfo {
	private TelephonyManager telephonyManager;
	private String IMSI;

	public SIMCardInfo(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getNativePhoneNumber() {
		String bNumber = telephonyManager.getLine1Number();
		return bNumber;
	}

	public String getProvidersName() {
		String ProvidersName = null;
		// The ID is kept in the field after each call.
		IMSI = telephonyManager.getSubscriberId();
		System.out.println(IMSI);
		if (IMSI == null) {
			return null;
		}
		// The prefixes are tested in order; an ID that matches none of them leaves the name null.
		if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
			ProvidersName = "中国移动";
		} else if (IMSI.startsWith("46001")) {
			ProvidersName = "中国联通";
		} else if (IMSI.startsWith("46003")) {
			ProvidersName = "中国电信";
		}
		return ProvidersName;
	}

	public String getSimSerialNumber() {
		return telephonyManager.getSimSerialNumber();
	}
}
