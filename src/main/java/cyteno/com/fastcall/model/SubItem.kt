/*
 * Pairs a display name with a phone number, kept as a string.
 */
package cyteno.com.fastcall.model

class SubItem(val name: String, val number: String)
