// Stand-in da plataforma IntelliJ: aviso de troca do tema (look and feel) da IDE.
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

fun interface LafManagerListener {
    fun lookAndFeelChanged()

    companion object {
        @JvmField
        val TOPIC = Topic<LafManagerListener>("troca de tema")
    }
}
