package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the plugin's tasks during one build.
 */
public class Context {

    private final SwazzlerExtension swazzlerExtension;

    private final Map<String, BuildInfo> buildInfos = new HashMap<>();

    public Context(SwazzlerExtension swazzlerExtension) {
        this.swazzlerExtension = swazzlerExtension;
    }

    public SwazzlerExtension getSwazzlerExtension() {
        return swazzlerExtension;
    }

    /**
     * Returns the build info of the variant, the same one throughout the build.
     */
    public BuildInfo getBuildInfo(BaseVariant variant) {
        return buildInfos.computeIfAbsent(variant.getName(), name -> new BuildInfo());
    }
}
