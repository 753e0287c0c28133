/*
 * Loads a group of native libraries once, after the units it depends on, and keeps the outcome in
 * a status shared between threads. A unit moves from unloaded to being loaded, then to loaded or
 * failed. Waiting callers sleep on the unit's monitor and notifyAll wakes them at each final
 * state. A failing dependency fails this unit and passes its library name up.
 */
package com.dalvelio.appframework;

import com.dalvelio.util.LocalLibs;

public class StartupLoadUnit {
	// Thread-safe
	public static class NativeLoadException extends Exception {
		public NativeLoadException(StartupLoadUnit uin) {
			origin = uin;
		}
	
		@Override
		public String getMessage() {
			String flStr = origin.failedLibrary;
			if (flStr != null) {
				return "Failed to load " + flStr + ".";
			} else {
				return "Library loading failed.";
			}
		}
		
		public StartupLoadUnit origin;
	}
	
	static String separator = System.getProperty("file.separator");
	public String[] libraries;
	StartupLoadUnit[] dependencies;
	
	public static final int stUnloaded = 0;
	public static final int stLoaded = 1;
	public static final int stBeingLoaded = 2;
	public static final int stFailed = -1;
	
	public synchronized int getStatus() {
		return status;
	}
	
	public StartupLoadUnit(String[] libraries, StartupLoadUnit[] dependencies) {
		this.libraries = libraries;
		this.dependencies = dependencies;
	}
	
	int status = stUnloaded;
	public static final int thisLoadFailed = -10;
	public static final int waitInterrupted = -11;
	public volatile String failedLibrary = null;
	
	public int load(boolean blockingWait) {
		synchronized (this) {
			if (blockingWait) {
				// Only blocking callers wait out another thread's load; a non-blocking caller gets
				// stBeingLoaded back at once.
				while (status == stBeingLoaded) {
					try {
						this.wait();
					} catch (Throwable e) {
						return waitInterrupted;
					}
				}
			}	
			// The check and the claim share one lock, so exactly one thread loads a given unit.
			if (status != stUnloaded) return status;
			status = stBeingLoaded;
		}
		
		// The first pass starts unclaimed dependencies without blocking; only if some are still
		// loading elsewhere (result 0) does a blocking second pass wait for them.
		int result = loadDependencies(false);
		if (result == 0) {
			result = loadDependencies(true);
		}
		if (result <= 0) {
			synchronized (this) {
				status = stFailed;
				this.notifyAll();
			}
			return thisLoadFailed;
		}
		
		String libraryBeingLoaded = null;
		try {
			for (String library : libraries) {
				libraryBeingLoaded = library;
				if (isAbsolutePath(library)) {
					System.load(library);
				} else {
					LocalLibs.load(library);
				}
			}
		} catch (UnsatisfiedLinkError e) {
			failedLibrary = libraryBeingLoaded;
			synchronized (this) {
				status = stFailed;
				this.notifyAll();
			}
			return thisLoadFailed;
		}
		
		synchronized (this) {
			status = stLoaded;
			this.notifyAll();
		}
		
		// Allow this StartupLoadUnit to be garbage-collected.
		this.libraries = null;
		this.dependencies = null;

		return stLoaded;
	}
	
	private int loadDependencies(boolean blockingWait) {
		// Returns 1 when all are loaded, 0 when any is still being loaded by another thread, -1 on
		// the first failure.
		if (this.dependencies == null) return 1;
		
		boolean needToLoadMore = false;
		for (StartupLoadUnit dependency : dependencies) {
			int depStatus = dependency.getStatus();
			
			if (depStatus == stUnloaded || depStatus == stBeingLoaded) {
				depStatus = dependency.load(blockingWait);
			}
			
			if (depStatus == stBeingLoaded) {
				needToLoadMore = true;
			} else if (depStatus < 0) {
				String fLib = dependency.failedLibrary;
				if (fLib != null) this.failedLibrary = fLib;
				return -1;
			}
		}
		
		if (needToLoadMore) {
			return 0;
		} else {
			return 1;
		}
	}
	
	public static boolean isAbsolutePath(String path) {
		// Example: "C:\lib\x.dll" matches the drive-letter form, while "C:lib" fails the backslash
		// check and falls through to the separator test.
		if (	path.length() >= 3
			&&	path.charAt(1) == ':'
			&&	(	Character.getType(path.charAt(0)) == Character.UPPERCASE_LETTER
				||	Character.getType(path.charAt(0)) == Character.LOWERCASE_LETTER	)
			&&	path.charAt(2) == '\\'	)
		{
			return true;
		}
		
		if (path.startsWith(separator)) {
			return true;
		}
		
		return false;
	}
}
