package com.alnorex.gradle.extension

import org.gradle.api.Project
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.withType
import org.gradle.plugins.ide.idea.GenerateIdeaModule

fun Project.ideaGradle() {
    apply(plugin = "idea")
    tasks.withType<GenerateIdeaModule> {
        module.apply {
            // Keeps node_modules out of the IDEA module's indexed sources.
            // Set, not added to: until set, excludeDirs returns a new set on each read.
            excludeDirs = excludeDirs + files("node_modules")
        }
    }
}
