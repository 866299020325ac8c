/*
 * Holds a label together with the list of sub items under it.
 */
package cyteno.com.fastcall.model

class Item(val label: String, val subItems: ArrayList<SubItem>)
