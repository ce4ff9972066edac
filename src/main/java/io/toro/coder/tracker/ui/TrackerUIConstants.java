/*
 * Holds two shared string identifiers: one for an editor, one for a command.
 */
package io.toro.coder.tracker.ui;

public interface TrackerUIConstants {

  String ID_TRACKER_DOCUMENT_EDITOR = "io.toro.coder.tracker.ui.editor.TrackerDocumentEditor";
  String ID_COMMAND_OPEN_TRACKER_DOCUMENT = "io.toro.coder.tracker.ui.commands.OpenTrackerDocumentEditor";
  
}
