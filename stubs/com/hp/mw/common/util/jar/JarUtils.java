// Stand-in for the outside jar utilities: copies an archive stream to a new file in a
// directory and opens it as a jar.
package com.hp.mw.common.util.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

public class JarUtils
{
    public static JarFile deployArchive(InputStream in, String dir) throws IOException {
        return deployArchive(in, dir, ".jar");
    }

    public static JarFile deployArchive(InputStream in, String dir, String suffix) throws IOException {
        File target = File.createTempFile("deploy", suffix, new File(dir));
        target.deleteOnExit();
        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new JarFile(target);
    }
}
