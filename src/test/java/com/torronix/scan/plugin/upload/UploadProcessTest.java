/*
 * Tests the background upload end to end in separate JVMs. startStub launches the stub server on a
 * free port and waits for its ready line. upload writes a random 4096-byte payload, runs
 * UploadExample to produce the spec, applies a per-test setup to the upload files, and pipes the
 * spec into UploadProcess. Each test then reads the failure log passed to the process, or an empty
 * string when none exists, and checks the logged text or what the stub stored.
 */
package com.torronix.scan.plugin.upload;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Runs the upload as the README does: the stand-in server and the example's spec piped into the
// process, each in its own JVM.
class UploadProcessTest {

  /**
   * Stub processes from every test, destroyed together once all tests have run.
   */
  private static final List<Process> stubs = new ArrayList<>();
  private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

  /**
   * store is the stub's storage directory; dir holds the payload, the upload files and the failure
   * log.
   */
  @TempDir
  Path store;
  @TempDir
  Path dir;

  interface Setup {
    void apply(UploadFiles files) throws IOException;
  }

  @AfterAll
  static void stopStubs() {
    stubs.forEach(Process::destroy);
  }

  @Test
  void uploadsThePayloadAndLogsTheScanAddress() throws Exception {
    int port = startStub(store);
    String log = upload("good", port, "secret", files -> { });

    // The log must contain the scan address the stub answered, under /s/ on the stub's port.
    assertTrue(log.contains(": http://127.0.0.1:" + port + "/s/"), log);
    List<Path> stored = Files.list(store).toList();
    assertEquals(1, stored.size());
    // Exactly one file is stored, and it equals the payload byte for byte.
    assertArrayEquals(Files.readAllBytes(dir.resolve("payload.bin")), Files.readAllBytes(stored.get(0)));
    UploadFiles files = UploadFiles.of(dir.toFile(), "good");
    // After a success, the payload, marker and result files are all gone.
    assertFalse(files.payloadFile().exists() || files.markerFile().exists() || files.resultFile().exists());
  }

  @Test
  void logsWhatTheServerAnswersToAFailedUpload() throws Exception {
    // A token other than the stub's "secret" must be logged as a 403 rejection.
    String rejected = upload("token", startStub(store), "wrong", files -> { });
    assertTrue(rejected.contains("rejected the upload from Maven 3.9.6 with agent 1.0 (HTTP 403): Invalid upload token"), rejected);

    // A plain file given as the stub's store makes storing fail, which must be logged as an HTTP
    // 500 failure.
    Path notADirectory = Files.createFile(dir.resolve("store"));
    String failed = upload("store", startStub(notADirectory), "secret", files -> { });
    assertTrue(failed.contains("failed (HTTP 500): Couldn't store the upload"), failed);
  }

  @Test
  void logsTheErrorWhenNothingListens() throws Exception {
    int port;
    // Binding port 0 and then closing the socket yields a port with nothing listening, so the
    // connection is refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    String log = upload("down", port, "secret", files -> { });
    assertTrue(log.contains("failed: java.net.ConnectException"), log);
  }

  @Test
  void uploadsNothingWithoutTheSentinelOrThePayload() throws Exception {
    int port = startStub(store);
    // An existing sentinel means another process has claimed the upload: that must be logged, and
    // the marker must be gone afterwards.
    String claimed = upload("claimed", port, "secret", files -> files.sentinelFile().createNewFile());
    assertTrue(claimed.contains("Couldn't create sentinel file"), claimed);
    assertFalse(UploadFiles.of(dir.toFile(), "claimed").markerFile().exists());

    // Deleting the log lets the next run's empty result show that nothing was logged.
    Files.delete(dir.resolve("failure.log"));
    // Without a payload, the process must log nothing and store nothing.
    assertEquals("", upload("gone", port, "secret", files -> Files.delete(files.payloadFile().toPath())));
    assertEquals(0, Files.list(store).count());
  }

  private String upload(String name, int port, String token, Setup setup) throws Exception {
    Path payload = dir.resolve("payload.bin");
    // Every call writes a fresh random payload, overwriting payload.bin.
    byte[] bytes = new byte[4096];
    new Random().nextBytes(bytes);
    Files.write(payload, bytes);
    Path log = dir.resolve("failure.log");
    String server = "http://127.0.0.1:" + port;

    Process example = new ProcessBuilder(JAVA, "-cp", "target/classes", "examples/UploadExample.java", payload.toString(),
      dir.toString(), name, log.toString(), server, server + "/upload", token).start();
    // The spec is read to its end before waitFor, so the example never blocks on a full output
    // pipe.
    byte[] spec = example.getInputStream().readAllBytes();
    assertEquals(0, example.waitFor());
    // setup runs after the example has written the payload and marker but before the process
    // starts, so it can change what the process finds.
    setup.apply(UploadFiles.of(dir.toFile(), name));

    Process process = new ProcessBuilder(JAVA, "-cp", "target/classes", UploadProcess.class.getName())
      .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // Closing the process's input ends the spec stream.
    try (OutputStream in = process.getOutputStream()) {
      in.write(spec);
    }
    // The process must exit with 0 even when the upload fails.
    assertEquals(0, process.waitFor());
    return Files.exists(log) ? Files.readString(log) : "";
  }

  private static int startStub(Path storeDir) throws IOException {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // The stub's token is always "secret", so tests pass any other token to get a rejection.
    Process stub = new ProcessBuilder(JAVA, "stubs/ScanServerStub.java", String.valueOf(port), "secret", storeDir.toString())
      .redirectErrorStream(true).start();
    stubs.add(stub);
    // The stand-in prints one line once it listens.
    new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    return port;
  }
}
