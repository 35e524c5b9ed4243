/*
 * Writes a JSON build-info asset into the Android variant's intermediate assets output during the
 * build. onInit must run first: it stores the variant and captures the app id from the extension,
 * the build id from the context and the application id from the merged flavor, and fails early on
 * a blank app id or build id. onExecute checks that state again, then writeBuildInfoFile picks
 * whichever assets directory layout exists and writes the JSON built by generateBuildInfoContent.
 * That JSON embeds selected constants read by reflection from the compiled BuildConfig class,
 * loaded with a URLClassLoader over the variant's compiled classes directory.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * A Gradle Task that performs a variant-dependent Embrace configuration injection.
 */
public class ResourceInjectionTask<Variant extends BaseVariant> extends GradleTask<Variant> {

    public static final String NAME = "resourceInjection";

    /** Keys to configuration data included with the build. **/
    static final String BUILD_INFO_APP_ID = "app-id";
    static final String BUILD_INFO_BUILD_ID = "build-id";
    static final String BUILD_INFO_PROJECT_PACKAGE = "project-package";
    static final String BUILD_INFO_BUILD_CONFIG = "build-config";

    /** File name for the Embrace build info asset. **/
    static final String FILE_BUILD_INFO_JSON = "build-info.json";

    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

    /**
     * Set by onInit and read by onExecute and the JSON and class-loading helpers, so they stay
     * null if onInit has not run.
     */
    String appId;
    String buildId;
    String projectPackage;

    @SuppressWarnings("serial")
    enum BuildConfigField {
        APPLICATION_ID,
        BUILD_TYPE,
        DEBUG,
        FLAVOR,
        VERSION_CODE,
        VERSION_NAME;

        /**
         * Maps each constant's name, which matches a generated BuildConfig field name, to its
         * hyphenated JSON key; the double-brace initializer creates an anonymous HashMap subclass,
         * which is why the enum suppresses the serial warning.
         */
        private static final Map<String, String> buildConfigFields = new HashMap<String, String>() {
            {
                put(APPLICATION_ID.name(), "application-id");
                put(BUILD_TYPE.name(), "build-type");
                put(DEBUG.name(), "debug");
                put(FLAVOR.name(), "flavor");
                put(VERSION_CODE.name(), "version-code");
                put(VERSION_NAME.name(), "version-name");
            }
        };

        /**
         * Returns null for any name outside the six constants, e.g. a custom field "API_URL",
         * which getBuildConfigFields then skips.
         */
        static String parseFromString(final String buildConfigFieldName) {
            return buildConfigFields.get(buildConfigFieldName);
        }
    }

    public ResourceInjectionTask() {
    }

    @Override
    public void onInit(Context context, Variant variant) {
        this.variant = variant;
        String errorMsg = null;
        SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();
        // getOrNull leaves appId null when the property is unset, and StringUtils.isBlank treats
        // null as blank, so the check below rejects it.
        appId = swazzlerExtension.getAppId().getOrNull();

        buildId = context.getBuildInfo(variant).getBuildId();
        projectPackage = variant.getMergedFlavor().getApplicationId();

        // A blank app id is logged and then thrown, while a blank build id is thrown directly
        // without logging.
        if (StringUtils.isBlank(appId)) {
            errorMsg = PluginErrorMessages.getInvalidAppIdError();
        } else if (StringUtils.isBlank(buildId)) {
            throw new TaskException("Build ID is null or blank.");
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new TaskException(errorMsg);
        }
    }

    @Override
    public void onExecute() {
        try {
            // These checks repeat because execution depends on state captured in onInit, and
            // projectPackage is not checked there; a blank package would break the class path and
            // class name built in getBuildConfigClass.
            if (StringUtils.isBlank(buildId)) {
                throw new IllegalStateException("Build Id has not been defined.");
            }
            if (StringUtils.isBlank(projectPackage)) {
                throw new IllegalStateException("Project Package has not been defined.");
            }
            writeBuildInfoFile();
        } catch (final FileNotFoundException | UnsupportedEncodingException e) {
            // Only the checked I/O exceptions are wrapped; TaskException and IllegalStateException
            // propagate unchanged.
            throw new SwazzlerException("Failed injecting build-info file.", e);
        }

    }

