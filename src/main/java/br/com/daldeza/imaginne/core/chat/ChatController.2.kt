package br.com.daldeza.imaginne.core.chat

/** Chaves aceitas para o caminho de origem. */
private val SOURCE_KEYS = listOf("file_path", "path", "file", "source", "src", "from", "old_path")

/** Chaves aceitas para o caminho de destino. */
private val DEST_KEYS = listOf("destination", "dest", "to", "new_path", "target", "target_path")
