package me.ixsarix.jacra.utils.search

import java.util

class StringTokenizer(src: String) {

  var source: Stream[Char] = src.toStream
  val quotes = new util.LinkedList[Char]()

  // Get next token or None if it is end of stream
  def next(): Option[String] = if (source.isEmpty) None else {
    val (newSource, result) = parseNext()
    source = newSource
    Some(result)
  }

  // parse source and return pair of remaining stream and parsed string
  protected def parseNext(): (Stream[Char], String) = {
    val result = new util.ArrayList[Char](source.length)
    var break = false
    var underProtection = false
    while (source.nonEmpty && !break) {
      val currentChar = source.head
      break = false

      if (!underProtection) {
        if (isProtection(currentChar)) {
          underProtection = true
          source = source.tail
        } else if (!isDelimiter(currentChar)) {
          if (!isQuote(currentChar)) {
            // Outside quotes a parenthesis is always a one-char token. If text was collected, it is
            // left unconsumed to start the next token: c(x) gives c, (, x, ).
            if (isParenthesis(currentChar) && !isInQuote(currentChar)) {
              if (result.isEmpty) {
                result.add(currentChar)
                source = source.tail
              }
              break = true
            } else {
              result.add(currentChar) // by default add symbol
              source = source.tail
            }
          } else { // is quote
            if (!isInQuote(currentChar)) {
              if (result.isEmpty) { // keep quoted blocks in separate token from other token
                addQuote(currentChar)
                source = source.tail
              } else {
                // The quote is not consumed, so it opens the next token.
                break = true
              }
            } else { // is in quote
              if (!isMatchingQuote(currentChar)) {
                result.add(currentChar)
                source = source.tail
              } else {
                removeQuote(currentChar)
                source = source.tail
                // The closing quote ends the token even without whitespace after it: "a b"c gives
                // a b, then c.
                break = true
              }
            }
          }
        } else { // is delimiter
          if (!isInQuote(currentChar)) { // outside quotes a space ends the token
            if (result.isEmpty) { // we just starting this token -> ignore space
              source = source.tail
            } else {
              break = true
            }
          } else { // keep spaces inside quotes
            result.add(currentChar)
            source = source.tail
          }
        }
      } else { // under protection - take any symbol literally
        // A backslash as the last char is dropped and adds nothing.
        result.add(currentChar)
        source = source.tail
        underProtection = false
      }
    }

    // Trailing whitespace is dropped so that next() returns None, not an empty token, once only
    // whitespace remains.
    val newSource = source.dropWhile(isDelimiter)    // remove delimiters
    val out: String = Stream.range(0, result.size).map(result.get(_)).mkString
    (newSource, out)
  }

  /**
   * Reads one escaped char: returns the rest after the backslash and its char, or the input
   * unchanged with None when the backslash is last. Throws on an empty stream, since head is taken
   * first.
   */
  def parseProtection(in: Stream[Char]): (Stream[Char], Option[Char]) = {
    if (isProtection(in.head)) {
      val (head, rest) = in.tail.splitAt(1)
      val option = head.headOption
      if (option.isDefined) (rest, option) else (in, None)
    } else (in, None)
  }

  protected def isProtection(char: Char): Boolean = char == '\\'
  protected def isDelimiter(char: Char): Boolean = char.isWhitespace
  protected def isQuote(char: Char): Boolean =  char == '"' || char == '\''
  /**
   * The quote stack holds the opening quote; inside it a different quote kind is added as text,
   * and only the same kind closes it.
   */
  protected def isInQuote(char: Char): Boolean = !quotes.isEmpty // quite naive implementation
  protected def isMatchingQuote(char: Char): Boolean = quotes.getFirst == char
  protected def addQuote(char: Char): Unit = quotes.push(char)
  protected def removeQuote(char: Char): Unit = {
    val pop = quotes.pop()
    if (pop != char) throw new RuntimeException(s"Unmatching quotes in removeQuote: $pop and $char")
  }
  protected def isParenthesis(char: Char): Boolean = char == ')' || char == '('

}
