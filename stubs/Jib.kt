// Stand-in for Jib's Gradle plugin, which no registry here serves. Jib builds into a Docker engine,
// and none runs here: jibDockerBuild only prints the image it would build from the `jib` extension.
package com.google.cloud.tools.jib.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction

open class ImageParameters {
    var image: String? = null
}

open class ContainerParameters {
    var entrypoint: List<String> = emptyList()
    var ports: List<String> = emptyList()
    var environment: Map<String, String> = emptyMap()
    var useCurrentTimestamp: Boolean = false
}

open class JibExtension {
    val from = ImageParameters()
    val to = ImageParameters()
    val container = ContainerParameters()

    fun from(configure: ImageParameters.() -> Unit) = from.configure()
    fun to(configure: ImageParameters.() -> Unit) = to.configure()
    fun container(configure: ContainerParameters.() -> Unit) = container.configure()
}

open class BuildDockerTask : DefaultTask() {
    @TaskAction
    fun buildDocker() {
        val jib = project.extensions.getByType(JibExtension::class.java)
        println("Image ${jib.to.image} from ${jib.from.image}: entrypoint ${jib.container.entrypoint}, " +
            "ports ${jib.container.ports}, environment ${jib.container.environment}, " +
            "current timestamp ${jib.container.useCurrentTimestamp} (stand-in: no Docker engine here)")
    }
}

class JibPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("jib", JibExtension::class.java)
        project.tasks.create("jibDockerBuild", BuildDockerTask::class.java)
    }
}
