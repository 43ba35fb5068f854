/*
 * Shows a single-choice AlertDialog that lists years counting down from the current year and
 * reports the tapped year. Row position p stands for currentYear − p. The dialog uses this mapping
 * to turn the preselected year into a checked row, and to turn a tapped row back into a year. The
 * inner adapter uses the same mapping to draw each row's text and to style the preselected year.
 * The adapter keeps a per-row holder so recycled rows can be restyled. A title view is built in
 * code, the soft keyboard is hidden, and then the dialog is shown.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class YearPickerDialog {

    /**
     * Called once for each tapped row, with the year that row shows.
     */
    public interface YearPickerCallback{
        void onYearPicked(int year);
    }

    public void showYearPicker(@NonNull final Activity activity, @NonNull int selectedYear, @Nullable final YearPickerCallback callback) {
        final int currentYear = bfgUtils.getCurrentYear();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ListAdapter adapter = new YearPickerListViewAdapter(activity, selectedYear);
        // The checked row is currentYear − selectedYear. For example, a year five before the
        // current one checks row 5. A selectedYear later than the current year, or 99 or more
        // years earlier, maps to a row outside the list.
        builder.setSingleChoiceItems(adapter, currentYear - selectedYear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Inverts the position mapping: tapping row 5 reports currentYear − 5.
                int pickedYear = currentYear-which;
                if(callback != null) {
                    callback.onYearPicked(pickedYear);
                }
                // Dismisses the dialog after the callback, so a single tap both reports the year
                // and closes the picker.
                dialog.dismiss();
            }
        });
        bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView titleView = new bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(layoutParams);
        // getDimension returns pixels as a float, and the int cast truncates any fraction.
        int titleLeftPadding = (int) activity.getResources().getDimension(R.dimen.year_picker_title_padding_left);
        int titleTopPadding = (int) activity.getResources().getDimension(R.dimen.year_picker_title_padding_top);
        titleView.setPadding(titleLeftPadding,titleTopPadding,0,0);
        titleView.setText(activity.getResources().getString(R.string.pick_birth_year_title));
        // The title size of 21 is applied in scaled pixels, so it follows the user's font-size
        // setting.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, YearPickerListViewAdapter.BFG_DEFAULT_YEAR_PICKER_TITLE_TEXT_SIZE);
        titleView.setTextColor(ContextCompat.getColor(activity, R.color.black));

        builder.setCustomTitle(titleView);
        // The keyboard is hidden before show, so it does not stay over the dialog.
        bfgKeyboardUtils.hideSoftKeyboard(activity);
        builder.show();
    }

    /**
     * Supplies the 99 year rows. Row text comes from the row position, not from the backing array.
     */
    private class YearPickerListViewAdapter extends ArrayAdapter<String> {

        private final Context mContext;
        /**
         * This value is read separately from the dialog's currentYear. Row labels match the tapped
         * year only while both reads return the same year.
         */
        private final int mCurrentYear = bfgUtils.getCurrentYear();
        private final int mSelectedYear;
        /**
         * Sets the row count: rows run from the current year (row 0) back to the current year − 98
         * (row 98).
         */
        private static final int BFG_YEAR_RANGE = 99;
        public static final float BFG_DEFAULT_YEAR_PICKER_TITLE_TEXT_SIZE = 21f;
        //=======================================================
        //  Views
        //=======================================================
        private class YearLabelItem {

            /**
             * Paths into the app's assets folder, which Typeface.createFromAsset reads.
             */
            private static final String BFG_BOLD_FONT_FILE_PATH= "resources/default/Fonts/Montserrat-Bold.ttf";
            private static final String BFG_MEDIUM_FONT_FILE_PATH= "resources/default/Fonts/Montserrat-Medium.ttf";

            final Context mContext;
            final TextView yearLabel;

            public YearLabelItem(Context context, TextView yearLabel) {
                mContext = context;
                this.yearLabel = yearLabel;
            }

            //==========================================================
            // Actions
            //==========================================================
            public void setText(String text) {
                this.yearLabel.setText(text);
            }

            /**
             * Each branch sets both the colour and the typeface, so a recycled row never keeps the
             * style of the year it showed before.
             */
            public void setSelected(boolean selected) {
                if (selected) {
                    yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.selected_year_label));
                    Typeface typeFaceBold = Typeface.createFromAsset(mContext.getAssets(),  BFG_BOLD_FONT_FILE_PATH);
                    yearLabel.setTypeface(typeFaceBold);
                } else {
                    yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.unselected_year_label));
                    Typeface typeFaceMedium = Typeface.createFromAsset(mContext.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
                    yearLabel.setTypeface(typeFaceMedium);
                }
            }
        }

        //=======================================================
        //  YearPickerListViewAdapter
        //=======================================================
        public YearPickerListViewAdapter(Context context, int selectedYear) {
            // The array of 99 nulls only fixes getCount. getView never reads these items.
            super(context, R.layout.bfg_year_picker_item , new String[BFG_YEAR_RANGE]);
            mContext = context;
            mSelectedYear = selectedYear;
        }

        @Override @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            View rowView;
            YearLabelItem yearLabelItem;
            // The year is derived from the position, so row 0 is the current year and row 3 is
            // three years earlier.
            int selectedTextYear = mCurrentYear - position;

            //=========================================================================
            // Reuse views
            //=========================================================================
            if (convertView == null) {

                //=========================================================================
                // Create a new view
                //=========================================================================
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is inflated with its parent but not attached (false), so the list view
                // can attach it itself.
                rowView = layoutInflater.inflate(R.layout.bfg_year_picker_item, parent, false);

                //=========================================================================
                // Configure view holder
                //=========================================================================
                yearLabelItem = new YearLabelItem(mContext, (TextView) rowView.findViewById(R.id.year_label));
                // Stores the holder on the row so getView can reuse it when the row is recycled.
                rowView.setTag(yearLabelItem);
            } else {

                // A recycled row already has its holder tag, set when the row was first created.
                rowView = convertView;

                //=========================================================================
                // Get all sub views from the view holder
                //=========================================================================
                yearLabelItem = (YearLabelItem) rowView.getTag();
            }

            //=========================================================================
            // Set Text
            //==========================================================================
            yearLabelItem.setText(Integer.toString(selectedTextYear));
            // The highlight is recomputed on every bind, because a recycled row may previously
            // have shown the selected year.
            yearLabelItem.setSelected((mSelectedYear == selectedTextYear) ? true : false);

            return rowView;
        }
    }
}
