// Plain stand-in for the host's Java parser: parses with javaparser-core and marks its tree on the builder.
package fleet.com.intellij.lang.java.parser

import com.github.javaparser.*
import com.github.javaparser.ast.*
import com.github.javaparser.ast.body.*
import com.github.javaparser.ast.comments.Comment
import com.github.javaparser.ast.expr.*
import com.github.javaparser.ast.nodeTypes.*
import com.github.javaparser.ast.stmt.*
import com.github.javaparser.ast.type.*
import fleet.com.intellij.pom.java.LanguageLevel
import fleet.com.intellij.psi.TokenType.ERROR_ELEMENT
import fleet.com.intellij.psi.java.JavaTokenType as J
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType as E
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.parsing.builder.MarkerPsiBuilder

object BasicJavaParserUtil {
  fun setLanguageLevel(builder: MarkerPsiBuilder, level: LanguageLevel) { builder.userData["javaLevel"] = level }
  fun getLanguageLevel(builder: MarkerPsiBuilder) = builder.userData["javaLevel"] as? LanguageLevel ?: LanguageLevel.JDK_17
}

object BasicJavaParser {
  fun parseFile(builder: MarkerPsiBuilder) = run(builder) { p, t -> p.parse(t) }
  fun parseExpression(builder: MarkerPsiBuilder) = run(builder) { p, t -> p.parseExpression<Expression>(t) }

  private fun run(b: MarkerPsiBuilder, parse: (JavaParser, String) -> ParseResult<out Node>) {
    // Any failed parse or thrown exception, including a level name javaparser does not accept,
    // makes all remaining tokens one ERROR_ELEMENT; IntelliJ's Java parser recovers locally and
    // marks only the text it cannot parse.
    val spans = try {
      val level = BasicJavaParserUtil.getLanguageLevel(b).name.removePrefix("JDK_").removePrefix("1_")
      val cfg = ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.valueOf("JAVA_$level")).setTabSize(1)
      val p = JavaParser(cfg)
      val r = parse(p, b.originalText.toString())
      r.result.orElse(null)?.let { Conv(b, !r.isSuccessful, p).top(it) }
    } catch (e: Throwable) {
      null
    }
    if (spans != null) emit(b, spans, 0, Int.MAX_VALUE)
    else if (!b.eof()) b.mark().also { while (!b.eof()) b.advanceLexer() }.done(ERROR_ELEMENT)
  }

  private fun emit(b: MarkerPsiBuilder, spans: List<S>, s: Int, e: Int) {
    var last = s
    for (c in spans.sortedBy { it.s }) if (c.s >= last && c.e <= e && (c.s < c.e || c.t == ERROR_ELEMENT)) {
      b.advanceTo(c.s)
      val m = b.mark()
      emit(b, c.c, c.s, c.e)
      b.advanceTo(c.e)
      m.done(c.t)
      last = c.e
    }
  }
}

private class S(val t: IElementType, val s: Int, val e: Int, val c: List<S> = emptyList())

private class Conv(b: MarkerPsiBuilder, val bad: Boolean, val p: JavaParser) {
  val text = b.originalText
  val sig = b.tokens.filter { !b.isSkipped(it.type) }
  val lines = arrayListOf(0).apply {
    for (i in text.indices) if (text[i] == '\n' || text[i] == '\r' && text.getOrNull(i + 1) != '\n') add(i + 1)
  }

