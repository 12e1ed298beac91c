/*
 * Binds Java syntax node and token types to editor aspects on an AspectsRegistrar. Each binding
 * goes through register, or through the registerDefaultBlock helper, with a NodeAspectKey that
 * pairs an aspect id with one Java type, plus a lambda that supplies the aspect. The bindings
 * cover identifiers, comments, string values, bracket pairs, indentation, indent guides,
 * presentation of declarations, folding and whitespace. registerJavaNodeAspects is the one entry
 * point and takes no input beyond its receiver.
 */
package fleet.language.java

import andel.text.TextRange
import fleet.ast.CommentNodeAspect
import fleet.ast.WhitespaceNodeAspect
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.impl.source.BasicJavaDocElementType
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.ElementType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.AspectsRegistrar
import fleet.frontend.lang.BaseStringValueNodeAspect
import fleet.frontend.lang.BlockImportFoldings
import fleet.frontend.lang.BraceNodeAspect
import fleet.frontend.lang.CommentNodeType
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.MultilineNodeFolding
import fleet.frontend.lang.NodeAspectKey
import fleet.frontend.lang.NodeIndentAspect
import fleet.frontend.lang.NodeIndentGuideAspect
import fleet.frontend.lang.NodeIndentGuideType
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.ValueNodeAspect
import fleet.frontend.lang.WhitespaceNodeType
import fleet.frontend.lang.WordNodeAspect
import fleet.frontend.lang.javaDocCommentFolding
import fleet.frontend.lang.multilineClikeCommentFolding
import fleet.frontend.lang.registerDefaultBlock

