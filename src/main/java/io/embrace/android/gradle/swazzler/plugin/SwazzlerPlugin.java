package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApkVariantOutput;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * The plugin that Gradle applies to an Android application project: for each variant it writes
 * the build info file into the merged assets before they are packaged.
 */
public class SwazzlerPlugin implements Plugin<Project> {

    @Override
    @SuppressWarnings("unchecked")
    public void apply(Project project) {
        SwazzlerExtension swazzlerExtension = project.getExtensions().create("swazzler", SwazzlerExtension.class, project);
        Context context = new Context(swazzlerExtension);

        project.getExtensions().getByType(AppExtension.class).getApplicationVariants().all(variant -> {
            ResourceInjectionTask<ApplicationVariant> task = project.getTasks().create(
                ResourceInjectionTask.NAME + StringUtils.capitalize(variant.getName()), ResourceInjectionTask.class);
            task.onInit(context, variant);
            // The task loads the compiled BuildConfig and writes into the merged assets.
            task.dependsOn(variant.getJavaCompile(), variant.getMergeAssets());
            for (BaseVariantOutput output : variant.getOutputs()) {
                ((ApkVariantOutput) output).getPackageApplication().dependsOn(task);
            }
        });
    }
}
