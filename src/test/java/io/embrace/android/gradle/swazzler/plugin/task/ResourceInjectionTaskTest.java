/*
 * Tests ResourceInjectionTask without onInit: setUp fills the task's fields directly and fakes the
 * variant and build type with proxies. Each test lays out intermediates directories and a compiled
 * BuildConfig, then calls onExecute.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.build.gradle.api.BaseVariant;
import com.android.builder.model.BuildType;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The layouts that newer Android Gradle Plugins write for a flavoured variant, and the missing ones.
 */
public class ResourceInjectionTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ResourceInjectionTask<BaseVariant> task;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        task = ProjectBuilder.builder().withProjectDir(folder.getRoot()).build()
            .getTasks().create("resourceInjectionFreeDebug", ResourceInjectionTask.class);
        task.appId = "abc12";
        task.buildId = "build-1";
        task.projectPackage = "com.example.app";
        ClassLoader loader = getClass().getClassLoader();
        // Every method on this proxy returns the string debug.
        BuildType buildType = (BuildType) Proxy.newProxyInstance(loader, new Class[] {BuildType.class}, (p, m, a) -> "debug");
        // Only getBuildType, getFlavorName and getName are answered; any other method returns
        // null.
        task.variant = (BaseVariant) Proxy.newProxyInstance(loader, new Class[] {BaseVariant.class},
            (p, m, a) -> m.getName().equals("getBuildType") ? buildType
                : m.getName().equals("getFlavorName") ? "free" : m.getName().equals("getName") ? "freeDebug" : null);
    }

    private File intermediates(String path) {
        File dir = new File(folder.getRoot(), "build/intermediates/" + path);
        dir.mkdirs();
        return dir;
    }

    /**
     * Compiles a BuildConfig in com.example.app that has only BUILD_TYPE, so the expected
     * build-config holds only build-type.
     */
    private void compileBuildConfig(String classesDir) throws Exception {
        File source = new File(folder.getRoot(), "BuildConfig.java");
        Files.write(source.toPath(), ("package com.example.app; public final class BuildConfig {"
            + " public static final String BUILD_TYPE = \"debug\"; }").getBytes(StandardCharsets.UTF_8));
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", intermediates(classesDir).getPath(), source.getPath());
    }

    @Test
    public void newerLayoutsAreUsedWhenTheOlderOnesAreAbsent() throws Exception {
        // Only an empty merged_assets root exists, so the file must land in the per-variant out
        // folder.
        intermediates("merged_assets");
        compileBuildConfig("javac/freeDebug/compileFreeDebugJavaWithJavac/classes");
        task.onExecute();
        File file = new File(intermediates("merged_assets/freeDebug/mergeFreeDebugAssets/out"), "build-info.json");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("{\"build-type\":\"debug\"}"));
    }

    @Test
    public void missingAssetOrClassesDirectoryFails() throws Exception {
        // The classes are present but no asset directory is, so the asset error comes first.
        compileBuildConfig("classes/free/debug");
        assertTaskException("asset directory could not be found");
        intermediates("assets");
        // The compiled class sits in com.example.app, so no class directory matches this package.
        task.projectPackage = "org.example.app";
        assertTaskException("class directory could not be found");
    }

    /**
     * Passes only on a TaskException containing the text; any other exception fails the test.
     */
    private void assertTaskException(String message) {
        try {
            task.onExecute();
            fail("expected a TaskException");
        } catch (TaskException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
