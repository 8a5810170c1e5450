/*
 * Turns a project into a Spring Boot build: it applies the dependency-management and Boot plugins,
 * imports the Spring Boot and jhipster BOMs, and wires the resource and war tasks. One main class
 * name is worked out first and shared by showMainClass, bootWar and the springBoot extension.
 * Profile checks gather the active Spring profiles, and processResources writes them into
 * application.yml.
 */
package com.alnorex.gradle.extension

import com.alnorex.gradle.toPascalCase
import io.spring.gradle.dependencymanagement.dsl.DependencyManagementExtension
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.tasks.Delete
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.provideDelegate
import org.gradle.kotlin.dsl.task
import org.gradle.kotlin.dsl.the
import org.gradle.language.jvm.tasks.ProcessResources
import org.springframework.boot.gradle.dsl.SpringBootExtension
import org.springframework.boot.gradle.plugin.SpringBootPlugin
import org.springframework.boot.gradle.tasks.bundling.BootWar
import org.springframework.boot.gradle.tasks.run.BootRun

fun Project.springGradle(kotlinVersion: String, jhipsterVersion: String) {
    val mainClass: String? by project
    // Without a "mainClass" property, fall back to <group>.<RootName>App
    val className = mainClass ?: "${rootProject.group}.${rootProject.name.toPascalCase()}App"

    task("showMainClass") {
        doLast {
            println(className)
        }
    }

    // The plugins must be applied first, because the extension lookup and the bootRun and bootWar
    // lookups below need what they register.
    apply(plugin = "io.spring.dependency-management")
    apply(plugin = "org.springframework.boot")

    the<DependencyManagementExtension>().apply {
        imports {
            mavenBom(SpringBootPlugin.BOM_COORDINATES) {
                // Overrides the kotlin.version property of the Boot BOM, so managed Kotlin
                // artifacts follow the given kotlinVersion.
                bomProperty("kotlin.version", kotlinVersion)
            }

            mavenBom("io.github.jhipster:jhipster-dependencies:$jhipsterVersion")
        }
    }

    springProfile(className)

    tasks.getByName<BootRun>("bootRun") {
        args = emptyList()
    }
    val bootWar = tasks.findByName("bootWar")?.apply {
        (this as BootWar).mainClassName = className
    }

    tasks.create("stage") {
        dependsOn(bootWar)
    }
    task<Delete>("cleanResources") {
        delete("build/resources")
    }
    tasks.getByName("bootWar") {
        dependsOn("war")
    }
    tasks.getByName("compileJava") {
        dependsOn("processResources")
    }
    tasks.getByName("processResources") {
        dependsOn("cleanResources", "bootBuildInfo")
    }
    // bootBuildInfo writes into build/resources by default, so it has to run after cleanResources
    // or its output would be deleted.
    tasks.getByName("bootBuildInfo") {
        mustRunAfter("cleanResources")
    }
}

private fun Project.springProfile(className: String) {
    // Order follows the checks, so prod plus swagger gives "prod, swagger", and no flags give
    // "dev".
    val profiles = mutableListOf<String>()

    ifProfile("no-liquibase") {
        profiles += "no-liquibase"
    }

    ifProfile("prod") {
        profiles += "prod"

        ifProfile("swagger") {
            profiles += "swagger"
        }

        springBootConfig {
            buildInfo()
            mainClassName = className
        }
    }

    unlessProfile("prod") {
        profiles += "dev"

        ifProfile("tls") {
            profiles += "tls"
        }

        springBootConfig {
            buildInfo {
                properties {
                    // Leaving the build time out keeps dev build-info output the same from one
                    // build to the next.
                    time = null
                }
            }

            mainClassName = className
        }
    }

    // Fill the version and active profile placeholders in application.yml
    tasks.getByName<ProcessResources>("processResources") {
        filesMatching("**/application.yml") {
            filter(Transformer<String, String> { it.replace("#project.version#", version.toString()) })
            // With profiles ["dev", "tls"], the placeholder becomes "dev, tls".
            filter(Transformer<String, String> { it.replace("#spring.profiles.active#", profiles.joinToString(", ")) })
        }
    }
}

fun Project.springBootConfig(configure: SpringBootExtension.() -> Unit) =
        extensions.configure("springBoot", configure)
