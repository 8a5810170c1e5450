/*
 * Sets the project's existing wrapper task to the Gradle version passed in by the caller.
 */
package com.alnorex.gradle.extension

import org.gradle.api.Project
import org.gradle.api.tasks.wrapper.Wrapper
import org.gradle.kotlin.dsl.getByName

fun Project.wrapperGradle(gradleVersion: String) {
    tasks.getByName<Wrapper>("wrapper") {
        this.gradleVersion = gradleVersion
    }
}
