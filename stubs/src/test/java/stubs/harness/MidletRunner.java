package stubs.harness;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs a test class beside a MIDlet that it starts first (see {@link MidletTest}). The test
 * methods run on a copy of the class that the MIDlet's own class loader loads, so the test sees
 * the MIDlet's classes as the MIDlet does (MicroEmulator's loader rewrites resource lookups such
 * as String.class.getResourceAsStream to the MIDlet jar, as a phone does). That loader drops
 * annotations, so JUnit reads them from the class it was given; only @Test methods are run.
 * The phone's file system is a new folder, {@link MidletHarness#fsRoot}.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    private Class midletSideClass;

    public MidletRunner(Class testClass) throws InitializationError {
        super(testClass);
    }

    private Class midletSideClass() throws Exception {
        if (midletSideClass == null) {
            Class testClass = getTestClass().getJavaClass();
            MidletTest spec = (MidletTest) testClass.getAnnotation(MidletTest.class);
            File fsRoot = Files.createTempDirectory("phone-fs").toFile();
            String testClasses = new File(testClass.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            String classes = new File(testClasses).getParent() + File.separator + "classes";
            MIDletClassLoader loader = (MIDletClassLoader) MidletHarness.start(spec.midlet(), new File(spec.jad()),
                    fsRoot, classes + File.pathSeparator + testClasses).getClass().getClassLoader();
            // the test shares the harness (and its state) with this runner
            loader.disableClassPreporcessing(MidletHarness.class);
            loader.disableClassPreporcessing(MidletHarness.Condition.class);
            midletSideClass = loader.loadClass(testClass.getName());
        }
        return midletSideClass;
    }

    protected Object createTest() throws Exception {
        return midletSideClass().newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // Unlike BlockJUnit4ClassRunner, which invokes the annotated Method itself,
                    // this looks up a public no-argument method of that name on the MIDlet-side
                    // copy.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
