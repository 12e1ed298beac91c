// Plain stand-in for the host's Java language level.
package fleet.com.intellij.pom.java

enum class LanguageLevel { JDK_1_8, JDK_11, JDK_17, JDK_18, JDK_21 }
