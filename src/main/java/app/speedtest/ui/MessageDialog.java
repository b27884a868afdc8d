/*
 * A dialog built from R.layout.dialog, with a title, a message and up to two buttons set from
 * resource ids. The constructor inflates the layout and finds the views, so the setters work
 * before show. onCreate attaches the view, and onStart applies a bundled font and makes links in
 * the message clickable. The title icon's side follows the locale's layout direction.
 */
package app.speedtest.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.dalnelia.R;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import java.util.Locale;

public class MessageDialog extends Dialog {
    public View contentView;
    public Context context;
    public TextView titleView;
    public TextView messageView;
    public Button positiveButton;
    public Button negativeButton;
    /**
     * Each constructor overwrites this, so it refers to the last dialog created, whether or not it
     * was shown.
     */
    public static MessageDialog instance;
    public boolean isRightToLeft;

    public MessageDialog(Context context) {
        super(context);

        this.context = context;
        instance = this;
        // Inflated without a parent so the views exist before onCreate; requestWindowFeature must
        // come before setContentView, which runs in onCreate.
        contentView = getLayoutInflater().inflate(R.layout.dialog, null);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        titleView = contentView.findViewById(R.id.txt_title);
        messageView = contentView.findViewById(R.id.txt_message);
        positiveButton = contentView.findViewById(R.id.btn_positive);
        negativeButton = contentView.findViewById(R.id.btn_negative);

        int layoutDirection = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
        // Any direction other than left-to-right counts as right-to-left.
        isRightToLeft = layoutDirection != ViewCompat.LAYOUT_DIRECTION_LTR;
    }

    @Override
    public void setTitle(int resid) {
        titleView.setText(resid);
    }

    public void setMessage(int resid) {
        messageView.setText(resid);
    }

    /**
     * A button becomes visible only when set; one left unset keeps the visibility the layout gives
     * it.
     */
    public void setPositiveButton(int resid, View.OnClickListener l) {
        positiveButton.setText(resid);
        positiveButton.setOnClickListener(l);
        positiveButton.setVisibility(View.VISIBLE);
    }

    public void setNegativeButton(int resid, View.OnClickListener l) {
        negativeButton.setText(resid);
        negativeButton.setOnClickListener(l);
        negativeButton.setVisibility(View.VISIBLE);
    }

    /**
     * The icon goes on the left for right-to-left locales and on the right otherwise, so it sits
     * at the end of the title text either way.
     */
    public void setIconType(IconType icon) {
        Resources res = context.getResources();
        Drawable drawable = null;
        switch (icon) {
            case DlgQuestion:
                drawable = res.getDrawable(R.drawable.alert_question);
                break;
            case DlgInfo:
                drawable = res.getDrawable(R.drawable.alert_info);
                break;
            case DlgWarning:
                drawable = res.getDrawable(R.drawable.alert_warning);
                break;
            case DlgError:
                drawable = res.getDrawable(R.drawable.alert_error);
                break;
        }
        if (isRightToLeft) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(contentView);
    }

    /**
     * Passing true makes the dialog non-cancelable, so neither the back key nor an outside tap
     * dismisses it.
     */
    public void showDialog(boolean onTapNotCancelable) {
        setCancelable(!onTapNotCancelable);

        super.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The font is loaded from assets again on every start, that is each time the dialog is
        // shown.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
        titleView.setTypeface(typeface);
        messageView.setTypeface(typeface);
        positiveButton.setTypeface(typeface);
        negativeButton.setTypeface(typeface);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public enum IconType {
        DlgQuestion, DlgInfo, DlgWarning, DlgError
    }
}
