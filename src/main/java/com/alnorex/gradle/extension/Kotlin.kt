/*
 * Sets a project up for Kotlin with Spring: it applies the Kotlin and kotlin-spring plugins,
 * configures compileKotlin, adds the Kotlin libraries at the given version plus Jackson's Kotlin
 * module, and widens the bootRun classpath on Windows only.
 */
package com.alnorex.gradle.extension

import org.gradle.api.Project
import org.gradle.internal.os.OperatingSystem
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.dependencies
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.provideDelegate
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import org.springframework.boot.gradle.tasks.run.BootRun

fun Project.kotlinGradle(kotlinVersion: String) {
    apply(plugin = "kotlin")
    apply(plugin = "kotlin-spring")

    tasks.getByName<KotlinCompile>("compileKotlin").kotlinOptions {
        jvmTarget = "1.8"
        // Strict mode makes JSR-305 nullability annotations on Java APIs affect Kotlin types.
        freeCompilerArgs = listOf("-Xjsr305=strict")
    }
    if (OperatingSystem.current().isWindows) {
        // On Windows, add the Kotlin class output to the bootRun classpath
        tasks.getByName<BootRun>("bootRun") {
            // Runs at execution time and appends to whatever classpath bootRun has by then.
            doFirst {
                classpath = classpath.plus(files("$buildDir/classes/kotlin/main"))
            }
        }
    }

    val implementation by configurations
    dependencies {
        implementation("org.jetbrains.kotlin:kotlin-stdlib-jdk8:$kotlinVersion")
        implementation("org.jetbrains.kotlin:kotlin-reflect:$kotlinVersion")
        implementation("com.fasterxml.jackson.module:jackson-module-kotlin:2.9.8")
    }
}
