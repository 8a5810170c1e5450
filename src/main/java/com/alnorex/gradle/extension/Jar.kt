/*
 * Defines an empty jar setup hook that changes nothing.
 */
package com.alnorex.gradle.extension

import org.gradle.api.Project

fun Project.jarGradle() {
}
