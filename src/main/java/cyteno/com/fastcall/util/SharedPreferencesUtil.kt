/*
 * Stores and reads boolean and int settings in one private preferences file named after the
 * package. Every caller, from any Context, sees the same values.
 */
package cyteno.com.fastcall.util

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesUtil {

    companion object {

        private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        fun put(context: Context, key: String, value: Boolean) {
            // apply() writes to disk in the background, but the new value is readable through get
            // at once.
            preferences(context).edit().putBoolean(key, value).apply()
        }

        fun put(context: Context, key: String, value: Int) {
            preferences(context).edit().putInt(key, value).apply()
        }

        fun get(context: Context, key: String, default: Boolean): Boolean =
            preferences(context).getBoolean(key, default)

        fun get(context: Context, key: String, default: Int): Int =
            preferences(context).getInt(key, default)
    }

}
