/*
 * Lowercases with the default locale and then strips every whitespace character, so "Fast Call"
 * becomes "fastcall".
 */
package cyteno.com.fastcall.util

import java.util.Locale

class StringHelper {
  companion object {
    fun getLowerCaseWithoutSpace(string: String): String {
      return string.lowercase(Locale.getDefault()).replace("\\s".toRegex(), "")
    }
  }
}
