package com.torriza.serviceframework;

import com.torriza.consumer.ConsumerManager;
import com.torriza.serviceframework.sessions.SFSession;

import javax.swing.JFrame;

/**
 * The consumer manager of a ServiceFramework program: it knows the program and hands the current
 * session to the registered SessionConsumers.
 * 
 * @param <SF_TYPE> the program
 * @param <CM_TYPE> the program's consumer manager
 */
public class SFConsumerManager<SF_TYPE extends JFrame, CM_TYPE extends SFConsumerManager<SF_TYPE, CM_TYPE>>
		extends ConsumerManager
{
	private SF_TYPE serviceFramework;

	private SFSession session;

	protected SFConsumerManager()
	{
	}

	public SF_TYPE getServiceFramework()
	{
		return serviceFramework;
	}

	public void setServiceFramework(SF_TYPE serviceFramework)
	{
		this.serviceFramework = serviceFramework;
	}

	/**
	 * @param session the loaded session, or null when the session ends
	 */
	public void setSession(SFSession session)
	{
		this.session = session;
		for (SessionConsumer c : getConsumers(SessionConsumer.class))
			c.setSession(session);
	}

	@Override
	protected void supply(Object consumer)
	{
		if (consumer instanceof SessionConsumer && session != null)
			((SessionConsumer) consumer).setSession(session);
	}
}
