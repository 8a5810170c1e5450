/*
 * Applies the node-gradle plugin, adds a Copy task from build/www into
 * build/resources/main/static, and registers npm tasks that run webpack scripts, choosing the
 * production or dev set through the "prod" profile blocks.
 */
package com.alnorex.gradle.extension

import com.moowork.gradle.node.NodeExtension
import com.moowork.gradle.node.npm.NpmTask
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileTree
import org.gradle.api.tasks.Copy
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.task

/**
 * Applies the node plugin and registers the webpack build tasks.
 */
fun Project.nodeGradle(nodeVersion: String, npmVersion: String, yarnVersion: String) {
  apply(plugin = "com.github.node-gradle.node")
  task<Copy>("copyIntoStatic") {
    from("build/www/")
    into("build/resources/main/static")
  }
  ifProfile("nodeInstall") {
    configure<NodeExtension> {
      version = nodeVersion
      this.npmVersion = npmVersion
      this.yarnVersion = yarnVersion
      // Makes the plugin download the given node, npm and yarn versions.
      download = true
    }
  }

  ifProfile("prod") {
    task<NpmTask>("webpack_test") {
      dependsOn("npm_install")
      setArgs(listOf("run", "webpack:test"))
    }
    task<NpmTask>("webpack") {
      dependsOn("npm_install")
      setArgs(listOf("run", "webpack:prod"))
    }
    // Running tests therefore first runs the webpack:test script.
    tasks.getByName("test") {
      dependsOn("webpack_test")
    }
  }
  unlessProfile("prod") {
    task<NpmTask>("webpackBuildDev") {
      // Declared inputs and outputs let Gradle skip this task when up to date; excluding
      // webpack.prod.js keeps edits to it from rerunning the dev build.
      inputs.files(fileTree("src/main/webapp/"))
      val webpackDevFiles: ConfigurableFileTree = fileTree("webpack/")
      webpackDevFiles.exclude("webpack.prod.js")
      inputs.files(webpackDevFiles)
      outputs.files(fileTree("build/www/"))
      dependsOn("npmInstall")
      setArgs(listOf("run", "webpack:build"))
    }
  }
}
