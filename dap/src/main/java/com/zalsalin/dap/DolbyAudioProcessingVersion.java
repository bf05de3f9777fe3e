package com.zalsalin.dap;

/**
 * A class to wraps the version of Dolby audio processing
 */
class DolbyAudioProcessingVersion {

    /**
     * The version number of Dolby audio processing.
     */
    public static final String DAP_JAR_VERSION       = "1.3"; // Current version
    public static final String DAP_JAR_VERSION_BUILD = "0.0";  // Current version build
}
