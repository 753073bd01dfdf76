// Stand-in da plataforma IntelliJ: cores do tema, lidas do look and feel do Swing.
package com.intellij.ui

import com.intellij.util.ui.UIUtil
import java.awt.Color
import javax.swing.UIManager

object JBColor {
    /** Tema claro: fundo do painel com luminância acima da metade. */
    @JvmStatic
    fun isBright(): Boolean = UIUtil.getPanelBackground().let { 0.299 * it.red + 0.587 * it.green + 0.114 * it.blue } > 127

    @JvmStatic
    fun border(): Color = UIManager.getColor("Separator.foreground") ?: Color.GRAY
}

object ColorUtil {
    /** Multiplica cada canal por [factor], limitado a 0..255. */
    @JvmStatic
    fun shift(c: Color, factor: Double): Color {
        fun ch(v: Int) = (v * factor).toInt().coerceIn(0, 255)
        return Color(ch(c.red), ch(c.green), ch(c.blue), c.alpha)
    }
}
