package com.alnorex.gradle.extension

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * Grouped under com.alnorex.gradle in the task list; the action only prints a line.
 */
open class Task1 : DefaultTask() {
    init {
        group = "com.alnorex.gradle"
        description = "task 2"
    }

    @TaskAction
    fun run() {
        println("Task2 running")
    }
}
