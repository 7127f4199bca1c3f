/*
 * Shows the forecast list from a ForecastAdapter, with a status bar over its bottom that reports
 * loading, success or failure. Callers drive it through showProgress, showSuccess, showError and
 * hideStatus. Each of these sets the shared status field and updates the progress view, the status
 * bar and the list padding. The status is saved as its enum ordinal and replayed in onCreateView,
 * so recreated views show the same bar. The adapter is created in onAttach and the views in
 * onCreateView, so these calls need both to have run first.
 */
package cz.garvidex.lukas.chmupocasi.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Animatable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.garvidex.lukas.chmupocasi.AppUtils;
import cz.garvidex.lukas.chmupocasi.R;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Forecast;

public class ForecastViewFragment extends Fragment {

    /**
     * Created in onAttach, before onCreateView binds it to the list, so refreshIcons and
     * addForecast work only once the fragment is attached.
     */
    private ForecastAdapter adapter;
    private ImageView statusIcon;
    private TextView statusText;
    private ListView forecastList;
    private LinearLayout progressView;
    private LinearLayout statusView;
    /**
     * Base bottom padding of the list, which onCreateView sets to 0; the status bar height is
     * added to it while the bar is shown.
     */
    private int bottomPadding;
    /**
     * Set only by showSuccess and cancelled in adjustListPadding, so every later status cancels a
     * pending hide.
     */
    private CountDownTimer hideTimer;

    public enum Status {
        HIDDEN,
        PROGRESS,
        SUCCESS,
        ERROR
    };

    /**
     * HIDDEN unless onCreate finds a saved value; onSaveInstanceState writes it to the bundle.
     */
    private Status status;

    /**
     * Stores the setting first, then notifies the adapter so the list rebinds its visible rows.
     */
    public void refreshIcons(boolean enabled){
        AppUtils.saveIconsEnabled(getActivity(), enabled);
        adapter.notifyDataSetChanged();
    }
    /**
     * Makes the status bar visible and cancels the pending hide of an earlier success, so that it
     * does not hide the new status. Once it has been laid out, the list is padded by its height so
     * the last items are not hidden under it. The listener removes itself, so it runs once per
     * call. The API 16 branch picks the method name available on that version.
     */
    private void adjustListPadding() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        statusView.setVisibility(View.VISIBLE);
        ViewTreeObserver vto = statusView.getViewTreeObserver();
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    forecastList.setPadding(forecastList.getPaddingLeft(),
                        forecastList.getPaddingTop(),
                        forecastList.getPaddingRight(),
                        bottomPadding + statusView.getHeight());
                    progressView.setPadding(progressView.getPaddingLeft(),
                        progressView.getPaddingTop(),
                        progressView.getPaddingRight(),
                        statusView.getHeight());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        statusView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        statusView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }
    /**
     * Used by showError and showSuccess: one tap hides the bar, and the listener then clears
     * itself, so it fires once per attach.
     */
    private void attachStatusHandlers() {
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideStatus();
                statusView.setOnClickListener(null);
            }
        });

        adjustListPadding();
    }


    public Status getStatus() {
        return status;
    }

    /**
     * Sets the list's bottom padding back to bottomPadding, removing the bar height that
     * adjustListPadding added; the progressView padding is left as it was.
     */
    public void hideStatus() {
        status = Status.HIDDEN;
        progressView.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        forecastList.setPadding(forecastList.getPaddingLeft(),
            forecastList.getPaddingTop(),
            forecastList.getPaddingRight(),
            bottomPadding);
    }


    public void addForecast(Forecast forecast) {
        adapter.setForecast(forecast);
    }

    public void showError() {
        status = Status.ERROR;
        statusText.setText(R.string.status_error);
        statusIcon.setImageResource(R.drawable.ic_status_error);
        attachStatusHandlers();
    }

    public void showProgress() {
        status = Status.PROGRESS;
        // The progress view appears only when the list is empty; when forecasts are already shown,
        // only the status bar reports loading.
        if (adapter.getCount() == 0) {
            progressView.setVisibility(View.VISIBLE);
        }
        statusText.setText(R.string.status_progress);
        statusIcon.setImageResource(R.drawable.progress_medium_white);
        ((Animatable)statusIcon.getDrawable()).start();

        adjustListPadding();
    }

    public void showSuccess() {
        status = Status.SUCCESS;
        progressView.setVisibility(View.GONE);
        statusText.setText(R.string.status_success);
        statusIcon.setImageResource(R.drawable.ic_status_success);
        attachStatusHandlers();

        // Hides the status after 3 s unless a newer status comes first; the ticks are ignored.
        // Restoring SUCCESS in onCreateView starts a new 3-second timer.
        hideTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                hideStatus();
            }
        }.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        adapter = new ForecastAdapter(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        status = Status.HIDDEN;
        if (savedInstanceState != null) {
            // Maps the saved ordinal back to a constant, e.g. 2 gives SUCCESS, so reordering
            // Status changes which state a saved number restores.
            status = Status.values()[savedInstanceState.getInt("status", Status.HIDDEN.ordinal())];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.forecast_view, container, false);

        forecastList = rootView.findViewById(R.id.forecastView);
        forecastList.setAdapter(adapter);
        forecastList.setItemsCanFocus(true);

        progressView = rootView.findViewById(R.id.forecastViewProgress);
        statusView = rootView.findViewById(R.id.forecastViewStatus);
        statusText = rootView.findViewById(R.id.forecastViewStatusText);
        statusIcon = rootView.findViewById(R.id.forecastViewStatusIcon);

        bottomPadding = 0;
        forecastList.setPadding(forecastList.getPaddingLeft(),
            forecastList.getPaddingTop(), forecastList.getPaddingRight(), bottomPadding);

        if (savedInstanceState != null) {
            // Read here as well as in onCreate; with no bundle the field keeps its current value.
            status = Status.values()[savedInstanceState.getInt("status", Status.HIDDEN.ordinal())];
        }

        // Replays the status on the new views; HIDDEN has no case, so the bar and the progress
        // view keep the visibility set by the layout.
        switch (status) {
            case PROGRESS:
                showProgress();
                break;
            case SUCCESS:
                showSuccess();
                break;
            case ERROR:
                showError();
                break;
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the ordinal that onCreate and onCreateView index Status.values() with.
        outState.putInt("status", status.ordinal());
    }


}
