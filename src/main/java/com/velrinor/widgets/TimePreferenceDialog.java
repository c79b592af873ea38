package com.velrinor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.velrinor.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A preference dialog for the user to choose the time the alarm should be triggered.
 * 
 */
public class TimePreferenceDialog extends DialogPreference {
    private TimePicker picker = null;
    private Calendar calendar;

    /**
     * Set the positive and negative text labels.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TimePreferenceDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setPositiveButtonText(R.string.set_time_label);
        setNegativeButtonText(R.string.cancel_set_time_label);
        
        // calendar is null until this line, hence the null check in getSummary.
        calendar = new GregorianCalendar();
    }

    /**
     * 
     * @param ctxt
     */
    public TimePreferenceDialog(Context ctxt) {
        this(ctxt, null);
    }

    /**
     * Required attributes.
     * 
     * @param ctxt
     * @param attrs
     */
    public TimePreferenceDialog(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, 0);
    }

    /**
     * @return The time picker view.
     */
    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        return (picker);
    }

    /**
     * Adds the current preference value to the picker instance.
     * 
     * @param v
     */
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    /**
     * Processes the user's input if they click the positive button.
     * 
     * @param positiveResult If the positive button was clicked
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Working on a clone leaves calendar unchanged if the listener rejects the value. The
            // date, seconds and milliseconds carry over from the held value; only hour and minute
            // come from the picker.
            Calendar picked = (Calendar) calendar.clone();
            picked.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            picked.set(Calendar.MINUTE, picker.getCurrentMinute());

            if (callChangeListener(picked.getTimeInMillis())) {
                // if there's an observer on the preferences
                // activity, notify it of the changes
                calendar = picked;
                setSummary(getSummary());
                // Stored as epoch milliseconds, so the persisted value also carries that date.
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    /**
     * Resolves or pre-supplies the default value.
     * 
     * @param a The typed array to extract the default value From
     * @param index The index in the typed array of the default value
     * 
     * @return The default value as a Long, the time in milliseconds
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default must be a decimal count of milliseconds; anything else throws
        // NumberFormatException.
        return (Long.valueOf(a.getString(index)));
    }

    /**
     * Gets the preference's default state and configures accordingly.
     * 
     * @param restoreValue If restoring the persisted value, otherwise false
     * @param defaultValue The default value in object format
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // getPersistedLong throws ClassCastException when the stored value has another type; the
        // default is then used, or the current time if there is none.
        try {
            if (restoreValue) {
                if (defaultValue==null) {
                    calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
                } else {
                    calendar.setTimeInMillis(getPersistedLong((Long) defaultValue));
                }
            } else if (defaultValue==null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
            } else {
                calendar.setTimeInMillis((Long) defaultValue);
            }
        } catch (ClassCastException e) {
            if (defaultValue==null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
            } else {
                calendar.setTimeInMillis((Long) defaultValue);
            }
        }
        setSummary(getSummary());
    }

    /**
     * Format the chosen time as the preference summary.
     */
    @Override
    public CharSequence getSummary() {        
        // Formatted according to the device's locale and 12/24-hour setting.
        return (calendar==null ? null 
                : DateFormat.getTimeFormat(getContext())
                    .format(new Date(calendar.getTimeInMillis())));
    }
}
