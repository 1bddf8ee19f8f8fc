/*
 * One call programs a module from a memory reader. Failures come as ProgrammingException, whose
 * code lets callers tell a module's negative answer from a missing answer or a local error.
 */
package com.torriza.vei.gordon;

import itec.util.ProgressListener;
import itec.util.mem.MemoryReader;

/**
 * Programs a module's memory with an image.
 */
public interface Flasher {

	/**
	 * A programming step the module refused or did not answer. The code is the module's own
	 * answer code where there is one, -1 for no answer, and 0 where there is none.
	 */
	static class ProgrammingException extends Exception {
		private static final long serialVersionUID = 3497411352208126734L;

		private final int code;

		public ProgrammingException(String message) {
			this(message, 0);
		}

		public ProgrammingException(String message, int code) {
			super(message);
			this.code = code;
		}

		public ProgrammingException(Throwable cause) {
			super(cause);
			// A wrapped cause gets code 0, so getCode alone cannot tell it from a refusal reported
			// without a code.
			this.code = 0;
		}

		public ProgrammingException(String message, Throwable cause) {
			super(message, cause);
			this.code = 0;
		}

		public int getCode() {
			return code;
		}
	}

	void program(ProgressListener pl, MemoryReader memoryReader) throws ProgrammingException;
}
