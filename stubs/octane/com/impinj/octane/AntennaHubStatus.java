/*
 * STAND-IN for the reader SDK's AntennaHubStatus. The connector only creates one.
 */
package com.impinj.octane;

public class AntennaHubStatus {
}
