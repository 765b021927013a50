/*
 * A layout view that shows seven consecutive days around a reference date in a grid, with buttons
 * that move that date a week back or forward. checkDateInMilliSec is the shared state:
 * updateDateArray recomputes dateArray and weekArray from it, and refreshDate pushes them to the
 * grid adapter, the month label and the menu list. Only the AttributeSet constructor inflates the
 * layout and wires the grid and buttons. setMenuTypeListForTPML2 must be called before either
 * button is pressed, because refreshDate uses that list.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jaltetix.phone.gip.R;
import jaltetix.phone.menutype.MenuTypeListForTPML2;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateChooser extends RelativeLayout {

    /**
     * 1-based position of the reference day in the seven-day window; 4 puts it in the middle, with
     * three days before and three after.
     */
    private int INTERVAL;
    private Context context;
    private String[] dateArray = new String[7];
    private int[] weekArray = new int[7];
    private Calendar calendar;
    /**
     * 86,400,000 ms; every day step adds or subtracts whole multiples of this from the epoch time.
     */
    private int MILLI_SEC_IN_A_DAY = 24 * 60 * 60 * 1000;
    /**
     * Epoch time of the reference day; it starts at the moment the view is built, and the week
     * buttons shift it.
     */
    private long checkDateInMilliSec;

    private DateChooserAdapter adapter;
    private MenuTypeListForTPML2 menuTypeListForTPML2;

    public DateChooser(Context context) {
        super(context);
        this.context = context;
    }

    public DateChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View v = View.inflate(context, R.layout.date_chooser_layout, null);
        this.addView(v);

        calendar = Calendar.getInstance();
        checkDateInMilliSec = calendar.getTimeInMillis();

        INTERVAL = 4;

        updateDateArray();
        initDateGridView();
        initPreWeekBtn();
        initNextWeekBtn();
    }

    public void setMenuTypeListForTPML2(MenuTypeListForTPML2 menuTypeListForTPML2) {
        // Refreshes at once so the list and the grid show the current window; this also needs the
        // adapter that only the AttributeSet constructor creates.
        this.menuTypeListForTPML2 = menuTypeListForTPML2;
        refreshDate();
    }

    /**
     * Fills slot INTERVAL-1 with the reference day, the slots before it with earlier days and the
     * slots after it with later days. With INTERVAL 4, slot 3 is the reference day, slot 0 is
     * 4-1-0 = 3 days earlier and slot 6 is 6-4+1 = 3 days later. The calendar ends on the last day
     * written, not the reference day.
     */
    private void updateDateArray() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        calendar.setTimeInMillis(checkDateInMilliSec);

        // update today
        dateArray[INTERVAL - 1] = sdf.format(calendar.getTime());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting 1 gives 0 to 6, which
        // index the adapter's SUN to SAT labels.
        weekArray[INTERVAL - 1] = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        // update previous days
        for (int i = 0; i < INTERVAL - 1; i++) {
            // The offset is multiplied in int; at most 3 days, 259,200,000 ms, stays well inside
            // the int range.
            calendar.setTimeInMillis(checkDateInMilliSec - (INTERVAL - 1 - i) * MILLI_SEC_IN_A_DAY);
            dateArray[i] = sdf.format(calendar.getTime());
            weekArray[i] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        }

        // update following days
        for (int i = 6; i > INTERVAL - 1; i--) {
            calendar.setTimeInMillis(checkDateInMilliSec + (i - INTERVAL + 1) * MILLI_SEC_IN_A_DAY);
            dateArray[i] = sdf.format(calendar.getTime());
            weekArray[i] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        }
    }

    private void showDateArray() {
        Log.d("de", "******");
        for (String date : dateArray) {
            Log.d("de", date + "");
        }
    }

    private void initDateGridView() {
        GridView dateGridView = (GridView) findViewById(R.id.dateGridView);
        dateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        adapter = new DateChooserAdapter();
        dateGridView.setAdapter(adapter);
    }

    private void initPreWeekBtn() {
        ImageButton preWeekBtn = (ImageButton) findViewById(R.id.preWeekBtn);
        preWeekBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 7 * 86,400,000 = 604,800,000 fits in an int, so the product is exact before it
                // is subtracted from the long.
                checkDateInMilliSec = checkDateInMilliSec - (MILLI_SEC_IN_A_DAY * 7);
                updateDateArray();
                refreshDate();
            }
        });
    }

    private void initNextWeekBtn() {
        ImageButton nextWeekBtn = (ImageButton) findViewById(R.id.nextWeekBtn);
        nextWeekBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                checkDateInMilliSec = checkDateInMilliSec + MILLI_SEC_IN_A_DAY * 7;
                updateDateArray();
                refreshDate();
            }
        });
    }

    private void refreshDate() {
        // The first day of the window, not the reference day, goes to the menu list and sets the
        // month label; the first seven characters of yyyy/MM/dd give the year and month.
        menuTypeListForTPML2.updateNewsListView(dateArray[0]);
        ((TextView) findViewById(R.id.monthTV)).setText(dateArray[0].substring(0, 7));
        // The adapter receives these same arrays, not copies, so later updates to them are seen on
        // its next redraw.
        adapter.setDateArray(dateArray);
        adapter.setWeekArray(weekArray);
        adapter.notifyDataSetChanged();
    }

    private class DateChooserAdapter extends BaseAdapter {

        /**
         * Indexed by the 0-6 values in weekArray, Sunday first.
         */
        private String[] week = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
        private String[] dateArray = new String[7];
        private int[] weekArray = new int[7];
        private LayoutInflater inflater;

        public DateChooserAdapter() {
            inflater = LayoutInflater.from(context);
        }

        public void setDateArray(String[] dateArray) {
            this.dateArray = dateArray;
        }

        public void setWeekArray(int[] weekArray) {
            this.weekArray = weekArray;
        }

        @Override
        public int getCount() {
            // Always seven cells, one per slot of the date and week arrays.
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Recycled cells reuse the ViewHolder stored in their tag and skip the findViewById
            // lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.date_chooser_item_layout, null);
                holder = new ViewHolder();
                holder.week = (TextView) convertView.findViewById(R.id.week);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.week.setText(week[weekArray[position]]);
            // Characters 8 and 9 of the yyyy/MM/dd text are the day of the month.
            holder.date.setText(dateArray[position].substring(8, 10));

            String color;
            // Sunday (0) and Saturday (6) get their own colours; all other days are white.
            if (weekArray[position] == 0) {
                color = "#d4e38b";
            } else if (weekArray[position] == 6) {
                color = "#b0def1";
            } else {
                color = "#ffffff";
            }
            holder.week.setTextColor(Color.parseColor(color));
            holder.date.setTextColor(Color.parseColor(color));
            return convertView;
        }

        private class ViewHolder {
            TextView week;
            TextView date;
        }

    }
}
