/*
 * Holds a snapshot of an engine's readable and writable parameter values, with its type, serial
 * number and VIN, and moves those values between an SEngine and this object. fromSEngine filters
 * the engine's parameters by access, bulk-loads them through ensureGlobalListLoaded under a
 * progress monitor, and keeps one VParameter for each parameter that ends up with a cached value.
 * toSEngine looks each stored parameter up by id on a target engine, loads those parameters, then
 * writes the values back where it may. init instead attaches a DSParameter taken from a fresh
 * instance of the stored engine type. Both init and toSEngine iterate the stored parameters, so
 * fromSEngine or setParameters must run first.
 */
package com.torriza.vehicle.elec;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.biz.dlb.Access;
import itec.swing.BlueProgressListenerMonitor;
import itec.util.Messages;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.SEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class VEngine {
	private static final Logger log = Logger.getLogger(VEngine.class);
	private static final Messages messages = Messages.getMessages(Resources.class);

	private Engines engineType;

	private Collection<VParameter> parameters;

	private String serialNumber;

	private String vin;

	public void fromSEngine(SEngine sEngine, BlueProgressListenerMonitor progressMonitor, Access permissions)
			throws SEngine.GlobalLoadException {

		// Filtering works on a copy, so the iterator's remove changes only this local list and not
		// the collection the engine returned.
		List<SParameter> sParameters = new ArrayList<SParameter>(sEngine.getParameters());
		Iterator<SParameter> i = sParameters.iterator();
		while (i.hasNext()) {
			SParameter sp = i.next();
			// A parameter survives only if it is neither read-only nor write-only and the
			// permissions grant both read and write access; a readable parameter without write
			// access is dropped, so it is never captured and never restored.
			if (sp.isReadOnly() || sp.isWriteOnly() || !sp.hasReadAccess(permissions) || !sp.hasWriteAccess(permissions)) {
				i.remove();
			}
		}

		// init later builds its lookup engine from this stored type through newInstance.
		setEngineType(Engines.find(sEngine.getDataEngine()));
		setSerialNumber(sEngine.getEngineSerialNumber());
		setVin(sEngine.getVin());

		// The range is the count of kept parameters, which is the same list handed to the loader
		// next, together with its 120000 argument.
		progressMonitor.setRange(0, sParameters.size());
		sEngine.ensureGlobalListLoaded(progressMonitor, sParameters, 120000);
		// On cancel the type, serial number and VIN are already updated, but parameters keep their
		// earlier value, which is null on a new object.
		if (progressMonitor.isCanceled())
			return;

		Collection<VParameter> vParameters = new ArrayList<VParameter>();
		for (SParameter sParameter : sParameters) {
			// Parameters still without a cached value after loading are left out and only logged
			// at debug level, so the result can be shorter than the filtered list.
			if (sParameter.getCachedValue() != null)
				vParameters.add(new VParameter(sParameter));
			else if (log.isDebugEnabled()) {
				log.debug("Parameter value is null:" + sParameter);
			}
		}
		setParameters(vParameters);
	}

	/**
	 * @return the engineType
	 */
	public Engines getEngineType() {
		return engineType;
	}

	/**
	 * @return the parameters
	 */
	public Collection<VParameter> getParameters() {
		return parameters;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @return the vin
	 */
	public String getVin() {
		return vin;
	}

	/**
	 * connects VParameters to DSParameters
	 * 
	 * @return warnings collected during initialization
	 */
	public List<String> init() {
		List<String> warnings = new ArrayList<String>();
		// Lookups run against a freshly built engine of the stored type; a stored id that engine
		// does not know adds a warning naming the parameter and leaves that VParameter without a
		// new DSParameter.
		SEngine sEng = getEngineType().newInstance();

		for (VParameter v : getParameters()) {
			SParameter p = sEng.getSParameterById(v.getId());
			if (p == null) {
				warnings.add("parameter not found: " + v.getName());
			} else {
				v.setDParameter(new DSParameter(p));
			}
		}

		return warnings;
	}

	/**
	 * @param engineType
	 *            the engineType to set
	 */
	public void setEngineType(Engines engineType) {
		this.engineType = engineType;
	}

	/**
	 * @param parameters
	 *            the parameters to set
	 */
	public void setParameters(Collection<VParameter> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @param serialNumber
	 *            the serialNumber to set
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @param vin
	 *            the vin to set
	 */
	public void setVin(String vin) {
		this.vin = vin;
	}

	/**
	 * @param sEngine
	 * @return list of warnings, null if progressMonitor was canceled
	 */
	public List<String> toSEngine(SEngine sEngine, BlueProgressListenerMonitor progressMonitor, Access permissions)
			throws SEngine.GlobalLoadException {

		// The range equals the number of stored parameters, which matches the counter in the apply
		// loop below.
		progressMonitor.setRange(0, getParameters().size());

		List<SParameter> sParameters = new ArrayList<SParameter>();
		List<String> warnings = new ArrayList<String>();
		for (VParameter vParameter : getParameters()) {
			// An id the target engine lacks adds a localized warning and is left out of the load
			// list; the apply loop looks it up again and then only logs it.
			SParameter sp = sEngine.getSParameterById(vParameter.getId());
			if (sp == null) {
				warnings.add(messages.msg("Blue.failedToFindSignalId", vParameter.getId(), vParameter.getValue()));
				continue;
			}
			sParameters.add(sp);
		}
		sEngine.ensureGlobalListLoaded(progressMonitor, sParameters, 120000);

		// Counting starts at 1 so the last parameter reports the end of the range; with three
		// parameters progress goes 1, 2, 3 against a range of 0 to 3.
		int i = 1;
		for (VParameter vParameter : getParameters()) {
			progressMonitor.setProgress(messages.msg("Blue.applying_values"), i++);
			// Cancel is checked once per parameter, before it is applied; values set before the
			// cancel stay on the engine and the warnings gathered so far are dropped.
			if (progressMonitor.isCanceled())
				return null;

			SParameter sParameter = sEngine.getSParameterById(vParameter.getId());
			if (sParameter == null) {
				log.info(messages.msg("Blue.parameter_not_found", vParameter.getId(), vParameter.getValue()));
				continue;
			}

			// Read-only parameters and parameters without write access are skipped without any warning.
			if (!sParameter.isReadOnly() && sParameter.hasWriteAccess(permissions)) {
				sParameter.setValue(vParameter.getValue());
			}
		}

		// The warnings hold only the ids missing on the first pass; skipped read-only or
		// unwritable parameters add nothing.
		return warnings;
	}
}
