package com.torronix.scan.agent.common.model.upload;

import java.net.URI;

// What the server answers to a successful upload: where the uploaded scan can be viewed.
public record UploadResponse(URI scanUrl) {
}
