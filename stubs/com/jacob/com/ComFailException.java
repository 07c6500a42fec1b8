// Stand-in for JACOB's ComFailException: unchecked, as in the real jar.
package com.jacob.com;

public class ComFailException extends RuntimeException {

	public ComFailException(String Message) {
		super(Message);
	}
}
