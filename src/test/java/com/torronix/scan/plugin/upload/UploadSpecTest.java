/*
 * Checks that UploadSpec.readFrom parses a spec written with ObjectOutputStream, field by field.
 * input serializes whatever a SpecWriter writes and reopens the bytes as an ObjectInputStream.
 * writeUpToProxies supplies the seven leading strings: directory, name, failure log, tool, tool
 * version, agent version and server address.
 */
package com.torronix.scan.plugin.upload;

import com.torronix.enterprise.common.http.HttpHeaderPair;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.enterprise.version.buildagent.BuildAgentVersion;
import com.torronix.enterprise.version.buildagent.BuildTool;
import com.torronix.enterprise.version.buildagent.BuildToolVersion;
import com.torronix.scan.transport.Headers;
import com.torronix.scan.transport.ServerAddress;
import com.torronix.scan.transport.ServerConfig;
import com.torronix.scan.transport.request.ProxySettings;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UploadSpecTest {

  @Test
  void readsTheSpecInItsDocumentedOrder() throws Exception {
    UploadSpec spec = UploadSpec.readFrom(input(out -> {
      writeUpToProxies(out);
      // One proxy follows: protocol, host and port, then a presence flag before each of the
      // username, password and non-proxy hosts. Here the username is present, the password absent
      // and *.internal present.
      out.writeInt(1);
      out.writeUTF("https");
      out.writeUTF("proxy.test");
      out.writeInt(3128);
      out.writeBoolean(true);
      out.writeUTF("user");
      out.writeBoolean(false);
      out.writeBoolean(true);
      out.writeUTF("*.internal");
      // Next come the HTTPS trust flag (false) and the public-server flag (true), in the order the
      // example writes them, then one header.
      out.writeBoolean(false);
      out.writeBoolean(true);
      out.writeInt(1);
      out.writeUTF("X-Team");
      out.writeUTF("build");
      // The edge-discovery flag is set here, unlike in the example.
      out.writeBoolean(true);
      // Then the upload address, the token, and the hash as a length followed by that many bytes.
      out.writeUTF("https://scans.test/upload/b1");
      out.writeUTF("token");
      out.writeInt(2);
      out.write(new byte[]{1, 2});
    }));

    // The absent password flag shows up as a null password in the expected proxy.
    ServerConfig expected = new ServerConfig(ServerAddress.parse("https://scans.test"),
      List.of(new ProxySettings("https", "proxy.test", 3128, "user", null, "*.internal")),
      false, true, Headers.of(List.of(HttpHeaderPair.of("X-Team", "build"))), null, null, true);
    assertEquals(expected, spec.connectionSpec);
    // The directory and name from the stream rebuild an equal UploadFiles, because records compare
    // by field.
    assertEquals(UploadFiles.of(new File("uploads"), "b1"), spec.files);
    assertEquals(new File("failure.log"), spec.globalFailureLog);
    // GRADLE and the two version strings must come back as the parsed tool and version values.
    assertEquals(new BuildAgentToolVersion(BuildTool.GRADLE, BuildToolVersion.parse("8.5"), BuildAgentVersion.parse("3.17.2")), spec.toolVersion);
    assertEquals("https://scans.test/upload/b1", spec.uploadAddress.asciiString());
    assertEquals("token", spec.uploadToken);
    assertArrayEquals(new byte[]{1, 2}, spec.payloadSha512);
  }

  @Test
  void failsOnNegativeCountsAndShortStreams() {
    assertThrows(IllegalArgumentException.class, () -> UploadSpec.readFrom(input(out -> {
      writeUpToProxies(out);
      // A count of -1 must be rejected with IllegalArgumentException.
      out.writeInt(-1);
    })));
    // Stopping right after the server address leaves nothing for the proxy count, so reading must
    // end in EOFException.
    assertThrows(EOFException.class, () -> UploadSpec.readFrom(input(UploadSpecTest::writeUpToProxies)));
  }

  interface SpecWriter {
    void write(ObjectOutputStream out) throws IOException;
  }

  private static void writeUpToProxies(ObjectOutputStream out) throws IOException {
    for (String value : new String[]{"uploads", "b1", "failure.log", "GRADLE", "8.5", "3.17.2", "https://scans.test"}) {
      out.writeUTF(value);
    }
  }

  private static ObjectInputStream input(SpecWriter writer) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the writer flushes its buffered block data before the bytes are taken.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      writer.write(out);
    }
    return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }
}