  fun off(p: Position) = lines[p.line - 1] + p.column - 1
  fun s(n: Node) = off(n.range.get().begin)
  fun e(n: Node) = off(n.range.get().end) + 1
  fun idx(off: Int): Int {
    var lo = 0
    var hi = sig.size
    while (lo < hi) (lo + hi).ushr(1).let { if (sig[it].start < off) lo = it + 1 else hi = it }
    return lo
  }
  fun next(off: Int) = sig.getOrNull(idx(off))?.type
  fun find(off: Int, t: IElementType) = (idx(off) until sig.size).firstOrNull { sig[it].type == t } ?: -1
  fun close(i: Int): Int {
    var d = 0
    for (j in i until sig.size) if (sig[j].type == sig[i].type) d++ else if (sig[j].type == J.RPARENTH && --d == 0) return j
    return sig.size - 1
  }
  fun tok(t: IElementType, i: Int, j: Int, c: List<S>) = S(t, sig[i].start, sig[j].end, c)
  fun paren(t: IElementType, from: Int, c: List<S>) = find(from, J.LPARENTH).takeIf { it >= 0 }?.let { tok(t, it, close(it), c) }
  fun angle(l: List<Node>) = tok(E.TYPE_PARAMETER_LIST, maxOf(0, idx(s(l[0])) - 1), minOf(sig.size - 1, idx(e(l.last()))), l.flatMap(::conv))
  fun kids(n: Node, skip: List<Node?> = emptyList()) = n.childNodes.filter { c -> skip.none { it === c } }.flatMap(::conv)
  fun one(t: IElementType, n: Node, c: List<S> = kids(n)) = listOf(S(t, s(n), e(n), c))
  fun mods(n: Node): List<Node> =
    ((n as? NodeWithModifiers<*>)?.modifiers.orEmpty() + (n as? NodeWithAnnotations<*>)?.annotations.orEmpty()).filter { it.range.isPresent }

  fun decl(t: IElementType, n: Node, extra: List<S> = emptyList(), skip: List<Node?> = emptyList()): List<S> {
    val m = mods(n)
    val ml = if (m.isEmpty()) emptyList() else listOf(S(E.MODIFIER_LIST, m.minOf(::s), m.maxOf(::e), m.flatMap(::conv)))
    return one(t, n, ml + extra + kids(n, m + skip))
  }

  // TYPE over the tokens between the modifiers and the declared name.
  fun typed(t: IElementType, n: Node, type: Type, name: Node, skip: List<Node?> = emptyList()): List<S> {
    val m = mods(n)
    val i = idx(if (m.isEmpty()) s(n) else m.maxOf(::e))
    val j = idx(s(name)) - 1
    if (j < i) return decl(t, n, skip = skip)
    var x = type
    while (x is ArrayType && !(x.range.isPresent && s(x) >= sig[i].start && e(x) <= sig[j].end)) x = x.componentType
    val c = conv(x)
    return decl(t, n, listOf(tok(E.TYPE, i, j, c.singleOrNull()?.takeIf { it.s == sig[i].start && it.e == sig[j].end }?.c ?: c)), skip)
  }

  fun ref(t: ClassOrInterfaceType): S = S(E.BASIC_JAVA_CODE_REFERENCE, s(t), e(t),
    t.childNodes.flatMap { if (it === t.scope.orElse(null)) listOf(ref(it as ClassOrInterfaceType)) else conv(it) })

  fun typeDecl(n: TypeDeclaration<*>): List<S> {
    val tps = (n as? NodeWithTypeParameters<*>)?.typeParameters.orEmpty()
    return decl(E.CLASS, n, listOfNotNull(if (tps.isEmpty()) null else angle(tps)), tps)
  }

  fun method(n: Node, name: Node, type: Type?, tps: List<Node>, ps: List<Node>): List<S> {
    val pl = paren(E.BASIC_PARAMETER_LIST, e(name), ps.flatMap(::conv))
    val extra = listOfNotNull(if (tps.isEmpty()) null else angle(tps), pl)
    return decl(E.METHOD, n, extra + (type?.let(::conv) ?: emptyList()), tps + ps + type)
  }

  // With parse problems, turns tokens no node covers into error elements (merged into a following unparsable statement).
  fun fill(l: List<S>, from: Int, to: Int, stmt: Boolean): List<S> {
    if (!bad) return l
    val out = ArrayList<S>()
    var i = from
    fun err(a: Int, b: Int) = tok(ERROR_ELEMENT, a, b, emptyList()).let { if (stmt) S(E.EXPRESSION_STATEMENT, it.s, it.e, dangling(a, b) ?: listOf(it)) else it }
    for (c in l.sortedBy { it.s }) {
      val j = idx(c.s)
      if (c.c.singleOrNull()?.t == ERROR_ELEMENT) out += err(i, idx(c.e) - 1)
      else { if (j > i) out += err(i, j - 1); out += c }
      i = maxOf(i, idx(c.e))
    }
    if (to > i) out += err(i, to - 1)
    return out
  }

