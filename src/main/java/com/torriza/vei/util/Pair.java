/*
 * Holds two final values and compares each side null-safely with its own equals.
 */
package com.torriza.vei.util;

/**
 * Two values held together; equal when both sides are equal.
 */
public class Pair<L, R> {
	public final L left;
	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public static <L, R> Pair<L, R> pair(L left, R right) {
		return new Pair<L, R>(left, right);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return (left == null ? p.left == null : left.equals(p.left))
				&& (right == null ? p.right == null : right.equals(p.right));
	}

	@Override
	public int hashCode() {
		// (null, null) hashes to 0. A left hash of 2 and a right hash of 5 give 2 * 31 + 5 = 67.
		return (left == null ? 0 : left.hashCode()) * 31 + (right == null ? 0 : right.hashCode());
	}

	@Override
	public String toString() {
		return "(" + left + ", " + right + ")";
	}
}
