package com.alnorex.gradle.extension

import org.gradle.api.Project
import org.gradle.api.plugins.WarPluginConvention
import org.gradle.api.tasks.bundling.War
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.getByName

fun Project.warGradle() {
    // Applied first, since WarPluginConvention and the war task only exist afterwards.
    apply(plugin = "war")

    configure<WarPluginConvention> {
        webAppDirName = "build/www/"
    }
    tasks.getByName<War>("war") {
        // Spring Boot, applied in a later step, disables war; enabled again once the project is evaluated.
        afterEvaluate { isEnabled = true }
        // The built archive gets the .original extension.
        extension = "original"
    }
}
