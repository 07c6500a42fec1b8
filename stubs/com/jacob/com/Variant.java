// Stand-in for JACOB's Variant: holds a plain Java value, or a Dispatch for an object.
package com.jacob.com;

public class Variant {

	final Object value;

	public Variant(Object Value) {
		value = Value;
	}

	public Variant(int Value) {
		this((Object) Value);
	}

	public Variant(boolean Value) {
		this((Object) Value);
	}

// Methods
//----------------------------------------------------
	public int getInt() {
		// Narrows any number here; JACOB's getInt throws unless it holds an int.
		return ((Number) value).intValue();
	}

	public boolean getBoolean() {
		return (Boolean) value;
	}

	public Dispatch getDispatch() {
		return (Dispatch) value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
