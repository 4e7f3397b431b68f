/*
 * Holds everything the upload process needs and decodes it from a stream of primitive values.
 * readFrom reads the values in one fixed order: files, failure log, tool version, connection
 * settings, upload URL, token and digest. That order must match whatever wrote the stream, because
 * nothing in it names the fields. The package-private final fields are read directly by
 * UploadProcess.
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
import com.torronix.scan.transport.ServerUrl;
import com.torronix.scan.transport.request.ProxySettings;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressFBWarnings("PATH_TRAVERSAL_IN")
public final class UploadSpec {

  final UploadFiles files;
  final File globalFailureLog;
  final BuildAgentToolVersion toolVersion;
  final ServerConfig connectionSpec;
  final ServerUrl uploadAddress;
  final String uploadToken;
  final byte[] payloadSha512;

  public UploadSpec(
    UploadFiles files,
    File globalFailureLog,
    BuildAgentToolVersion buildAgentToolVersion,
    ServerConfig connectionSpec,
    ServerUrl uploadAddress,
    String uploadToken,
    byte[] payloadSha512
  ) {
    this.files = files;
    this.globalFailureLog = globalFailureLog;
    this.uploadAddress = uploadAddress;
    this.uploadToken = uploadToken;
    this.payloadSha512 = payloadSha512;
    this.toolVersion = buildAgentToolVersion;
    this.connectionSpec = connectionSpec;
  }

  static UploadSpec readFrom(ObjectInput in) throws IOException {
    // Java evaluates constructor arguments left to right, so this argument order is also the
    // stream order.
    return new UploadSpec(
      readFiles(in),
      new File(in.readUTF()),
      readToolVersion(in),
      readConnectionSpec(in),
      ServerUrl.of(URI.create(in.readUTF())),
      in.readUTF(),
      readPayloadSha512(in)
    );
  }

  private static UploadFiles readFiles(ObjectInput in) throws IOException {
    return UploadFiles.of(new File(in.readUTF()), in.readUTF());
  }

  private static BuildAgentToolVersion readToolVersion(ObjectInput in) throws IOException {
    return new BuildAgentToolVersion(
      BuildTool.valueOf(in.readUTF()),
      BuildToolVersion.parse(in.readUTF()),
      BuildAgentVersion.parse(in.readUTF()));
  }

  private static ServerConfig readConnectionSpec(ObjectInput in) throws IOException {
    // The fields read, in order, are an address string, a proxy list, two booleans, headers, and a
    // final boolean. The two nulls come from no stream data, so they consume nothing.
    return new ServerConfig(
      ServerAddress.parse(in.readUTF()),
      readProxies(in),
      in.readBoolean(),
      in.readBoolean(),
      readHeaders(in),
      null,
      null,
      in.readBoolean()
    );
  }

  private static List<ProxySettings> readProxies(ObjectInput in) throws IOException {
    int length = in.readInt();
    // A zero count gives an empty list and the loop adds nothing. A negative count makes new
    // ArrayList throw IllegalArgumentException.
    List<ProxySettings> settings = length == 0
      ? Collections.emptyList()
      : new ArrayList<>(length);

    for (int i = 0; i < length; i++) {
      settings.add(readProxy(in));
    }
    return settings;
  }

  private static ProxySettings readProxy(ObjectInput in) throws IOException {
    // Each proxy is stored as two strings, an int, and three optional strings.
    return new ProxySettings(
      in.readUTF(),
      in.readUTF(),
      in.readInt(),
      readOptionalString(in),
      readOptionalString(in),
      readOptionalString(in)
    );
  }

  private static Headers readHeaders(ObjectInput in) throws IOException {
    // A zero or negative count leaves the header list empty without reading any pairs.
    int numberOfHeaders = in.readInt();
    List<HttpHeaderPair> values = new LinkedList<>();
    for (int i = 0; i < numberOfHeaders; ++i) {
      values.add(HttpHeaderPair.of(in.readUTF(), in.readUTF()));
    }
    return Headers.of(values);
  }

  private static String readOptionalString(ObjectInput in) throws IOException {
    // A false flag yields null and reads no string after it.
    return in.readBoolean() ? in.readUTF() : null;
  }

  private static byte[] readPayloadSha512(ObjectInput in) throws IOException {
    int length = in.readInt();
    // The digest is length-prefixed. A negative length throws NegativeArraySizeException, and
    // readFully throws EOFException if the stream ends before that many bytes arrive.
    byte[] sha512 = new byte[length];
    in.readFully(sha512);
    return sha512;
  }

}
