package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.Project;
import org.gradle.api.provider.Property;

/**
 * The build script's settings of the plugin, in the block "swazzler".
 */
public class SwazzlerExtension {

    private final Property<String> appId;

    public SwazzlerExtension(Project project) {
        appId = project.getObjects().property(String.class);
    }

    public Property<String> getAppId() {
        return appId;
    }
}
