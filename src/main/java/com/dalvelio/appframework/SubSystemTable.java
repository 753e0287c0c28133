/*
 * Maps subsystem names to one load unit or an array of them, filled before the table is marked
 * initialized and read afterwards by availability queries. Queries made before that mark block on
 * the table's monitor until markAsInitialized wakes them, then load units on demand.
 */
package com.dalvelio.appframework;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubSystemTable {
	public boolean isAvailable(String subSystemName) {
		if (initialized == false) {
			Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Method isAvailable: "
				+ "Subsystem \"" + subSystemName + "\" inquired before"
				+ " initialization of the subsystem table.");
			try {
				synchronized (this) {
					while (!initialized) this.wait();
				}
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
		
		Object loadUnit = map.get(subSystemName);
		assert loadUnit != null || map.containsKey(subSystemName) :
				"SubSystemTable.isAvailable: Inquiry of inexistent "
				+ "subsystem name: " + subSystemName;

		// A name that is absent or mapped to null is unavailable; an array counts as available
		// only if each unit loads, stopping at the first that does not.
		if (loadUnit == null) return false;
		if (loadUnit.getClass().isArray()) {
			for (StartupLoadUnit u : (StartupLoadUnit[]) loadUnit) {
				if (u.load(true) != StartupLoadUnit.stLoaded) {
					return false;
				}
			}
			return true;
		} else {
			if (((StartupLoadUnit) loadUnit).load(true)
				== StartupLoadUnit.stLoaded)
			{
				return true;
			}
			return false;
		}
	}
	
	public boolean addSubSystem(String sysName, Object unit) {
		if (initialized) {
			assert false : "SubSystemTable.addSubSystem: Tried to add"
					+ " new subsystem (\"" + sysName + "\") after the table has "
					+ "been marked initialized.";
			return false;
		}
		
		assert StartupLoadUnit.class.isAssignableFrom(unit.getClass())
			   || StartupLoadUnit[].class.isAssignableFrom(unit.getClass());
		
		map.put(sysName, unit);
		return true;
	}
	
	public void markAsInitialized() {
		this.initialized = true;
		synchronized (this) {
			this.notifyAll();
		}
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public boolean waitUntilInitialized(int maxWaitMillis) {
		if (initialized) return true;
		
		long startTime = System.currentTimeMillis();
		int waitTime;
		try {
			do {
				// Remaining time is the budget minus time spent, e.g. a 500 ms budget after 200 ms
				// elapsed waits 300 ms; an early wakeup loops and recomputes.
				if ((waitTime
					= (maxWaitMillis + (int) (startTime - System.currentTimeMillis())))
						<= 0)
				{
					return false;
				}
				synchronized (this) {
					if (!initialized) this.wait(waitTime);
				}
			} while (!initialized);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
		
		return true;
	}
	
	volatile boolean initialized = false;
	HashMap<String, Object> map = new HashMap<String, Object>();
}
