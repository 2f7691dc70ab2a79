import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * JUnit 4 runner: (re)starts the MIDlet in {@link Emulator} and runs the test class as loaded by
 * the new MIDlet class loader, so the test sees the game's own statics.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    public EmulatorRunner(Class<?> test) throws InitializationError {
        super(load(test));
    }

    static Class<?> load(Class<?> test) throws InitializationError {
        try {
            return Class.forName(test.getName(), true, Emulator.restart());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
