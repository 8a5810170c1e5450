package com.alnorex.gradle

import com.google.cloud.tools.jib.gradle.JibExtension
import com.moowork.gradle.node.NodeExtension
import com.moowork.gradle.node.npm.NpmTask
import io.spring.gradle.dependencymanagement.dsl.DependencyManagementExtension
import org.gradle.api.JavaVersion
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.plugins.WarPluginConvention
import org.gradle.api.tasks.bundling.War
import org.gradle.api.tasks.testing.Test as TestTask
import org.gradle.api.tasks.wrapper.Wrapper
import org.gradle.internal.os.OperatingSystem
import org.gradle.kotlin.dsl.getByName
import org.gradle.kotlin.dsl.the
import org.gradle.plugins.ide.idea.GenerateIdeaModule
import org.gradle.standin.gradleProject
import org.gradle.standin.runTasks
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.sonarqube.gradle.SonarQubeTask
import org.springframework.boot.gradle.tasks.bundling.BootWar
import org.springframework.boot.gradle.tasks.run.BootRun
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.system.exitProcess

class JhipsterPluginTest {
    /**
     * JUnit gives each test method a fresh directory, so tests that use the same project name
     * never share build output.
     */
    @TempDir
    lateinit var dir: File

    /** The example application under [name], with `-P` [properties], evaluated as the `gradle` stand-in does. */
    private fun project(vararg properties: String, name: String = "example"): Project {
        // Each name gets its own directory, which lets one test, such as the profiles test,
        // evaluate several projects side by side.
        val projectDir = File(dir, name)
        // Only these four entries of the example folder are copied, resolved against the working
        // directory. copyRecursively without overwrite throws when a target file already exists,
        // so each name is used once per test.
        listOf("build.gradle", "package.json", "webpack", "src").forEach { File("example", it).copyRecursively(File(projectDir, it)) }
        // Each argument is split at its first '=': "mainClass=a.b.Main" maps mainClass to
        // a.b.Main, and a bare "prod" maps prod to an empty string, as -Pprod would.
        return gradleProject(projectDir, properties.associate { it.substringBefore('=') to it.substringAfter('=', "") })
    }

    /**
     * Resolves only the task's real dependencies; mustRunAfter ordering is not part of them, so
     * tests read that separately.
     */
    private fun Project.dependencyNames(name: String) = tasks.getByName(name).let { task ->
        task.taskDependencies.getDependencies(task).map { it.name }
    }

