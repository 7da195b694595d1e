/*
 * Immutable pair of strings compared by value.
 */
package com.e1c.mobile;

import java.util.Objects;

public final class StringPair {

	/***  First value string */
	public final String first;
	/***  Second value string */
	public final String second;

	public StringPair(String l, String r) {
		this.first = l;
		this.second = r;
	}
	
	public final boolean equals(Object o) {
		if (o instanceof StringPair) {
			StringPair s = (StringPair)o;
			// Objects.equals treats two nulls as equal, so two pairs of nulls are equal.
			return Objects.equals(first, s.first) && Objects.equals(second, s.second);
		}
		else
			return false;
	}
}
