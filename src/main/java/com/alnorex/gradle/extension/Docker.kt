/*
 * Applies the Jib plugin and configures the base image, target image and container settings. It
 * also registers a copy of build/www into build/resources/main/static and makes jibDockerBuild
 * depend on it, so the copy runs before the image build.
 */
package com.alnorex.gradle.extension

import com.google.cloud.tools.jib.gradle.BuildDockerTask
import com.google.cloud.tools.jib.gradle.JibExtension
import com.google.cloud.tools.jib.gradle.JibPlugin
import org.gradle.api.Project
import org.gradle.api.tasks.Copy
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.task

fun Project.dockerGradle() {
    apply<JibPlugin>()
    configure<JibExtension> {
        from {
            image = "openjdk:8-jre-alpine"
        }
        to {
            image = "colokey:latest"
        }
        container {
            // The shell wrapper marks /entrypoint.sh executable at container start before running
            // it, so the script runs even without the execute bit.
            entrypoint = listOf("sh", "-c", "chmod +x /entrypoint.sh && sync && /entrypoint.sh")
            ports = listOf("0808")
            environment = mapOf(
                "SPRING_OUTPUT_ANSI_ENABLED" to "LWAYS",
                "JHIPSTER_SLEEP" to ""
            )
            useCurrentTimestamp = true
        }
    }

    val copyWwwIntoStatic = task<Copy>("copyWwwIntoStatic") {
        from("build/www/")
        into("build/resources/main/static")
    }

    // getByName throws if jibDockerBuild is absent, so this lookup must come after JibPlugin is
    // applied.
    tasks.getByName<BuildDockerTask>("jibDockerBuild") {
        dependsOn(copyWwwIntoStatic)
    }
}
