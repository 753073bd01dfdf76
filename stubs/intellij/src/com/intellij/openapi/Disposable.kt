// Stand-in da plataforma IntelliJ: algo que libera recursos quando o Disposer o descarta.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
