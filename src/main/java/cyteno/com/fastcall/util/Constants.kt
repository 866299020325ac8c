/*
 * Holds the shared-preference key strings, such as the onboarding flag set by StartupActivity.
 */
package cyteno.com.fastcall.util

class Constants {

    companion object {

        const val IS_ONBOARDING_COMPLETE = "IS_ONBOARDING_COMPLETE"

        const val LAST_KNOWN_VERSION = "LAST_KNOWN_VERSION"

    }

}
