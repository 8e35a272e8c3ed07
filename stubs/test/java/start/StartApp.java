/*
 * The start command's entry point (not part of the app): runs StartAppRun under Robolectric, the
 * app's host here, which launches MainActivity on the device stand-in.
 */
package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class StartApp {
    private StartApp() {
    }

    public static void main(String[] args) {
        final Result result = JUnitCore.runClasses(StartAppRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
