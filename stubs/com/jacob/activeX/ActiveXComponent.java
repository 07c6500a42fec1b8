// Stand-in for JACOB's ActiveXComponent: a ProgID names a Java class of the stand-ins, and an
// instance stays active in this process until it is released.
package com.jacob.activeX;

import com.jacob.com.Dispatch;

import java.util.HashMap;
import java.util.Map;

public class ActiveXComponent extends Dispatch {

	private static final Map<String, ActiveXComponent> active = new HashMap<>();

	private ActiveXComponent(Object Server) {
		super(Server);
	}

// Methods
//----------------------------------------------------
	public static ActiveXComponent createNewInstance(String ProgId) {
		try {
			ActiveXComponent component = new ActiveXComponent(Class.forName(ProgId).getConstructor().newInstance());
			active.put(ProgId, component);
			return component;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	public static ActiveXComponent connectToActiveInstance(String ProgId) {
		ActiveXComponent component = active.get(ProgId);
		return (component == null || component.object == null) ? null : component;
	}

	public Dispatch getObject() {
		return this;
	}
}
