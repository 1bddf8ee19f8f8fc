/*
 * Base of the module flashers. newInstance builds the subclass named in a module's definition by
 * reflection, and the constructor hands that definition to the subclass through setEngineType.
 * Subclasses talk to the module over the bus held here and report problems to the registered error
 * listeners through updateErrorListeners. They also supply the identity reads, and the state read
 * and write done around programming.
 */
package com.torriza.vei.gordon;

import itec.util.ErrorListener;
import itec.util.ProgressListener;
import itec.util.adapter.Bus;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A flasher for one kind of module on a bus. Besides programming, it reads the module's
 * adjustable state (of type T) before a flash and writes it back afterwards, and it reads the
 * module's identity.
 */
public abstract class EngineFlasher<T> implements Flasher {

	/**
	 * One adjustable value of a module, kept in the saved state of a flash.
	 */
	public interface Parameter extends Serializable {
		int getId();

		byte[] getData();
	}

	/**
	 * How bad an error told to the error listeners is: a fatal error stops the job.
	 */
	public enum ErrorType {
		Fatal, Warning
	}

	/**
	 * A flasher of the class the module's definition names, built with its (Bus, DEngine)
	 * constructor.
	 *
	 * @throws IllegalArgumentException when the module has no flasher that can be built so
	 */
	public static EngineFlasher<?> newInstance(Bus bus, DEngine.ModuleType moduleType) {
		DEngine dEngine = DEngine.findDEngine(moduleType);
		try {
			return dEngine.getFlasherClass().getConstructor(Bus.class, DEngine.class).newInstance(bus, dEngine);
		}
		catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Unable to make the flasher for " + moduleType, e.getCause());
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No flasher for " + moduleType, e);
		}
	}

	private Bus bus;
	private String validateModuleID;
	private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<ErrorListener>();

	public EngineFlasher(Bus bus, DEngine dEngine) {
		this.bus = bus;
		// This runs during construction, before the subclass's field initializers. A field the
		// subclass sets here must therefore have no initializer, or the initializer overwrites it
		// afterwards.
		setEngineType(dEngine);
	}

	public void addErrorListener(ErrorListener listener) {
		errorListeners.add(listener);
	}

	protected Bus getBus() {
		return bus;
	}

	public void setBus(Bus bus) {
		this.bus = bus;
	}

	/**
	 * The serial number the module must have before it is programmed, or null to program any.
	 */
	public String getValidateModuleID() {
		return validateModuleID;
	}

	public void setValidateModuleID(String validateModuleID) {
		this.validateModuleID = validateModuleID;
	}

	/**
	 * Waits ms milliseconds; an interrupt ends the wait early and stays set.
	 */
	protected void sleep(int ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag that the exception cleared, so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	protected void updateErrorListeners(Exception e, ErrorType type) {
		// The copy-on-write list lets listeners be added while errors are being reported.
		for (ErrorListener listener : errorListeners) {
			if (type == ErrorType.Fatal) {
				listener.fatalError(e);
			}
			else {
				listener.error(e);
			}
		}
	}

	public abstract String getSerialNumber();

	public abstract String getSoftwareID();

	/**
	 * The software ids the module reports, or null when it reports none.
	 */
	public abstract String[] getSoftwareIDs(String moduleType);

	public abstract String getVIN();

	public abstract T readState(ProgressListener pl) throws ProgrammingException;

	public abstract void writeState(ProgressListener pl, T state) throws ProgrammingException;

	/**
	 * Takes the module's definition; called by the constructor.
	 */
	protected abstract void setEngineType(DEngine dEngine);
}
