/*
 * Makes processResources depend on a webpack build first, then orders copyIntoStatic and bootJar
 * after it.
 */
package com.alnorex.gradle.extension

import org.gradle.api.Project

fun Project.npmSpringTaskDependency() {
    val processResources = tasks.getByName("processResources")
    // Without the prod property, ifProfile returns null, so the dev webpack build is used.
    ifProfile("prod") { processResources.dependsOn("webpack") }
        ?: run { processResources.dependsOn("webpackBuildDev") }

    tasks.getByName("copyIntoStatic") { dependsOn("processResources") }
    // This only sets the order; it does not make bootJar trigger copyIntoStatic.
    tasks.getByName("bootJar") { mustRunAfter("copyIntoStatic") }
}
