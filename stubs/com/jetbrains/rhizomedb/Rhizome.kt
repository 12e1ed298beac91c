// Plain stand-in for the host's entity database: in-memory entities and attributes.
package com.jetbrains.rhizomedb

import kotlin.reflect.*

abstract class Entity {
  internal val disposers = mutableListOf<() -> Unit>()
  @Suppress("UNCHECKED_CAST")
  operator fun <T> set(attribute: Attribute<*, T>, value: T) = (attribute as Attribute<Entity, T>).set!!(this, value)
}

object Db {
  val entities = mutableListOf<Entity>()
  val onAdd = mutableListOf<(Entity) -> Unit>()
  val onDelete = mutableListOf<(Entity) -> Unit>()

  fun <E : Entity> add(e: E): E = e.also { entities += it; onAdd.toList().forEach { l -> l(e) } }
  fun remove(e: Entity) {
    if (entities.remove(e)) {
      onDelete.toList().forEach { it(e) }
      e.disposers.toList().forEach { it() }
    }
  }
  fun clear() { entities.clear(); onAdd.clear(); onDelete.clear() }
}

class Attribute<E : Entity, T>(val type: Class<E>, val get: (E) -> T, val set: ((E, T) -> Unit)? = null)

@Suppress("UNCHECKED_CAST")
inline fun <reified E : Entity, T> attribute(p: KProperty1<E, T>): Attribute<E, T> =
  Attribute(E::class.java, p::get, (p as? KMutableProperty1<E, T>)?.let { m -> { e, v -> m.set(e, v) } })

open class EntityType<E : Entity>(val type: Class<E>, private val create: (() -> E)? = null) {
  fun all(): List<E> = Db.entities.filterIsInstance(type)
  fun new(init: (E) -> Unit): E = Db.add(create!!().also(init))
}

fun <E : Entity, T> entities(attribute: Attribute<E, T>, value: T): List<E> =
  Db.entities.filterIsInstance(attribute.type).filter { attribute.get(it) == value }

@JvmName("entitiesOf")
fun <E : Entity, T> Attribute<E, T>.entities(value: T): List<E> = entities(this, value)

fun Entity.exists(): Boolean = Db.entities.any { it === this }

fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }

fun Entity.addDisposer(f: () -> Unit) { disposers += f }

interface ChangeScope {
  fun delete(entity: Entity) = Db.remove(entity)
  operator fun <E : Entity, T> set(entity: E, attribute: Attribute<E, T>, value: T) = entity.set(attribute, value)
}
