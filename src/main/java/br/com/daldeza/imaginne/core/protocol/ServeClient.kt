/*
 * Drives an engine child process over newline-delimited JSON on its stdin and stdout. request
 * writes a line with a fresh id and registers a Pending future, while a per-connection reader
 * thread parses each stdout line and either completes the matching future or passes events to
 * listeners. Reader, timer and shutdown paths compare their connection against the volatile conn
 * field by identity, so output from a replaced process is dropped. When stdout closes
 * unexpectedly, every pending future of that process fails and reconnection is scheduled with
 * linearly growing delays up to the configured attempt limit. One daemon scheduler thread runs
 * request timeouts, reconnect attempts and stop escalation, and close shuts it down last.
 */
package br.com.daldeza.imaginne.core.protocol

import br.com.daldeza.imaginne.core.json.Json
import br.com.daldeza.imaginne.core.json.obj
import br.com.daldeza.imaginne.core.json.str

import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Cliente JSONL do engine via stdin/stdout do processo lançado pelo [EngineLauncher].
 *
 * - writes serializados por conexão; uma resposta `response` por id; erros preservam `error.code`;
 * - `event` roteado por name/session; eventos sem ouvinte são ignorados;
 * - timeout por método ([timeoutFor]);
 * - reconexão com espera crescente; a queda do processo rejeita todas as pendentes.
 */
