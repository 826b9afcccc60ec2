package com.gallerel.gnippam;

import com.gallerel.gnippam.event.CodeGeneratorEvent;
import com.gallerel.gnippam.event.CodeGeneratorListener;
import com.gallerel.gnippam.event.CodeGeneratorRegisteredEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the binding configuration, creates one CodeGenerator per binding and runs each one. As a
 * listener it relays its generators' events to its own listeners.
 */
public class CodeGeneratorManager implements CodeGeneratorListener {

    /**
    * Mapping of configuration tags to CodeGenerator objects
    */
    Map generators = new HashMap();

    /**
    * Source of the binding configuration
    */
    InputSource is;

    /**
    * Remote interface class
    */
    Class clazz;

    /**
    * Event delegation
    */
    EventListenerList listenerList = new EventListenerList();

    /**
    * Output directory
    */
    File outputDirectory; 

    /**
    * Package name
    */
    String packageName;


    
    /**
    * Construct
    */
    public CodeGeneratorManager(String packageName) {
        this.packageName = packageName;
    }

    /**
    * Construct
    */
    public CodeGeneratorManager(String packageName, InputSource is) {
        this.packageName = packageName;
        this.is = is;
    }

    /**
    * Registers the configuration file for binding
    */
    public void setInputSource(InputSource is) {
        this.is = is;
    }

    /**
    * Retrieves the input source that is used to configure the code generation framework
    */
    public InputSource getInputSource() {
        return is;
    }

    /**
    * Workforce
    */
    public void generate() throws Exception {
        SAXParser p = null;
        try {
            // Failure to build a parser is rethrown unchecked, carrying only the message text.
            p = SAXParserFactory.newInstance().newSAXParser();
        }
        catch(Exception ex) {
            throw new RuntimeException(ex.toString());
        }

        HandlerBase handler = new HandlerBase() {
            // Only "binding" elements are acted on, at any nesting depth. A missing "tag" or
            // "class" attribute reaches setBinding as null.
            public void startElement(String name, AttributeList attributes) throws SAXException {
                // only "binding" elements are handled
                if (name.equals("binding")) {

                    try {
                        // create the code generator
                        setBinding(attributes.getValue("tag"), attributes.getValue("class"));
                    }
                    catch(Exception thrown) {
                        // startElement may only throw SAXException, so the checked failures from
                        // loading and instantiating a generator are wrapped to make them leave the
                        // parse.
                        throw new SAXException(thrown);
                    }
                }
            }
        };

        // parse the binding configuration
        p.parse(is, handler);

        // Generators run only after the whole file is parsed, so every registration event fires
        // before any code is written. The order is that of a HashMap, so generators must not
        // depend on one another's order. A repeated tag keeps only its last generator.
        Iterator values = generators.values().iterator();
        while (values.hasNext()) {

            CodeGenerator cg = (CodeGenerator)values.next();
            // The first generator that throws stops the remaining ones.
            cg.generate();
        }
    } 

    /**
    * Get a stub generator from the manager
    */
    public CodeGenerator getCodeGenerator(String key) {
        // Returns null for a tag that no binding registered.
        return (CodeGenerator)generators.get(key);
    }

    /**
    * Create a stub generator class, instantiate it and add it
    * @param tag the configuration tag
    * @param clazz the fully qualified java name of the CodeGenerator
    */
    final void setBinding(String tag, String clazz) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // create the stub generator
        CodeGenerator cg = (CodeGenerator)Class.forName(clazz).newInstance();

        // set ourselves as a manager
        cg.setCodeGeneratorManager(this);

        // fire that we've registered a new code generator
        codeGeneratorRegistered(new CodeGeneratorRegisteredEvent(clazz, cg.getRevision()));

        // register the generator under its tag
        generators.put(tag, cg);
    }

    /**
    * Construct
    */
    public CodeGeneratorManager(String packageName, InputStream is) throws ClassNotFoundException, IllegalAccessException, InstantiationException, SAXException, IOException {
        // Only wraps the stream. Nothing is read until generate.
        this(packageName, new InputSource(is));
    }

    /**
    * Registers the configuration file for binding
    */
    public void setInputSource(InputStream is) {
        setInputSource(new InputSource(is));
    }

    /**
    * Registers the remote interface on which the stub must be generated
    */
    public void setClazz(Class clazz) {
        this.clazz = clazz;
    }

    /**
    * Retrieves the remote interface on which the stub must be generated
    */
    public Class getClazz() {
        return clazz;
    }

    /**
    * Set the root directory for the output java compilation units
    */
    public void setOutputDirectory(File outputDirectory) {

        // With a package, the package directories are created under the given root and stored
        // instead of the root. For root "out" and package "a.b" this is out/a/b. If mkdirs fails,
        // the error only shows when a generator opens its file.
        if (packageName == null) {
            this.outputDirectory = outputDirectory;
        } else {
            // create a file from the package directories
            String packageDir = packageName.replace('.', File.separatorChar);
            // Create any directories for the package
            File pkgDir = new File(outputDirectory, packageDir);
            pkgDir.mkdirs();
            this.outputDirectory = pkgDir;
        }
    }

    /**
    * Retrieve the root directory for the output java compilation units
    */
    public File getOutputDirectory() {
        return outputDirectory;
    }


    /**
    * Retrieve package name
    */
    public String getPackageName() {
        return packageName;
    }

    /**
    * Register a code generator event listener
    */
    public void addCodeGeneratorListener(CodeGeneratorListener cgl) {
        listenerList.add(CodeGeneratorListener.class, cgl);
    }

    /**
    * Unregister a code generator event listener
    */
    public void removeCodeGeneratorListener(CodeGeneratorListener cgl) {
        listenerList.remove(CodeGeneratorListener.class, cgl);
    }

    /**
    * Broadcast a CodeGeneratorRegisteredEvent
    */
    public void codeGeneratorRegistered(CodeGeneratorRegisteredEvent re) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The listener array holds (class, listener) pairs, walked from last added to first.
            if (listeners[i] == CodeGeneratorListener.class) {
                ((CodeGeneratorListener)listeners[i + 1]).codeGeneratorRegistered(re);
            }
        }
    }

    /**
    * Broadcast a warning event
    */
    public void warning(CodeGeneratorEvent cge) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // Called by generators as a listener and passed on to this manager's own listeners.
            if (listeners[i] == CodeGeneratorListener.class) {
                ((CodeGeneratorListener)listeners[i + 1]).warning(cge);
            }
        }
    }

    /**
    * Broadcast an error event
    */
    public void error(CodeGeneratorEvent cge) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // Same relaying as warning.
            if (listeners[i] == CodeGeneratorListener.class) {
                ((CodeGeneratorListener)listeners[i + 1]).error(cge);
            }
        }
    }

    /**
    * Broadcast a CodeGenerationUnitCreated Event
    */
    public void compilationUnitCreated(CodeGeneratorEvent cge) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // Same relaying as warning.
            if (listeners[i] == CodeGeneratorListener.class) {
                ((CodeGeneratorListener)listeners[i + 1]).compilationUnitCreated(cge);
            }
        }
    }

}
