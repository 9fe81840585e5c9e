/*
 * Base type for tracked events. Each event gets a random UUID at creation, and equality and
 * hashing compare only that id and the class, ignoring appInfo and state.
 */
package com.dorvivia.sdk.internal.model.events;

import com.dorvivia.sdk.internal.AppInfo;

import java.io.Serializable;
import java.util.UUID;

public abstract class Event implements Serializable {
	public final AppInfo appInfo;
	public final String eventId;

	public enum State {
		NEW,
		IGNORED,
		IN_QUEUE,
		SENT
		;
	}

	/**
	 * The only mutable field: it starts NEW, and setState accepts any value with no ordering
	 * between states enforced here.
	 */
	private State state;

	public Event(AppInfo appInfo) {
		this.appInfo = appInfo;
		this.eventId = UUID.randomUUID().toString();
		this.state = State.NEW;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Event event = (Event) o;

		if (!eventId.equals(event.eventId)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return eventId.hashCode();
	}

	@Override
	public String toString() {
		return "Event{" + "appInfo=" + appInfo + ", eventId='" + eventId + '\'' + ", state=" + state + '}';
	}
}
