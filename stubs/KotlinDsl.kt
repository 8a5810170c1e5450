// Stand-in for Gradle's Kotlin DSL (org.gradle.kotlin.dsl), which no registry here serves: only the
// members this plugin calls, each done on the plain Gradle API.
package org.gradle.kotlin.dsl

import org.gradle.api.DomainObjectCollection
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.Dependency
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

fun Project.apply(plugin: String) = apply(mapOf("plugin" to plugin))

inline fun <reified T : Plugin<*>> Project.apply() = pluginManager.apply(T::class.java)

/** An extension of type T, or a convention object such as WarPluginConvention. */
inline fun <reified T : Any> Project.the(): T =
    convention.findPlugin(T::class.java) ?: extensions.getByType(T::class.java)

inline fun <reified T : Any> Project.configure(configuration: T.() -> Unit) = the<T>().configuration()

inline fun <reified T : Any> NamedDomainObjectCollection<in T>.getByName(name: String): T = getByName(name) as T

inline fun <reified T : Any> NamedDomainObjectCollection<in T>.getByName(name: String, configure: T.() -> Unit): T =
    getByName<T>(name).apply(configure)

inline fun <reified T : Task> Project.task(name: String, noinline configuration: T.() -> Unit): T =
    tasks.create(name, T::class.java, configuration)

inline fun <reified S : Any> DomainObjectCollection<in S>.withType(noinline configuration: S.() -> Unit) =
    withType(S::class.java, configuration)

inline fun <reified T : Any> NamedDomainObjectCollection<T>.named(name: String): NamedDomainObjectProvider<T> =
    named(name, T::class.java)

operator fun TaskContainer.invoke(configuration: TaskContainer.() -> Unit): TaskContainer = apply(configuration)

class TaskRegistration<T : Task>(val tasks: TaskContainer, val type: KClass<T>, val configuration: T.() -> Unit)

fun <T : Task> TaskContainer.registering(type: KClass<T>, configuration: T.() -> Unit) =
    TaskRegistration(this, type, configuration)

/** Registers the task under the name of the property it is delegated to. */
operator fun <T : Task> TaskRegistration<T>.provideDelegate(thisRef: Any?, property: KProperty<*>): TaskProvider<T> =
    tasks.register(property.name, type.java, configuration)

operator fun <T : Task> TaskProvider<T>.getValue(thisRef: Any?, property: KProperty<*>): TaskProvider<T> = this

class ExistingDelegate<T>(val value: T) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
}

/** `val implementation by configurations`: the element named after the property. */
operator fun <T : Any> NamedDomainObjectContainer<T>.provideDelegate(thisRef: Any?, property: KProperty<*>) =
    ExistingDelegate(getByName(property.name))

class ProjectPropertyDelegate(val project: Project) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T = project.findProperty(property.name) as T
}

/** `val x: String? by project`: the project property named after the property, or null. */
operator fun Project.provideDelegate(thisRef: Any?, property: KProperty<*>) = ProjectPropertyDelegate(this)

fun Project.repositories(configuration: RepositoryHandler.() -> Unit) = repositories.configuration()

class DependencyHandlerScope(private val handler: DependencyHandler) {
    operator fun Configuration.invoke(dependencyNotation: Any): Dependency? = handler.add(name, dependencyNotation)
}

fun Project.dependencies(configuration: DependencyHandlerScope.() -> Unit) =
    DependencyHandlerScope(dependencies).configuration()
