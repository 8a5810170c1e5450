/*
 * Applies Gradle's Maven plugin to the project it is called on.
 */
package com.alnorex.gradle.extension

import org.gradle.api.Project
import org.gradle.api.plugins.MavenPlugin
import org.gradle.kotlin.dsl.apply

fun Project.mavenGradle(){
    apply<MavenPlugin>()
}
