// Stand-in da plataforma IntelliJ: tarefa que o host roda depois de abrir o projeto.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
