/*
 * Runs real Gradle builds of the example app in a temporary folder and checks the build-info.json
 * asset inside the resulting APK. Each test calls build, which rewrites the example script, runs a
 * gradle process and keeps its log in output. buildInfo then reads the asset back from the APK.
 * The log is used as the assertion message, so a failed build shows Gradle's output.
 */
package io.embrace.android.gradle.swazzler.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.zip.ZipFile;

import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the example app in a temporary folder, with the plugin from this build's class path.
 */
public class SwazzlerPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String output;

    /**
     * The plugin is loaded from the pluginClasspath property, split on ':' in the generated
     * script. Passing an empty appId string removes the setting entirely. extraScript is appended
     * after the example script.
     */
    private int build(String task, String appId, String extraScript) throws Exception {
        Path dir = folder.getRoot().toPath();
        String script = new String(Files.readAllBytes(Paths.get("example/build.gradle")), StandardCharsets.UTF_8)
            .replace("'io.embrace:swazzler:1.0'", "files('" + System.getProperty("pluginClasspath") + "'.split(':'))")
            .replace("appId = 'abc12'", appId) + extraScript;
        Files.write(dir.resolve("build.gradle"), script.getBytes(StandardCharsets.UTF_8));
        // An empty settings file makes the temporary folder a project of its own.
        Files.write(dir.resolve("settings.gradle"), new byte[0]);
        Files.createDirectories(dir.resolve("src/main"));
        Files.copy(Paths.get("example/src/main/AndroidManifest.xml"), dir.resolve("src/main/AndroidManifest.xml"));
        // Merging stderr into stdout lets one read capture the whole log. Reading it before
        // waitFor keeps the process from blocking on a full pipe.
        Process process = new ProcessBuilder("gradle", "--no-daemon", "-p", dir.toString(), task).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private Map<?, ?> buildInfo(String apkSuffix) throws Exception {
        // The APK name starts with the project name, which is the folder name: a folder named
        // junit1 gives junit1-debug.apk.
        File apk = new File(folder.getRoot(), "build/outputs/apk/" + folder.getRoot().getName() + apkSuffix);
        try (ZipFile zip = new ZipFile(apk)) {
            return (Map<?, ?>) JSONValue.parse(new InputStreamReader(
                zip.getInputStream(zip.getEntry("assets/build-info.json")), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void assembleDebugPutsBuildInfoIntoTheApk() throws Exception {
        assertEquals(output, 0, build("assembleDebug", "appId = 'abc12'",
            "android { defaultConfig { buildConfigField 'String', 'SECRET', '\"hidden\"' } }\n"));
        Map<?, ?> buildInfo = buildInfo("-debug.apk");
        assertEquals("abc12", buildInfo.get("app-id"));
        assertNotEquals("", buildInfo.get("build-id").toString().trim());
        assertEquals("com.example.app", buildInfo.get("project-package"));
        // Only six keys are expected, so the added SECRET field must not appear in build-config.
        // flavor is empty because the variant has no flavour.
        assertEquals(JSONValue.parse("{\"application-id\":\"com.example.app\",\"build-type\":\"debug\",\"debug\":true,"
            + "\"flavor\":\"\",\"version-code\":3,\"version-name\":\"1.2\"}"), buildInfo.get("build-config"));
    }

    @Test
    public void flavouredVariantGetsItsFileInItsOwnApk() throws Exception {
        assertEquals(output, 0, build("assembleFreeDebug", "appId = 'abc12'", "android { productFlavors { free {} } }\n"));
        assertEquals("free", ((Map<?, ?>) buildInfo("-free-debug.apk").get("build-config")).get("flavor"));
    }

    @Test
    public void missingAppIdFailsTheBuild() throws Exception {
        assertNotEquals(0, build("assembleDebug", "", ""));
        assertTrue(output, output.contains(PluginErrorMessages.getInvalidAppIdError()));
    }
}
