// Stand-in for the outside temporary directory manager: the JVM's temporary directory.
package com.hp.mwlabs.as.util;

public class TempDirectoryManager
{
    public static String getTempDirPath() {
        return System.getProperty("java.io.tmpdir");
    }
}