fun AspectsRegistrar.registerJavaNodeAspects() {
  // Only identifier tokens get the word aspect, so keywords and literals are not treated as words
  // by it.
  register(NodeAspectKey(WordNodeAspect, JavaTokenType.IDENTIFIER)) {
    WordNodeAspect
  }

  // One registration per type in the comment bit set, all mapped to the same CommentNodeType, so
  // every comment kind in that set shares one aspect.
  for (type in ElementType.JAVA_COMMENT_BIT_SET.types) {
    register(NodeAspectKey(CommentNodeAspect, type)) { CommentNodeType }
  }
  register(NodeAspectKey(ValueNodeAspect, JavaTokenType.STRING_LITERAL)) { BaseStringValueNodeAspect }
  // Text blocks need their own value range because the delimiters are three characters each, not
  // the single quote of a string literal.
  register(NodeAspectKey(ValueNodeAspect, JavaTokenType.TEXT_BLOCK_LITERAL)) {
    object : ValueNodeAspect() {
      // Value lies between the opening and closing triple quotes
      override fun valueTextRange(node: SyntaxNode): TextRange {
        // For a node spanning offsets 10 to 30 this gives 13 to 27. Java requires a line break
        // after the opening delimiter, so the range starts with that break.
        return TextRange(node.startOffset + 3, node.endOffset - 3)
      }
    }
  }

  // Each open and close token gets its own brace object. Angle brackets are registered the same
  // way, so generic argument lists pair like parentheses.
  register(NodeAspectKey(BraceNodeAspect.Id, JavaTokenType.LBRACE)) { LBrace }
  register(NodeAspectKey(BraceNodeAspect.Id, JavaTokenType.RBRACE)) { RBrace }
  register(NodeAspectKey(BraceNodeAspect.Id, JavaTokenType.LPARENTH)) { LParen }
  register(NodeAspectKey(BraceNodeAspect.Id, JavaTokenType.RPARENTH)) { RParen }
  register(NodeAspectKey(BraceNodeAspect.Id, JavaTokenType.LBRACKET)) { LBracket }
  register(NodeAspectKey(BraceNodeAspect.Id, JavaTokenType.RBRACKET)) { RBracket }
  register(NodeAspectKey(BraceNodeAspect.Id, JavaTokenType.LT)) { LAngle }
  register(NodeAspectKey(BraceNodeAspect.Id, JavaTokenType.GT)) { RAngle }

  // Plain code blocks get a brace block with no explicit guide type, while named classes pass
  // Declaration.
  registerDefaultBlock(
    JavaElementType.BASIC_CODE_BLOCK
  ) { IntellijJavaBraceBlock() }
  registerDefaultBlock(
    JavaElementType.CLASS
  ) { IntellijJavaBraceBlock(NodeIndentGuideType.Declaration) }
  // Methods use the Declaration guide type here and in the guide aspect below. Keep the two
  // in step when changing either.
  register(NodeAspectKey(NodeIndentAspect.Id, JavaElementType.METHOD)) {
    IntellijJavaBraceBlock(NodeIndentGuideType.Declaration)
  }
  // If and switch statements and switch expressions get a brace block with no explicit guide type,
  // registered only under the indent aspect id.
  register(NodeAspectKey(NodeIndentAspect.Id, JavaElementType.IF_STATEMENT)) {
    IntellijJavaBraceBlock()
  }
  register(NodeAspectKey(NodeIndentAspect.Id, JavaElementType.SWITCH_STATEMENT)) {
    IntellijJavaBraceBlock()
  }
  register(NodeAspectKey(NodeIndentAspect.Id, JavaElementType.SWITCH_EXPRESSION)) {
    IntellijJavaBraceBlock()
  }
  // Anonymous and unnamed classes use the Regular guide, unlike named classes above, which use
  // Declaration.
  registerDefaultBlock(
    JavaElementType.BASIC_ANONYMOUS_CLASS
  ) { IntellijJavaBraceBlock(NodeIndentGuideType.Regular) }
  registerDefaultBlock(
    JavaElementType.BASIC_UNNAMED_CLASS
  ) { IntellijJavaBraceBlock(NodeIndentGuideType.Regular) }
  // Binary and polyadic expressions share one aspect, so a two-operand chain and a longer one
  // indent alike.
  register(NodeAspectKey(NodeIndentAspect.Id, JavaElementType.BINARY_EXPRESSION)) {
    JavaBinaryExpression
  }
  register(NodeAspectKey(NodeIndentAspect.Id, JavaElementType.POLYADIC_EXPRESSION)) {
    JavaBinaryExpression
  }
  // Plain C-style comments get an indent aspect and a fold below. Doc comments are a
  // separate element type and fold through javaDocCommentFolding.
  register(NodeAspectKey(NodeIndentAspect.Id, JavaTokenType.C_STYLE_COMMENT)) {
    JavaMultilineComment
  }
  register(NodeAspectKey(NodeIndentAspect.Id, JavaElementType.TRY_STATEMENT)) {
    JavaTryStatementIndentAspect
  }

  // While, for, foreach and do-while loops get only a guide aspect here and no indent aspect.
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.METHOD)) {
    NodeIndentGuideAspect.Declaration
  }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.TRY_STATEMENT)) {
    NodeIndentGuideAspect.Regular
  }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.IF_STATEMENT)) {
    NodeIndentGuideAspect.Regular
  }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.WHILE_STATEMENT)) {
    NodeIndentGuideAspect.Regular
  }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.FOR_STATEMENT)) {
    NodeIndentGuideAspect.Regular
  }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.FOREACH_STATEMENT)) {
    NodeIndentGuideAspect.Regular
  }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.DO_WHILE_STATEMENT)) {
    NodeIndentGuideAspect.Regular
  }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.SWITCH_STATEMENT)) {
    NodeIndentGuideAspect.Regular
  }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.TRY_STATEMENT)) {
    NodeIndentGuideAspect.Regular
  }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, JavaElementType.SWITCH_EXPRESSION)) {
    NodeIndentGuideAspect.Regular
  }

  // Methods, classes and fields each get their own presentable aspect.
  register(NodeAspectKey(PresentableNodeAspect.Id, JavaElementType.METHOD)) { JavaMethod }
  register(NodeAspectKey(PresentableNodeAspect.Id, JavaElementType.CLASS)) { JavaClass }
  register(NodeAspectKey(PresentableNodeAspect.Id, JavaElementType.FIELD)) { JavaField }

  // Parameter lists and call argument lists share a fresh parenthesised-list block.
  registerDefaultBlock(
    JavaElementType.BASIC_PARAMETER_LIST
  ) { JavaParensList() }
  registerDefaultBlock(
    JavaElementType.BASIC_EXPRESSION_LIST
  ) { JavaParensList() }

  // The whole import list folds as one region.
  register(NodeAspectKey(FoldableNodeAspect.Id, JavaElementType.BASIC_IMPORT_LIST)) {
    BlockImportFoldings()
  }

  register(NodeAspectKey(FoldableNodeAspect.Id, JavaTokenType.C_STYLE_COMMENT)) {
    multilineClikeCommentFolding
  }
  register(NodeAspectKey(FoldableNodeAspect.Id, BasicJavaDocElementType.DOC_COMMENT)) {
    javaDocCommentFolding
  }
  // Text blocks fold with the triple-quote delimiter as both the opening and closing text.
  register(NodeAspectKey(FoldableNodeAspect.Id, JavaTokenType.TEXT_BLOCK_LITERAL)) {
    MultilineNodeFolding("\"\"\"", null, "\"\"\"")
  }

  // Java whitespace tokens map to the shared whitespace node type.
  register(NodeAspectKey(WhitespaceNodeAspect.Id, TokenType.WHITE_SPACE)) { WhitespaceNodeType }
}
