package cz.garvidex.lukas.chmupocasi.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cz.garvidex.lukas.chmupocasi.AppUtils;
import cz.garvidex.lukas.chmupocasi.R;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Day;
import cz.garvidex.lukas.chmupocasi.forecastmodel.DayForecast;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Forecast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter for the weather forecast list view. It uses two views - list_forecasttime for the time
 * when the forecast was updated and list_dayforecast for a single day forecast.
 */
class ForecastAdapter extends BaseAdapter {

    private static final TimeZone pragueTimeZone = TimeZone.getTimeZone("Europe/Prague");

    private final LayoutInflater inflater;

    private Forecast forecast;
    private final Context context;

    private final SimpleDateFormat timeFormat, dateFormat;

    private final int spanIndent;
    private LruCache<DayForecast, Drawable> iconCache;

    /**
     * Constructor of this forecast adapter.
     *
     * @param context Context of the application.
     */
    public ForecastAdapter(Context context) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        forecast = null;

        // for caching the generated icons
        iconCache = new LruCache<DayForecast, Drawable>(10);

        // _very_ crude way to convert the dimensions (dip) into pixels
        spanIndent = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, context.getResources().getDisplayMetrics()) + 0.5);

        Locale czechLocale = new Locale("cs", "CZ");

        dateFormat = new SimpleDateFormat("d.M.yyyy", czechLocale);
        // Both formats use Prague time, so the update time reads the same whatever time zone the
        // device is set to.
        dateFormat.setTimeZone(pragueTimeZone);
        // "H:mm" prints the hour without a leading zero and always two minute digits.
        timeFormat = new SimpleDateFormat("H:mm", czechLocale);
        timeFormat.setTimeZone(pragueTimeZone);
    }

    /**
     * Generates a view defined by the list_forecasttime layout which is a
     * single text view saying when the forecast was updated.
     */
    private View bindTimeView(long time, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_forecasttime, parent, false);
        }

        TextView textView = view.findViewById(R.id.forecasttime);

        Date date = new Date(time);
        String datePart = dateFormat.format(date);
        String timePart = timeFormat.format(date);
        textView.setText(context.getString(R.string.list_forecasttime, datePart, timePart));

        return view;
    }

    /**
     * Generates a view defined by the list_dayforecast layout which is a
     * single forecast for a day and two buttons and is swipeable.
     */
    private View bindDayView(final DayForecast dayForecast, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_dayforecast, parent, false);
        }

        TextView dayView = view.findViewById(R.id.dayView);
        final ViewSwitcher viewSwitcher = view.findViewById(R.id.viewSwitcher);

        final TextView leftHeader = view.findViewById(R.id.listHeadLeft);
        final TextView rightHeader = view.findViewById(R.id.listHeadRight);

        View leftSwitch = view.findViewById(R.id.switchLeft);
        View rightSwitch = view.findViewById(R.id.switchRight);

        LinearLayout listContent = view.findViewById(R.id.listContent);

        TextView situationView = view.findViewById(R.id.situationContentView);
        ImageView iconView = view.findViewById(R.id.forecastIconView);
        TextView forecastView = view.findViewById(R.id.forecastTextView);

        if (dayView.getBackground() != null) {
            dayView.getBackground().setDither(true);
        }
        dayView.setText(context.getString(dayForecast.getDay().getLabelId()));

        // the "situation" page
        if (dayForecast.getSummary() == null || dayForecast.getSummary().length() == 0) {
            situationView.setText(R.string.situation_not_available);
        } else {
            situationView.setText(dayForecast.getSummary());
        }

        // the raw data
        SpannableString rawDataText = boldTemperatures(dayForecast.getRawData());
        if (AppUtils.loadIconsEnabled(context)) {
            // get the icon from the cache
            Drawable drawable = iconCache.get(dayForecast);

            // not in the cache, create the icon and save it for future use
            if(drawable == null) {
                // The second argument is false only for the NIGHT day.
                drawable = new WeatherIconDrawable(dayForecast.getMeasurements(),
                        dayForecast.getDay() != Day.NIGHT, context);
                iconCache.put(dayForecast, drawable);
            }

            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(drawable);

            // apply the icon span
            rawDataText.setSpan(new IndentSpan(drawable.getIntrinsicWidth() + spanIndent,
                    drawable.getIntrinsicHeight(), forecastView.getTextSize()), 0,
                    rawDataText.length(), 0);

        } else {
            // hide the icon view and let the textview take its place
            iconView.setVisibility(View.GONE);
        }
        forecastView.setText(rawDataText);

        // configure view switching
        viewSwitcher.setInAnimation(context, android.R.anim.fade_in);
        viewSwitcher.setOutAnimation(context, android.R.anim.fade_out);
        // Rows are recycled, so the listeners below are rebuilt on every bind to point at the
        // switcher of this view.
        final SwipeListener switcherOnGestureListener = new SwipeListener(view);
        final GestureDetector gestureDetector = new GestureDetector(context, switcherOnGestureListener);
        listContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every event, including the initial down. The detector
                // needs that down event to receive the rest of the gesture and report scrolls.
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        View.OnClickListener leftClickListener = new View.OnClickListener() {
           @Override
            public void onClick(View view) { switcherOnGestureListener.showForecast(); }
        };
        View.OnClickListener rightClickListener = new View.OnClickListener() {
           @Override
            public void onClick(View view) { switcherOnGestureListener.showSituation(); }
        };

        // set view change listeners on the respective views
        leftHeader.setOnClickListener(leftClickListener);
        rightHeader.setOnClickListener(rightClickListener);
        leftSwitch.setOnClickListener(leftClickListener);
        rightSwitch.setOnClickListener(rightClickListener);

        return view;
    }

    /**
     * Sets a new forecast to the adapter and causes the updating of the view.
     *
     * @param forecast Forecast.
     */
    public void setForecast(Forecast forecast) {
        this.forecast = forecast;
        // A null forecast invalidates the data set, because getCount then reports zero rows.
        if (forecast != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        // Row count is the day entries plus one trailing time row, added only when the timestamp
        // is non-zero. For example, three entries and a timestamp give four rows, with the time at
        // position 3.
        if (forecast == null || forecast.getEntries() == null) {
            return 0;
        } else {
            long timestamp = forecast.getTimestamp();
            int count = forecast.getEntries().size();
            if (timestamp != 0) {
                count += 1;
            }
            return count;
        }
    }

    @Override
    public Object getItem(int i) {
        // The time row, when present, is always the last position, one past the entries, so any
        // index from entries.size() upwards yields the timestamp, boxed as a Long for getView.
        // This assumes a non-null forecast with entries, which getCount guarantees by reporting
        // zero rows otherwise.
        if (i < forecast.getEntries().size()) {
            return forecast.getEntries().get(i);
        } else {
            return forecast.getTimestamp();
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        if (forecast == null || forecast.getEntries() == null) {
            return 0;
        } else {
            // Type 1 is the time row at position entries.size() and type 0 is a day row. These two
            // values must stay below getViewTypeCount so that a recycled view is only handed back
            // to a row of the same layout.
            if (position == forecast.getEntries().size()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int viewType = getItemViewType(i);
        Object object = getItem(i);
        // The cast must agree with getItem: type 0 rows hold a DayForecast and type 1 rows hold
        // the Long timestamp.
        if (viewType == 0) {
            return bindDayView((DayForecast) object, view, viewGroup);
        } else {
            return bindTimeView((Long) object, view, viewGroup);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The listener for the swipe event.
     */
    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        private ViewSwitcher switcher;
        private TextView leftHeader, rightHeader;
        private View forecastView, situationView;

        private SwipeListener(View view) {
            super();
            switcher = view.findViewById(R.id.viewSwitcher);
            leftHeader = view.findViewById(R.id.listHeadLeft);
            rightHeader = view.findViewById(R.id.listHeadRight);
            forecastView = view.findViewById(R.id.forecastView);
            situationView = view.findViewById(R.id.situationView);
        }

        private void handleSwipe(MotionEvent e1, MotionEvent e2){
            // e1 is the initial down event, so a finger moving leftwards shows the situation page
            // and a rightward move shows the forecast.
            if (e1.getRawX() > e2.getRawX()) {
                showSituation();
            } else {
                showForecast();
            }
        }

        public void showForecast() {
            // onScroll fires many times during one swipe. This current-view check turns the
            // repeated calls into no-ops, so the switcher never advances twice.
            if (switcher.getCurrentView() == situationView) {
                leftHeader.setTypeface(Typeface.DEFAULT_BOLD);
                rightHeader.setTypeface(Typeface.DEFAULT);
                switcher.showPrevious();
            }
        }

        public void showSituation() {
            if (switcher.getCurrentView() == forecastView) {
                leftHeader.setTypeface(Typeface.DEFAULT);
                rightHeader.setTypeface(Typeface.DEFAULT_BOLD);
                switcher.showNext();
            }
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // swipe detection
            distanceX = Math.abs(distanceX);
            // distanceX is the movement since the previous onScroll call, not since the touch went
            // down. The swipe therefore triggers only when one step is mostly horizontal and
            // longer than 30 px.
            if ((distanceX > Math.abs(distanceY)) && (distanceX > 30)) {
                handleSwipe(e1, e2);
            }
            return false;
        }
    }

    /**
     * Makes all the (temperature) blocks bold. This method searches for substrings matching the
     * following regex: "([+-]?[0-9][0-9]? až )?[+-]?[0-9][0-9]? °?C".
     *
     * @param text text
     * @return SpannableString, where the temperature substrings are bolded.
     */
    private SpannableString boldTemperatures(String text) {
        SpannableString spannableString = new SpannableString(text);

        // the actual temperatures
        Pattern pattern = Pattern.compile("([+-]?[0-9][0-9]? až )?[+-]?[0-9][0-9]? °?C");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            Object span = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(span, matcher.start(), matcher.end(), 0);
        }
        return spannableString;
    }

    /**
     * Helper span that indents the first lines of a text block to the
     * right and implements the LeadingMarginSpan2 interface.
     */
    private static class IndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

        private final int firstLineMargin;
        private final int lineCount;

        /**
         * The constructor of IndentSpan.
         * First line is indented for "margin", the number of lines
         * indented is based on the given widget and text height.
         *
         * @param margin Margin before the first line.
         * @param totalHeight Total height of the image.
         * @param lineHeight Height of one line.
         */
        private IndentSpan(int margin, float totalHeight, float lineHeight) {
            firstLineMargin = margin;
            // Number of lines that stay indented beside the icon. For example, a 96 px icon with
            // 32 px text gives round(3.0) = 3 lines, and 100 px with 32 px gives round(3.125) = 3.
            lineCount = Math.round(totalHeight / lineHeight);
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // With LeadingMarginSpan2, "first" is true for as many lines as
            // getLeadingMarginLineCount reports. Those lines are shifted right of the icon, and
            // the lines after them use the full width.
            if (first) {
                return firstLineMargin;
            } else {
                return 0;
            }
        }

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                                      int bottom, CharSequence text, int start, int end,
                                      boolean first, Layout layout) {
            // no need to implement
        }

        @Override
        public int getLeadingMarginLineCount() {
            return lineCount;
        }
    }
}
