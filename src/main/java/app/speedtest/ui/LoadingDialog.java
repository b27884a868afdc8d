/*
 * Title-less dialog showing the loading layout with a custom font. The content view and typeface
 * are prepared in the constructor, the view is attached in onCreate, and the font is applied to
 * the message text each time the dialog starts.
 */
package app.speedtest.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.dalnelia.R;

public class LoadingDialog extends Dialog
{
    public static LoadingDialog instance;
    public View contentView;
    public Context context;
    public Typeface typeface;
    public TextView messageText;

    public LoadingDialog(Context context)
    {
        super(context);
        this.context = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflating before onCreate lets callers reach messageText as soon as the dialog is
        // constructed.
        this.contentView = this.getLayoutInflater().inflate(R.layout.loading, null);

        this.messageText = (TextView) this.contentView.findViewById(R.id.txt_message);
        // createFromAsset throws if the asset is missing, so the font file must be present under
        // assets/fonts.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/IRANSansMobile(FaNum).ttf");
    }

    /**
     * The flag is inverted: passing true stops taps outside the dialog from dismissing it.
     */
    public void showDialog(boolean onTapNotCancelable)
    {
        setCanceledOnTouchOutside(!onTapNotCancelable);
        super.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.messageText.setTypeface(typeface);
    }
}
