// Stand-in for JACOB's LibraryLoader: there is no DLL to load off Windows.
package com.jacob.com;

public final class LibraryLoader {

	public static void loadJacobLibrary() {
	}
}
