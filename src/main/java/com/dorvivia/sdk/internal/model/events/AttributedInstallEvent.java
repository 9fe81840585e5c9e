/*
 * Install event with no extra fields; DorviviaBackend recognises this type and adds type=install
 * to its request.
 */
package com.dorvivia.sdk.internal.model.events;

import com.dorvivia.sdk.internal.AppInfo;

import java.io.Serializable;

public class AttributedInstallEvent extends Event implements Serializable {

	public AttributedInstallEvent(AppInfo appInfo) {
		super(appInfo);
	}

	@Override
	public String toString() {
		return "InstallEvent{" + super.toString() + '}';
	}
}
