// Plain stand-in for the host's line indent provider base for C-like languages.
package fleet.com.intellij.psi.impl.source.codeStyle.lineIndent

import fleet.com.intellij.psi.ITokenSequence

class IndentOptions(val indentSize: Int, val continuationIndentSize: Int)

abstract class JavaLikeLangLineIndentProvider(val text: CharSequence, val tokens: ITokenSequence, val options: IndentOptions) {
  abstract fun getLineIndent(offset: Long): String?
}
