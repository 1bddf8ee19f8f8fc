/*
 * Declares the J1939 engine contract with an asynchronous DM20 request. The callback stores the
 * outcome in volatile fields before it invokes requestComplete, so its getters return those values
 * to any thread that reads them afterwards.
 */
package itec.v.elec.engine.nav.j1939;

import com.torriza.vei.vehicle.elec.SGlobal;

import itec.v.elec.engine.SEngine;

/**
 * An engine on J1939.
 */
public interface IJ1939Engine extends SEngine {

	/** Asks the module for its DM20 data; the callback hears the outcome on the request queue. */
	void requestDM20DataAsync(DM20DataCallback callback);

	@Override
	Iterable<SGlobal> getInfoGlobals();

	/**
	 * Hears the outcome of a DM20 request.
	 */
	abstract class DM20DataCallback {

		/** How a request ended. */
		public enum Status {
			OK, NO_RESPONSE
		}

		private volatile Status status;
		private volatile DM20Data dm20Data;

		/** The request has ended; getStatus and getDM20Data tell how. */
		public abstract void requestComplete();

		public Status getStatus() {
			return status;
		}

		/** @return the data, when the status is OK */
		public DM20Data getDM20Data() {
			return dm20Data;
		}

		/**
		 * Package-private, so only code in this package reports outcomes. Both fields are set
		 * before requestComplete so that the override already sees them.
		 */
		void complete(Status status, DM20Data dm20Data) {
			this.status = status;
			this.dm20Data = dm20Data;
			requestComplete();
		}
	}
}
