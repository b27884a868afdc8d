/*
 * Lets the user send a support message made of a username, email and comment. Username and email
 * are prefilled from the launching intent each time the screen starts. Submit checks that all
 * three fields are filled, saves the email to preferences and sends a "Feedback" request that also
 * carries the app's log file. A successful response closes the screen with a notice; an error or
 * failure shows a dialog and keeps the screen open. The screen also closes on the up button, on a
 * swipe back or through dismiss.
 */
package app.dalnelia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;

import app.dalnelia.tools.PersianEditText;

import app.speedtest.ui.ApiRequestTask;
import app.speedtest.ui.AppUtils;
import app.speedtest.ui.LoadingDialog;
import app.speedtest.ui.Logger;
import app.speedtest.ui.MessageDialog;
import app.speedtest.ui.SwipeListener;

import java.util.Locale;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity implements SwipeListener.SwipeCallback {
    public Logger logger = Logger.getInstance();
    public PersianEditText usernameInput, emailInput, commentInput;
    /**
     * Gets every touch before normal dispatch, so a swipe anywhere on the screen can reach
     * onSwipeBack.
     */
    public GestureDetectorCompat touchHelper;

    @Override
    public void onSwipeBack() {
        finish();
    }

    public void dismiss(View view) {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector's result is ignored and the event is always passed on, so child views still
        // receive every touch.
        touchHelper.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_container);
        // Touches outside a floating window do not close this screen; only back, up, a swipe or
        // dismiss close it.
        setFinishOnTouchOutside(false);

        ViewGroup container = findViewById(android.R.id.content);
        // The content frame's first child is the inflated layout root, which the swipe listener
        // receives along with this activity as its callback.
        ViewGroup rootView = (ViewGroup) container.getChildAt(0);
        touchHelper = new GestureDetectorCompat(this, new SwipeListener(this, rootView));

        TextView versionText = findViewById(R.id.versionName);
        versionText.setText("v8.6");

        usernameInput = findViewById(R.id.edt_username);
        emailInput = findViewById(R.id.edt_email);
        commentInput = findViewById(R.id.edt_comment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView actionbarTitle = findViewById(R.id.actionbar_title);
        actionbarTitle.setText(R.string.support);

        // Only for a Persian default locale is the bundled font applied to the three inputs, the
        // submit button and the title; otherwise the layout's fonts stay.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("fa")) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
            usernameInput.setFont(typeface);
            emailInput.setFont(typeface);
            commentInput.setFont(typeface);
            ((Button) findViewById(R.id.btn_submit)).setTypeface(typeface);
            actionbarTitle.setTypeface(typeface);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        // This runs on every start, including a return from the background, so the comment is
        // cleared and username and email are reset from the intent's extras.
        Intent intent = getIntent();
        usernameInput.setText(intent.getStringExtra("username"));
        emailInput.setText(intent.getStringExtra("email"));
        commentInput.setText("");
        super.onStart();
    }

    public void submit(View view) {
        String username = usernameInput.getText().toString();
        String email = emailInput.getText().toString();
        String comment = commentInput.getText().toString();

        // All three fields must be non-empty, though whitespace alone passes this check; otherwise
        // an error dialog is shown and nothing is sent.
        if (username.isEmpty() || email.isEmpty() || comment.isEmpty()) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setIconType(MessageDialog.IconType.DlgError);
            dialog.titleView.setText(R.string.incomplete_info);
            dialog.messageView.setText(R.string.fill_incomplete_fields);
            dialog.setNegativeButton(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else {
            logger.writeLog(Log.INFO, "examplevpn", "user is sending a contact..");
            final LoadingDialog dialog = new LoadingDialog(this);
            dialog.showDialog(true);
            dialog.messageText.setText(R.string.sending_data);

            // The email is saved before the request is sent, so it is kept even if sending fails.
            SharedPreferences settings = getSharedPreferences("20speed", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("email", email);
            editor.apply();

            ApiRequestTask request = new ApiRequestTask(getApplicationContext());
            final FeedbackActivity activity = this;
            final LoadingDialog loading = dialog;

            request.listener = new ApiRequestTask.ResponseListener() {
                @Override
                public void onResponse(String action, JSONObject response, String error) {
                    // Responses for any other action are ignored and leave the loading dialog
                    // open.
                    if (!action.equalsIgnoreCase("Feedback"))
                        return;

                    // The dialog is dismissed before the screen finishes, and the notice is shown
                    // through the finishing activity.
                    loading.dismiss();
                    FeedbackActivity.this.finish();
                    AppUtils.showMessage(activity, R.string.feedback_sent, AppUtils.MessageType.NOTICE);
                    logger.writeLog(Log.INFO, "examplevpn", "contact sent");
                }

                @Override
                public void onError(int code, String message) {
                    // onError shows a generic send-failed message, while onFailure shows the
                    // no-internet message for every error type.
                    logger.writeLog(Log.ERROR, "examplevpn", "error sending contact: [%s] %s", code, message);
                    loading.dismiss();
                    showDialog(R.string.error, R.string.feedback_failed);
                }

                @Override
                public void onFailure(ApiRequestTask.ErrorType type) {
                    logger.writeLog(Log.ERROR, "examplevpn", "error sending contact: %s", type);
                    loading.dismiss();
                    showDialog(R.string.no_internet, R.string.no_internet_is_available);
                }

                private void showDialog(int title, int message) {
                    final MessageDialog dialog = new MessageDialog(activity);
                    dialog.setIconType(MessageDialog.IconType.DlgError);
                    dialog.titleView.setText(title);
                    dialog.messageView.setText(message);
                    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.showDialog(false);
                }
            };

            // The listener accepts only responses whose action is "Feedback", so it matches this
            // value; action goes into params, while the other fields go into the JSON body.
            request.params.put("action", "Feedback");
            request.putJson("username", username);
            request.putJson("email", email);
            request.putJson("comment", comment);

            // The whole log file is read on this thread and encoded with the platform's default
            // charset; Base64.DEFAULT breaks lines every 76 characters and ends with a newline.
            String log = Logger.readLogFile(this);
            request.putJson("log", Base64.encodeToString(log.getBytes(), Base64.DEFAULT));

            request.execute();
        }
    }
}
