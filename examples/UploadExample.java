// Does the host's part of a background upload: puts the payload where UploadFiles expects it,
// creates the marker and writes the spec to standard output, in UploadSpec.readFrom's order.
// Run: java -cp target/classes examples/UploadExample.java PAYLOAD DIR NAME FAILURE_LOG SERVER UPLOAD_URL TOKEN \
//        | java -cp target/classes com.torronix.scan.plugin.upload.UploadProcess

import com.torronix.scan.plugin.upload.UploadFiles;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class UploadExample {

    public static void main(String[] args) throws Exception {
        File directory = new File(args[1]);
        UploadFiles files = UploadFiles.of(directory, args[2]);
        byte[] payload = Files.readAllBytes(new File(args[0]).toPath());
        Files.write(files.payloadFile().toPath(), payload);
        files.markerFile().createNewFile();

        ObjectOutputStream out = new ObjectOutputStream(System.out);
        out.writeUTF(directory.getPath());
        out.writeUTF(args[2]);
        out.writeUTF(args[3]);
        out.writeUTF("MAVEN");
        out.writeUTF("3.9.6");
        out.writeUTF("1.0");
        out.writeUTF(args[4]);
        out.writeInt(0);          // no proxies
        out.writeBoolean(true);   // https requires trust
        out.writeBoolean(false);  // not a public server
        out.writeInt(0);          // no headers
        out.writeBoolean(false);  // no edge discovery
        out.writeUTF(args[5]);
        out.writeUTF(args[6]);
        byte[] sha512 = MessageDigest.getInstance("SHA-512").digest(payload);
        out.writeInt(sha512.length);
        out.write(sha512);
        out.flush();
    }
}
