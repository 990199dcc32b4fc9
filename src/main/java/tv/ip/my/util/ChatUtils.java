package tv.ip.my.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.Locale;

/**
 * Helpers for chat and list texts.
 */
public class ChatUtils {
    /** The text with each occurrence of filter (ignoring case) in the given colour. */
    public static CharSequence applyHighlight(String text, String filter, int color) {
        if (text == null || filter == null || filter.isEmpty())
            return text;
        SpannableString highlighted = new SpannableString(text);
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerFilter = filter.toLowerCase(Locale.getDefault());
        int start = lowerText.indexOf(lowerFilter);
        while (start >= 0) {
            highlighted.setSpan(new ForegroundColorSpan(color), start, start + lowerFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowerText.indexOf(lowerFilter, start + lowerFilter.length());
        }
        return highlighted;
    }
}
