/*
 * Command-line tool that generates source for each class named in its arguments. invoke reads the
 * output directory flag and the class arguments, picks a binding resource by the skeleton flag,
 * and calls generate once per class. generate fills in defaults, merges parser.properties into the
 * system properties, derives the package from the class name, then drives a CodeGeneratorManager
 * with that binding, directory and class.
 */
package com.gallerel.gnippam;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.j2ee.tools.CommandLineParser;
import com.gallerel.j2ee.tools.CommandLineTool;

import java.io.File;
import java.util.List;
import java.util.Properties;

public class Main extends CommandLineTool {
    
    public static CommandLineParser clp = new CommandLineParser(Main.class);
    
    static final char OUTPUT_DIR_FLAG = 'd';
    static final char GENERATE_SKELETONS_FLAG = 'k';
    static final String CLASS_TO_COMPILE_ARG = "fully.qualified.class.name";
    
    // arguments
    static {
        clp.add(OUTPUT_DIR_FLAG, "output directory", false);
        clp.add(GENERATE_SKELETONS_FLAG, false);
        clp.add(CLASS_TO_COMPILE_ARG, true);
    }
    
    public void invoke() throws Exception {
        String outDir = clp.getValue(OUTPUT_DIR_FLAG);
        List clazz_list = clp.getValues();
        
        String bindFile = null;
        // Without the -k flag the streams binding is read; with it, the skeleton binding.
        if (!clp.exists(GENERATE_SKELETONS_FLAG)) {
            bindFile = "streams.bind";
        }
        else {
            bindFile = "skel.bind";
        }
        
        for (int i = 0; i < clazz_list.size(); i++) {
            String clazz = (String)clazz_list.get(i);
            // Cuts the trailing ".class", so "a.b.Foo.class" becomes "a.b.Foo".
            if (clazz.endsWith(".class")) {
                clazz = clazz.substring(0, clazz.lastIndexOf(".class"));
            }
            // this is a wierd one, the user can either specify a .class file
            // or an actual class name on the classpath
            generate(true, bindFile, outDir, Class.forName(clazz));
        }
    }
    
    public void generate(boolean debug, String configuration, String outputDir, Class remote) throws Exception {
        String packageName;
        
        
        // default output directory
        if (outputDir == null)
            outputDir = System.getProperty("user.dir") + File.separatorChar + "gnippam_output";
        
        if (configuration == null)
            configuration = "streams.bind";
        
        Properties p = System.getProperties();
        p.load(getClass().getResourceAsStream("parser.properties"));
        System.setProperties(p);
        
        // extract the package name from the class name
        packageName = null;
        // The package is everything before the last dot, so "a.b.Foo" gives "a.b"; a class with no
        // dot leaves it null, so no package directory or statement is produced.
        if (remote.getName().indexOf('.') >= 0)
            packageName = remote.getName().substring(0, remote.getName().lastIndexOf('.'));
        
        CodeGeneratorManager cgm = new CodeGeneratorManager(packageName);
        cgm.setInputSource(getClass().getResourceAsStream(configuration));
        File out = new File(outputDir);
        out.mkdirs();
        
        // The manager appends the package directories beneath this root, so the base directory is
        // created first and the package path inside it.
        cgm.setOutputDirectory(out);
        cgm.setClazz(remote);
        try {
            cgm.generate();
        }
        catch(ProductException ex) {
            // Only a ProductException is reported here, and it ends the JVM with the usage error
            // status; any other exception propagates to the caller.
            System.err.println(ex.toString());
            System.exit(USAGE_ERROR_EXIT_STATUS);
        }
    }
    
    public static void main(String[] args) throws Exception {
        main(clp, args);
    }
}
