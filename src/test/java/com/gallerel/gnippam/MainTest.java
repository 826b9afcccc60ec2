/*
 * Tests the stub generator. Running Main writes stub, helper, servant and tie sources that must
 * compile, and an interface whose exceptions are declared in mixed subclass order must compile
 * too. Operation names of overloaded or reserved-word methods are checked against their mangled
 * forms. A class that is not a Remote interface, or a method without RemoteException, is rejected
 * with the matching message definition. The generate helper drives CodeGeneratorManager directly
 * and returns its ProductException, or null when generation succeeds.
 */
package com.gallerel.gnippam;

import static org.junit.Assert.*;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.corba.rmi.RmiIiopTest;
import com.gallerel.gnippam.sample.Archive;
import com.gallerel.gnippam.sample.Calc;
import com.gallerel.j2ee.msgs.GnippamMessages;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Remote;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

public class MainTest {

    /**
     * A remote interface whose method does not declare RemoteException, for the rejection check.
     */
    public interface NoRemoteException extends Remote {
        void run();
    }

    /**
     * The generator job: Main -k writes stub, helper, servant and tie, and they compile.
     */
    @Test
    public void generatedCodeCompiles() throws Exception {
        File out = Files.createTempDirectory("gnippam").toFile();
        // The sources land under out, in the directory of Calc's package.
        Main.main(new String[] {"-s", "-d", out.getPath(), "-k", Calc.class.getName()});

        File pkg = new File(out, "com/gallerel/gnippam/sample");
        String[] names = {"_Calc_Stub.java", "CalcHelper.java", "_Calc_Servant.java", "_Calc_Tie.java"};
        String[] args = new String[names.length + 4];
        args[0] = "-proc:none";
        args[1] = "-nowarn";
        args[2] = "-d";
        args[3] = out.getPath();
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], new File(pkg, names[i]).isFile());
            args[i + 4] = new File(pkg, names[i]).getPath();
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The compiler arguments form the failure message, so a failing compile shows which files
        // were passed.
        assertEquals(Arrays.toString(args), 0, javac.run(null, null, null, args));
        assertTrue(new File(pkg, "_Calc_Tie.class").isFile());
    }

    @Test
    public void mangledLongParameterIsOneIdentifier() throws Exception {
        // Java long maps to IDL long long, and its space becomes an underscore so that each
        // parameter stays one identifier.
        assertEquals("add__long_long__long_long",
            MethodMangle.getMethodName(Calc.class, Calc.class.getMethod("add", long.class, long.class)));
    }

    /**
     * The servant catches the declared exceptions subclass first, whatever their order, and
     * compiles.
     */
    @Test
    public void servantCatchesSubclassExceptionsFirst() throws Exception {
        // The test passes when the generated servant and tie compile, since compileStubAndTie
        // asserts the compiler's exit code.
        RmiIiopTest.compileStubAndTie(Archive.class);
    }

    private ProductException generate(Class clazz) throws Exception {
        CodeGeneratorManager cgm = new CodeGeneratorManager(null);
        // The generator reads its template bindings from streams.bind, a resource beside Main.
        cgm.setInputSource(Main.class.getResourceAsStream("streams.bind"));
        cgm.setOutputDirectory(Files.createTempDirectory("gnippam").toFile());
        cgm.setClazz(clazz);
        try {
            cgm.generate();
        } catch (ProductException ex) {
            return ex;
        }
        return null;
    }

    @Test
    public void remoteInterfaceChecks() throws Exception {
        ProductException ex = generate(String.class);
        assertSame(GnippamMessages.MUST_EXTEND_REMOTE, ex.getMessageDef());
        assertEquals("java.lang.String does not extend java.rmi.Remote", ex.getMessage());

        ex = generate(NoRemoteException.class);
        assertSame(GnippamMessages.MUST_THROW_REMOTE_EXCEPTION, ex.getMessageDef());
        assertTrue(ex.getMessage(), ex.getMessage().endsWith(
            "run() of " + NoRemoteException.class.getName() + " does not throw java.rmi.RemoteException"));
    }

    @Test
    public void operationNamesAreMangled() throws Exception {
        // The int overload maps int to IDL long. "in" is an IDL keyword, so it gains a leading
        // underscore, and concat has no overload, so it keeps its name.
        assertEquals("add__long__long",
            NameMapper.getMethodName(Calc.class, Calc.class.getMethod("add", int.class, int.class)));
        assertEquals("add__long_long__long_long",
            NameMapper.getMethodName(Calc.class, Calc.class.getMethod("add", long.class, long.class)));
        assertEquals("_in", NameMapper.getMethodName(Calc.class,
            Calc.class.getMethod("in", char.class, byte.class, short.class, float.class)));
        assertEquals("concat", NameMapper.getMethodName(Calc.class,
            Calc.class.getMethod("concat", String.class, String.class)));
    }
}
