// Plain stand-in for the host's Either.
package fleet.util

sealed class Either<out V, out E> {
  data class Value<V>(val value: V) : Either<V, Nothing>()
  data class Error<E>(val error: E) : Either<Nothing, E>()
  companion object {
    fun <V> value(v: V): Either<V, Nothing> = Value(v)
    fun <E> error(e: E): Either<Nothing, E> = Error(e)
  }
}
