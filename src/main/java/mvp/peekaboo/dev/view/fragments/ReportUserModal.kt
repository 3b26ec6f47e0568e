/*
 * Shows a report-user bottom sheet built from its layout, whose cancel text dismisses it.
 */
package mvp.peekaboo.dev.view.fragments

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import mvp.peekaboo.dev.R

class ReportUserModal : BottomSheetDialogFragment() {
    companion object {
        /**
         * Takes no arguments and just calls the constructor.
         */
        fun newInstance(): ReportUserModal {
            return ReportUserModal()
        }
    }

    lateinit var close: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_modal_report_user, container, false)
        close = view.findViewById(R.id.tv_cancel_report_user)
        // Dismissing is the only action this class wires in the layout.
        close.setOnClickListener { this.dismiss() }
        return view
    }
}
