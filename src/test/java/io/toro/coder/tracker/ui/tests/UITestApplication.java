package io.toro.coder.tracker.ui.tests;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the IDE application and, once its workbench is up, runs the tests on a non-UI thread,
 * prints "N passed, N failed", closes the workbench and exits with 0, or 1 on a failure or when
 * the run has not ended within 30 minutes.
 */
public class UITestApplication implements IApplication, ITestHarness {
    private TestableObject testable;
    private volatile int exitCode = 1;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        IConfigurationElement[] runs = Platform.getExtensionRegistry()
                .getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, "org.eclipse.ui.ide.workbench")
                .getConfigurationElements()[0].getChildren("run");
        IApplication ide = (IApplication) runs[0].createExecutableExtension("class");
        testable = PlatformUI.getTestableObject();
        testable.setTestHarness(this);
        ide.start(context);
        return Integer.valueOf(exitCode);
    }

    @Override
    public void runTests() {
        testable.testingStarting();
        // a UI call held for good, as by a native dialog left open, ends the run as a failure
        Thread watchdog = new Thread(() -> {
            TestSupport.sleep(30 * 60_000);
            System.out.println("the tests did not end within 30 minutes");
            Runtime.getRuntime().halt(1);
        }, "test watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        // dialogs open as they do for a user
        ErrorDialog.AUTOMATED_MODE = false;
        try {
            Result result = new JUnitCore().run(TrackerViewTest.class, TrackerSearchTest.class,
                    TrackerDocumentEditorTest.class, DocumentTypesTest.class,
                    SelectedStateAndHelpTest.class);
            for (Failure failure : result.getFailures()) {
                System.out.println("FAILED: " + failure.getTestHeader() + ": " + failure.getMessage());
                System.out.println(failure.getTrace());
            }
            int failed = result.getFailureCount();
            System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
            exitCode = failed == 0 && result.getRunCount() > 0 ? 0 : 1;
        } finally {
            testable.testingFinished();
        }
    }

    @Override
    public void stop() {
    }
}
