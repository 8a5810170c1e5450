/*
 * Gradle plugin that, when applied, configures the target project by calling the extension
 * functions from com.alnorex.gradle.extension one after another in a fixed order. Version numbers
 * are passed down as literals, and the single Kotlin version is handed to both the Spring and
 * Kotlin steps.
 */
package com.alnorex.gradle.plugin

import com.alnorex.gradle.extension.commonGradle
import com.alnorex.gradle.extension.cucumberTest
import com.alnorex.gradle.extension.npmSpringTaskDependency
import com.alnorex.gradle.extension.dockerGradle
import com.alnorex.gradle.extension.herokuGradle
import com.alnorex.gradle.extension.ideaGradle
import com.alnorex.gradle.extension.javaGradle
import com.alnorex.gradle.extension.kotlinGradle
import com.alnorex.gradle.extension.mavenGradle
import com.alnorex.gradle.extension.nodeGradle
import com.alnorex.gradle.extension.sonarGradle
import com.alnorex.gradle.extension.springGradle
import com.alnorex.gradle.extension.warGradle
import com.alnorex.gradle.extension.wrapperGradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class JhipsterPlugin : Plugin<Project> {
    override fun apply(target: Project) {

        // Shared by springGradle and kotlinGradle so both use the same Kotlin version.
        val kotlinVersion = "1.3.21"
        target.run {
            commonGradle()
            wrapperGradle("5.2.1")
            mavenGradle()
            javaGradle()
            ideaGradle()
            // Keep warGradle before springGradle: it schedules the war task to be enabled again in
            // afterEvaluate, which runs after all of these steps.
            warGradle()
            springGradle(kotlinVersion, "2.1.1")
            cucumberTest()
            dockerGradle()
            sonarGradle()
            herokuGradle()
            kotlinGradle(kotlinVersion)
            nodeGradle("10.15.0","6.4.1","1.13.0")
            // Called last, after the node and Spring steps have run.
            npmSpringTaskDependency()
        }
    }

}
