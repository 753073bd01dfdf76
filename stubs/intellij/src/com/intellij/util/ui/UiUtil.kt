// Stand-in da plataforma IntelliJ: cores, fontes e bordas da interface, do look and feel do Swing.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Font
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object UIUtil {
    @JvmStatic fun getPanelBackground(): Color = UIManager.getColor("Panel.background") ?: Color(0xEEEEEE)
    @JvmStatic fun getLabelForeground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
    @JvmStatic fun getContextHelpForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
    @JvmStatic fun getLabelFont(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 12)
}

object JBUI {
    object Borders {
        /**
         * No HiDPI scaling here, while IntelliJ's JBUI borders scale the insets by the UI scale
         * factor.
         */
        @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): Border = EmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
    }

    object CurrentTheme {
        object Link {
            object Foreground {
                val ENABLED: Color get() = UIManager.getColor("Component.linkColor") ?: Color(0x2470B3)
            }
        }

        object ContextHelp {
            val FOREGROUND: Color get() = UIUtil.getContextHelpForeground()
        }
    }
}