    /**
     * Dynamically generate an Embrace build info file and add it to the current Variant/Build
     * Type intermediates asset directory.
     */
    void writeBuildInfoFile() throws FileNotFoundException, UnsupportedEncodingException {
        String buildType = getBuildType();
        File buildInfoFile;
        String intermediatesDirPath = getProject().getProjectDir().getPath() + "/build/intermediates";

        // Older layout: assets were output to the variant directory under "assets"
        // e.g: [PROJECT]/build/intermediates/assets/[PRODUCT_FLAVOR]/[BUILD_TYPE]/
        if (new File(intermediatesDirPath + "/assets").exists()) {
            // The older layout is tested first, so it wins if both directories exist; a flavored
            // build type such as "free/debug" gives assets/free/debug/build-info.json.
            buildInfoFile = new File(String.format(
                "%s/assets/%s/%s",
                intermediatesDirPath,
                buildType,
                FILE_BUILD_INFO_JSON));
        } else if (new File(intermediatesDirPath + "/merged_assets").exists()) {
            // With flavor "free" and build type "debug", this gives
            // merged_assets/freeDebug/mergeFreeDebugAssets/out/build-info.json.
            buildInfoFile = new File(String.format(
                "%s/merged_assets/%s/merge%sAssets/out/%s",
                intermediatesDirPath,
                variant.getName(),
                StringUtils.capitalize(variant.getName()),
                FILE_BUILD_INFO_JSON));
        } else {
            throw new TaskException("Failed to write build info file because asset directory could not be found.");
        }

        // The variant subfolders may not exist yet; the mkdirs result is ignored, and a failure
        // surfaces as FileNotFoundException when the writer opens the file.
        buildInfoFile.getParentFile().mkdirs();

        // Naming the charset makes PrintWriter declare UnsupportedEncodingException;
        // try-with-resources closes the file even if content generation throws.
        try (PrintWriter writer = new PrintWriter(buildInfoFile, StandardCharsets.UTF_8.toString())) {
            writer.println(generateBuildInfoContent());
        }

        logger.info("Successfully wrote Embrace build info file into project.");
    }

    /**
     * Generate an Embrace build info file and return its string contents.
     *
     * @return the build info file string contents
     */
    String generateBuildInfoContent() {
        JSONObject buildInfoJson = new JSONObject();

        buildInfoJson.put(BUILD_INFO_APP_ID, appId);
        buildInfoJson.put(BUILD_INFO_BUILD_ID, buildId);
        buildInfoJson.put(BUILD_INFO_PROJECT_PACKAGE, projectPackage);
        // The build config values are nested as a JSON object under "build-config" rather than
        // merged into the top level.
        buildInfoJson.put(BUILD_INFO_BUILD_CONFIG, getBuildConfigFields());

        return buildInfoJson.toString();
    }

    /**
     * Gets build configuration data, given a build type and compilation structure.
     *
     * @return a map of build config mappings
     */
    JSONObject getBuildConfigFields() {
        JSONObject buildConfigJson = new JSONObject();

        try {
            Class buildConfigClass = getBuildConfigClass();

            // A null class means neither classes directory contains the application id's package
            // folder.
            if (buildConfigClass == null) {
                throw new TaskException(
                    "Failed to obtain build configuration data because class directory could not be found.");
            }

            // field.get(null) reads static values, and only names known to BuildConfigField are
            // copied, e.g. VERSION_CODE = 3 becomes "version-code": 3.
            for (Field field : buildConfigClass.getDeclaredFields()) {
                String buildConfigField = BuildConfigField.parseFromString(field.getName());
                if (buildConfigField != null) {
                    buildConfigJson.put(buildConfigField, field.get(null));
                }
            }
        } catch (IllegalAccessException e) {
            throw new SwazzlerException("Failed loading BuildConfig fields", e);
        }

        return buildConfigJson;
    }

    Class getBuildConfigClass() {
        String variantName = variant.getName();
        String intermediatesDirPath = String.format("%s/build/intermediates", getProject().getProjectDir().getPath());
        // For "com.example.app" this gives "com/example/app", used only to test that the package
        // folder exists under a classes directory.
        String projectPackagePathForm = projectPackage.replace(".", "/");
        // For flavor "free" and build type "debug" this is classes/free/debug/, while the next
        // line gives javac/freeDebug/compileFreeDebugJavaWithJavac/classes/.
        String pre320alpha15ClassesDir = String.format("%s/classes/%s/", intermediatesDirPath, getBuildType());
        String post320alpha15ClassesDir = String.format("%s/javac/%s/compile%sJavaWithJavac/classes/", intermediatesDirPath, variantName, StringUtils.capitalize(variantName));

        try {
            File classesDir = null;

            // Pre android gradle tool version 3.2.0-alpha15, class files were located at the following directory:
            // [PROJECT]/build/intermediates/classes/[COMBINED_BUILD_TYPE]
            if (new File(pre320alpha15ClassesDir + projectPackagePathForm).exists()) {
                classesDir = new File(pre320alpha15ClassesDir);
            // >= 3.2.0-alpha15
            } else if (new File(post320alpha15ClassesDir + projectPackagePathForm).exists()) {
                classesDir = new File(post320alpha15ClassesDir);
            }
            if (classesDir != null && classesDir.exists()) {
                // The trailing slash makes URLClassLoader treat the URL as a directory of class
                // files rather than a JAR.
                URL[] sourcePaths = new URL[] {new URL(String.format("file://%s/", classesDir.toString()))};
                // The class is looked up as the application id plus ".BuildConfig", so a
                // BuildConfig generated in another package would raise ClassNotFoundException,
                // wrapped below.
                return new URLClassLoader(sourcePaths).loadClass(
                    String.format("%s.BuildConfig", projectPackage));
            } else
                return null;
        } catch (MalformedURLException | ClassNotFoundException e) {
            throw new SwazzlerException("Failed while locating BuildConfig file", e);
        }
    }

    String getBuildType() {
        // With no flavor this is just the build type, e.g. "release"; with flavor "free" it is
        // "free/debug", which callers use directly as nested path segments.
        return StringUtils.isBlank(variant.getFlavorName())
            ? variant.getBuildType().getName()
            : String.format("%s/%s",variant.getFlavorName(), variant.getBuildType().getName());
    }
}
