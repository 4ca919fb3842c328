/*
 * Decodes candidate strings of up to three '|'-separated fields into priority numbers and into
 * text built from hex code points. The value field feeds parseCodePoints, while the display field
 * (falling back to the value when empty) feeds parseCodePoint and parseAlternateCodePoints.
 */
package app.guide;

import android.text.TextUtils;

// Candidates are encoded as "value|display|priority", with comma-separated hex code points.
public final class CandidateUtils {
    private static String getDisplayText(String encodedCandidate) {
        // The -1 limit keeps trailing empty fields, so "41||" yields three parts and its empty
        // display falls back to "41".
        String[] parts = encodedCandidate.split("\\|", -1);
        if (parts.length <= 1) return encodedCandidate;
        return TextUtils.isEmpty(parts[1]) ? parts[0] : parts[1];
    }

    private static String getValuePart(String encodedCandidate) {
        String[] parts = encodedCandidate.split("\\|", -1);
        if (parts.length <= 1) return encodedCandidate;
        return parts[0];
    }

    public static int getPriority(String encodedCandidate) {
        String[] parts = encodedCandidate.split("\\|", -1);
        // Missing and non-numeric priority fields both count as 0, e.g. "41|42" gives 0 and
        // "41|42|7" gives 7.
        if (parts.length <= 2) return 0;
        try {
            return Integer.parseInt(parts[2]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    public static int parseCodePoint(String encodedCandidate) {
        String displayText = getDisplayText(encodedCandidate);
        // A comma means several code points, which this single-value parse reports as 0; text that
        // is not hex throws NumberFormatException.
        if (displayText.indexOf(',') >= 0) {
            return 0;
        }
        return Integer.parseInt(displayText, 16);
    }

    public static String parseCodePoints(String encodedCandidate) {
        String text = getValuePart(encodedCandidate);
        StringBuilder sb = new StringBuilder();
        String[] codePoints = text.split(",");
        for (String codepoint : codePoints)
            sb.appendCodePoint(Integer.parseInt(codepoint, 16));
        return sb.toString();
    }

    public static String parseAlternateCodePoints(String encodedCandidate) {
        String candidate = getDisplayText(encodedCandidate);
        // Returns null for a single code point, the opposite case to parseCodePoint; "41,42"
        // becomes "AB".
        if (candidate.indexOf(',') < 0) return null;

        StringBuilder sb = new StringBuilder();
        String[] codePoints = candidate.split(",");
        for (String codepoint : codePoints)
            sb.appendCodePoint(Integer.parseInt(codepoint, 16));
        return sb.toString();
    }
}
