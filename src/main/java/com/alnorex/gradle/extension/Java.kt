/*
 * Applies the Java plugin to a project, picks one Java version for both source and target
 * compatibility, and on Windows changes how bootRun gets its classpath. The chosen version is the
 * running JVM's own when that is Java 11, else 1.8. On Windows a registered jar task writes the
 * resolved runtime classpath into its manifest, and every BootRun task depends on that jar. Each
 * BootRun task then swaps its classpath for the compiled classes, the resources and that jar.
 */
package com.alnorex.gradle.extension

import org.gradle.api.JavaVersion
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.tasks.bundling.Jar
import org.gradle.internal.jvm.Jvm
import org.gradle.internal.os.OperatingSystem
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.getValue
import org.gradle.kotlin.dsl.invoke
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.provideDelegate
import org.gradle.kotlin.dsl.registering
import org.gradle.kotlin.dsl.withType
import org.springframework.boot.gradle.tasks.run.BootRun

fun Project.javaGradle() {
    apply {
        plugin(JavaPlugin::class.java)
    }
    configure<JavaPluginExtension> {
        // A null version from the current JVM falls back to 1.8.
        val currentJavaVersion = Jvm.current().javaVersion ?: JavaVersion.VERSION_1_8
        // Any version other than 11, for example 17, yields 1.8.
        val javaVersion = if (currentJavaVersion.isJava11) currentJavaVersion else JavaVersion.VERSION_1_8
        sourceCompatibility = javaVersion
        targetCompatibility = javaVersion
        val isJavaVersionMatch = System.getProperty("java.specification.version") == javaVersion.toString()
        // Kotlin's assert is only checked when the JVM runs with assertions enabled, so a mismatch
        // is otherwise ignored.
        assert(isJavaVersionMatch)
    }
    if (OperatingSystem.current().isWindows) {
        // The runtime classpath goes into the manifest of a separate jar that bootRun depends on
        tasks {
            val classpathJar by registering(Jar::class) {
                dependsOn(configurations.runtimeClasspath)
                appendix = "classpath"
                // Resolving inside doFirst reads the runtime classpath when the jar runs, not
                // while the build is being configured.
                doFirst {
                    manifest {
                        val classPath = configurations.runtimeClasspath.get().files.map {
                            it.toURI().toURL().toString()
                                .replaceFirst(Regex("""/file:[/]+/"""), "/")
                                .replace(" ", "%20")
                        }.joinToString(" ")
                        attributes(mapOf("Class-Path" to classPath))
                    }
                }
            }
            withType<BootRun> {
                dependsOn(classpathJar)
                // Added once the project is evaluated, so it runs before the doFirst actions of later
                // steps, such as the Kotlin one, and does not drop what they add.
                afterEvaluate {
                    doFirst {
                        // Every dependency now reaches the JVM through the jar's manifest instead
                        // of being listed file by file.
                        classpath = files("${buildDir}/classes/java/main", "${buildDir}/resources/main", classpathJar)
                    }
                }
            }
        }
    }
}

/**
 * named fails if no "runtimeClasspath" configuration exists.
 */
val NamedDomainObjectContainer<Configuration>.runtimeClasspath: NamedDomainObjectProvider<Configuration>
    get() = named<Configuration>("runtimeClasspath")
