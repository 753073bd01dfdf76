// Stand-in da plataforma IntelliJ: pedido de diff entre dois conteúdos, com os títulos.
package com.intellij.diff.requests

import com.intellij.diff.DiffContent

class SimpleDiffRequest(
    val title: String,
    val content1: DiffContent,
    val content2: DiffContent,
    val title1: String,
    val title2: String,
)
