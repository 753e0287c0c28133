package com.dalvelio.util;

/**
 * Loads native libraries from paths relative to the working directory.
 */
public class LocalLibs {

    /**
     * Load native code from a file relative to the working directory.
     * @param relative_path The relative path to the file.
     * @throws SecurityException if a security manager exists and its checkLink
     *                           method doesn't allow loading of the specified
     *                           dynamic link library.
     * @throws UnsatisfiedLinkError if the file cannot be loaded as a dynamic
     *                              library.
     * @throws NullPointerException if the filename is null.
     */
    public static void load(String relative_path)
    throws SecurityException, UnsatisfiedLinkError, NullPointerException
    {
        // Example: working directory "/opt/app" and path "lib/x.so" give "/opt/app/lib/x.so".
        String path = System.getProperty("user.dir");
        String separator = System.getProperty("file.separator");
        path += separator + relative_path;
        // System.load requires an absolute file name, hence the working-directory prefix.
        System.load(path);
    }
}
