package com.talvalia.emayecgmonitor.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Pickers shown over an activity: a date picker and a one-choice list. Each listener is called
 * only when the user picks something.
 */
public class OptionsPickerViewUtils {

    public interface OnOptionsDateSelectLister {
        void onOptionsDateSelect(Date date);
    }

    public interface OnOptionsSelectLister {
        void onOptionsSelect(String selectstr, int select);
    }

    /**
     * Opens on the day of date; the picked day is returned at 00:00:00 local time.
     */
    public static void showDatePickerView(Activity activity, Calendar date, final OnOptionsDateSelectLister lister) {
        // Calendar's month is 0-based, as DatePickerDialog expects, so it is passed through
        // unchanged.
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selected = Calendar.getInstance();
                // Without clear(), getInstance() would carry the current hour, minute and
                // millisecond into the result.
                selected.clear();
                selected.set(year, month, dayOfMonth);
                lister.onOptionsDateSelect(selected.getTime());
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Lists the items; a tap returns the item and its index and closes the list.
     */
    public static void showOptionsPickerViewPop(Activity activity, final List<String> items, final OnOptionsSelectLister lister) {
        // The click index addresses this array copy, so items must not change while the list is
        // open.
        new AlertDialog.Builder(activity)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is 0-based, e.g. the third entry gives index 2.
                        lister.onOptionsSelect(items.get(which), which);
                    }
                })
                .show();
    }
}
