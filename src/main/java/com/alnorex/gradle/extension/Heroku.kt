/*
 * Applies the Heroku Gradle plugin with a fixed app name and JVM buildpack, then hooks each
 * finished task to clean up after staging.
 */
package com.alnorex.gradle.extension

import com.heroku.sdk.gradle.HerokuPluginExtension
import org.gradle.api.Project
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.configure

fun Project.herokuGradle() {
    apply(plugin = "com.heroku.sdk.heroku-gradle")
    configure<HerokuPluginExtension> {
        appName = "colokey"
        buildpacks = listOf("heroku/jvm")
    }

    gradle.taskGraph.whenReady {
        afterTask {
            // DYNO limits the cleanup to builds running on Heroku.
            if (name == "stage" && System.getenv("DYNO") != null) {
                delete("node_modules")
                // Deletes everything in build/libs except .war files.
                delete(
                    fileTree(mapOf("dir" to "build/libs", "exclude" to "*.war"))
                )
            }
        }
    }
}
