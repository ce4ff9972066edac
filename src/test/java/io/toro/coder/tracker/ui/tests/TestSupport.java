/*
 * Every UI call from the test thread goes through ui, which runs it with syncExec and rethrows
 * whatever it threw as an AssertionError, so a failed assertion on the UI thread fails the test.
 * waitUntil builds on ui to poll a condition and waitForShell builds on waitUntil, while
 * clickLater pairs with it for buttons that open modal shells. The writers put whole tracker files
 * in place with an atomic move, createInstance points a project's integrate.properties at such a
 * file, and cleanUp undoes the workbench and workspace state between tests.
 */
package io.toro.coder.tracker.ui.tests;

import static org.junit.Assert.fail;

import io.toro.integrate.core.TrackerFile;
import io.toro.integrate.tracker.Document;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * What the tests share: UI calls from the test thread, waiting, and Integrate instance projects
 * whose stand-in tracker files the tests write.
 */
final class TestSupport {
    /**
     * One mapper for writing and reading every tracker file, so both sides use the same JSON
     * binding of TrackerFile.Content.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private TestSupport() {
    }

    /**
     * Runs the call with syncExec, so the test thread waits for it; the result and any failure
     * cross back through the two references, since the Runnable cannot throw a checked exception
     * to the caller.
     */
    static <T> T ui(Callable<T> callable) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Display.getDefault().syncExec(() -> {
            try {
                result.set(callable.call());
            } catch (Throwable e) {
                // Throwable takes AssertionError too, so a failed assert inside the call reaches
                // the test thread.
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            // Wrapped in AssertionError so JUnit reports a failure whatever was thrown.
            throw new AssertionError(failure.get());
        }
        return result.get();
    }

    static void ui(Runnable runnable) {
        // The form for calls with no result: the Runnable is wrapped in a Callable that returns
        // null.
        ui(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Waits up to 20 s for the condition, tested on the UI thread; a condition that fails, such as
     * a read of a file being written, is tested again.
     */
    static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline, 20 s from now.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            try {
                // A true condition returns at once, even past the deadline.
                if (ui(() -> condition.getAsBoolean())) {
                    return;
                }
            } catch (AssertionError e) {
                // A condition that throws is tried again until the deadline, then its own error is
                // rethrown rather than the timeout.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            // A condition still false past the deadline fails with what was waited for.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            // Polls every 50 ms on the test thread, so the UI thread keeps running between checks.
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller instead of losing it; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    static IWorkbenchPage page() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    /**
     * A document of the given type, received at the time, with one state, one log line and one
     * property.
     */
    static Document document(String internalId, String senderId, String receiverId, String typeId, String stateName,
            long timestamp, String username) {
        // Example: document("a-1", T0) has external id ext-a-1, type order named ORDER, and one
        // state with a-1.json and content {"id":"a-1"}.
        return new Document(internalId, "ext-" + internalId, senderId, receiverId,
                Document.Type.create(typeId, typeId.toUpperCase()), stateName, timestamp, username,
                Set.of(new Document.State(stateName, timestamp, internalId + ".json", "{\"id\":\"" + internalId + "\"}",
                        true)),
                Set.of(new Document.Log(timestamp, "INFO", "received " + internalId)),
                Set.of(new Document.Property("channel", "AS2")));
    }

    static Document document(String internalId, long timestamp) {
        // Fixed sender, receiver, type order, state Received and user admin; only the id and the
        // time vary.
        return document(internalId, "acme", "globex", "order", "Received", timestamp, "admin");
    }

    static Path writeTracker(Document... documents) {
        try {
            // A fresh temporary file each call, so tests do not share one.
            return writeTracker(Files.createTempFile("tracker", ".json"), documents);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes the tracker file at once, so that no search reads half of it.
     */
    static Path writeTracker(Path file, Document... documents) {
        try {
            // The temporary file is made in the target's own directory, so the move below stays on
            // one file system and can be atomic.
            Path written = Files.createTempFile(file.getParent(), "tracker", ".tmp");
            // Every write sets the two types order and invoice and the one user admin; only the
            // documents come from the caller, so a rewrite drops any other type in the file.
            MAPPER.writeValue(written.toFile(), new TrackerFile.Content(
                    List.of(Document.Type.create("order", "Order"), Document.Type.create("invoice", "Invoice")),
                    List.of(io.toro.integrate.core.access.User.builder().id("1").username("admin")
                            .displayName("Administrator").emailAddress("admin@example.com").enabled(true).build()),
                    Arrays.asList(documents)));
            // Replaces the target in one step, so a reader sees the old file or the new one.
            return Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static TrackerFile.Content readTracker(Path file) {
        try {
            // Any read or parse error fails the test as an AssertionError.
            return MAPPER.readValue(file.toFile(), TrackerFile.Content.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * An open workspace project holding {@code integrate.properties} that names the tracker file.
     */
    static IProject createInstance(String name, Path trackerFile) {
        try {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
            // The project is created and opened before the properties file is written, which needs
            // an open project.
            project.create(null);
            project.open(null);
            // The tracker file is named by its file URI.
            setUrl(project, trackerFile.toUri().toString());
            return project;
        } catch (CoreException e) {
            throw new AssertionError(e);
        }
    }

    static void setUrl(IProject project, String url) {
        try {
            IFile file = project.getFile("integrate.properties");
            // The properties file holds one line, url= followed by the URL, in UTF-8.
            ByteArrayInputStream content = new ByteArrayInputStream(("url=" + url + "\n").getBytes(StandardCharsets.UTF_8));
            // setContents when the project already has the file, create otherwise, since create
            // fails on a file that exists.
            if (file.exists()) {
                file.setContents(content, IResource.FORCE, null);
            } else {
                file.create(content, IResource.FORCE, null);
            }
        } catch (CoreException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Closes the dialogs, editors and views the test left, and deletes the workspace's projects.
     */
    static void cleanUp() {
        ui(() -> {
            // The workbench window's own shell must stay open; every other visible shell, such as
            // a dialog left by a failed test, is closed.
            Shell workbenchShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            for (Shell shell : Display.getDefault().getShells()) {
                if (shell != workbenchShell && !shell.isDisposed() && shell.isVisible()) {
                    shell.close();
                }
            }
            // false: editors close without asking to save.
            page().closeAllEditors(false);
            // Every view is hidden, so the next test opens its views afresh.
            for (IViewReference view : page().getViewReferences()) {
                page().hideView(view);
            }
        });
        try {
            for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                // true, true: each project is deleted with its content on disk, forcing past
                // resources out of sync with it.
                project.delete(true, true, null);
            }
        } catch (CoreException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Selects the button (a check or toggle button flips) and tells its listeners, on the UI thread.
     */
    static void click(Button button) {
        ui(() -> {
            // notifyListeners does not change a check or toggle button's state, so it is flipped
            // first, as a real click would.
            if ((button.getStyle() & (SWT.CHECK | SWT.TOGGLE)) != 0) {
                button.setSelection(!button.getSelection());
            }
            button.notifyListeners(SWT.Selection, new Event());
        });
    }

    /**
     * Clicks later, for a button that opens a modal dialog.
     */
    static void clickLater(Widget widget) {
        // asyncExec returns at once, while a syncExec would not return until the modal dialog the
        // listener opens was closed.
        Display.getDefault().asyncExec(() -> widget.notifyListeners(SWT.Selection, new Event()));
    }

    static Shell waitForShell(String title) {
        AtomicReference<Shell> found = new AtomicReference<>();
        // The title must match exactly and the shell must be visible.
        waitUntil("a shell titled " + title, () -> {
            for (Shell shell : Display.getDefault().getShells()) {
                // When several shells match, the last one in getShells order wins.
                if (shell.isVisible() && title.equals(shell.getText())) {
                    found.set(shell);
                }
            }
            // Stays false until one is found, so waitUntil tries again.
            return found.get() != null;
        });
        return found.get();
    }

    static Button button(Control root, String text) {
        // The first button under root with exactly that text, in tree order; none fails the test.
        return find(root, Button.class).stream().filter(button -> text.equals(button.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    /**
     * The controls of the type under the root, in the order of the widget tree.
     */
    static <T extends Control> List<T> find(Control root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is checked first, so it leads the list when it matches.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // Depth first: all of one child's matches, then the next child's.
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}
