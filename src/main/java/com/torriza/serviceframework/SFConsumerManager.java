/*
 * Remembers the last session, bus and access it was given. It pushes each one to the registered
 * consumers of the matching interface, both when the value changes and when a consumer registers
 * later. Being a ConsumerManager, making one registers it as the program's only manager.
 */
package com.torriza.serviceframework;

import com.torriza.consumer.ConsumerManager;
import com.torriza.serviceframework.sessions.SFSession;
import com.torriza.vei.permission.Access;

import itec.util.adapter.Bus;

import javax.swing.JFrame;

/**
 * The consumer manager of a ServiceFramework program: it knows the program and hands the current
 * session, a clone of the program's bus and the user's access to the registered SessionConsumers,
 * BusConsumers and AccessConsumers.
 * 
 * @param <SF_TYPE> the program
 * @param <CM_TYPE> the program's consumer manager
 */
public class SFConsumerManager<SF_TYPE extends JFrame, CM_TYPE extends SFConsumerManager<SF_TYPE, CM_TYPE>>
		extends ConsumerManager {
	private SF_TYPE serviceFramework;

	private SFSession session;

	private Bus bus;

	private Access access;

	protected SFConsumerManager() {
	}

	public SF_TYPE getServiceFramework() {
		return serviceFramework;
	}

	public void setServiceFramework(SF_TYPE serviceFramework) {
		this.serviceFramework = serviceFramework;
	}

	/**
	 * @param session the loaded session, or null when the session ends
	 */
	public void setSession(SFSession session) {
		// Stored before the loop, so a consumer that registers while the loop runs is supplied the
		// new value.
		this.session = session;
		for (SessionConsumer c : getConsumers(SessionConsumer.class))
			c.setSession(session);
	}

	/**
	 * @param bus the program's master bus; each BusConsumer gets a clone of it
	 */
	public void setBus(Bus bus) {
		this.bus = bus;
		for (BusConsumer c : getConsumers(BusConsumer.class))
			c.setBus(bus == null ? null : bus.clone());
	}

	public void setAccess(Access access) {
		this.access = access;
		for (AccessConsumer c : getConsumers(AccessConsumer.class))
			c.setAccess(access);
	}

	@Override
	protected void supply(Object consumer) {
		// Nothing is handed over while a value is null, so a consumer registered before the first
		// setter call waits for that call.
		if (consumer instanceof SessionConsumer && session != null)
			((SessionConsumer) consumer).setSession(session);
		if (consumer instanceof BusConsumer && bus != null)
			((BusConsumer) consumer).setBus(bus.clone());
		if (consumer instanceof AccessConsumer && access != null)
			((AccessConsumer) consumer).setAccess(access);
	}
}
