/*
 * Tests native-library loading through StartupLoadUnit and the initialization gate of
 * SubSystemTable. A unit whose library cannot load is marked failed, fails each unit depending on
 * it and records the library at fault, while a successful load pulls in its dependencies first.
 * The table makes isAvailable wait until markAsInitialized, refuses additions after it, and
 * relative library paths resolve against user.dir.
 */
package com.dalvelio.appframework;

import static org.junit.jupiter.api.Assertions.*;

import com.dalvelio.util.LocalLibs;

import org.junit.jupiter.api.Test;

class StartupLoadUnitTest {

    @Test
    void aFailedDependencyFailsItsDependentsAndNamesTheLibrary() {
        StartupLoadUnit base = new StartupLoadUnit(new String[] {"target/no-such-lib.so"}, null);
        // Only the dependent is registered; base is reached through its dependency array, and
        // base's library, not target/other.so, is what the dependent reports as failed.
        StartupLoadUnit dependent = new StartupLoadUnit(new String[] {"target/other.so"}, new StartupLoadUnit[] {base});
        SubSystemTable table = new SubSystemTable();
        table.addSubSystem("Dependent", dependent);
        table.addSubSystem("Nothing", new StartupLoadUnit[0]);
        table.markAsInitialized();

        assertFalse(table.isAvailable("Dependent"));
        assertEquals(StartupLoadUnit.stFailed, base.getStatus());
        assertEquals(StartupLoadUnit.stFailed, dependent.getStatus());
        assertEquals("target/no-such-lib.so", dependent.failedLibrary, "the dependency's library is named");
        assertEquals("Failed to load target/no-such-lib.so.", new StartupLoadUnit.NativeLoadException(dependent).getMessage());
        assertEquals(StartupLoadUnit.stFailed, base.load(false), "a failed unit is not loaded again");
        assertTrue(table.isAvailable("Nothing"), "an empty array of units is available");
        // A name never registered throws AssertionError instead of answering false.
        assertThrows(AssertionError.class, () -> table.isAvailable("Unknown"));
    }

    @Test
    void realLibrariesLoadAfterTheirDependency() {
        StartupLoadUnit appFw = new StartupLoadUnit(new String[] {"target/native/libappfw.so"}, null);
        StartupLoadUnit cameras = new StartupLoadUnit(new String[] {"target/native/libcameras.so"}, new StartupLoadUnit[] {appFw});
        SubSystemTable table = new SubSystemTable();
        table.addSubSystem("Cameras", cameras);
        table.markAsInitialized();
        assertTrue(table.isAvailable("Cameras"));
        // appFw was never registered with the table, so it is loaded only as a dependency of
        // Cameras.
        assertEquals(StartupLoadUnit.stLoaded, appFw.getStatus(), "the dependency was loaded on the way");
        assertEquals(StartupLoadUnit.stLoaded, cameras.load(true));
    }

    @Test
    void tableWaitsForInitializationAndThenRefusesAdditions() throws Exception {
        SubSystemTable table = new SubSystemTable();
        assertFalse(table.waitUntilInitialized(50));
        boolean[] answer = new boolean[1];
        // A one-element array carries the answer out of the lambda, which may only capture
        // effectively final locals; the join below makes the thread's write visible here.
        Thread asker = new Thread(() -> answer[0] = table.isAvailable("A"));
        table.addSubSystem("A", new StartupLoadUnit[] {new StartupLoadUnit(new String[0], null)});
        asker.start();
        // Gives the asker time to enter isAvailable, where it must still be waiting because the
        // table is not yet initialized.
        Thread.sleep(100);
        assertTrue(asker.isAlive(), "isAvailable blocks until the table is initialized");
        table.markAsInitialized();
        asker.join(5000);
        assertTrue(answer[0]);
        assertTrue(table.waitUntilInitialized(0));
        assertTrue(table.isInitialized());
        assertThrows(AssertionError.class, () -> table.addSubSystem("B", new StartupLoadUnit[0]));
    }

    @Test
    void pathsAreAbsoluteOrRelativeToTheWorkingDirectory() {
        assertTrue(StartupLoadUnit.isAbsolutePath("C:\\x.dll"));
        assertTrue(StartupLoadUnit.isAbsolutePath("/usr/lib/x.so"));
        // A digit before :\ is not a drive letter, so this path counts as relative.
        assertFalse(StartupLoadUnit.isAbsolutePath("1:\\x.dll"));
        assertFalse(StartupLoadUnit.isAbsolutePath("lib/x.so"));
        UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class, () -> LocalLibs.load("lib/x.so"));
        assertTrue(e.getMessage().contains(System.getProperty("user.dir") + "/lib/x.so"));
    }
}
