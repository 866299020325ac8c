/*
 * Shows a bottom sheet dialog that opens fully expanded, skips the collapsed state and can resize
 * a holder view to a fraction of the display. onCreateDialog sets up the sheet behavior once the
 * dialog is shown, and onViewCreated then applies the height ratio through DisplayUtilK.
 */
package cyteno.com.fastcall.util

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import cyteno.com.fastcall.R

open class FixedHeightBottomSheetDialogFragment(private val ratio: Float = -1f) : BottomSheetDialogFragment() {

    var fragmentView: View? = null

    /**
     * The settings are applied when the dialog is shown. With peek height 0 and skipCollapsed set,
     * dragging down hides the sheet instead of stopping at a collapsed height.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setOnShowListener { dialog ->
                dialog as BottomSheetDialog
                dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                    .let { bottomSheet ->
                        BottomSheetBehavior.from(bottomSheet).apply {
                            state = BottomSheetBehavior.STATE_EXPANDED
                            isFitToContents = true
                            isHideable = true
                            skipCollapsed = true
                            peekHeight = 0
                        }
                    }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A ratio of -1 keeps the default height
        if (ratio == -1f) return
        // This uses fragmentView rather than the view argument, so it passes null unless
        // fragmentView was assigned before this call.
        DisplayUtilK.setViewHeightWrtDisplayRatio(
            activity,
            fragmentView?.findViewById<LinearLayout>(R.id.rvHolder),
            ratio
        )
    }
}
