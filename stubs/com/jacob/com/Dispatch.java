// Stand-in for JACOB's Dispatch: holds a plain Java object and calls its public member of the
// given name, so a COM server can be stood in for by plain classes.
package com.jacob.com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class Dispatch {

	protected Object object;

	protected Dispatch(Object Server) {
		object = Server;
	}

// Methods
//----------------------------------------------------
	public static Variant call(Dispatch Target, String Name) {
		return callN(Target, Name);
	}

	public static Variant call(Dispatch Target, String Name, Object Argument) {
		return callN(Target, Name, Argument);
	}

	public static Variant call(Dispatch Target, String Name, Object Argument1, Object Argument2) {
		return callN(Target, Name, Argument1, Argument2);
	}

	public static Variant invoke(Dispatch Target, String Name, int Flags, Object[] Arguments, int[] ArgErr) {
		// Flags and ArgErr are ignored here, unlike JACOB, which passes Flags to COM to choose a
		// method call, property get or put.
		return callN(Target, Name, Arguments);
	}

	// Properties are members of the same name: get passes no argument, put passes the value.
	public static Variant get(Dispatch Target, String Name) {
		return callN(Target, Name);
	}

	public static void put(Dispatch Target, String Name, Object Value) {
		callN(Target, Name, Value);
	}

	public static Variant callN(Dispatch Target, String Name, Object... Arguments) {
		if (Target.object == null) {
			throw new ComFailException("Dispatch was released before calling " + Name);
		}
		Object[] args = new Object[Arguments.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = (Arguments[i] instanceof Variant) ? ((Variant) Arguments[i]).value : Arguments[i];
		}
		for (Method method : Target.object.getClass().getMethods()) {
			int count = method.getParameterCount();
			if (!method.getName().equals(Name) || (method.isVarArgs() ? args.length < count - 1 : args.length != count)) {
				continue;
			}
			// Trailing arguments of a varargs member are handed on as its array.
			if (method.isVarArgs()) {
				Object[] packed = Arrays.copyOf(args, count);
				packed[count - 1] = Arrays.copyOfRange(args, count - 1, args.length);
				args = packed;
			}
			try {
				method.setAccessible(true);
				Object result = method.invoke(Target.object, args);
				boolean plain = result == null || result instanceof String || result instanceof Number || result instanceof Boolean;
				return new Variant(plain ? result : new Dispatch(result));
			} catch (InvocationTargetException e) {
				throw new ComFailException(String.valueOf(e.getCause().getMessage()));
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new ComFailException(Name + ": " + e);
			}
		}
		throw new ComFailException("Unknown name: " + Name);
	}

	public void safeRelease() {
		object = null;
	}
}
