/*
 * Session element that remembers a panel only by its class and rebuilds it through Element.create.
 * layout does nothing here, so restoring such a panel is only making a new instance.
 */
package itec.blue.session;

import com.torriza.serviceframework.sessions.Element;

/**
 * The element of a panel that keeps nothing but its class: allocate makes a new one with the
 * no-argument constructor. Panels that keep more extend it.
 * 
 * @param <T> the panel
 */
public class Panel<T> implements Element<T>
{
	private Class<? extends T> panelClass;

	public Panel()
	{
	}

	@SuppressWarnings("unchecked")
	public Panel(T panel)
	{
		// The runtime class is kept, so allocate rebuilds the same subclass and not just the
		// declared type.
		panelClass = (Class<? extends T>) panel.getClass();
	}

	public T allocate()
	{
		// The class must have been set by the panel constructor or by setPanelClass before this is
		// called.
		return Element.create(panelClass);
	}

	public void layout(T panel)
	{
	}

	public Class<? extends T> getPanelClass()
	{
		return panelClass;
	}

	public void setPanelClass(Class<? extends T> panelClass)
	{
		this.panelClass = panelClass;
	}
}
