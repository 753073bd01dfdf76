// Stand-in da plataforma IntelliJ: serviços leves (@Service), estado persistente e o registro
// de serviços que a aplicação e cada projeto mantêm.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage>)

annotation class Storage(val value: String)

/**
 * Registro de serviços: uma classe anotada com @Service do nível [level] é criada no primeiro
 * getService (com o dono como argumento, se o construtor o pede) e descartada junto com o dono.
 */
abstract class ComponentManager(private val level: Service.Level) : Disposable {
    private val services = LinkedHashMap<Class<*>, Any>()

    @Volatile
    var isDisposed = false
        private set

    fun <T> getService(cls: Class<T>): T = cls.cast(synchronized(services) {
        services.getOrPut(cls) {
            check(!isDisposed) { "$this já foi descartado" }
            val levels = cls.getAnnotation(Service::class.java)?.value
                ?: error("${cls.name} não é um serviço (@Service)")
            require(level in levels || (levels.isEmpty() && level == Service.Level.APP)) { "${cls.name} não é de nível $level" }
            val ctor = cls.declaredConstructors.first { it.parameterCount <= 1 }.apply { isAccessible = true }
            (if (ctor.parameterCount == 1) ctor.newInstance(this) else ctor.newInstance()).also(::created)
        }
    })

    protected open fun created(service: Any) {}

    protected fun services(): List<Any> = synchronized(services) { services.values.toList() }

    override fun dispose() {
        isDisposed = true
        services().filterIsInstance<Disposable>().asReversed().forEach(Disposer::dispose)
    }
}
