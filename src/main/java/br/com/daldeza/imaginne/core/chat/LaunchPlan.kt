/*
 * Models the engine launch outcome as a closed choice: ready with a launcher, or unavailable with
 * a reason.
 */
package br.com.daldeza.imaginne.core.chat

import br.com.daldeza.imaginne.core.protocol.EngineLauncher

sealed class LaunchPlan {
    /**
     * When no description lines are passed, they default to an empty list.
     */
    data class Ready(
        val launcher: EngineLauncher,
        /** Linhas legíveis descrevendo o lançamento. */
        val description: List<String> = emptyList(),
    ) : LaunchPlan()

    /** Motor indisponível: [reason] e, opcionalmente, [detail]. */
    data class Unavailable(val reason: String, val detail: String = "") : LaunchPlan()
}
