// Stand-in da plataforma IntelliJ: o idioma da interface é o da JVM.
package com.intellij

import java.util.Locale

open class DynamicBundle {
    companion object {
        @JvmStatic
        fun getLocale(): Locale = Locale.getDefault()
    }
}
