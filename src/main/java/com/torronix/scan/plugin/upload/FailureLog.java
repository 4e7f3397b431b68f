/*
 * Appends failure reports to a log file that several processes may share. writeTo runs the writer
 * under FileLocks with the channel moved to its end, and turns a lock timeout into an IOException.
 * record writes the message and the stack trace in UTF-8. If that throws, it reports both through
 * the logger instead of passing the exception on.
 */
package com.torronix.scan.plugin.upload;

import com.torronix.scan.plugin.internal.logging.Logger;
import com.torronix.scan.plugin.internal.upload.FileLocks;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

final class FailureLog {

  interface Writer {
    void write(OutputStream stream) throws IOException;
  }

  private FailureLog() {
  }

  // Several uploads may end at once, so the log is appended to under its lock.
  static void writeTo(File log, Writer writer) throws IOException, InterruptedException {
    boolean written = FileLocks.withLock(log, (channel) -> {
      // Moving to the current size makes each report an append; without it, writing would start at
      // the beginning and overwrite earlier reports.
      channel.position(channel.size());
      writer.write(Channels.newOutputStream(channel));
      return true;
    }).isPresent();
    if (!written) {
      throw new IOException("Couldn't lock " + log);
    }
  }

  static void record(Logger logger, File log, String message, Throwable failure) {
    try {
      writeTo(log, (stream) -> {
        // Auto-flush on println pushes each line to the channel while the lock is still held.
        PrintStream out = new PrintStream(stream, true, StandardCharsets.UTF_8);
        out.println(message);
        failure.printStackTrace(out);
      });
    } catch (Exception e) {
      logger.error(message + "; it could not be written to " + log + ": " + e);
    }
  }
}
