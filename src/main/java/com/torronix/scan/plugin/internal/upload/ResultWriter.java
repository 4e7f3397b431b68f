/*
 * Turns the three ends of an upload into log lines. A success logs the configured server address
 * and the scan URL as info. A rejection logs the URL, tool, both versions, HTTP code and message
 * as an error. A failure logs the server address, code and message as an error.
 */
package com.torronix.scan.plugin.internal.upload;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.scan.agent.common.model.upload.UploadResponse;
import com.torronix.scan.plugin.internal.logging.Logger;
import com.torronix.scan.transport.ServerConfig;
import com.torronix.scan.transport.ServerUrl;
import com.torronix.scan.transport.result.ResponseOutcome.ServerAnswer;

public final class ResultWriter {

    private final Logger logger;
    private final BuildAgentToolVersion toolVersion;

    public ResultWriter(Logger logger, BuildAgentToolVersion toolVersion) {
        this.logger = logger;
        this.toolVersion = toolVersion;
    }

    public void write(ServerUrl url, UploadResponse response, ServerConfig config) {
        logger.info("Scan uploaded to " + config.address.getAsciiUrl() + ": " + response.scanUrl());
    }

    /**
     * For example, a 403 from a Maven 3.9.6 build with agent 1.0 logs "rejected the upload from
     * Maven 3.9.6 with agent 1.0 (HTTP 403): Invalid upload token", the text UploadProcessTest
     * checks for.
     */
    public void write(ServerUrl url, ServerAnswer rejection, ServerConfig config) {
        logger.error("The server at " + url.asciiString() + " rejected the upload from "
            + toolVersion.buildTool().getDisplayName() + " " + toolVersion.buildToolVersion()
            + " with agent " + toolVersion.agentVersion() + " (HTTP " + rejection.code + "): " + rejection.message);
    }

    public void writeFailure(ServerAnswer failure, ServerConfig config) {
        logger.error("Upload to " + config.address.getAsciiUrl() + " failed (HTTP " + failure.code + "): " + failure.message);
    }
}
