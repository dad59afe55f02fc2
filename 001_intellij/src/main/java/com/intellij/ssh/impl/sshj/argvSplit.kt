@file:JvmName("ArgvSplit")

package com.intellij.ssh.impl.sshj

/**
 * Splits an OpenSSH option value into words the way OpenSSH does: words are separated by unquoted
 * whitespace, single or double quotes group a word and are removed, a backslash escapes a quote,
 * a backslash or whitespace. With [terminateOnComment] a word starting with `#` ends the list.
 * Null for an unterminated quote.
 */
fun argvSplit(s: String, terminateOnComment: Boolean): List<String>? {
  val result = mutableListOf<String>()
  var i = 0
  while (true) {
    while (i < s.length && s[i].isWhitespace()) i++
    if (i >= s.length || terminateOnComment && s[i] == '#') return result
    val word = StringBuilder()
    var quote: Char? = null
    while (i < s.length && (quote != null || !s[i].isWhitespace())) {
      val c = s[i]
      when {
        c == '\\' && i + 1 < s.length && (s[i + 1] == '\\' || s[i + 1] == '\'' || s[i + 1] == '"' || quote == null && s[i + 1].isWhitespace()) -> {
          word.append(s[i + 1])
          i++
        }
        quote == null && (c == '\'' || c == '"') -> quote = c
        c == quote -> quote = null
        else -> word.append(c)
      }
      i++
    }
    if (quote != null) return null
    result += word.toString()
  }
}
