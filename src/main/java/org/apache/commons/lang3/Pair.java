package org.apache.commons.lang3;

/**
 * Two values held together: read as the fields left and right, or through getFirst and getSecond.
 */
public class Pair<L, R> {
	public final L left;
	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L getFirst() {
		return left;
	}

	public R getSecond() {
		return right;
	}
}
