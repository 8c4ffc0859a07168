/*
 * A full-height bottom sheet lets the user choose between sending immediately and scheduling for a
 * chosen date and time. Each choice goes to selectTime as a type ("immediate" or "scheduled") plus
 * a "dd-MM-yyyy HH:mm" string. init fills the scheduled defaults one hour ahead, then wires the
 * two option cards and the date and time pickers; each of these reports the current schedule
 * again. The ok card reports "immediate" only while timeType is 1, then dismisses the sheet and
 * calls nextStage.
 */
package com.norsaria.aman_android.main.sheet.chooseTime

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norsaria.aman_android.R
import com.norsaria.aman_android.utils.LocaleManager
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.sql.Time
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The system re-creates it (rotation, process restore) with no arguments and no one to report to,
 * so that copy closes itself.
 */
class ChooseTimeSheet(
    val selectTime: (type: String, time: String) -> Unit = { _, _ -> },
    val nextStage: () -> Unit = {}
) :
    BottomSheetDialogFragment() {

    companion object {
        /** [activity] is the one the sheet is shown on; the sheet takes it when attached. */
        fun getInstance(
            activity: Activity,
            selectTime: (type: String, time: String) -> Unit,
            newStage: () -> Unit
        ) =
            ChooseTimeSheet(
                selectTime = selectTime,
                nextStage = newStage
            )
    }

    // These clock fields are read once, when the instance is built, so "now" is the creation
    // moment: a sheet built at 14:30 whose ok is pressed at 14:40 reports 14:30.
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    val month = calendar.get(Calendar.MONTH)
    val day = calendar.get(Calendar.DAY_OF_MONTH)
    val hour = calendar.get(Calendar.HOUR_OF_DAY)
    val minute = calendar.get(Calendar.MINUTE)


    // Set by timeNow and read only by the ok handler for the immediate report.
    var time = ""
    var date = ""

    // The schedule as last shown; each picker replaces one half and reports both halves together.
    var time_schedule = ""
    var date_schedule = ""

    // 1 means immediate and 2 means scheduled; only the immediate card and the scheduled card
    // change it.
    var timeType = 1

    private lateinit var activity: Activity

    override fun onAttach(base: Context) {
        // The activity is taken before super, and super receives the context rewrapped by
        // LocaleManager.
        activity = requireActivity()
        super.onAttach(LocaleManager(base).setLocale(base)!!)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), this.theme)
    }

    override fun getTheme(): Int = R.style.BaseBottomSheetDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sheet_choose_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) return dismiss()

        requireView().findViewById<ImageView>(R.id.close).setOnClickListener { dismiss() }

        requireView().findViewById<CardView>(R.id.ok).setOnClickListener {
            // Under timeType 2 nothing is reported here, because the scheduled card and the
            // pickers have already sent the schedule.
            if (timeType == 1) {
                timeNow()
                // The value is "dd-MM-yyyy HH:mm", for example "05-03-2024 14:30".
                // Now is the current time that timeNow keeps in date/time, not the scheduled default.
                selectTime("immediate", "${date} ${time}")
            }
            // The sheet is dismissed before nextStage runs, so the next step starts with this
            // sheet already closing.
            dismiss()
            nextStage()
        }
        init()
    }

    override fun onStart() {
        super.onStart()

        // Declared outside the let so the posted block below can clear the background of its
        // parent.
        var bottomSheet: View? = null

        //Set height to full screen
        dialog?.let {
            bottomSheet = it.findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        view?.let { sheetView ->
            sheetView.post {
                val parent = sheetView.parent as View?
                val params = parent?.layoutParams as CoordinatorLayout.LayoutParams?
                val behavior = params?.behavior
                val bottomSheetBehavior = behavior as BottomSheetBehavior<View>
                bottomSheetBehavior.peekHeight = sheetView.measuredHeight

                (bottomSheet?.parent as View?)?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    private fun timeNow() {
        // Built from the captured hour and minute with seconds zeroed; only HH:mm is formatted.
        val nowTime = Time(hour, minute, 0)
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        time = timeFormat.format(nowTime)

        // Date takes the year as an offset from 1900
        val today = Date(year - 2000 + 100, month, day)
        val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
        date = dateFormat.format(today)
    }

    private fun init() {
        timeNow()

        // An hour from now, on the day that hour falls on (tomorrow from 23:00).
        val inAnHour = Date(calendar.timeInMillis + 3600000)
        // Both halves come from the same instant, so 23:30 on 05-03-2024 gives "00:30" and
        // "06-03-2024".
        val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        time_schedule = timeFormat.format(inAnHour)

        requireView().findViewById<TextView>(R.id.time_text).text = time_schedule

        date_schedule = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(inAnHour)

        requireView().findViewById<TextView>(R.id.date_text).text = date_schedule

        // Selecting immediate only changes the visuals and timeType; the report waits for ok.
        requireView().findViewById<CardView>(R.id.immediate).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.immediate_image).setImageDrawable(activity.resources.getDrawable(
                R.drawable.f8))
            requireView().findViewById<ImageView>(R.id.scheduled_image).setImageDrawable(activity.resources
                .getDrawable(R.drawable.f3))
            requireView().findViewById<CardView>(R.id.date_time).apply {
                visibility = View.GONE
            }
            timeType = 1
        }

        requireView().findViewById<CardView>(R.id.scheduled).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.immediate_image).setImageDrawable(activity.resources.getDrawable(
                R.drawable.f3))
            requireView().findViewById<ImageView>(R.id.scheduled_image).setImageDrawable(activity.resources
                .getDrawable(R.drawable.f8))
            requireView().findViewById<CardView>(R.id.date_time).apply {
                visibility = View.VISIBLE

            }
            // Reported at once with the current defaults, so the caller has a schedule even if no
            // picker is opened.
            selectTime("scheduled", "${date_schedule} ${time_schedule}")
            timeType = 2
        }

        requireView().findViewById<LinearLayout>(R.id.date_layout).setOnClickListener {
            val dpd = DatePickerDialog.newInstance(
                DatePickerDialog.OnDateSetListener { _, pickedYear, pickedMonth, pickedDay ->
                    val pickedDate = Date(pickedYear - 2000 + 100, pickedMonth, pickedDay)
                    val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)
                    date_schedule = dateFormat.format(pickedDate)
                    requireView().findViewById<TextView>(R.id.date_text).text = date_schedule
                    selectTime("scheduled", "${date_schedule} ${time_schedule}")
                },
                year,
                month,
                day
            )
            // Days before the creation day cannot be picked; the time of day is not limited here.
            dpd.minDate = calendar

            // With no fragmentManager the picker is simply not shown.
            fragmentManager?.let { dpd.show(it, "Datepickerdialog") }
        }

        requireView().findViewById<LinearLayout>(R.id.time_layout).setOnClickListener {
            // Opens in 24-hour mode, preset to one hour after the captured hour.
            TimePickerDialog(
                activity,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth,
                TimePickerDialog.OnTimeSetListener { _, pickedHour, pickedMinute ->
                    val pickedTime = Time(pickedHour, pickedMinute, 0)
                    val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
                    // Only the time half changes; date_schedule keeps whatever day was last picked
                    // or defaulted.
                    time_schedule = timeFormat.format(pickedTime)

                    requireView().findViewById<TextView>(R.id.time_text).text = time_schedule
                    selectTime("scheduled", "${date_schedule} ${time_schedule}")
                },
                hour+1,
                minute,
                true
            ).show()
        }
    }
}
