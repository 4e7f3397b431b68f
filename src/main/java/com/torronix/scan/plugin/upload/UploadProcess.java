/*
 * Runs as its own process that uploads one payload file and then logs the outcome. It reads an
 * UploadSpec from standard input, creates a sentinel file, and sends the payload while holding a
 * lock on the result file. The outcome goes to the global failure log. Steps share no in-memory
 * state beyond the spec; they coordinate only through the sentinel, marker, payload and result
 * files. Standard output and error are always closed and the marker file deleted, but only once
 * the spec has been read.
 */
package com.torronix.scan.plugin.upload;

import com.torronix.scan.agent.common.model.upload.UploadResponse;
import com.torronix.scan.transport.HttpTransport;
import com.torronix.scan.transport.ServerConfig;
import com.torronix.scan.transport.request.Payload;
import com.torronix.scan.transport.result.RequestResult;
import com.torronix.scan.transport.result.ResponseOutcome;
import com.torronix.scan.plugin.internal.BackgroundUploadSettings;
import com.torronix.scan.plugin.internal.Streams;
import com.torronix.scan.plugin.internal.logging.ConsoleLogger;
import com.torronix.scan.plugin.internal.logging.Logger;
import com.torronix.scan.plugin.internal.upload.FileLocks;
import com.torronix.scan.plugin.internal.upload.ResultWriter;
import com.torronix.scan.plugin.internal.upload.UploadClient;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

@SuppressFBWarnings("INFORMATION_EXPOSURE_THROUGH_AN_ERROR_MESSAGE")
public final class UploadProcess {

  public static void main(String[] args) throws Throwable {
    run();
  }

  /**
   * The spec is read before the try block. If decoding fails, the exception escapes and the
   * finally block never runs, so the marker file is left in place.
   */
  public static void run() throws Throwable {
    UploadSpec spec = readSpec();

    // This test hook also sits outside the try. Its exception skips the failure log and marker
    // deletion, and it fires before the sentinel file exists.
    if (BackgroundUploadSettings.isEnabled("develocity.backgroundUpload.forkedProcessSyntheticError")) {
      throw new RuntimeException("Synthetic error");
    }

    // A null default means the sleep happens only when the setting is present.
    Long syntheticSleepMillis = BackgroundUploadSettings.getLong("develocity.backgroundUpload.forkedProcessSyntheticSleepMillis", null);
    if (syntheticSleepMillis != null) {
      Thread.sleep(syntheticSleepMillis);
    }

    try {
      // createNewFile returns false if the sentinel already exists. A second run over the same
      // files therefore fails here, and that failure is recorded rather than uploaded.
      if (!spec.files.sentinelFile().createNewFile()) {
        throw new IOException("Couldn't create sentinel file " + spec.files.sentinelFile());
      }

      upload(spec);
    } catch (Throwable t) {
      // Any failure from sentinel creation or upload is recorded in the global failure log.
      FailureLog.record(new ConsoleLogger(System.out), spec.globalFailureLog, "Upload process failed", t);
    } finally {
      System.err.close();
      System.out.close();
      // Files.delete throws if the marker is already gone; that exception propagates out of run
      // after the streams are closed.
      Files.delete(spec.files.markerFile().toPath());
    }
  }

  @SuppressFBWarnings("PATH_TRAVERSAL_IN")
  private static void upload(UploadSpec spec) throws IOException, InterruptedException {
    // The inner Optional is empty when no payload file exists, for example after an earlier send
    // consumed it. The outer value comes from FileLocks.withLock and is acted on only when
    // present.
    Optional<Optional<RequestResult<UploadResponse>>> requestResult = FileLocks.withLock(spec.files.resultFile(), (channel) -> {
      final File payloadFile = spec.files.payloadFile();
      if (!payloadFile.exists()) {
        return Optional.empty();
      } else {
        try {
          return Optional.of(sendUpload(spec, payloadFile));
        } finally {
          // The payload is deleted whether the send returns or throws, so each payload is tried at
          // most once.
          Files.delete(payloadFile.toPath());
        }
      }
    });

    if (requestResult.isPresent()) {
      // Removing the lock file is best effort
      try {
        // The result file is deleted only when withLock returned a value, and this happens after
        // that call returns.
        Files.delete(spec.files.resultFile().toPath());
      } catch (IOException ignore) {}

      Optional<RequestResult<UploadResponse>> response = requestResult.get();
      if (response.isPresent()) {
        reportResult(spec, response.get());
      }
    }
  }

  private static RequestResult<UploadResponse> sendUpload(UploadSpec spec, File payloadFile) throws MalformedURLException {
    // Each upload builds a fresh client over a new HttpTransport, passing the token and SHA-512
    // digest along with a payload that streams from disk.
    return new UploadClient(new HttpTransport())
      .upload(
        spec.connectionSpec,
        spec.uploadAddress,
        spec.uploadToken,
        spec.payloadSha512,
        payloadSource(payloadFile));
  }

  private static Payload payloadSource(File file) {
    return new Payload() {
      @Override
      public int length() {
        return (int) file.length();
      }
      @Override
      public void writeTo(OutputStream outputStream) throws IOException {
        // Each call reopens the file, so the body can be written more than once. It works only
        // while sendUpload runs, since the payload is deleted afterwards.
        try (InputStream stream = new FileInputStream(file)) {
          Streams.copy(stream, outputStream);
        }
      }
    };
  }

  private static void reportResult(
    UploadSpec spec,
    RequestResult<UploadResponse> result
  ) throws IOException, InterruptedException {

    // When the result has neither a response nor an error, nothing is written to the failure log.
    if (result.hasResponse() || result.error().isPresent()) {
      FailureLog.writeTo(spec.globalFailureLog, (stream) -> {
        // The logger writes UTF-8 to the failure-log stream and flushes automatically.
        Logger logger = new ConsoleLogger(new PrintStream(stream, true, StandardCharsets.UTF_8.name()));
        ResultWriter writer = new ResultWriter(logger, spec.toolVersion);
        ServerConfig config = spec.connectionSpec;

        if (result.hasResponse()) {
          ResponseOutcome<UploadResponse> outcome = result.response();
          // Outcomes are checked in the order success, rejection, failure, and the first non-null
          // one is written. If none is set, the exception is thrown inside the writeTo callback.
          if (outcome.success != null) {
            writer.write(result.url, outcome.success.value, config);
          } else if (outcome.rejection != null) {
            writer.write(result.url, outcome.rejection, config);
          } else if (outcome.failure != null) {
            writer.writeFailure(outcome.failure, config);
          } else {
            throw new IllegalStateException("unexpected request result state: " + result);
          }
        } else if (result.error().isPresent()) {
          logger.error(result.error().get().message);
        }
      });
    }

  }

  private static UploadSpec readSpec() {
    // Closing the ObjectInputStream also closes System.in. Any decoding exception is wrapped in a
    // RuntimeException.
    try (ObjectInputStream in = new ObjectInputStream(System.in)) {
      return UploadSpec.readFrom(in);
    } catch (Exception e) {
      throw new RuntimeException("Failed to deserialize input", e);
    }
  }

}