class ServeClient(
    private val launcher: EngineLauncher,
    private val log: (String) -> Unit = {},
    private val config: ServeClientConfig = ServeClientConfig(),
) : AutoCloseable {

    /** Ouvinte de ciclo de vida. Notificado fora dos locks. */
    interface Listener {
        fun onConnected() {}
        /**
         * O processo caiu. [reason]: motivo curto. [willReconnect]: o cliente tentará resubir sozinho.
         */
        fun onDisconnected(reason: String, willReconnect: Boolean) {}
        /** Desistiu de resubir. */
        fun onGaveUp(reason: String) {}
        /** Todo evento recebido, com ou sem `session_id`. */
        fun onEvent(event: ServeEvent) {}
    }

    // One daemon thread serves timeouts, reconnects and stop escalation, so these tasks run one at
    // a time and never keep the JVM alive.
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "imaginne-serve-timer").apply { isDaemon = true }
    }

    // Copy-on-write lists let notification loops iterate without locks while listeners are added
    // or removed concurrently.
    private val listeners = CopyOnWriteArrayList<Listener>()
    // Callbacks keyed by session_id; a session's list stays in the map, possibly empty, after its
    // last callback is removed.
    private val sessionListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(ServeEvent) -> Unit>>()
    // In-flight requests by id. Whichever path takes the entry (response, timeout, write failure
    // or failAll) completes its future; CompletableFuture ignores any later completion.
    private val pending = ConcurrentHashMap<String, Pending>()
    // Request ids run "req-1", "req-2", … for the client's whole lifetime and are not reset on
    // restart.
    private val counter = AtomicLong()
    // Incremented for each launched process; used in thread names and log lines.
    private val generation = AtomicInteger()

    // Null while no process runs; threads compare their own Conn to it by identity to learn
    // whether they are still current.
    @Volatile
    private var conn: Conn? = null

    @Volatile
    private var disposed = false

    @Volatile
    private var reconnectTask: ScheduledFuture<*>? = null

    // Counts consecutive reconnects; restart and any response, ok or error, reset it, so the limit
    // counts crashes with no reply between them.
    @Volatile
    var reconnectAttempts: Int = 0
        private set

    // Can still read true briefly after the process exits, until the reader thread clears conn.
    val isConnected: Boolean get() = conn?.process?.isAlive == true
    val pendingCount: Int get() = pending.size
    val pid: Long? get() = conn?.process?.pid()

    fun addListener(l: Listener) {
        listeners.add(l)
    }
    fun removeListener(l: Listener) {
        listeners.remove(l)
    }

    /** Assina eventos de UMA sessão. */
    fun addSessionListener(sessionId: String, l: (ServeEvent) -> Unit): AutoCloseable {
        sessionListeners.computeIfAbsent(sessionId) { CopyOnWriteArrayList() }.add(l)
        // The handle removes only this callback; closing it a second time does nothing.
        return AutoCloseable { sessionListeners[sessionId]?.remove(l) }
    }

    /** Timeout de parede para um método. */
    fun timeoutFor(method: String): Long = config.timeoutsMs[method] ?: config.defaultTimeoutMs

    @Throws(IOException::class)
    fun start() {
        // Launching under the monitor means two concurrent calls cannot both launch; the second
        // sees conn set and returns. A launch IOException propagates and leaves conn null.
        val started = synchronized(this) {
            check(!disposed) { "cliente encerrado" }
            if (conn != null) return
            val process = launcher.launch()
            val c = Conn(process, generation.incrementAndGet())
            conn = c
            log("[serve] processo #${c.gen} iniciado (pid ${process.pid()})")
            startReader(c)
            startStderr(c)
            c
        }
        // Só avisa se a conexão não foi trocada nesse meio-tempo.
        if (conn === started) listeners.forEach { safe { it.onConnected() } }
    }

    /** Para o processo atual e sobe outro. As pendentes são rejeitadas. */
    @Throws(IOException::class)
    fun restart(reason: String) {
        // State is cleared under the lock, and pending futures and listeners run afterwards
        // outside the monitor.
        val old: Conn?
        synchronized(this) {
            check(!disposed) { "cliente encerrado" }
            cancelReconnect()
            old = conn
            conn = null
            if (old != null) {
                // Set before stopping so the old reader logs nothing on exit; it also finds conn
                // replaced and neither reconnects nor notifies.
                old.closedByUs = true
                stopProcess(old, reason)
            }
            reconnectAttempts = 0
        }
        failAll("o Imaginne está reiniciando ($reason)", old)
        listeners.forEach { safe { it.onDisconnected(reason, willReconnect = true) } }
        // If this start throws, conn stays null and no reconnect follows, because cancelReconnect
        // already ran.
        start()
    }

    /** Envia um request e retorna o future com `result` (ou falha com [ProtocolException]). */
    fun request(
        method: String,
        params: Map<String, Any?>? = null,
        timeoutMs: Long = timeoutFor(method),
        onComplete: ((Map<String, Any?>?, Throwable?) -> Unit)? = null,
    ): CompletableFuture<Map<String, Any?>> {
        val f = CompletableFuture<Map<String, Any?>>()
        // Registered before any completion so the callback also sees immediate failures; its
        // exceptions are logged and do not reach the returned future.
        onComplete?.let { cb ->
            f.whenComplete { r, e ->
                try {
                    cb(r, e)
                } catch (t: Throwable) {
                    log("[serve] callback de $method falhou: ${t.message}")
                }
            }
        }
        // conn is read once, and the later check compares against this snapshot.
        val c = conn
        if (c == null || disposed) {
            f.completeExceptionally(NotConnectedException("o Imaginne não está em execução"))
            return f
        }
        val id = "req-${counter.incrementAndGet()}"
        val p = Pending(method, f, c)
        pending[id] = p
        // If a restart or crash swapped the connection after the snapshot, failAll may already
        // have run without this entry, so it is withdrawn here.
        if (conn !== c) {
            // A conexão mudou enquanto a pendente era registrada.
            pending.remove(id)
            f.completeExceptionally(NotConnectedException("o Imaginne foi reiniciado"))
            return f
        }
        // The timer fails the future only if it still owns the entry. The log uses integer
        // seconds, so 1500 ms prints "1 s".
        p.timer = scheduler.schedule({
            if (pending.remove(id) != null) {
                log("[serve] ← $method id=$id SEM RESPOSTA em ${timeoutMs / 1000} s")
                f.completeExceptionally(RequestTimeoutException(method, timeoutMs))
            }
        }, timeoutMs, TimeUnit.MILLISECONDS)

        // linkedMapOf keeps the keys in id, type, method, params order on the wire; null params
        // are sent as an empty object.
        val line = Json.stringify(
            linkedMapOf(
                "id" to id,
                "type" to "request",
                "method" to method,
                "params" to (params ?: emptyMap<String, Any?>()),
            ),
        )
        // For session.send only the message length is logged, not its text; a message "hello"
        // gives " len=5".
        val size = if (method == "session.send") " len=${(params?.get("message") as? String)?.length ?: 0}" else ""
        log("[serve] → $method id=$id$size")
        try {
            // On a write failure only this request is failed; detecting a dead connection is left
            // to the reader thread.
            c.writeLine(line)
        } catch (e: IOException) {
            pending.remove(id)
            p.timer?.cancel(false)
            f.completeExceptionally(NotConnectedException("não foi possível escrever no Imaginne: ${e.message}"))
        }
        return f
    }

    override fun close() {
        val c: Conn?
        synchronized(this) {
            // A second close returns here, so shutdown runs once.
            if (disposed) return
            disposed = true
            cancelReconnect()
            c = conn
            conn = null
        }
        if (c != null) {
            c.closedByUs = true
            stopProcess(c, "encerrado")
        }
        failAll("cliente encerrado", c)
        // Keeps the scheduler alive long enough for stopProcess's destroy and destroyForcibly
        // tasks to fire, then shuts it down.
        scheduler.schedule(
            { scheduler.shutdown() },
            config.gracefulExitMs + config.killEscalationMs + 500,
            TimeUnit.MILLISECONDS,
        )
    }

    private fun startReader(c: Conn) {
        // Reads until EOF. Lines are handled only while this connection is current, so output from
        // a replaced process is read and discarded.
        val t = Thread({
            try {
                val reader = c.process.inputStream.bufferedReader()
                while (true) {
                    val line = reader.readLine() ?: break
                    if (conn === c) handleLine(line)
                }
            } catch (e: IOException) {
                if (conn === c) log("[serve] leitura interrompida: ${e.message}")
            }
            // Reached on EOF and on read errors alike.
            onStdoutClosed(c)
        }, "imaginne-serve-stdout-${c.gen}")
        t.isDaemon = true
        t.start()
    }

    private fun startStderr(c: Conn) {
        // Draining stderr stops the child from blocking on a full pipe; non-blank lines are
        // logged, cut to 500 characters.
        val t = Thread({
            try {
                c.process.errorStream.bufferedReader().use { r ->
                    var line = r.readLine()
                    while (line != null) {
                        if (line.isNotBlank()) log("[engine] ${line.take(500)}")
                        line = r.readLine()
                    }
                }
            } catch (e: IOException) {
                // pipe fechado junto: sem importância
            }
        }, "imaginne-serve-stderr-${c.gen}")
        t.isDaemon = true
        t.start()
    }

    private fun onStdoutClosed(c: Conn) {
        // Waits up to two seconds for the exit code; "?" if the process is still running or the
        // wait is interrupted.
        val code = try {
            if (c.process.waitFor(2, TimeUnit.SECONDS)) c.process.exitValue().toString() else "?"
        } catch (e: InterruptedException) {
            "?"
        }
        val willReconnect: Boolean
        // The current-or-stale decision and conn clearing happen under the same lock that restart
        // and close use.
        synchronized(this) {
            if (conn !== c) {
                // Encerramento de um processo antigo (stop intencional, ou leitura que morreu depois
                // de resubido). Só loga: não sobe processo nem avisa os ouvintes.
                if (!c.closedByUs) log("[serve] processo antigo #${c.gen} saiu (código $code) — ignorado")
                return
            }
            conn = null
            // For example, with maxReconnectAttempts 3 and no response between crashes, the fourth
            // crash gives up.
            willReconnect = !disposed && reconnectAttempts < config.maxReconnectAttempts
        }
        failAll("o Imaginne encerrou (código $code)", c)
        val reason = "o processo encerrou (código $code)"
        log("[serve] $reason")
        listeners.forEach { safe { it.onDisconnected(reason, willReconnect) } }
        // After close, neither a reconnect nor a give-up notice is issued.
        if (willReconnect) scheduleReconnect() else if (!disposed) {
            listeners.forEach { safe { it.onGaveUp("o Imaginne caiu ${config.maxReconnectAttempts} vezes seguidas") } }
        }
    }

    private fun scheduleReconnect() {
        synchronized(this) {
            if (disposed) return
            reconnectAttempts++
            val delay = config.reconnectBaseDelayMs * reconnectAttempts
            log("[serve] reconectando em $delay ms (tentativa $reconnectAttempts/${config.maxReconnectAttempts})")
            reconnectTask = scheduler.schedule({
                // Cleared first, so a later cancelReconnect does not target a task that is already
                // running.
                synchronized(this) { reconnectTask = null }
                // Skipped if the client closed or a restart already brought up a process.
                if (!disposed && conn == null) {
                    try {
                        start()
                    } catch (e: Exception) {
                        log("[serve] reconexão falhou: ${e.message}")
                        // A failed launch retries with the counter incremented again, so launch
                        // failures and crashes share one limit.
                        if (!disposed && reconnectAttempts < config.maxReconnectAttempts) scheduleReconnect()
                        else {
                            listeners.forEach {
                                safe { it.onGaveUp("não foi possível subir o Imaginne: ${e.message}") }
                            }
                        }
                    }
                }
            }, delay, TimeUnit.MILLISECONDS)
        }
    }

    private fun cancelReconnect() {
        // cancel(false) does not interrupt an attempt already in progress.
        reconnectTask?.cancel(false)
        reconnectTask = null
    }

    /**
     * Parada: fecha stdin, espera até `gracefulExitMs`, então destroy; se o processo não
     * cooperar, `destroyForcibly` após `killEscalationMs`.
     */
    private fun stopProcess(c: Conn, reason: String) {
        log("[serve] parando o processo #${c.gen} ($reason)")
        // Fecha o stdin fora da thread de controle.
        Thread({ c.closeStdin() }, "imaginne-serve-close-${c.gen}").apply {
            isDaemon = true
            start()
        }
        val p = c.process
        try {
            // schedule throws RejectedExecutionException once the scheduler has shut down, which
            // the catch below handles.
            scheduler.schedule({
                if (p.isAlive) {
                    p.destroy()
                    scheduler.schedule({
                        if (p.isAlive) {
                            log("[serve] processo #${c.gen} ignorou o destroy — destroyForcibly")
                            p.destroyForcibly()
                        }
                    }, config.killEscalationMs, TimeUnit.MILLISECONDS)
                }
            }, config.gracefulExitMs, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            // agendador já encerrado: encerra direto
            p.destroyForcibly()
        }
    }

    private fun failAll(reason: String, c: Conn?) {
        // Only the entries of the given connection are taken, so a request already sent to a
        // newer process is left to it. Each has its timer cancelled and its future failed with
        // NotConnectedException carrying reason.
        pending.entries.filter { it.value.conn === c }.forEach { (id, p) ->
            pending.remove(id)
            p.timer?.cancel(false)
            p.future.completeExceptionally(NotConnectedException(reason))
        }
    }

    private fun handleLine(raw: String) {
        val line = raw.trim()
        if (line.isEmpty()) return
        val msg = try {
            // Malformed lines are logged by length only, never by content, and dropped.
            Json.parseObject(line)
        } catch (e: Json.ParseException) {
            log("[serve] linha ilegível ignorada (${line.length} caracteres)")
            return
        }
        when (msg["type"]) {
            "response" -> {
                val id = str(msg, "id")
                val p = pending.remove(id) ?: return // timeout disparou antes (ou id desconhecido)
                p.timer?.cancel(false)
                // Any response, ok or error, proves the process works and resets the reconnect
                // counter.
                reconnectAttempts = 0
                if (msg["ok"] == true) {
                    p.future.complete(obj(msg, "result") ?: emptyMap())
                } else {
                    val err = obj(msg, "error") ?: emptyMap()
                    val data = obj(err, "data")
                    // The reason comes from error.reason, falling back to error.data.reason, and
                    // is otherwise empty.
                    val reason = str(err, "reason").ifEmpty { data?.let { str(it, "reason") } ?: "" }
                    log("[serve] ← ${p.method} id=$id erro ${str(err, "code").ifEmpty { "unknown" }}")
                    p.future.completeExceptionally(
                        ProtocolException(
                            code = str(err, "code").ifEmpty { "unknown" },
                            message = str(err, "message"),
                            reason = reason,
                            data = data,
                        ),
                    )
                }
            }
            "event" -> {
                val event = ServeEvent(
                    name = str(msg, "event"),
                    sessionId = str(msg, "session_id"),
                    data = obj(msg, "data") ?: emptyMap(),
                )
                // Nameless events are dropped. Global listeners see each named event first, then
                // that session's callbacks if session_id is non-empty.
                if (event.name.isEmpty()) return
                listeners.forEach { safe { it.onEvent(event) } }
                if (event.sessionId.isNotEmpty()) {
                    sessionListeners[event.sessionId]?.forEach { fn -> safe { fn(event) } }
                }
            }
            else -> log("[serve] mensagem de tipo desconhecido ignorada")
        }
    }

    // Catches Throwable so one failing listener cannot stop the others or kill the reader or
    // scheduler thread.
    private fun safe(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            log("[serve] ouvinte falhou: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    // One per launched process; stdin is wrapped in a UTF-8 writer.
    private inner class Conn(val process: Process, val gen: Int) {
        private val writer = OutputStreamWriter(process.outputStream, StandardCharsets.UTF_8)

        /** Marcado por nós (restart/close): a saída do processo não é logada como inesperada. */
        @Volatile
        var closedByUs = false

        /**
         * Synchronized so lines from concurrent requests do not interleave; flushing each line
         * sends the request at once.
         */
        @Synchronized
        fun writeLine(line: String) {
            writer.write(line)
            writer.write("\n")
            writer.flush()
        }

        fun closeStdin() {
            try {
                // Uses the same monitor as writeLine, so closing waits for an in-progress write to
                // finish.
                synchronized(this) { writer.close() }
            } catch (e: IOException) {
                // pipe já fechado
            }
        }
    }

    // A request's future plus its timeout task. The timer is assigned after registration and is
    // read from timer and failAll threads, hence volatile.
    private class Pending(
        val method: String,
        val future: CompletableFuture<Map<String, Any?>>,
        val conn: Conn,
    ) {
        @Volatile
        var timer: ScheduledFuture<*>? = null
    }
}
