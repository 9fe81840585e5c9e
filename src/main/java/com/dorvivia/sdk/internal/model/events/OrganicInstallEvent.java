package com.dorvivia.sdk.internal.model.events;

import com.dorvivia.sdk.internal.AppInfo;

import java.io.Serializable;

/**
 * Install event type that DorviviaBackend sends without a type parameter.
 */
public class OrganicInstallEvent extends Event implements Serializable {

	public OrganicInstallEvent(AppInfo appInfo) {
		super(appInfo);
	}

	@Override
	public String toString() {
		return "OrganicInstallEvent{" + super.toString() + '}';
	}
}
