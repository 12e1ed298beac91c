// Plain stand-in for the host's Java element types and token sets.
package fleet.com.intellij.psi.java.impl.source.tree

import fleet.com.intellij.psi.impl.source.BasicJavaDocElementType
import fleet.com.intellij.psi.java.JavaTokenType as J
import fleet.com.intellij.psi.tree.*
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

object ElementType {
  val JAVA_COMMENT_BIT_SET = TokenSet(J.END_OF_LINE_COMMENT, J.C_STYLE_COMMENT, BasicJavaDocElementType.DOC_COMMENT)
  val KEYWORD_BIT_SET = TokenSet(*J.KEYWORDS.values.toTypedArray())
  val OPERATION_BIT_SET = TokenSet(*J.OPERATORS.values.toTypedArray())
  val LITERAL_BIT_SET = TokenSet(
    J.INTEGER_LITERAL, J.LONG_LITERAL, J.FLOAT_LITERAL, J.DOUBLE_LITERAL, J.CHARACTER_LITERAL, J.STRING_LITERAL,
    J.TEXT_BLOCK_LITERAL, J.TRUE_KEYWORD, J.FALSE_KEYWORD, J.NULL_KEYWORD
  )
}

private object T {
  operator fun provideDelegate(o: Any?, p: KProperty<*>) = IElementType(p.name).let { ReadOnlyProperty<Any?, IElementType> { _, _ -> it } }
}

object JavaElementType {
  val JAVA_FILE by T
  val EXPRESSION_TEXT by T
  val PACKAGE_STATEMENT by T
  val BASIC_IMPORT_LIST by T
  val IMPORT_STATEMENT by T
  val IMPORT_STATIC_STATEMENT by T
  val CLASS by T
  val BASIC_ANONYMOUS_CLASS by T
  val BASIC_UNNAMED_CLASS by T
  val ENUM_CONSTANT by T
  val CLASS_INITIALIZER by T
  val MODIFIER_LIST by T
  val ANNOTATION by T
  val ANNOTATION_PARAMETER_LIST by T
  val NAME_VALUE_PAIR by T
  val BASIC_JAVA_CODE_REFERENCE by T
  val TYPE by T
  val TYPE_PARAMETER_LIST by T
  val TYPE_PARAMETER by T
  val METHOD by T
  val FIELD by T
  val BASIC_PARAMETER_LIST by T
  val BASIC_PARAMETER by T
  val BASIC_CODE_BLOCK by T
  val EXPRESSION_STATEMENT by T
  val DECLARATION_STATEMENT by T
  val LOCAL_VARIABLE by T
  val IF_STATEMENT by T
  val WHILE_STATEMENT by T
  val FOR_STATEMENT by T
  val FOREACH_STATEMENT by T
  val DO_WHILE_STATEMENT by T
  val SWITCH_STATEMENT by T
  val SWITCH_EXPRESSION by T
  val TRY_STATEMENT by T
  val CATCH_SECTION by T
  val RESOURCE_LIST by T
  val RETURN_STATEMENT by T
  val THROW_STATEMENT by T
  val STATEMENT by T
  val METHOD_CALL_EXPRESSION by T
  val REFERENCE_EXPRESSION by T
  val BASIC_EXPRESSION_LIST by T
  val LITERAL_EXPRESSION by T
  val BINARY_EXPRESSION by T
  val POLYADIC_EXPRESSION by T
  val NEW_EXPRESSION by T
  val ASSIGNMENT_EXPRESSION by T
  val PARENTH_EXPRESSION by T
  val TYPE_CAST_EXPRESSION by T
  val LAMBDA_EXPRESSION by T
  val CONDITIONAL_EXPRESSION by T
  val ARRAY_ACCESS_EXPRESSION by T
  val EMPTY_EXPRESSION by T
  val EXPRESSION by T
}
