package net.galnenia.commons.file;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;

import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.StringUtils;

/**
 * Accepts the paths that hold a date within [start, end). The date is the first part of the path
 * written in the given format, e.g. "/2020/01/31/a.jpg" with the default "yyyy/MM/dd".
 */
public class DateCommonFileCondition implements CommonFileCondition {
    private Date start;
    private Date end;
    private String format;

    /**
     * @param start  first date accepted, null for no lower bound
     * @param end    first date no longer accepted, null for no upper bound
     * @param format date format of the date in the path, empty for "yyyy/MM/dd"
     */
    public DateCommonFileCondition(Date start, Date end, String format) {
        this.start = start;
        this.end = end;
        if (StringUtils.isEmpty(format)) {
            format = "yyyy/MM/dd";
        }
        this.format = format;
    }

    /**
     * The first substring of the path that reads back exactly in the format, null if none.
     */
    private Date getDate(String path) {
        DateFormat dateFormat = DateUtils.getDateFormat(format);
        // Strict parsing, so "2020/13/01" is not read as a date in the next year.
        dateFormat.setLenient(false);
        // The window size is the length of a formatted date: "yyyy/MM/dd" gives 10 characters.
        int n = dateFormat.format(new Date(0)).length();
        // Slides the window over every start position; the first match wins.
        for (int i = 0; i + n <= path.length(); i++) {
            String s = path.substring(i, i + n);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(s, position);
            // The window must be read to its end and format back to the same text, so only a date
            // written exactly in the format counts.
            if (date != null && position.getIndex() == n && dateFormat.format(date).equals(s)) {
                return date;
            }
        }
        return null;
    }

    @Override
    public boolean accept(String path) {
        Date date = getDate(path);
        // A path without a date never matches, even with both bounds null.
        if (date == null) {
            return false;
        }
        // start is inclusive and end exclusive. With end 2020/02/01, "/2020/01/31/a.jpg" is
        // accepted and "/2020/02/01/a.jpg" is not.
        return (start == null || !date.before(start)) && (end == null || date.before(end));
    }
}
