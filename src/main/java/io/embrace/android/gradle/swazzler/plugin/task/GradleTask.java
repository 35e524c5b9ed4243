/*
 * Base for tasks that each work on one variant: the plugin calls onInit with the shared context
 * and variant, then Gradle runs onExecute as the task action.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.Context;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * A Gradle task that works on one variant.
 */
public abstract class GradleTask<Variant extends BaseVariant> extends DefaultTask {

    Variant variant;

    public abstract void onInit(Context context, Variant variant);

    @TaskAction
    public abstract void onExecute();
}
