/*
 * Lets the user pick a date, a time, or a date followed by a time, using the platform picker
 * dialogs, and reports the chosen moment as epoch milliseconds. The type value picks the path.
 * Type 0 shows a date picker and reports at once. Type 2 shows a date picker, then opens a second
 * instance of this class with type 1 for the time. Any other value shows a time picker. The
 * calendar field is shared by newInstance, the pickers' starting values and the callbacks, so each
 * pick edits the moment passed in rather than building a new one.
 */
package com.draverex.niaoda.common.widget.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.draverex.niaoda.common.BaseActivity;
import com.draverex.niaoda.common.util.DateUtils;

import java.util.Calendar;

/**
 * 功能：时间日期选择器，调用系统界面进行时间日期选择
 */
public class DateTimePickerDialog extends BaseDialogFragment {
    /**
     * Holds the moment being edited. newInstance seeds it from targetTime, the pickers start from
     * its fields, and each callback writes the picked parts back before reading getTimeInMillis.
     */
    private Calendar calendar = Calendar.getInstance();

    private int type;

    private DialogCallback.ButtonListener listener;

    private static final String ARG_TYPE = "type";

    private static final String ARG_TARGET_TIME = "targetTime";

    public static DateTimePickerDialog newInstance(int type, long targetTime, DialogCallback.ButtonListener listener) {
        DateTimePickerDialog dialog = new DateTimePickerDialog();
        dialog.calendar.setTimeInMillis(targetTime);
        dialog.listener = listener;
        dialog.type = type;
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putLong(ARG_TARGET_TIME, targetTime);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields set by newInstance are lost when the fragment is recreated, so on restore type
        // and calendar are read back from the arguments. If a key is missing, the current field
        // value is used.
        if (savedInstanceState != null && getArguments() != null) {
            type = getArguments().getInt(ARG_TYPE, type);
            calendar.setTimeInMillis(getArguments().getLong(ARG_TARGET_TIME, calendar.getTimeInMillis()));
        }
        // type 为 0（仅日期）或 2（先日期后时间）时显示日期选择，其余显示时间选择
        if (type != 0 && type != 2) {
            return new TimePickerDialog(
                    getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // Only hour and minute are replaced, and milliseconds are zeroed. The
                            // date parts stay as given, so a type 1 dialog opened after the date
                            // step keeps that date. Example: a calendar on day D with 14:30 picked
                            // gives D at 14:30 with 0 ms.
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            calendar.set(Calendar.MILLISECOND, 0);
                            if (listener != null) {
                                // The data argument is the boxed long of milliseconds, and the
                                // dialog argument is null.
                                listener.onPositiveClick(null, calendar.getTimeInMillis());
                            }
                            dismissAllowingStateLoss();
                        }
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
            );
        }

        return new DatePickerDialog(
                getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        // With the date now in the calendar, a new picker of type 1 is started
                        // from it under the tag "timePicker" with the same listener. That second
                        // dialog reports the final value. type is set to 1 before the call so the
                        // factory receives it.
                        if (type == 2) {
                            type = 1;
                            ((BaseActivity) getActivity()).showFragment(DialogFactory.createDateTime(type, calendar.getTimeInMillis(), listener), "timePicker");
                        } else if (type == 0) {
                            DateUtils.normalizeDate(calendar);
                            if (listener != null) {
                                listener.onPositiveClick(null, calendar.getTimeInMillis());
                            }
                            dismissAllowingStateLoss();
                            // Setting type to -1 after the report sends any later onDateSet on
                            // this instance to the last branch, which only dismisses.
                            type = -1;
                        }else{
                            // Reached once an earlier date set has changed type to 1 or -1, so the
                            // listener is not told twice.
                            dismissAllowingStateLoss();
                        }
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }
}
