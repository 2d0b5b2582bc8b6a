/*
 * RecyclerView adapter for a contiguous range of years in the material date picker. The item count
 * comes from d_3.g, and each position maps to the base value d_3.b.d plus the position. Binding
 * sets the text, an accessibility description that differs for the current year, and a style
 * chosen with priority selected, then current year, then plain. Each bind also installs a click
 * listener built from this adapter and the row's year.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrarix.vpn.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 年份选择适配器，负责渲染和回调年份选择。
 */
public final class YearAdapter extends RecyclerView.d {
    public final com.google.android.material.datepicker.c<?> materialPicker;

    public YearAdapter(com.google.android.material.datepicker.c<?> materialPicker) {
        this.materialPicker = materialPicker;
    }

    @Override
    public final int a() {
        return materialPicker.d_3.g;
    }

    @Override
    public final void c(RecyclerView.z holder, int position) {
        TextView yearView = ((YearViewHolder) holder).yearView;
        // For example, a base value of 2000 at position 5 binds the year 2005.
        int year = materialPicker.d_3.b.d + position;
        // Formats the number with the default locale so the digits follow the user's locale, with
        // no grouping separator.
        String yearTrial = String.format(Locale.getDefault(), "%d", year);
        yearView.setText(yearTrial);

        Context context = yearView.getContext();
        String desc;
        // Calendar field 1 is Calendar.YEAR, so this compares against the current year.
        if (CalendarUtils.today().get(1) == year) {
            desc = String.format(context.getString(R.string.mtrl_picker_navigate_to_current_year_description), year);
        } else {
            desc = String.format(context.getString(R.string.mtrl_picker_navigate_to_year_description), year);
        }
        yearView.setContentDescription(desc);

        PickerStyles styles = materialPicker.h;
        Calendar current = CalendarUtils.today();
        q5 style;
        if (current.get(1) == year) {
            style = styles.todayYear;
        } else {
            style = styles.year;
        }
        // The current Calendar is reused as scratch, so after the first iteration it no longer
        // holds today. The current-year check above must stay before this loop. Any selected date
        // that falls in this year overrides the earlier style.
        for (Long timeInMillis : materialPicker.c_3.j()) {
            current.setTimeInMillis(timeInMillis);
            if (current.get(1) == year) {
                style = styles.selectedYear;
            }
        }

        style.b(yearView);

        // A fresh listener is created on every bind and captures this row's year, so a recycled
        // view never keeps the year of a previous row.
        yearView.setOnClickListener(new com.google.android.material.datepicker.h(this, year));
    }

    @Override
    public final RecyclerView.z d(RecyclerView parent) {
        // Inflates with attachToRoot set to false so the RecyclerView attaches the view itself.
        // The layout's root must be a TextView or this cast throws ClassCastException.
        TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.mtrl_calendar_year, parent, false);
        return new YearViewHolder(view);
    }

    /**
     * 年份项ViewHolder。
     */
    public static final class YearViewHolder extends RecyclerView.z {
        public final TextView yearView;

        public YearViewHolder(TextView textView) {
            super(textView);
            this.yearView = textView;
        }
    }
}
