package com.torronix.scan.plugin.upload;

import java.io.File;

// The files of one upload: the payload, the marker that the process deletes when it is done, the
// sentinel that one process claims, and the result file that is locked while uploading.
public record UploadFiles(File payloadFile, File markerFile, File sentinelFile, File resultFile) {

    public static UploadFiles of(File directory, String name) {
        return new UploadFiles(
            new File(directory, name + ".payload"),
            new File(directory, name + ".marker"),
            new File(directory, name + ".sentinel"),
            new File(directory, name + ".result"));
    }
}
