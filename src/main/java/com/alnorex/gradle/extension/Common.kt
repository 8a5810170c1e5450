/*
 * Shared build setup: every project gets Maven Local and the Gradle Plugin Portal as repositories,
 * with bootrun as the default task.
 */
package com.alnorex.gradle.extension

import org.gradle.api.Project
import org.gradle.kotlin.dsl.repositories

fun Project.commonGradle() {
    allprojects {
        repositories {
            mavenLocal()
            gradlePluginPortal()
        }
    }
    defaultTasks = listOf("bootrun")
}

/**
 * Runs the block only when the project has this property, returning the project so `?:` can supply
 * the other branch.
 */
fun Project.ifProfile(profile: String, block: Project.() -> Unit): Project? =
    if (project.hasProperty(profile)) {
        block()
        this
    } else {
        null
    }

fun Project.unlessProfile(profile: String, block: Project.() -> Unit): Project? =
    if (!project.hasProperty(profile)) {
        block()
        this
    } else {
        null
    }
