/*
 * Span that forces a given typeface on text, imitating bold or italic that the typeface lacks,
 * plus static helpers that wrap menu item titles in such a span. setMenuTypeface walks the
 * top-level items, and applyToItem recurses into submenus before styling each item's own title.
 */
package app.speedtest.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Menu;
import android.view.MenuItem;

public class TypefaceSpan extends MetricAffectingSpan
{
	public final Typeface typeface;

    public TypefaceSpan(final Typeface typeface) {
        this.typeface = typeface;
    }
	
	public static void setMenuTypeface(final Menu menu, final Typeface typeface) {
        if (typeface == null) {
            return;
        }
        for (int i = 0; i < menu.size(); ++i) {
            applyToItem(menu.getItem(i), typeface);
        }
    }

	public static void applyToItem(final MenuItem menuItem, final Typeface typeface) {
        if (menuItem.hasSubMenu()) {
            for (int i = 0; i < menuItem.getSubMenu().size(); ++i) {
                applyToItem(menuItem.getSubMenu().getItem(i), typeface);
            }
        }
        final SpannableString spannableString = new SpannableString( menuItem.getTitle());
        // The span covers the whole title, and SPAN_EXCLUSIVE_INCLUSIVE extends it to text
        // inserted at the end. A null typeface falls back to the default normal face, which only
        // happens when applyToItem is called directly.
        spannableString.setSpan( (typeface != null) ? new TypefaceSpan(typeface) : new TypefaceSpan(Typeface.defaultFromStyle(Typeface.NORMAL)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        menuItem.setTitle(spannableString);
    }
	
	public final void applyFont(final Paint paint) {
        final Typeface typeface = paint.getTypeface();
        int style;
        if (typeface == null) {
            style = Typeface.NORMAL;
        }
        else {
            style = typeface.getStyle();
        }
        // XOR with all ones inverts the bits, leaving the styles the paint asks for that the
        // typeface lacks: a bold-italic paint (3) with a normal typeface (0) gives 3, so both are
        // faked; with a bold typeface (1) it gives 2, so only italic is faked.
        final int fakeStyle = style & (this.typeface.getStyle() ^ 0xFFFFFFFF);
        if ((fakeStyle & Typeface.BOLD) != 0x0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0x0) {
            // Italic is imitated by shearing glyphs with a skew of minus one quarter.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(this.typeface);
    }
	
	@Override
	public void updateDrawState(final TextPaint ds) {
        // Drawing and measuring both apply the font, so measured widths match what is drawn.
        this.applyFont(ds);
    }
	
	@Override
	public void updateMeasureState(final TextPaint textPaint) {
        this.applyFont(textPaint);
    }
}
