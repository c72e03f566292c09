package me.ixsarix.jacra.utils.search

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StringTokenizerTest {

  @Test
  def quotedTextIsOneToken(): Unit = {
    assertEquals(List("Pkg", "=", "com.example app", "or", "PModel", "=", "Nexus \"5\""),
      tokens("Pkg = \"com.example app\" or PModel = 'Nexus \"5\"'"))
    // A quote starts a new token and its closing one ends it.
    assertEquals(List("a", "b c", "d"), tokens("a\"b c\"d"))
    // Parentheses and spaces inside quotes are text.
    assertEquals(List("Msg", "like", "f( x) y"), tokens("Msg like \"f( x) y\""))
  }

  @Test
  def backslashTakesTheNextCharLiterally(): Unit = {
    assertEquals(List("a b", "\"c\"", "\\", "d(e", "x \" y"),
      tokens("a\\ b \\\"c\\\" \\\\ d\\(e \"x \\\" y\""))
  }

  private def tokens(source: String): List[String] = {
    val tokenizer = new StringTokenizer(source)
    Iterator.continually(tokenizer.next()).takeWhile(_.isDefined).map(_.get).toList
  }
}
