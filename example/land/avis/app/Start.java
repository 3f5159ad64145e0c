package land.avis.app;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, under Robolectric with the stand-ins of stubs/, and prints
 * what came up. Run from the project's root: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = StartTest.start().get();
        Bridge bridge = activity.getBridge();
        System.out.println("Page: " + StartTest.page(activity));
        for (String name : new String[] {"AvisFiles", "AvisDeviceKey"}) {
            System.out.println("Plugin " + name + ": "
                + (bridge.getPlugin(name) == null ? "missing" : bridge.getPlugin(name).getInstance().getClass().getName()));
        }
    }
}
