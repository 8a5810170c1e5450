// Stand-in for the `gradle` command, which no registry here serves: Gradle 6.9.4's own runtime
// (ProjectBuilder and its task graph) builds one root project and runs the tasks asked for.
// stubs/gradle starts it.
package org.gradle.standin

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.options.OptionReader
import org.gradle.execution.commandline.CommandLineTaskConfigurer
import org.gradle.execution.taskgraph.TaskExecutionGraphInternal
import org.gradle.internal.logging.LoggingManagerInternal
import org.gradle.internal.operations.BuildOperationContext
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationExecutor
import org.gradle.internal.operations.RunnableBuildOperation
import org.gradle.internal.work.WorkerLeaseService
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.util.NameMatcher
import java.io.File
import kotlin.system.exitProcess

/** A root project for [dir] with [properties] as `-P` gives them, after Gradle's own plugins and build.gradle. */
fun gradleProject(dir: File, properties: Map<String, String> = emptyMap()): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
        .withGradleUserHomeDir(File(System.getProperty("user.home"), ".gradle-standin")).build()
    properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
    project.pluginManager.apply("org.gradle.wrapper")
    project.pluginManager.apply("org.gradle.help-tasks")
    (project as ProjectInternal).evaluate() // applies build.gradle, then the afterEvaluate actions
    return project
}

/** Runs the named tasks, or the default ones, with their dependencies through Gradle's task graph. */
fun runTasks(project: Project, names: List<String>) {
    val tasks = mutableListOf<Task>()
    var rest = names.ifEmpty { project.defaultTasks }
    while (rest.isNotEmpty()) { // each task name, then its options such as --all
        val task = project.tasks.getByName(NameMatcher().find(rest[0], project.tasks.names) ?: rest[0])
        rest = CommandLineTaskConfigurer(OptionReader()).configureTasks(listOf(task), rest.drop(1))
        tasks += task
    }
    val services = (project.gradle as GradleInternal).services
    val graph = project.gradle.taskGraph as TaskExecutionGraphInternal
    graph.beforeTask { println("> Task $path") }
    graph.addEntryTasks(tasks)
    graph.populate()
    val failures = mutableListOf<Throwable>()
    val lease = services.get(WorkerLeaseService::class.java)
    services.get(BuildOperationExecutor::class.java).run(object : RunnableBuildOperation {
        override fun run(context: BuildOperationContext) =
            lease.withoutLocks(lease.currentProjectLocks) { graph.execute(failures) }

        override fun description() = BuildOperationDescriptor.displayName("run tasks")
    })
    failures.firstOrNull()?.let { throw it }
}

fun main(args: Array<String>) {
    var dir = File(".")
    val properties = mutableMapOf<String, String>()
    val names = mutableListOf<String>()
    val arguments = args.iterator()
    for (arg in arguments) when {
        arg == "-p" -> dir = File(arguments.next())
        arg.startsWith("-P") -> arg.drop(2).split("=", limit = 2).let { properties[it[0]] = it.getOrElse(1) { "" } }
        else -> names += arg
    }
    try {
        val project = gradleProject(dir.canonicalFile, properties)
        // Task output that goes through Gradle's logging, such as the reports of `tasks` or `dependencies`
        (project as ProjectInternal).services.getFactory(LoggingManagerInternal::class.java).create()!!
            .apply { attachSystemOutAndErr(); start() }
        runTasks(project, names)
        println("BUILD SUCCESSFUL")
        exitProcess(0)
    } catch (failure: Throwable) {
        println("BUILD FAILED")
        generateSequence(failure) { it.cause }.forEach { println("> ${it.message}") }
        exitProcess(1)
    }
}
