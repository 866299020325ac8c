/*
 * Holds the release switches and the text of the what's new notes. The notes screen shows the
 * list's strings in this order, one row each.
 */
package cyteno.com.fastcall

/**
 * Switches to check before each release; all of them are off for a release build.
 */
class ReleaseChecklist {

    companion object {

        // Shows made-up names and numbers on the main screen, for screenshots.
        fun isDummyModeOn() = false

        // Shows the what's new banner even when the version has not changed.
        fun getWhatsNewBannerShowValue() = false

        /**
         * Editing this list changes the notes screen directly, and the what's new test compares
         * the two entry by entry.
         */
        fun getWhatsNewList() = listOf(
            "Recent calls grouped by day, newest first",
            "Predictions of who you are likely to call at this time",
            "Contact suggestions while you type a number",
            "Call history of any number",
            "SMS and WhatsApp in one tap"
        )
    }

}
