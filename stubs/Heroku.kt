// Stand-in for Heroku's Gradle plugin (id com.heroku.sdk.heroku-gradle), which no registry here serves
// and which deploys to a hosted service: it only holds the `heroku` extension's settings.
package com.heroku.sdk.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

open class HerokuPluginExtension {
    var appName: String? = null
    var buildpacks: List<String> = emptyList()
}

class HerokuPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("heroku", HerokuPluginExtension::class.java)
    }
}
