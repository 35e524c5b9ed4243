package io.embrace.android.gradle.swazzler.plugin;

/**
 * Messages of the errors that stop the build.
 */
public final class PluginErrorMessages {

    private PluginErrorMessages() {
    }

    public static String getInvalidAppIdError() {
        return "The app ID is missing or blank. Set it in the build script: swazzler { appId = '<your app ID>' }";
    }
}