    /** Runs [mainClass] in a child JVM with [env] added to the environment; returns its output. */
    private fun childJvm(env: Map<String, String>, mainClass: String, vararg args: String): String {
        // Lets classpath code in the child reflect into these java.base packages, which a modular
        // JDK otherwise refuses.
        val opens = listOf("java.lang", "java.util", "java.lang.invoke").flatMap { listOf("--add-opens", "java.base/$it=ALL-UNNAMED") }
        val command = listOf("java") + opens + listOf("-cp", System.getProperty("java.class.path"), mainClass) + args
        // The env entries are added to the inherited environment, and stderr is merged into the
        // returned text, so errors show up in assertion messages.
        val process = ProcessBuilder(command).redirectErrorStream(true).apply { environment().putAll(env) }.start()
        // The output is read to its end before waitFor, so the child cannot block on a full pipe;
        // the exit code is ignored, and tests judge only by output or files.
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    @Test
    fun `the plugin id sets up the repositories, default task, wrapper, maven and java`() {
        val project = project()
        assertEquals(listOf("bootrun"), project.defaultTasks)
        // The cast requires every repository to be a Maven one; the check needs both a local file:
        // repository and the plugin portal among them.
        val urls = project.repositories.map { (it as MavenArtifactRepository).url.toString() }
        assertTrue(urls.any { it.startsWith("file:") } && urls.any { it.contains("plugins.gradle.org") }, urls.toString())
        assertEquals("5.2.1", project.tasks.getByName<Wrapper>("wrapper").gradleVersion)
        assertTrue(project.tasks.names.contains("install"))
        assertEquals(JavaVersion.VERSION_1_8, project.the<JavaPluginExtension>().targetCompatibility)
    }

    @Test
    fun `on Windows bootRun runs the classes, the Kotlin classes and the classpath jar`() {
        // JAVA_TOOL_OPTIONS sets os.name in the child before anything starts, so
        // OperatingSystem.current() reports Windows there and main prints bootRun's classpath.
        val output = childJvm(mapOf("JAVA_TOOL_OPTIONS" to "-Dos.name=Windows"), "com.alnorex.gradle.JhipsterPluginTestKt", project().projectDir.path)
        // The jar name follows from the project name example and the version 0.0.1-SNAPSHOT; each
        // entry must appear under build/.
        for (entry in listOf("classes/java/main", "resources/main", "classes/kotlin/main", "libs/example-classpath-0.0.1-SNAPSHOT.jar")) {
            assertTrue(output.contains("build/$entry"), output)
        }
    }

    @Test
    fun `the idea module excludes node_modules`() {
        val project = project()
        val module = project.tasks.getByName<GenerateIdeaModule>("ideaModule").module
        assertTrue(module.excludeDirs.contains(project.file("node_modules")), module.excludeDirs.toString())
    }

    @Test
    fun `the war task stays enabled beside Spring Boot and packs build www with the original extension`() {
        val project = project()
        val war = project.tasks.getByName<War>("war")
        // enabled is read after gradleProject's evaluate(), which has already run the
        // afterEvaluate action that turns war back on.
        assertTrue(war.enabled)
        assertEquals("original", war.archiveExtension.get())
        assertEquals(project.file("build/www"), project.the<WarPluginConvention>().webAppDir)
    }

    @Test
    fun `the main class is the mainClass property, else the group and the project name in PascalCase`() {
        // Worked case: splitting "jhipster-sample_app one" on '-', '_' and ' ' gives jhipster,
        // sample, app and one, which become JhipsterSampleAppOne; App is appended and the group
        // com.example is put in front.
        assertEquals("com.example.JhipsterSampleAppOneApp", project(name = "jhipster-sample_app one").tasks.getByName<BootWar>("bootWar").mainClassName)
        // A mainClass property replaces the derived name entirely.
        assertEquals("a.b.Main", project("mainClass=a.b.Main").tasks.getByName<BootWar>("bootWar").mainClassName)
    }

    @Test
    fun `spring imports the boms and orders stage, cleanResources and bootBuildInfo`() {
        val project = project()
        val versions = project.the<DependencyManagementExtension>().managedVersions
        // Kotlin from the Boot BOM with its version overridden; the JHipster BOM, imported later, manages its own.
        assertEquals("1.3.21", versions["org.jetbrains.kotlin:kotlin-stdlib"])
        assertEquals("2.1.1", versions["io.github.jhipster:jhipster-framework"])
        assertEquals(listOf("bootWar"), project.dependencyNames("stage"))
        assertTrue(project.dependencyNames("processResources").containsAll(listOf("cleanResources", "bootBuildInfo")))
        val bootBuildInfo = project.tasks.getByName("bootBuildInfo")
        // Read from mustRunAfter: bootBuildInfo is ordered after cleanResources without depending
        // on it.
        assertEquals(listOf("cleanResources"), bootBuildInfo.mustRunAfter.getDependencies(bootBuildInfo).map(Task::getName))
    }

    @Test
    fun `the profiles fill application yml, prod ignoring tls and dev ignoring swagger`() {
        // Each pair holds the -P flags and the expected active line. Without prod, tls stays and
        // swagger is dropped; with prod, tls is dropped while no-liquibase and swagger stay.
        for ((properties, active) in listOf(arrayOf("tls", "swagger") to "dev, tls", arrayOf("prod", "tls", "swagger", "no-liquibase") to "no-liquibase, prod, swagger")) {
            // Joining the flags gives each case its own directory, such as tls-swagger.
            val project = project(*properties, name = properties.joinToString("-"))
            // processResources writes the filtered application.yml that the assertion then reads.
            runTasks(project, listOf("processResources"))
            assertTrue(project.file("build/resources/main/config/application.yml").readText().contains("active: $active"), active)
        }
    }

    @Test
    fun `cucumber tests run only in cucumberTest, which check runs and cucumberTestReport reports`() {
        val project = project()
        // test leaves out the CucumberTest pattern and cucumberTest includes exactly that pattern,
        // so each such class runs in one task only.
        assertTrue(project.tasks.getByName<TestTask>("test").excludes.contains("**/CucumberTest*"))
        assertEquals(setOf("**/CucumberTest*"), project.tasks.getByName<TestTask>("cucumberTest").includes)
        assertTrue(project.dependencyNames("check").containsAll(listOf("test", "cucumberTest")))
        assertTrue(project.dependencyNames("cucumberTestReport").contains("cucumberTest"))
    }

    @Test
    fun `jib builds its image after copying www into static`() {
        val project = project()
        val jib = project.the<JibExtension>()
        assertEquals("openjdk:8-jre-alpine", jib.from.image)
        assertEquals("colokey:latest", jib.to.image)
        assertEquals(listOf("sh", "-c", "chmod +x /entrypoint.sh && sync && /entrypoint.sh"), jib.container.entrypoint)
        // The image is assembled only after copyWwwIntoStatic has put the web assets in place.
        assertEquals(listOf("copyWwwIntoStatic"), project.dependencyNames("jibDockerBuild"))
    }

    @Test
    fun `sonar takes its server and token only from variables that are set`() {
        // SONAR_TOKEN is set but empty, so it must not yield sonar.login, while the non-empty host
        // URL must reach the printed properties.
        val output = childJvm(mapOf("SONAR_HOST_URL" to "http://sonar.test:9000", "SONAR_TOKEN" to ""),
            "com.alnorex.gradle.JhipsterPluginTestKt", project().projectDir.path)
        assertTrue(output.contains("sonar.host.url=http://sonar.test:9000"), output)
        assertFalse(output.contains("sonar.login"), output)
    }

    @Test
    fun `stage keeps node_modules and the jars, unless run on Heroku, where other tasks keep them too`() {
        val projectDir = project().projectDir
        val standIn = "org.gradle.standin.GradleCommandKt"
        // The three runs share one project directory, so each step sees what the one before left
        // behind. Without DYNO, stage keeps both the .original archive and the repackaged .war,
        // and leaves node_modules.
        childJvm(emptyMap(), standIn, "-p", projectDir.path, "stage")
        assertEquals(listOf("example-0.0.1-SNAPSHOT.original", "example-0.0.1-SNAPSHOT.war"), File(projectDir, "build/libs").list()!!.sorted())
        assertTrue(File(projectDir, "node_modules").exists())
        // With DYNO set, as on Heroku, a task other than stage still leaves node_modules in place,
        // so node_modules exists for the last run to remove.
        childJvm(mapOf("DYNO" to "web.1"), standIn, "-p", projectDir.path, "war")
        assertTrue(File(projectDir, "node_modules").exists())
        // Under DYNO, stage leaves only the .war in build/libs and deletes node_modules.
        childJvm(mapOf("DYNO" to "web.1"), standIn, "-p", projectDir.path, "stage")
        assertEquals(listOf("example-0.0.1-SNAPSHOT.war"), File(projectDir, "build/libs").list()!!.toList())
        assertFalse(File(projectDir, "node_modules").exists())
    }

    @Test
    fun `kotlin compiles for 1_8 with strict jsr305 and brings its libraries`() {
        val project = project()
        val options = project.tasks.getByName<KotlinCompile>("compileKotlin").kotlinOptions
        assertEquals("1.8", options.jvmTarget)
        assertEquals(listOf("-Xjsr305=strict"), options.freeCompilerArgs)
        // The order of these implementation dependencies is part of the check.
        assertEquals(listOf("kotlin-stdlib-jdk8", "kotlin-reflect", "jackson-module-kotlin"),
            project.configurations.getByName("implementation").dependencies.map { it.name })
    }

    @Test
    fun `node builds the dev webpack unless prod, and pins its versions only with nodeInstall`() {
        val dev = project()
        assertEquals(listOf("run", "webpack:build"), dev.tasks.getByName<NpmTask>("webpackBuildDev").args)
        assertTrue(dev.dependencyNames("processResources").contains("webpackBuildDev"))
        // Without prod, no webpack task exists; without nodeInstall, node is not downloaded.
        assertFalse(dev.tasks.names.contains("webpack") || dev.the<NodeExtension>().download)
        // prod switches to webpack:prod and puts webpack_test before test; nodeInstall turns on
        // the download with pinned versions.
        val prod = project("prod", "nodeInstall", name = "prod")
        assertEquals(listOf("run", "webpack:prod"), prod.tasks.getByName<NpmTask>("webpack").args)
        assertTrue(prod.dependencyNames("processResources").contains("webpack"))
        assertTrue(prod.dependencyNames("test").contains("webpack_test"))
        assertFalse(prod.tasks.names.contains("webpackBuildDev"))
        val node = prod.the<NodeExtension>()
        // Compared as one list, so a failure shows all four values together.
        assertEquals(listOf("10.15.0", "6.4.1", "1.13.0", true), listOf(node.version, node.npmVersion, node.yarnVersion, node.download))
    }

    @Test
    fun `copyIntoStatic runs after the dev webpack build and the filtered resources, before bootJar`() {
        val project = project()
        // Running copyIntoStatic also runs its dependencies, the dev webpack build and the
        // resource processing, so both of their outputs exist afterwards.
        runTasks(project, listOf("copyIntoStatic"))
        assertTrue(project.file("build/resources/main/static/index.html").readText().contains("(dev)"))
        val yml = project.file("build/resources/main/config/application.yml").readText()
        // The filtered yml must contain the project version and the dev profile.
        assertTrue(yml.contains("version: 0.0.1-SNAPSHOT") && yml.contains("active: dev"), yml)
        val bootJar = project.tasks.getByName("bootJar")
        // bootJar is only ordered after copyIntoStatic through mustRunAfter; it does not depend on
        // it.
        assertEquals(listOf("copyIntoStatic"), bootJar.mustRunAfter.getDependencies(bootJar).map(Task::getName))
    }

    @Test
    fun `a Task1 task prints its line`() {
        val project = project()
        val out = System.out
        val buffer = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
        // System.out is restored in finally, so a failing task cannot leave later tests writing
        // into the buffer.
        try { runTasks(project, listOf("task2")) } finally { System.setOut(out) }
        assertTrue(buffer.toString().contains("Task2 running"))
    }
}

/** Run in a child JVM with the environment under test: prints bootRun's classpath on Windows, then the scanner's settings. */
fun main(args: Array<String>) {
    // exitProcess in finally ends the child with status 0 in every case, and an exception from the
    // try is not printed, because the JVM exits before it propagates.
    try {
        // args[0] is the project directory that childJvm passes; no -P properties are set here.
        val project = gradleProject(File(args[0]))
        // True when the test sets os.name to Windows through JAVA_TOOL_OPTIONS, or on a Windows
        // host.
        if (OperatingSystem.current().isWindows) project.tasks.getByName<BootRun>("bootRun").run {
            actions.dropLast(1).forEach { it.execute(this) } // its doFirst actions, without starting the application
            // The classpath is read after those actions, so it shows what they added, such as the
            // classpath jar.
            println(classpath.files)
        }
        // Printed as a map, so the tests find each setting as key=value text.
        println(project.tasks.getByName<SonarQubeTask>("sonarqube").properties)
    } finally {
        exitProcess(0)
    }
}
