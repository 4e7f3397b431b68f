/*
 * Groups a build tool, its version and the agent version into one value.
 */
package com.torronix.enterprise.version.buildagent;

public record BuildAgentToolVersion(BuildTool buildTool, BuildToolVersion buildToolVersion, BuildAgentVersion agentVersion) {
}
