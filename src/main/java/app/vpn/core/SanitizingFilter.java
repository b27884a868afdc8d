package app.vpn.core;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import app.dalnelia.MainActivity;
import app.speedtest.ui.AppUtils;

/**
 * Replaces typed input with its sanitized form.
 */
public class SanitizingFilter implements InputFilter {

    public SanitizingFilter(MainActivity activity) {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning null keeps the typed text as is. Any returned value replaces source[start,
        // end).
        String typed = source.subSequence(start, end).toString();
        String sanitized = AppUtils.sanitize(typed);
        if (sanitized.equals(typed)) {
            // do not apply filter
            return null;
        }
        // filter applied, remove any invalid char from source the user typed
        if (source instanceof Spanned) {
            // Spans from the typed text are copied onto the sanitized string so its styling
            // survives.
            SpannableString sp = new SpannableString(sanitized);
            TextUtils.copySpansFrom((Spanned) source,
                    start,
                    start + sanitized.length(),
                    null, sp, 0);
            return sp;
        } else {
            return sanitized;
        }
    }


}
