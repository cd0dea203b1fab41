package stubs.harness;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The MIDlet that a {@link MidletRunner} test class runs beside, and its JAD. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MidletTest {
    String midlet();

    String jad();
}
