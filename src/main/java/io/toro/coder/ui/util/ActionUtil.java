/*
 * Creates actions whose run calls a Runnable. createAction takes every setting at once.
 * ActionBuilder gathers text, image, tool tip and runnable, then builds a push-button action with
 * no id.
 */
package io.toro.coder.ui.util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Makes actions that run a {@link Runnable}.
 */
public final class ActionUtil {

    private ActionUtil() {
    }

    public static Action createAction(String id, String text, String toolTipText, ImageDescriptor imageDescriptor,
            int style, Runnable onRun) {
        // The style is passed straight to Action's constructor, e.g. IAction.AS_CHECK_BOX for a
        // toggle.
        Action action = new Action(text, style) {
            @Override
            public void run() {
                onRun.run();
            }
        };
        action.setId(id);
        action.setToolTipText(toolTipText);
        action.setImageDescriptor(imageDescriptor);
        return action;
    }

    public static ActionBuilder newAction(String text) {
        return new ActionBuilder(text);
    }

    public static class ActionBuilder {
        private final String text;
        private ImageDescriptor imageDescriptor;
        private String toolTipText;
        private Runnable onRun;

        private ActionBuilder(String text) {
            this.text = text;
        }

        public ActionBuilder image(ImageDescriptor imageDescriptor) {
            this.imageDescriptor = imageDescriptor;
            return this;
        }

        public ActionBuilder toolTipText(String toolTipText) {
            this.toolTipText = toolTipText;
            return this;
        }

        public ActionBuilder onRun(Runnable onRun) {
            this.onRun = onRun;
            return this;
        }

        public IAction build() {
            // The id is null and the style is push button; image and tool tip stay null unless
            // set.
            return createAction(null, text, toolTipText, imageDescriptor, IAction.AS_PUSH_BUTTON, onRun);
        }
    }
}
