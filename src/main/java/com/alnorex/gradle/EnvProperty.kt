/*
 * Holds an environment variable's name and reads its value once, on first access.
 */
package com.alnorex.gradle

data class EnvProperty(val envVariable: String, val name: String = "") {
    val value: String? by lazy { System.getenv(envVariable) }
    fun isEmptyOrNull(): Boolean = value.isNullOrEmpty()
}
