package io.embrace.android.gradle.swazzler;

import java.util.UUID;

/**
 * Information generated for one variant of one build.
 */
public class BuildInfo {

    private final String buildId = UUID.randomUUID().toString();

    public String getBuildId() {
        return buildId;
    }
}