  // A statement ending in a dangling '.' after a qualifier that parses keeps it, as the host's parser does:
  // REFERENCE_EXPRESSION (qualifier, '.', empty error for the name), then an empty error for the missing ';'.
  fun dangling(a: Int, b: Int): List<S>? {
    if (b <= a || sig[b].type != J.DOT) return null
    val q = p.parseExpression<Expression>(String(CharArray(sig[b - 1].end) { k ->
      text[k].takeIf { k >= sig[a].start || it == '\n' || it == '\r' } ?: ' ' })).takeIf { it.isSuccessful } ?: return null
    val none = S(ERROR_ELEMENT, sig[b].end, sig[b].end)
    return listOf(S(E.REFERENCE_EXPRESSION, sig[a].start, sig[b].end, conv(q.result.get()) + none), none)
  }

  fun top(n: Node): List<S> {
    if (n !is CompilationUnit) return fill(conv(n), 0, sig.size, false)
    val imps = n.imports.filter { it.range.isPresent }
    val list = if (imps.isEmpty()) emptyList() else listOf(S(E.BASIC_IMPORT_LIST, s(imps[0]), e(imps.last()), imps.flatMap(::conv)))
    return fill(kids(n, imps) + list, 0, sig.size, false)
  }

  /**
   * Statement and expression kinds not matched below get the generic STATEMENT or EXPRESSION type;
   * IntelliJ's parser gives kinds such as break, continue, assert and instanceof their own element
   * types.
   */
  fun conv(n: Node): List<S> = if (n is Comment || !n.range.isPresent) emptyList() else when (n) {
    is SimpleName, is Modifier -> emptyList()
    is Name -> one(E.BASIC_JAVA_CODE_REFERENCE, n)
    is ImportDeclaration -> one(if (n.isStatic) E.IMPORT_STATIC_STATEMENT else E.IMPORT_STATEMENT, n)
    is PackageDeclaration -> one(E.PACKAGE_STATEMENT, n)
    is TypeDeclaration<*> -> typeDecl(n)
    is EnumConstantDeclaration -> {
      val args = if (next(e(n.name)) == J.LPARENTH) paren(E.BASIC_EXPRESSION_LIST, e(n.name), n.arguments.flatMap(::conv)) else null
      val at = args?.e ?: e(n.name)
      val body = if (next(at) == J.LBRACE) S(E.BASIC_ANONYMOUS_CLASS, sig[idx(at)].start, e(n), n.classBody.flatMap(::conv)) else null
      decl(E.ENUM_CONSTANT, n, listOfNotNull(args, body), n.arguments + n.classBody)
    }
    is CallableDeclaration<*> ->
      method(n, n.name, (n as? MethodDeclaration)?.type, n.typeParameters, n.parameters + listOfNotNull(n.receiverParameter.orElse(null)))
    is FieldDeclaration -> typed(E.FIELD, n, n.variables[0].type, n.variables[0].name)
    is VariableDeclarationExpr -> typed(E.LOCAL_VARIABLE, n, n.variables[0].type, n.variables[0].name)
    is VariableDeclarator -> n.initializer.map(::conv).orElse(emptyList())
    is Parameter -> typed(E.BASIC_PARAMETER, n, n.type, n.name, listOf(n.type))
    is InitializerDeclaration -> one(E.CLASS_INITIALIZER, n)
    is AnnotationExpr -> one(E.ANNOTATION, n, conv(n.name) +
      listOfNotNull(if (n is MarkerAnnotationExpr) null else paren(E.ANNOTATION_PARAMETER_LIST, e(n.name), kids(n, listOf(n.name)))))
    is MemberValuePair -> one(E.NAME_VALUE_PAIR, n)
    is TypeParameter -> one(E.TYPE_PARAMETER, n)
    is ClassOrInterfaceType -> one(E.TYPE, n, listOf(ref(n)))
    is Type -> one(E.TYPE, n)
    is BlockStmt -> one(E.BASIC_CODE_BLOCK, n, idx(e(n)).let { fill(kids(n), idx(s(n)) + 1, if (sig[it - 1].type == J.RBRACE) it - 1 else it, true) })
    is ExpressionStmt -> one(if (n.expression is VariableDeclarationExpr) E.DECLARATION_STATEMENT else E.EXPRESSION_STATEMENT, n)
    is LocalClassDeclarationStmt, is LocalRecordDeclarationStmt -> one(E.DECLARATION_STATEMENT, n)
    is IfStmt -> one(E.IF_STATEMENT, n)
    is WhileStmt -> one(E.WHILE_STATEMENT, n)
    is ForStmt -> one(E.FOR_STATEMENT, n)
    is ForEachStmt -> one(E.FOREACH_STATEMENT, n)
    is DoStmt -> one(E.DO_WHILE_STATEMENT, n)
    is SwitchStmt -> one(E.SWITCH_STATEMENT, n)
    is SwitchExpr -> one(E.SWITCH_EXPRESSION, n)
    is TryStmt -> one(E.TRY_STATEMENT, n, kids(n, n.resources) +
      listOfNotNull(if (n.resources.isEmpty()) null else paren(E.RESOURCE_LIST, s(n), n.resources.flatMap(::conv))))
    is CatchClause -> one(E.CATCH_SECTION, n)
    is ReturnStmt -> one(E.RETURN_STATEMENT, n)
    is ThrowStmt -> one(E.THROW_STATEMENT, n)
    is UnparsableStmt -> one(E.EXPRESSION_STATEMENT, n, one(ERROR_ELEMENT, n, emptyList()))
    is Statement -> one(E.STATEMENT, n)
    is NameExpr, is FieldAccessExpr -> one(E.REFERENCE_EXPRESSION, n)
    is MethodCallExpr -> one(E.METHOD_CALL_EXPRESSION, n, listOfNotNull(
      S(E.REFERENCE_EXPRESSION, s(n), e(n.name), kids(n, n.arguments + n.name)),
      paren(E.BASIC_EXPRESSION_LIST, e(n.name), n.arguments.flatMap(::conv))))
    is LiteralExpr -> one(E.LITERAL_EXPRESSION, n)
    is BinaryExpr -> {
      val ops = ArrayList<Expression>()
      var x: Expression = n
      while (x is BinaryExpr && x.operator == n.operator) { ops += x.right; x = x.left }
      one(if (ops.size > 1) E.POLYADIC_EXPRESSION else E.BINARY_EXPRESSION, n, (ops + x).flatMap(::conv))
    }
    is ObjectCreationExpr -> {
      val args = paren(E.BASIC_EXPRESSION_LIST, e(n.type), n.arguments.flatMap(::conv))
      val body = n.anonymousClassBody.orElse(null)
      val lb = if (body == null) -1 else find(args?.e ?: e(n.type), J.LBRACE)
      one(E.NEW_EXPRESSION, n, kids(n, n.arguments + n.type + body.orEmpty()) + ref(n.type) +
        listOfNotNull(args, if (lb < 0) null else S(E.BASIC_ANONYMOUS_CLASS, sig[lb].start, e(n), body!!.flatMap(::conv))))
    }
    is ArrayCreationExpr -> one(E.NEW_EXPRESSION, n)
    is AssignExpr -> one(E.ASSIGNMENT_EXPRESSION, n)
    is EnclosedExpr -> one(E.PARENTH_EXPRESSION, n)
    is CastExpr -> one(E.TYPE_CAST_EXPRESSION, n)
    is LambdaExpr -> one(E.LAMBDA_EXPRESSION, n)
    is ConditionalExpr -> one(E.CONDITIONAL_EXPRESSION, n)
    is ArrayAccessExpr -> one(E.ARRAY_ACCESS_EXPRESSION, n)
    is TypeExpr -> kids(n)
    is Expression -> one(E.EXPRESSION, n)
    else -> kids(n)
  }
}
