/*
 * Applies the SonarQube plugin and gives its scanner the server URL and login token. Each comes
 * from an environment variable and is passed on only when that variable holds a non-empty value.
 */
package com.alnorex.gradle.extension

import com.alnorex.gradle.EnvProperty
import org.gradle.api.Project
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.configure
import org.sonarqube.gradle.SonarQubeExtension

fun Project.sonarGradle() {
    apply(plugin = "org.sonarqube")
    val settings = listOf(EnvProperty("SONAR_HOST_URL", "sonar.host.url"), EnvProperty("SONAR_TOKEN", "sonar.login"))
    configure<SonarQubeExtension> {
        properties {
            // Only variables that are set reach the scanner.
            settings.filterNot { it.isEmptyOrNull() }.forEach { property(it.name, it.value!!) }
        }
    }
}
