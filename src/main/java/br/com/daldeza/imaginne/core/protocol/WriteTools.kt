/*
 * Classifies tool names by exact, case-sensitive lookup in two fixed sets; a name in neither set
 * counts as neither a write nor a file change.
 */
package br.com.daldeza.imaginne.core.protocol

/** Tool names that write files, and those that otherwise change files (delete, move, rename). */
object WriteTools {
    private val WRITE = setOf(
        "Edit", "edit", "MultiEdit", "multi_edit",
        "Write", "write", "Create", "create",
        "write_file", "create_file", "Append", "append",
    )
    private val MUTATE = setOf(
        "Delete", "delete", "delete_file",
        "Move", "move", "move_file",
        "Rename", "rename",
    )

    fun isWrite(tool: String): Boolean = WRITE.contains(tool)
    /**
     * Every write name also counts as touching a file.
     */
    fun touchesFile(tool: String): Boolean = WRITE.contains(tool) || MUTATE.contains(tool)
}
