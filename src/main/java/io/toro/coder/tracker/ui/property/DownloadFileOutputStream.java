/*
 * Writes a whole byte array to a file in chunks of up to 1024 bytes, reporting progress to an
 * Eclipse monitor after each chunk and stopping early if the monitor is cancelled.
 */
package io.toro.coder.tracker.ui.property;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public class DownloadFileOutputStream extends FileOutputStream {
    private IProgressMonitor monitor;
    public DownloadFileOutputStream(File file, IProgressMonitor monitor) throws FileNotFoundException {
        super(file);
        this.monitor = monitor;
    }

    @Override
    public void write (byte[] bytes) throws IOException {
        int length = bytes.length;
        int off = 0;
        int lastOff = 0;
        this.monitor.beginTask("Downloading file", length);
        // For example, 2500 bytes are written as chunks of 1024, 1024 and 452 bytes, and off ends
        // at 2500.
        while (off < length) {
            lastOff = off;
            // writes the next chunk of at most 1024 bytes
            off = Math.min(lastOff + 1024, length);
            // This three-argument write goes straight to FileOutputStream, so it does not loop
            // back into this method.
            write(bytes, lastOff, off - lastOff);
            this.monitor.subTask(off + " B of " + length + " KB");
            this.monitor.worked(off - lastOff);
            // On cancel the file keeps only the chunks written so far, and no exception is raised.
            if (this.monitor.isCanceled()) break;
        }
    }
}
