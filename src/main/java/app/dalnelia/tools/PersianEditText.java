/*
 * An EditText that switches its typeface on each text or focus change. It uses the default
 * typeface when the text is non-empty and all ASCII, and the second typeface otherwise. When the
 * autoAlign XML attribute is set, it also aligns right for non-ASCII or empty text and left for
 * ASCII. Alignment changes only once a second typeface has been supplied through setFont.
 */
package app.dalnelia.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import app.dalnelia.R;

public class PersianEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

	public boolean autoAlign = false;

	/**
	 * Captured after the superclass constructor, so it reflects any typeface applied from XML.
	 */
	public Typeface defaultTypeface = getTypeface();

	/**
	 * Null until setFont is called; before that, the non-ASCII case sets a null typeface.
	 */
	public Typeface persianTypeface;

	public PersianEditText(Context context, AttributeSet attrs) {

		super(context, attrs);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);

		// Without attributes, autoAlign stays false.
		if (attrs != null) {

			TypedArray attributes = getContext().getTheme()
					.obtainStyledAttributes(attrs, R.styleable.PersianEditText, 0, 0);
			if (attributes != null) {

				// autoAlign defaults to false.
				this.autoAlign = attributes.getBoolean(R.styleable.PersianEditText_autoAlign, false);
				attributes.recycle();
			}
		}
	}

	public final void applyTextFont() {
		String text = getText().toString();
        // True for empty text or any character above 0x7F. Examples: "" gives true, "abc" gives
        // false, and "abc" followed by a Persian letter gives true.
        boolean persian = !(!text.isEmpty() && text.matches("[\\x00-\\x7F]+"));

        if (persian) {
			setTypeface(this.persianTypeface);

			if (autoAlign && this.persianTypeface != null) {
				setGravity(Gravity.RIGHT);
			}

		} else {
			setTypeface(this.defaultTypeface);

			if (autoAlign && this.persianTypeface != null) {
				setGravity(Gravity.LEFT);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		applyTextFont();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		applyTextFont();
	}

	public void setFont(Typeface persianTypeface) {
		this.persianTypeface = persianTypeface;
        // Applied immediately whatever the current text; the next text or focus change
        // re-evaluates it.
        setTypeface(persianTypeface);
	}
}
