/*
 * Event carrying a payout that DorviviaBackend sends in plain decimal form, so 1.50 stays "1.50"
 * and 1E+2 becomes "100".
 */
package com.dorvivia.sdk.internal.model.events;

import com.dorvivia.sdk.internal.AppInfo;

import java.io.Serializable;
import java.math.BigDecimal;

public class ConversionEvent extends Event implements Serializable {

	public final BigDecimal payout;

	public ConversionEvent(AppInfo appInfo, BigDecimal payout) {
		super(appInfo);
		this.payout = payout;
	}

	@Override
	public String toString() {
		return "ConversionEvent{, payout=" + payout + super.toString() + '}';
	}
}
