// Plain stand-in for the host's stack.
package fleet.com.intellij.util.containers

class Stack<T> : ArrayList<T>() {
  fun push(t: T) { add(t) }
  fun pop(): T = removeAt(size - 1)
  fun peek(): T = get(size - 1)
}
