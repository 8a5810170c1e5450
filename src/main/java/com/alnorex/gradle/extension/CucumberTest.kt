/*
 * Moves CucumberTest classes out of the standard test task into a separate cucumberTest task,
 * makes check depend on it, and adds a cucumberTestReport task for its HTML report.
 */
package com.alnorex.gradle.extension

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test
import org.gradle.api.tasks.testing.TestReport
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.task

fun Project.cucumberTest() {
    tasks.getByName<Test>("test") {
        exclude(listOf("**/CucumberTest*"))
        // HTML is turned off on both test tasks, so cucumberTestReport alone writes HTML, into
        // build/reports/tests.
        reports.html.isEnabled = false
    }

    val cucumberTest = task<Test>("cucumberTest") {
        description = "Execute cucumber BDD tests."
        group = "verification"
        include(listOf("**/CucumberTest*"))
        reports.html.isEnabled = false
    }

    tasks.getByName<DefaultTask>("check") {
        dependsOn(cucumberTest)
    }

    /* HTML report for the cucumber tests */
    task<TestReport>("cucumberTestReport") {
        destinationDir = file("$buildDir/reports/tests")
        reportOn(cucumberTest)
    }
}
