/*
 * Wraps an engine type's parameter definition for one Torriza engine and caches the module's value
 * for it. getValue and getTattleTale return what is known at once and, when nothing is, queue a
 * TorrizaParameterReadRequest on the engine. That request fills the cache through updateValue or
 * setTattleTale, then calls readDone, which clears the pending flag so a later call may queue
 * again. getFreshValue instead blocks until a read has run, and resetDirty drops a set value so
 * the next getValue reads the module anew.
 */
package itec.v.elec.engine.nav;

import com.torriza.vei.vehicle.uom.MarshalException;

import itec.v.PasswordValidator;
import itec.v.ValueInfo;
import itec.v.elec.engine.DataEngineParameter;

import org.apache.log4j.Logger;

/**
 * A parameter of a Torriza engine, kept at a block and level of the control module. Its value is
 * read from the module when first asked for; a value set here is dirty until it is programmed.
 */
public class TorrizaParameter extends SParameterImpl implements ITorrizaParameter {

	private static final Logger log = Logger.getLogger(TorrizaParameter.class);

	private final DataEngineParameter dataEngineParameter;
	private final TorrizaEngineImpl engine;
	private volatile boolean customerProgrammable;
	/**
	 * Stays -1 until a tattle tale read succeeds, and getTattleTale keeps queueing reads while it
	 * is negative.
	 */
	private volatile int tattleTale = -1;
	/** A read of the value, or of the tattle tale, is queued. */
	private volatile boolean readPending, tattleTaleReadPending;

	/**
	 * A parameter anyone may write is customer programmable.
	 */
	public TorrizaParameter(DataEngineParameter dataEngineParameter, TorrizaEngineImpl engine) {
		super(dataEngineParameter.getReadAccessLevel(), dataEngineParameter.getWriteAccessLevel());
		this.dataEngineParameter = dataEngineParameter;
		this.engine = engine;
		// Write level 0 makes the parameter customer programmable, while a null write level (read
		// only) does not; setCustomerProgrammable can change this later.
		customerProgrammable = writeAccessLevel != null && writeAccessLevel.getLevel() == 0;
	}

	@Override
	public int getId() {
		return dataEngineParameter.getId();
	}

	@Override
	public String getName() {
		return dataEngineParameter.getName();
	}

	@Override
	public String getAbbreviation() {
		return dataEngineParameter.getAbbreviation();
	}

	@Override
	public String getDescription() {
		return dataEngineParameter.getDescription();
	}

	@Override
	public String getGroup() {
		return dataEngineParameter.getGroup();
	}

	@Override
	public ValueInfo getValueInfo() {
		return dataEngineParameter.getValueInfo();
	}

	public int getBlock() {
		return dataEngineParameter.getBlock();
	}

	public int getLevel() {
		return dataEngineParameter.getLevel();
	}

	@Override
	public DataEngineParameter getDataEngineParameter() {
		return dataEngineParameter;
	}

	@Override
	public TorrizaEngineImpl getEngine() {
		return engine;
	}

	/**
	 * @return the value; when none was read yet, a read is queued and null returned until it
	 *         comes
	 */
	@Override
	public Object getValue() {
		// No read is queued without a bus, so the value stays null offline. readPending keeps a
		// second call from queueing while the first read is still outstanding.
		if (getCachedValue() == null && !readPending && engine.getBus() != null) {
			readPending = true;
			engine.enqueueRequest(new TorrizaParameterReadRequest(this, false, TorrizaEngine.PP_TIMEOUT, TorrizaEngine.PP_TRIES));
		}
		return getCachedValue();
	}

	/** Reads the value from the module now. */
	@Override
	public Object getFreshValue() {
		// Waits as long as all tries may take plus one second, then returns whatever the read left
		// in the cache, which is still null if the read failed.
		engine.requestAndWait(new TorrizaParameterReadRequest(this, false, TorrizaEngine.PP_TIMEOUT, TorrizaEngine.PP_TRIES),
				TorrizaEngine.PP_TIMEOUT * TorrizaEngine.PP_TRIES + 1000);
		return getCachedValue();
	}

	/** A read of the value or the tattle tale has ended. */
	void readDone(boolean ofTattleTale) {
		// Called from the read request's finally block, so the flag is cleared even when the read
		// fails or throws.
		if (ofTattleTale) {
			tattleTaleReadPending = false;
		} else {
			readPending = false;
		}
	}

	/** @return the value as the module keeps it, or no bytes when there is no value to write. */
	public byte[] getValueAsBytes() {
		Object value = getCachedValue();
		if (value == null) {
			return new byte[0];
		}
		try {
			// The marshalled length is rounded up to whole bytes, e.g. 12 bits give (12 + 7) / 8 =
			// 2 bytes.
			byte[] bytes = new byte[(getValueInfo().marshalLength(value) + 7) / 8];
			getValueInfo().marshalRaw(value, bytes, 0);
			return bytes;
		} catch (MarshalException e) {
			log.warn("Unable to marshal " + this + ": " + e.getMessage());
			// A value that can't be marshalled is logged and sent as no bytes, the same as a
			// missing value.
			return new byte[0];
		}
	}

	/**
	 * Drops the value set (undone, or just programmed), so that the module's value is read again.
	 */
	@Override
	public void resetDirty() {
		// Only a dirty value is cleared; a clean value read from the module stays cached.
		if (isDirty()) {
			super.resetDirty();
			// Clearing the cache makes the next getValue queue a fresh read of the module.
			updateValue(null);
		}
	}

	public boolean isCustomerProgrammable() {
		return customerProgrammable;
	}

	public void setCustomerProgrammable(boolean customerProgrammable) {
		this.customerProgrammable = customerProgrammable;
	}

	@Override
	public boolean isHasTattleTale() {
		return dataEngineParameter.hasTattletale();
	}

	/**
	 * @return the tattle tale; when it is not known yet, a read is queued and -1 returned
	 */
	@Override
	public int getTattleTale() {
		if (tattleTale < 0 && isHasTattleTale() && !tattleTaleReadPending && engine.getBus() != null) {
			tattleTaleReadPending = true;
			engine.enqueueRequest(new TorrizaParameterReadRequest(this, true, TorrizaEngine.PP_TIMEOUT, TorrizaEngine.PP_TRIES));
		}
		return tattleTale;
	}

	void setTattleTale(int tattleTale) {
		this.tattleTale = tattleTale;
		// Listeners learn of a new tattle tale the same way they learn of a value change.
		sendChangeNotify();
	}

	/** Nobody may write a parameter that has no write access level. */
	@Override
	public boolean isReadOnly() {
		return writeAccessLevel == null;
	}

	/** Passwords are written but never read back. */
	@Override
	public boolean isWriteOnly() {
		return getValueInfo().getValidator() instanceof PasswordValidator;
	}

	@Override
	public boolean isResettable() {
		return dataEngineParameter.isResettable();
	}
}
