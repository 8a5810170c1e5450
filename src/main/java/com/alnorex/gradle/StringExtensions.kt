package com.alnorex.gradle

/** "my-app", "my_app" and "my app" give "MyApp". */
fun String.toPascalCase(): String =
    split('-', '_', ' ').filter { it.isNotEmpty() }.joinToString("") { it.replaceFirstChar(Char::uppercaseChar) }
