/*
 * Decides once per calendar day whether to ask for an in-app Play review. All of its state lives
 * in default SharedPreferences: a day counter, the threshold the counter must exceed, accepted and
 * declined flags, a decline date and the last-checked time. checkForReview counts a new day and
 * lifts a decline once RequestManager's four-month test passes. When the counter exceeds the
 * threshold and neither flag is set, it requests ReviewInfo and hands it to showReviewDialog. Each
 * of the dialog's four buttons sets the threshold to 12 and adjusts the flags.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.Date;

public class InAppReviewHelper {

    /**
     * Created eagerly; the class keeps no fields, so every piece of state it uses comes from
     * preferences.
     */
    private static InAppReviewHelper instance = new InAppReviewHelper();


    private InAppReviewHelper() {
    }

    public static InAppReviewHelper getInstance() {
        return instance;
    }

    /**
     * The counter and the review request depend on the stored last-checked time failing
     * RequestManager.isToday, and a missing key reads as 0, the epoch.
     */
    public void checkForReview(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Date lastSaveDate = new Date(prefs.getLong("usage_count_day_last_checked", 0));
            Date appStartDate = new Date();
            SharedPreferences.Editor ed = prefs.edit();

                /* Check whether the last check already happened today */
            boolean checkedToday = RequestManager.isToday(lastSaveDate);
            // Counting only on the first call of a day makes the counter a number of distinct days
            // used, not of launches.
            if (!checkedToday) {
                /* we've started the app again on a new day, update the count */
                int usageCount = prefs.getInt("usage_count_settings_key", 0);
                usageCount++;
                ed.putInt("usage_count_settings_key", usageCount);
                ed.apply();
            }

            // A decline lasts until RequestManager.isFourMonths accepts the stored decline date,
            // and a decline flag with no stored date is cleared at once. SharedPreferences edits
            // update memory on apply or commit, so the cleared flag is already seen further down
            // in this same call.
            boolean declinedToReview = prefs.getBoolean("declined_to_review_settings_key", false);
            if (declinedToReview) {
                if (prefs.getLong("usage_count_date_declined", 0) != 0) {
                    boolean fourMonths = RequestManager.isFourMonths(prefs.getLong("usage_count_date_declined", 0));
                    if (fourMonths) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("declined_to_review_settings_key", false);
                        editor.commit();
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("declined_to_review_settings_key", false);
                    editor.apply();
                }
            }

            if (!checkedToday) {
                // Missing keys read as 0, so on the first day the counter becomes 1, exceeds the
                // threshold of 0, and a review is requested. After any dialog button sets the
                // threshold to 12, the next prompt needs a count of 13.
                if (prefs.getInt("usage_count_settings_key", 0) > prefs.getInt("usage_count_until_review", 0)) {

                    boolean acceptedReview = prefs.getBoolean("accepted_to_review_settings_key", false);
                    boolean rejectedReview = prefs.getBoolean("declined_to_review_settings_key", false);

                    // Yes sets the accepted flag, and in this class nothing outside the dialog
                    // clears it. Skip sets the declined flag, which blocks requests until the
                    // four-month lift.
                    if (acceptedReview == false && rejectedReview == false) {
                        // Create the ReviewManager instance.
                        ReviewManager manager = ReviewManagerFactory.create(context);

                        // Request the in-app review flow.
                        Task<ReviewInfo> request = manager.requestReviewFlow();

                        // Attach a listener to be notified when the request completes.
                        request.addOnCompleteListener(task -> {
                            // On success, showReviewDialog writes the last-checked time; on
                            // failure it is written here. Either way the next attempt waits for a
                            // new day.
                            if (task.isSuccessful()) {
                                showReviewDialog(manager, task.getResult(), context);
                            } else {
                                ed.putLong("usage_count_day_last_checked", appStartDate.getTime());
                                ed.apply();
                            }
                        });
                    } else {
                        ed.putLong("usage_count_day_last_checked", appStartDate.getTime());
                        ed.apply();
                    }
                } else {
                    ed.putLong("usage_count_day_last_checked", appStartDate.getTime());
                    ed.apply();
                }
            } else {
                ed.putLong("usage_count_day_last_checked", appStartDate.getTime());
                ed.apply();
            }
        }
    }


    /**
     * The context must be an Activity, both for the inflater and for launching the review flow.
     * The dialog shows at once, and all buttons write through one shared editor.
     */
    private void showReviewDialog(ReviewManager reviewFLow, ReviewInfo reviewInfo, Context context) {
        final Context finContext = context;
        Activity activity = (Activity) context;
        if (activity != null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.leave_a_review_dialog, null);

            builder.setView(view);

            TypefacedTextView title = view.findViewById(R.id.review_title_text);

            TypefacedButton yesBtn = view.findViewById(R.id.review_yes_btn);
            TypefacedButton noBtn = view.findViewById(R.id.review_no_btn);
            TypefacedButton remindBtn = view.findViewById(R.id.review_remind_btn);
            TypefacedButton skipBtn = view.findViewById(R.id.review_skip_btn);


            title.setText(String.format("Enjoying %s?", context.getResources().getString(R.string.AppName)));

            Date appStartDate = new Date();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor ed = prefs.edit();
            // This is written at once, so it holds even if the dialog closes without a button.
            ed.putLong("usage_count_day_last_checked", appStartDate.getTime());
            ed.apply();

            final AlertDialog alert = builder.create();

            alert.show();


            yesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    // The custom dialog is dismissed first, then the Play review flow starts with
                    // the ReviewInfo obtained in checkForReview.
                    Task<Void> flow = reviewFLow.launchReviewFlow((Activity) finContext, reviewInfo);
                    // Acceptance is recorded whether or not the flow succeeded, since the task
                    // result is not checked.
                    flow.addOnCompleteListener(task -> {
                        ed.putBoolean("accepted_to_review_settings_key", true);
                        ed.putBoolean("declined_to_review_settings_key", false);
                        ed.putInt("usage_count_until_review", 12);
                        ed.apply();
                    });
                }
            });

            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No is not counted as a decline: both flags are cleared and only the
                    // threshold of 12 delays the next prompt. Then the feedback URL opens in
                    // whatever app handles ACTION_VIEW.
                    alert.dismiss();
                    ed.putBoolean("accepted_to_review_settings_key", false);
                    ed.putBoolean("declined_to_review_settings_key", false);
                    ed.putInt("usage_count_until_review", 12);
                    ed.apply();
                    String url = context.getResources().getString(R.string.feedback_url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            });

            remindBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remind leaves both flags clear and only raises the threshold, like No but
                    // without opening feedback.
                    alert.dismiss();
                    ed.putBoolean("accepted_to_review_settings_key", false);
                    ed.putBoolean("declined_to_review_settings_key", false);
                    ed.putInt("usage_count_until_review", 12);
                    ed.apply();
                }
            });

            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skip is the only button that sets the declined flag and stores a decline
                    // date, which checkForReview later tests with RequestManager.isFourMonths to
                    // lift the block.
                    alert.dismiss();
                    Date appStartDate = new Date();
                    ed.putBoolean("accepted_to_review_settings_key", false);
                    ed.putBoolean("declined_to_review_settings_key", true);
                    ed.putInt("usage_count_until_review", 12);
                    ed.putLong("usage_count_date_declined", appStartDate.getTime());
                    ed.apply();
                }
            });
        }
    }

}
