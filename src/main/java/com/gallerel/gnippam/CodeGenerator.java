package com.gallerel.gnippam;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.gnippam.event.CodeGeneratorEvent;
import com.gallerel.gnippam.event.CodeGeneratorListener;
import com.gallerel.j2ee.io.DefaultSourceCodeStyler;
import com.gallerel.j2ee.io.SourceCodeStyler;
import com.gallerel.j2ee.msgs.GnippamMessages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.swing.event.EventListenerList;

/**
 * Base for generators that each write one compilation unit. The manager supplies the interface,
 * package and output directory, and is registered as a listener so it receives every event fired
 * here.
 */
public abstract class CodeGenerator {

    /**
    * Source code styler to standardize the output generated
    */
    SourceCodeStyler sourceCodeStyler;

    /**
    * The manager for this code generator
    */
    CodeGeneratorManager codeGeneratorManager;

    /**
    * Event delegation list to for events fired during the process of generating code
    */
    EventListenerList listenerList = new EventListenerList();

    /**
    * Set the code generation manager
    */
    public void setCodeGeneratorManager(CodeGeneratorManager codeGeneratorManager) {

        // remove ourselves as listeners to the old manager
        if (this.codeGeneratorManager != null)
            removeCodeGeneratorListener(this.codeGeneratorManager);

        // set the code generation manager
        this.codeGeneratorManager = codeGeneratorManager;

        // add ourselves as listeners to the manager
        addCodeGeneratorListener(codeGeneratorManager);
    }

    /**
    * Retrieve the code generation manager
    */
    public CodeGeneratorManager getCodeGeneratorManager() {
        return codeGeneratorManager;
    }

    /**
    * @see com.gallerel.gnippam.Util.createClassName
    */
    protected String createClassName(String prefix, String postfix) throws ProductException {
        // Same naming helper as the tie lookup, but with the last flag false.
        return Util.createClassName(getClazz(), prefix, postfix, false);
    }


    /**
     * Convenience method to retrieve the interface class
     */
    protected Class getClazz() {
        // These convenience getters throw NullPointerException until a manager is set.
        return getCodeGeneratorManager().getClazz();
    }

    /**
    * Convenience method to retrieve the package name
    */
    protected String getPackageName() {
        return getCodeGeneratorManager().getPackageName();
    }

    /**
    * Convenience method to resolve the output directory
    */
    protected File getOutputDirectory() {
        return getCodeGeneratorManager().getOutputDirectory();
    }

    /**
    * Retrieves the source code styler, will create it if necessary
    */
    protected SourceCodeStyler getSourceCodeStyler() throws IOException, ProductException {
        // Created once per generator. The first call fires compilationUnitCreated and then opens
        // <ClassName>.java, which truncates any existing file. For output directory out/a/b and
        // class Foo, this writes out/a/b/Foo.java. Later changes to getClassName do not move the
        // file.
        if (sourceCodeStyler == null) {
            File fi = new File(getOutputDirectory(), getClassName() + ".java");
            fireCompilationUnitCreated(new CodeGeneratorEvent(fi.toString()));
            sourceCodeStyler = new DefaultSourceCodeStyler(new FileWriter(fi));
        }
        return sourceCodeStyler;
    }

    /**
    * Generate the package statement
    */
    protected void doPackage() throws IOException, ProductException {
        SourceCodeStyler ss = getSourceCodeStyler();
        // A null package means the default package, so no package statement is written.
        if (getPackageName() != null) {
            ss.stmt("package " + getPackageName());
            ss.pp();
        }
    }

    /**
    * Get ID for the interface class from the ValueHandler
    */
    protected String getId() {
        return ValueHandler.getId(getClazz());
    }

    
    /**
     * Get class name, should be overloaded for specific subclass name bindings as per supported
     * languages 
     */
    abstract public String getClassName() throws ProductException;

    /**
    * Revision of this code generator
    */
    abstract public String getRevision();

    /**
    * Get the fully qualified name of the generated class
    */
    public String getFullyQualifiedClassName() throws ProductException {
        // For package "a.b" and class "Foo" the result is "a.b.Foo". With a null package it is
        // just "Foo".
        StringWriter result = new StringWriter();

        if (getPackageName() != null) {
            result.write(getPackageName());
            result.write(".");
        }

        result.write(getClassName());

        return result.toString();
    }

    /**
    * Subclasses must provide a way to generate code
    */
    abstract public void generate() throws Exception;

    /**
     * Checks that every method of the interface throws RemoteException or a superclass of it
     */
    public void validate(Class ifc) throws ProductException{

        // A class that is not a java.rmi.Remote is refused as such (MUST_EXTEND_REMOTE) before
        // its methods, such as those of Object, are checked.
        Util.createClassName(ifc, "", "", false);

        // getMethods also returns public methods inherited from superinterfaces. An interface with
        // no methods passes.
        Method[] methods = ifc.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] exc = methods[i].getExceptionTypes();
            boolean reFound = false;
            for (int j = 0; j < exc.length; j++) {
                // RemoteException or a superclass of it up to Exception, such as
                // java.io.IOException, satisfies the check. Throwable does not: the servant
                // writes a declared exception as an Exception.
                if (exc[j].isAssignableFrom(RemoteException.class)
                    && Exception.class.isAssignableFrom(exc[j])) {
                    reFound = true;
                    break;
                }
            }
            // The first method without RemoteException aborts validation.
            if (!reFound)
                throw new ProductException(GnippamMessages.MUST_THROW_REMOTE_EXCEPTION, methods[i], ifc.getName());
        }
    }


    /**
    * Register a new code generator event listener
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
    * Broadcast a warning event
    */
    public void fireWarning(CodeGeneratorEvent cge) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The listener array holds (class, listener) pairs, hence the step of 2. The most
            // recently added listener is notified first.
            if (listeners[i] == CodeGeneratorListener.class) {
                ((CodeGeneratorListener)listeners[i + 1]).warning(cge);
            }
        }
    }

    /**
    * Broadcast an error event
    */
    public void fireError(CodeGeneratorEvent cge) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // Uses the same pair layout and reverse order as fireWarning.
            if (listeners[i] == CodeGeneratorListener.class) {
                ((CodeGeneratorListener)listeners[i + 1]).error(cge);
            }
        }
    }

    /**
    * Broadcast a CodeGenerationUnitCreated Event
    */
    public void fireCompilationUnitCreated(CodeGeneratorEvent cge) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // Fired just before the output file is opened, so listeners see the path even if
            // opening fails.
            if (listeners[i] == CodeGeneratorListener.class) {
                ((CodeGeneratorListener)listeners[i + 1]).compilationUnitCreated(cge);
            }
        }
    }

}
