/*
 * Converts between Chinese text and other forms using lookup tables that the static initializer
 * loads once. The pinyin table and the simplified/traditional maps drive getLetters, toSimple and
 * toComplex. Numeral and unit arrays drive the formatting of integers, decimals, dates and
 * currency into Chinese numerals, and the parsing of such text back into numbers. Formatting
 * splits a long into four-digit groups and builds the text group by group through recursion.
 * Parsing splits the text at the largest group unit and recurses downward. GBK encoding supplies
 * character codes and width-aware truncation, and the nested factories wrap these conversions as
 * java.text Format objects.
 */
package net.galnenia.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Date;

/**
 * 提供有关Unicode汉字处理的有用的帮助信息，一般地，不对单个汉字做处理，如需要，直接使用char值进行处理: <p/>
 *
 * <code>
 *     if(c >=0x4e00 && c <= 0x9fa5){
 *         ...
 *     }
 * </code>
 */
public final class Chinese {
    private Chinese() {
    }

    /**
     * 空方法，调用它只为触发类加载及静态初始化
     */
    public static void init() {
    }

    /**
     * 返回汉字GBK代码
     *
     * @param c 汉字
     * @return GBK代码，0无效
     */
    public static int getGbkCode(char c) {
        try {
            // Encodes the single char with the GBK charset; a double-byte result is the char's GBK
            // code.
            byte[] b = Character.toString(c).getBytes("GBK");
            // A single byte means the char is single-byte in GBK, such as ASCII, so 0 is returned.
            if (b.length < 2) return 0;
            // Bytes are combined high byte first with sign bits masked off, so bytes 0xB0 and 0xA1
            // give 0xB0A1, which is 45217.
            return ((b[0] & 0xff) << 8) + (b[1] & 0xff);
        } catch (UnsupportedEncodingException ex) {
            throw new WrappedException(ex);
        }
    }

    /**
     * 根据GBK代码返回汉字
     *
     * @param code GBK码
     * @return 汉字
     */
    public static char getCharByGbkCode(int code) {
        // Splits the code into high and low byte and decodes them as GBK; a code below 0x100 puts
        // a zero byte first, so the first char returned is '\0'.
        byte[] b = new byte[2];
        b[0] = (byte) (code >> 8 & 0xff);
        b[1] = (byte) (code & 0xff);
        try {
            return new java.lang.String(b, "GBK").charAt(0);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Pinyin spelling indexed by char value, filled by the static initializer; a null entry means
     * no spelling is known for that char.
     */
    static String[] spells;

    /**
     * 返回汉字首字母
     *
     * @param c 汉字
     * @return 汉字首字母，如果传入的不是汉字则返回 '\0'
     */
    public static char getFirstLetter(char c) {
        String s = getLetters(c);
        if (s.length() > 0) return s.charAt(0);
        return '\0';
    }

    /**
     * 返回汉字拼音，如果不是汉字则返回空字符串
     *
     * @param c 字符
     * @return 汉字拼音
     */
    public static String getLetters(char c) {
        // Chars beyond the table and chars with no entry both yield the empty string, which the
        // callers use to detect chars that have no spelling.
        if (c >= spells.length) return "";
        String s = spells[c];
        if (s == null) return "";
        return s;
    }

    /**
     * 返回汉字字符串拼音
     *
     * @param s 字符串
     * @return 返回拼音
     */
    public static String getLetters(String s) {
        // Spellings are joined with no separator and chars without a spelling are copied
        // unchanged, so punctuation and digits in mixed text are kept.
        StringBuilder buffer = new StringBuilder();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            final String letters = getLetters(ch);
            if (letters.length() == 0) buffer.append(ch);
            else buffer.append(letters);
        }
        return buffer.toString();
    }

    /**
     * 返回汉字字符串拼音首字母
     *
     * @param s 汉字字符串
     * @return 返回该字符串首字母拼音，如果存在无效的汉字，保持原状。
     */
    public static String getFirstLetters(String s) {
        StringBuilder buffer = new StringBuilder();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            // The '\0' returned by getFirstLetter marks a char without a spelling, which is then
            // kept as it is.
            final char letter = getFirstLetter(ch);
            buffer.append(letter == '\0' ? ch : letter);
        }
        return buffer.toString();
    }

    /**
     * XXXX年XXX月XXX日形式日期转中文
     *
     * @param date 日期
     * @return 中文日期
     */
    public static String dateToChinese(Date date) {
        // The date is first formatted with ASCII digits, then every digit is replaced by its
        // numeral, and the replaceFirst steps rewrite month and day into spoken form while the
        // year stays digit by digit. For 2023-12-31 the digits give 二零二三年一二月三一日, and the fix-ups
        // turn this into 二零二三年十二月三十一日.
        String s = DateUtils.toString(date, "yyyy年MM月dd日");
        s = s.replaceAll("0", "零");
        s = s.replaceAll("1", "一");
        s = s.replaceAll("2", "二");
        s = s.replaceAll("3", "三");
        s = s.replaceAll("4", "四");
        s = s.replaceAll("5", "五");
        s = s.replaceAll("6", "六");
        s = s.replaceAll("7", "七");
        s = s.replaceAll("8", "八");
        s = s.replaceAll("9", "九");
        // Leading zeros of month and day are dropped, so 年零一月 becomes 年一月 and 月零五日 becomes 月五日.
        s = s.replaceFirst("年零", "年");
        s = s.replaceFirst("月零", "月");
        // A trailing zero in the day becomes ten, so 二零日 gives 二十日 and 三零日 gives 三十日.
        s = s.replaceFirst("零日", "十日");
        // Each pattern ends in 月 or 日, so it can only match the month or the day, and one
        // replaceFirst per pattern is enough.
        s = s.replaceFirst("一零月", "十月");
        s = s.replaceFirst("一一月", "十一月");
        s = s.replaceFirst("一二月", "十二月");
        s = s.replaceFirst("一一日", "十一日");
        s = s.replaceFirst("一二日", "十二日");
        s = s.replaceFirst("一三日", "十三日");
        s = s.replaceFirst("一四日", "十四日");
        s = s.replaceFirst("一五日", "十五日");
        s = s.replaceFirst("一六日", "十六日");
        s = s.replaceFirst("一七日", "十七日");
        s = s.replaceFirst("一八日", "十八日");
        s = s.replaceFirst("一九日", "十九日");
        s = s.replaceFirst("二一日", "二十一日");
        s = s.replaceFirst("二二日", "二十二日");
        s = s.replaceFirst("二三日", "二十三日");
        s = s.replaceFirst("二四日", "二十四日");
        s = s.replaceFirst("二五日", "二十五日");
        s = s.replaceFirst("二六日", "二十六日");
        s = s.replaceFirst("二七日", "二十七日");
        s = s.replaceFirst("二八日", "二十八日");
        s = s.replaceFirst("二九日", "二十九日");
        s = s.replaceFirst("三一日", "三十一日");
        return s;
    }

    /**
     * 数字转中文
     *
     * @param number 数字
     * @param type   0为简体，2为大写，其他为繁体
     * @return 中文字符串
     * @see #SMALLNUMBER
     * @see #BIGCHINESENUMBER
     */
    public static String numberToChinese(long number, int type) {
        // Zero is handled here because the digit count below takes a logarithm, which is not
        // finite for zero.
        if (number == 0) return ZEROS;
        boolean f = number < 0;
        if (f) number = -number;
        // The number of decimal digits comes from the base-10 logarithm: for 12345 the logarithm
        // is 4.09, so n is 5.
        int n = (int) (Math.log(number) / Math.log(10)) + 1;
        // n is rounded up to a multiple of four so the digits split into whole groups. A count
        // already divisible by four gets one more all-zero group, so both 12345 and 1234 use 8
        // slots.
        n += 4 - (n % 4);
        byte[] numbers = new byte[n];
        // Digits are stored least significant first, so 12345 becomes 5,4,3,2,1,0,0,0 and every
        // group starts at an index divisible by four.
        for (int i = 0; i < n; i++) {
            numbers[i] = (byte) (number % 10);
            number /= 10;
        }
        // Integer.MAX_VALUE as the level limit lets the top call keep taking groups until the
        // digits run out; the MutableInteger is the shared read position, which each level-0 call
        // advances by four.
        String s = numberToChinese(numbers, 0, Integer.MAX_VALUE, new MutableInteger(), type).toString();
        //删除字符串末尾可能存在的零
        while (s.endsWith(ZEROS)) s = s.substring(0, s.length() - 1);
        if (f) {
            // Only type 0 uses the simplified minus sign; every other type gets the traditional
            // one.
            if (type == 0) s = "负" + s;
            else s = "負" + s;
        }
        return s;
    }

    /**
     * Formats digit groups as Chinese numerals, reading from the shared position start. At level 0
     * it writes one four-digit group. While level stays below level0 - 1 it then formats the
     * higher groups and puts each in front of the text built so far. Above level 0 it formats
     * groups through a level-0 call limited to that level and appends that level's group unit.
     */
    private static StringBuilder numberToChinese(byte[] numbers, int level, int level0, MutableInteger start, int type) {
        // Type 2 selects the capital digits and units and any other type the ordinary ones; the
        // group units used further down depend instead on whether type is 0.
        char[] units = type == 2 ? BIGCHINESEUNIT : SMALLCHINESEUNIT;
        char[] chineseNumbers = type == 2 ? BIGCHINESENUMBER : SMALLNUMBER;
        StringBuilder s;

        if (level == 0) {
            s = new StringBuilder();
            // n1 to n4 are the units, tens, hundreds and thousands digits of the current group,
            // because digits are stored least significant first.
            int x = start.get();
            int n1 = numbers[x];
            int n2 = numbers[x + 1];
            int n3 = numbers[x + 2];
            int n4 = numbers[x + 3];
            if (n4 != 0) {
                s.append(chineseNumbers[n4 - 1]);
                s.append(units[2]);
            }
            if (n3 != 0) {
                s.append(chineseNumbers[n3 - 1]);
                s.append(units[1]);
            }
            if (n2 != 0) {
                //十位为1且本组最高位无千位、百位时，只写单位"十"
                if (n3 == 0 && n4 == 0 && n2 == 1 && (level == level0 - 1 || x + 4 == numbers.length)) {
                    // 10 gives 十 and 15 gives 十五 rather than 一十五, while a ten after a hundreds
                    // digit, as in 110, keeps 一十.
                    s.append(units[0]);
                } else {
                    // A zero hundreds digit between thousands and tens is spoken as 零, so 1010
                    // gives 一千零一十.
                    if (n3 == 0 && n4 != 0) s.append('零');
                    s.append(chineseNumbers[n2 - 1]);
                    s.append(units[0]);

                }
            }
            if (n1 != 0) {

                // A zero tens digit after a higher nonzero digit also adds 零, so 105 gives 一百零五
                // and 1005 gives 一千零五.
                if (n2 == 0 && (n3 != 0 || n4 != 0)) s.append('零');

                s.append(chineseNumbers[n1 - 1]);
            }
            start.getAndAdd(4);
            //逐组处理更高的四位组，并把低位组接在其后
            while (level < level0 - 1 && start.get() < numbers.length) {
                // level counts the groups above the first. Level 1 adds 万 and level 2 adds 亿 (萬
                // and 億 unless type is 0). A level-2 call can take two groups, so 10^12 yields
                // 一万亿.
                level++;
                StringBuilder ss = numberToChinese(numbers, level, level, start, type);
                if (ss.length() > 0) {
                    //低位组缺少相应单位或缺少千位时，中间补一个零
                    char c = 0;
                    // c is the unit one level below the group just formatted, for example 万 when a
                    // 亿 group is put in front.
                    if (level > 1) c = type == 0 ? SIMPLECHINESEUNIT[level - 2] : COMPLEXCHINESEUNIT[level - 2];

                    // A 零 is inserted when the lower text lacks that unit, has a single char, or
                    // does not start with a thousands digit, so 10005 gives 一万零五 and 10200 gives
                    // 一万零二百. An empty lower text at level 2 or above also gets a 零, as for
                    // 100000000, and the public method strips that trailing 零.
                    if ((level > 1 && c != 0 && s.indexOf(Character.toString(c)) < 0) || (s.length() == 1 || (s.length() >= 2 && s.charAt(1) != units[2])))
                        ss.append('零');

                    ss.append(s);
                    s = ss;
                }
            }
        } else {
            // Above level 0 the next groups are formatted with level0 set to this level, which
            // limits how many groups the nested call may take.
            s = numberToChinese(numbers, 0, level0, start, type);
            // An all-zero group yields no text and therefore gets no unit.
            if (s.length() > 0)
                s.append(type == 0 ? SIMPLECHINESEUNIT[level - 1] : COMPLEXCHINESEUNIT[level - 1]);
        }
        return s;
    }


    /**
     * 数字转中文浮点形式
     *
     * @param d           浮点数
     * @param format      小数点格式，此处只用于简单处理，小数点
     * @param type        简繁体
     * @return 中文
     */
    public static String numberToChinese(double d, NumberFormat format, int type) {
        // The format, if given, decides how many fraction digits are kept; without it
        // Double.toString is used, so 3.0 gives 三点零.
        String s;
        if (format != null) s = format.format(d);
        else s = Double.toString(d);
        // Double.toString writes "1.0E7" for large and small values; the digits are written out instead
        if (s.indexOf('E') > 0) s = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        int dot = s.indexOf(".");
        // Without a decimal point, for example after a format that drops the fraction, the value
        // is cast to long and formatted as an integer.
        if (dot < 0) return numberToChinese((long) d, type);
        String s1 = s.substring(0, dot);
        String s2 = s.substring(dot + 1);
        // The integer part goes through the long formatter, so grouping and zero rules apply only
        // to the left of the point.
        StringBuilder result = new StringBuilder(numberToChinese(Long.parseLong(s1), type));

        result.append(type == 0 ? '点' : '點');

        int n = s2.length();
        char[] numbers = type == 2 ? BIGCHINESENUMBER : SMALLNUMBER;
        // Fraction digits are written one by one without units, so 0.25 gives 零点二五; each char is
        // taken to be an ASCII digit.
        for (int i = 0; i < n; i++) {
            char c = s2.charAt(i);
            if (c == '0') c = '零';
            else c = numbers[c - '1'];
            result.append(c);
        }
        return result.toString();
    }

    /**
     * 以分为单位的长整型金额转人民币大写字符串
     *
     * @param currency 人民币金额，单位为分
     * @param zero     true表示元、角为零时也输出
     * @return 中文大写金额
     */
    public static String currencyToChinese(long currency, boolean zero) {
        // Zero returns at once; any other amount is split from the right into fen, jiao and the
        // remaining yuan.
        if (currency == 0) return "零元";

        // For 12345 fen, f is 5, j is 4 and currency is left at 123 yuan.
        int f = (int) (currency % 10);
        currency /= 10;
        int j = (int) (currency % 10);
        currency /= 10;
        String s = "";
        // Yuan are written in capital numerals (type 2) when nonzero or when zero output is
        // requested, so 12345 gives 壹佰贰拾叁元肆角伍分.
        if (zero || currency > 0) {
            s = numberToChinese(currency, 2);
            // Whole yuan end with 元整, so 10000 fen gives 壹佰元整.
            if (f == 0 && j == 0)
                return s + "元整";
        }
        StringBuilder buffer = new StringBuilder(s);

        if (zero || currency > 0)
            buffer.append("元");

        // Without zero, a zero jiao is left out, so 5 fen gives just 伍分, while zero=true gives
        // 零元零角伍分.
        if (zero || j > 0) {
            buffer.append(j == 0 ? '零' : Chinese.BIGCHINESENUMBER[j - 1]);
            buffer.append("角");
        }
        // Fen is always written once this point is reached, so 120 fen gives 壹元贰角零分.
        buffer.append(f == 0 ? '零' : Chinese.BIGCHINESENUMBER[f - 1]);
        buffer.append("分");
        return buffer.toString();
    }

    /**
     * Maps one numeral, ordinary or capital, or one ASCII digit to its value; units such as 十 are
     * not accepted and throw.
     */
    private static int chineseToNumber(char c) throws NumberFormatException {
        if (c == '零') return 0;
        for (int i = 0; i < SMALLNUMBER.length; i++) {
            if (Chinese.SMALLNUMBER[i] == c)
                return (i + 1);
        }
        for (int i = 0; i < BIGCHINESENUMBER.length; i++) {
            if (Chinese.BIGCHINESENUMBER[i] == c)
                return i + 1;
        }
        if (c >= '0' && c <= '9') return c - '0';

        throw new NumberFormatException("illegal chinese number " + c);
    }

    /**
     * 返回中文返回浮点型数值
     *
     * @param s 字符串
     * @return 浮点
     * @throws NumberFormatException 解析异常
     */
    public static double parseChineseNumber(String s) throws NumberFormatException {
        // The decimal point may be simplified or traditional; everything before it is parsed as an
        // integer.
        int index = s.indexOf('点');
        if (index < 0) index = s.indexOf('點');

        if (index >= 0) {
            String s1 = s.substring(0, index);
            String s2 = s.substring(index + 1);
            double d = parseChineseToLong(s1, SIMPLECHINESEUNIT.length);
            int n = -1;
            // A group unit at the end of the fraction, as in 一点五万, scales the whole value. n is 1
            // for 万, 2 for 亿 and 3 for 兆, in simplified or traditional form.
            char c = s2.charAt(s2.length() - 1);
            for (int i = 0; i < SIMPLECHINESEUNIT.length; i++) {
                if (SIMPLECHINESEUNIT[i] == c) {
                    n = i + 1;
                    break;
                }
            }
            if (n == -1) {
                for (int i = 0; i < COMPLEXCHINESEUNIT.length; i++) {
                    if (COMPLEXCHINESEUNIT[i] == c) {
                        n = i + 1;
                        break;
                    }
                }
            }
            if (n != -1) s2 = s2.substring(0, s2.length() - 1);

            int m = s2.length();
            double l = 10.0;
            for (int i = 0; i < m; i++) {
                c = s2.charAt(i);
                d += chineseToNumber(c) / l;
                l *= 10.0;
            }
            // For 一点五万 the digits give 1.5, which is then multiplied by 10000^1 to give 15000.
            if (n != -1) d *= Math.pow(10000.0, n);
            return d;
        }
        return parseChineseToLong(s, SIMPLECHINESEUNIT.length);
    }

    /**
     * 返回字符串转换为长整型
     *
     * @param s 字符串
     * @return 长整型
     * @throws NumberFormatException 解析异常
     */
    public static long parseChineseToLong(String s) throws NumberFormatException {
        return parseChineseToLong(s, SIMPLECHINESEUNIT.length);
    }

    /**
     * These hold the group units for 10^4 and up in simplified and traditional form, the units 十,
     * 百 and 千 in ordinary and capital form, and the digits one to nine in both forms. Index 0 of
     * each digit array is the digit 1.
     */
    private final static char[] SIMPLECHINESEUNIT;
    private final static char[] COMPLEXCHINESEUNIT;
    private final static char[] SMALLCHINESEUNIT;
    private final static char[] BIGCHINESEUNIT;
    private final static char[] SMALLNUMBER;
    private final static char[] BIGCHINESENUMBER;
    private final static String ZEROS;

    // level 0 parses a number below ten thousand; a higher level splits the text at the
    // unit for 10000^level and parses both sides one level lower
    private static long parseChineseToLong(String s,final int level) throws NumberFormatException{
        // Level 0 reads thousands, hundreds, tens and units in that order, and each step cuts off
        // the text it has consumed. A unit with no digit before it counts as 1, and more than one
        // char before a unit throws.
        if (level==0){
            int thousands=0,hundreds=0,tens=0,units=0;
            String vl1=s;
            int i = s.indexOf(SMALLCHINESEUNIT[2]);
            if (i<0){
                i = s.indexOf(BIGCHINESEUNIT[2]);
            }
            if (i>=0){
                String vl = s.substring(0,i);
                if (vl.length()>1){
                    throw new NumberFormatException("illegal chinese number,more than one number before unit,"+vl1);
                }
                s = s.substring(i+1);
                if (vl.length()>0){
                    thousands = chineseToNumber(vl.charAt(0));
                }
                else{
                    thousands = 1;
                }
                // Text that ends right after 千 is whole thousands; a single char after it is read
                // as hundreds, so 二千五 gives 2500.
                if (s.length()==0){
                    return thousands*1000;
                }
                else if (s.length()==1){
                    hundreds = chineseToNumber(s.charAt(0));
                    return thousands*1000+hundreds*100;
                }
            }
            i = s.indexOf(SMALLCHINESEUNIT[1]);
            if (i<0){
                i = s.indexOf(BIGCHINESEUNIT[1]);
            }
            if (i>=0){
                String vl = s.substring(0,i);
                if (vl.length()>1){
                    throw new NumberFormatException("illegal chinese number,more than one number before unit,"+vl1);
                }
                s = s.substring(i+1);
                if (vl.length()>0){
                    hundreds = chineseToNumber(vl.charAt(0));
                }
                else{
                    hundreds = 1;
                }
                // In the same way, a single char after 百 is read as tens, so 三百五 gives 350.
                if (s.length()==0){
                    return thousands*1000+hundreds*100;
                }
                else if (s.length()==1){
                    tens = chineseToNumber(s.charAt(0));
                    return thousands*1000+hundreds*100+tens*10;
                }
            }
            // With thousands present but no hundreds, one 零 standing for the missing hundreds is
            // skipped, so 一千零五十 gives 1050.
            if (!(thousands==0 || hundreds!=0)){
                if (s.charAt(0)=='零'){
                    s = s.substring(1);
                }
            }
            i = s.indexOf(SMALLCHINESEUNIT[0]);
            if (i<0){
                i = s.indexOf(BIGCHINESEUNIT[0]);
            }
            if (i>=0){
                String vl = s.substring(0,i);
                if (vl.length()>1){
                    throw new NumberFormatException("illegal chinese number,more than one number before unit,"+vl1);
                }
                s = s.substring(i+1);
                if (vl.length()>0){
                    tens = chineseToNumber(vl.charAt(0));
                }
                else{
                    tens = 1;
                }
                // At most one digit may follow 十; 十五 gives 15 because the missing digit before 十
                // counts as 1.
                if (s.length()==1){
                    units = chineseToNumber(s.charAt(0));
                }
                else if ( s.length()>0){
                    throw new NumberFormatException("illegal chinese number,more than one number before unit,"+vl1);
                }
                return thousands*1000+hundreds*100+tens*10+units;
            }
            // Otherwise only a units digit is left, possibly behind a 零 for skipped places, so
            // 一百零五 gives 105.
            if ((thousands!=0 || hundreds!=0) && s.charAt(0)=='零'){
                s = s.substring(1);
            }
            // Exactly one char must remain; empty text, such as an empty input, throws here.
            if (s.length()==1){
                units = chineseToNumber(s.charAt(0));
                return thousands*1000+hundreds*100+tens*10+units;
            }
            else{
                throw new NumberFormatException("illegal chinese number,more than one number before unit,"+vl1);
            }

        }
        else{
            String vl;
            // Above level 0 the text is split at the unit for 10000^level, simplified or
            // traditional; text without that unit is passed down a level.
            int i = s.indexOf(SIMPLECHINESEUNIT[level-1]);
            if (i<0){
                i = s.indexOf(COMPLEXCHINESEUNIT[level-1]);
            }
            if (i>=0){
                vl = s.substring(0,i);
                s = s.substring(i+1);
                // An empty part before the unit counts as 1, so 万 alone gives 10000. A nonempty
                // part is parsed one level lower, so in 一万亿 the part 一万 is read as 10000.
                long high=1;
                if (vl.length()>0){
                    high = parseChineseToLong(vl,level-1);
                }
                long low = 0;
                // Any 零 after the unit marks skipped places and is dropped before the lower part
                // is parsed.
                while (s.length()>0 && s.charAt(0) =='零'){
                    s = s.substring(1);
                }
                if (s.length()>0){
                    low = parseChineseToLong(s,level-1);
                }
                // For example, 三亿零五万 gives 3 times 10^8 plus 50000, which is 300050000.
                return high*(long)Math.pow(10000, level)+low;
            }
            else{
                return parseChineseToLong(s, level-1);
            }
        }
    }

    /**
     * Parses a Chinese currency string (yuan, jiao, fen) into the amount in fen.
     * @param s
     * @return
     * @throws NumberFormatException
     */
    public static long parseChineseToCurrency(String s) throws NumberFormatException {
        // The text is split at 元 into yuan text and a jiao/fen remainder; a remainder that is
        // empty or 整 means there is no fractional part.
        String s2=null;
        int index = s.indexOf('元');
        if (index>=0){
            s2 = s.substring(index+1);
            s = s.substring(0,index);
            if (s2.length()==0 || s2.equals("整")){
                s2 = null;
            }
        }
        else if (s.contains("角") || s.contains("分")){
            s2 = s;
            s = null;
        }
        long r=0;
        if (s!=null){
            if (s.length()==0){
                throw new NumberFormatException("illegal chinese currency,missing number for unit yuan");
            }
            r = parseChineseToLong(s)*100;
        }
        if (s2!=null){
            s = s2;
            index = s.indexOf('角');
            // 角 must follow exactly one numeral, worth ten fen. If 角 is absent, s2 still holds the
            // whole remainder for the fen step.
            if (index>=0){
                s2 = s.substring(index+1);
                s = s.substring(0,index);
                if (s.length()==0){
                    throw new NumberFormatException("illegal chinese currency,missing number for unit jiao");
                }
                if (s.length()>1){
                    throw new NumberFormatException("illegal chinese currency,more than one number before unit jiao");
                }
                r += chineseToNumber(s.charAt(0))*10;
            }
            // What is left must be one numeral followed by 分 and nothing after it, so 壹佰贰拾叁元肆角伍分
            // gives 12300 + 40 + 5 = 12345.
            if (s2.length()>0){
                s = s2;
                index = s.indexOf('分');
                if (index<0){
                    throw new NumberFormatException("illegal chinese currency,missing unit");
                }
                s2 = s.substring(index+1);
                s = s.substring(0,index);
                if (s.length()==0){
                    throw new NumberFormatException("illegal chinese currency,missing number for unit fen");
                }
                if (s.length()>1){
                    throw new NumberFormatException("illegal chinese currency,more than one number before unit fen");
                }
                if (s2.length()>0){
                    throw new NumberFormatException("illegal chinese currency,has number after unit fen");
                }
                r += chineseToNumber(s.charAt(0));
            }
        }

        return r;
    }

    /**
     * Rewrites ordinary numerals and units char by char into capital ones, and 万, 亿 and 点 into
     * their traditional forms; 零 and any chars not listed are left as they are.
     */
    public static String numberSimpleToBig(String s){
        s = s.replaceAll("一", "壹");
        s = s.replaceAll("二", "贰");
        s = s.replaceAll("三", "叁");
        s = s.replaceAll("四", "肆");
        s = s.replaceAll("五", "伍");
        s = s.replaceAll("六", "陆");
        s = s.replaceAll("七", "柒");
        s = s.replaceAll("八", "捌");
        s = s.replaceAll("九", "玖");
        s = s.replaceAll("十", "拾");
        s = s.replaceAll("百", "佰");
        s = s.replaceAll("千", "仟");
        s = s.replaceAll("万", "萬");
        s = s.replaceAll("亿", "億");
        s = s.replaceAll("点", "點");
        return s;
    }

    /**
     * Does the same digit and unit rewrite but leaves 万, 亿 and 点 unchanged.
     */
    public static String numberComplexToBig(String s){
        s = s.replaceAll("一", "壹");
        s = s.replaceAll("二", "贰");
        s = s.replaceAll("三", "叁");
        s = s.replaceAll("四", "肆");
        s = s.replaceAll("五", "伍");
        s = s.replaceAll("六", "陆");
        s = s.replaceAll("七", "柒");
        s = s.replaceAll("八", "捌");
        s = s.replaceAll("九", "玖");
        s = s.replaceAll("十", "拾");
        s = s.replaceAll("百", "佰");
        s = s.replaceAll("千", "仟");
        return s;
    }

    /**
     * Replaces each ASCII digit by its numeral without adding units, so 2024 gives 二零二四.
     */
    public static String numberToSimple(String s){
        s = s.replaceAll("1", "一");
        s = s.replaceAll("2", "二");
        s = s.replaceAll("3", "三");
        s = s.replaceAll("4", "四");
        s = s.replaceAll("5", "五");
        s = s.replaceAll("6", "六");
        s = s.replaceAll("7", "七");
        s = s.replaceAll("8", "八");
        s = s.replaceAll("9", "九");
        s = s.replaceAll("0", "零");
        return s;
    }

    /**
     * Does the same per-digit rewrite with capital numerals, so 105 gives 壹零伍.
     */
    public static String numberToBig(String s){
        s = s.replaceAll("1", "壹");
        s = s.replaceAll("2", "贰");
        s = s.replaceAll("3", "叁");
        s = s.replaceAll("4", "肆");
        s = s.replaceAll("5", "伍");
        s = s.replaceAll("6", "陆");
        s = s.replaceAll("7", "柒");
        s = s.replaceAll("8", "捌");
        s = s.replaceAll("9", "玖");
        s = s.replaceAll("0", "零");
        return s;
    }

    /**
     * Char-to-char conversion tables indexed by char value and filled by the static initializer; a
     * zero entry means the char has no counterpart.
     */
    static char[] simpleToComplex;
    static char[] complexToSimple;

    public static char toSimple(char c) {
        if(complexToSimple.length<=c){
            return c;
        }
        // A zero entry returns the input char, so chars without a mapping pass through unchanged.
        return complexToSimple[c]==0?c:complexToSimple[c];
    }

    public static char toComplex(char c) {
        if(simpleToComplex.length<=c){
            return c;
        }
        return simpleToComplex[c]==0?c:simpleToComplex[c];
    }

    /**
     * Converts char by char, so the result always has the same length as the input.
     */
    public static String toSimple(String s) {
        int l = s.length();
        char[] cs = new char[l];
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            cs[i] = toSimple(c);
        }
        return new String(cs);
    }

    public static String toComplex(String s) {
        int l = s.length();
        char[] cs = new char[l];
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            cs[i] = toComplex(c);
        }
        return new String(cs);
    }

    /**
     * Converts the first l entries in place and returns the same array; an l larger than the array
     * is cut to the array's length.
     */
    public static char[] toSimple(char[] s,int l) {
        if (l>s.length){
            l = s.length;
        }
        for (int i = 0; i < l; i++) {
            char c =s[i];
            s[i]= toSimple(c);
        }
        return s;
    }

    public static char[] toComplex(char[] s,int l) {
        if (l>s.length){
            l = s.length;
        }
        for (int i = 0; i < l; i++) {
            char c = s[i];
            s[i] = toComplex(c);
        }
        return s;
    }

    /**
     * Streams the text through a buffer and converts each chunk in place before writing it. The
     * reader is closed when done, but the writer is only flushed, so the caller still owns it.
     */
    public static void toSimple(Reader in,Writer out) throws IOException{
        try{
            int l;
            char[] temp = new char[IOUtils.cacheSize];
            while((l=in.read(temp))>0){
                out.write(toSimple(temp,l), 0, l);
            }
            out.flush();
        }finally{
            IOUtils.close(in);
        }
    }

    public static void toComplex(Reader in,Writer out) throws IOException{
        try{
            int l;
            char[] temp = new char[IOUtils.cacheSize];
            while((l=in.read(temp))>0){
                out.write(toComplex(temp,l), 0, l);
            }
            out.flush();
        }finally{
            IOUtils.close(in);
        }
    }

    /**
     * A null charset uses the platform default encoding for both reading and writing; otherwise
     * both sides use the given charset.
     */
    public static void toSimple(InputStream in,OutputStream out,String charset) throws IOException{
        if (charset==null){
            toSimple(new InputStreamReader(in),new OutputStreamWriter(out));
        }
        else{
            toSimple(new InputStreamReader(in,charset),new OutputStreamWriter(out,charset));
        }
    }

    public static void toComplex(InputStream in,OutputStream out,String charset) throws IOException{
        if (charset==null){
            toComplex(new InputStreamReader(in),new OutputStreamWriter(out));
        }
        else{
            toComplex(new InputStreamReader(in,charset),new OutputStreamWriter(out,charset));
        }
    }

    /**
     * Shortens text to a width of l double-byte chars, measured as 2*l GBK bytes, and ends it with
     * '...'; text that fits is returned unchanged.
     */
    public static String truncate(String s,int l){
        try {
            byte[] b=s.getBytes("GBK");
            if (b.length>2*l){
                // Three bytes are held back for the '...', so the kept bytes plus the dots stay
                // within 2*l.
                int t=l*2-3;
                for(int i=0;i<t;i++){
                    // A negative byte starts a double-byte GBK char, and the loop skips its second
                    // byte. When such a lead byte falls on the last kept position it is dropped,
                    // so no char is cut in half. For 中文字体 with l=3, the 8 bytes exceed 6, t starts
                    // at 3 and drops to 2, which gives 中....
                    if (i==t-1 && b[i]<0){
                        t--;
                    }
                    if(b[i]<0){
                        i++;
                    }
                }
                s=new String(b,0,t,"GBK");
                s = s+"...";
            }
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Supplies Chinese formats by target class: dates get the shared Chinese date format, numbers
     * get a ChineseNumberFormat using this factory's type, and other classes get null.
     */
    public static class ChineseFormatFactory implements FormatFactory {

        private int type;
        public ChineseFormatFactory(int type){
            this.type=type;
        }

        public Format getFormat(Class c, String content) {
            if(Date.class.isAssignableFrom(c)){
                return CHINESEDATEFORMAT;
            }
            else if(Number.class.isAssignableFrom(c)){
                NumberFormat format=null;
                content=content.trim();
                // Nonblank content is taken as a DecimalFormat pattern; blank content leaves the
                // format null, so Double.toString is used for fractions.
                if(content.length()>0){
                    format = new DecimalFormat(content);
                }
                return new ChineseNumberFormat(format);
            }
            return null;
        }

        /**
         * Supports formatting only; parsing throws UnsupportedOperationException.
         */
        public final static DateFormat CHINESEDATEFORMAT = new DateFormat(){

            private static final long serialVersionUID = 6742546774622312571L;

            public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
                return toAppendTo.append(dateToChinese(date));
            }

            public Date parse(String source, ParsePosition pos) {
                throw new UnsupportedOperationException("Method parse() not yet implemented.");
            }
        };

        /**
         * Declared as an inner, non-static class, so it reads the type of the factory that created
         * it.
         */
        public final class ChineseNumberFormat extends NumberFormat {

            private static final long serialVersionUID = -1617561082358126036L;
            private NumberFormat format=null;
            public ChineseNumberFormat(NumberFormat format){
                this.format=format;
            }
            public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                // Whole values within int range take the integer path, so 3.0 gives 三 rather than
                // 三点零; other values go through the decimal formatter.
                if((int)number==number){
                    return toAppendTo.append(numberToChinese((int)number,type));
                }
                else{
                    return toAppendTo.append(numberToChinese(number,format,type));
                }
            }

            public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(numberToChinese(number,type));
            }

            @Override
            public Number parse(String source, ParsePosition parsePosition) {
                throw new UnsupportedOperationException("Method parse() not yet implemented.");
            }
        }
    }

    /**
     * Builds a TruncateFormat only for String and char[] targets, reading the length from content;
     * non-numeric content gives null.
     */
    public static class TruncateFormatFactory implements FormatFactory {
        public Format getFormat(Class c, String content) {
            try{
                if(c==String.class || c==char[].class){
                    return new TruncateFormat(Integer.parseInt(content));
                }
            }catch (NumberFormatException e) {
            }
            return null;
        }

        public final static class TruncateFormat extends Format{
            private static final long serialVersionUID = -243932452669080367L;
            private int len;
            public TruncateFormat(int len){
                this.len=len;
            }

            @Override
            public Object parseObject(String source, ParsePosition pos) {
                throw new UnsupportedOperationException("Method parse() not yet implemented.");
            }

            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
                // The object is turned into a string through StringUtils and then shortened by
                // truncate to the stored length.
                return toAppendTo.append(truncate(StringUtils.toStringWithNullToEmpty(obj),len));
            }
        }
    }

    /**
     * Maps each char through toDBCCase, so full-width letters, digits and punctuation become
     * half-width and all other chars stay as they are.
     */
    public static String toDBCCase(String src){
        StringBuilder txtDst = new StringBuilder();
        int len = src.length();
        for (int i = 0; i < len; i++) {
            txtDst.append(toDBCCase(src.charAt(i)));
        }
        return txtDst.toString();
    }

    // the full-width forms 0xFF01 to 0xFF5E are mapped from their low byte to the half-width form
    public static char toDBCCase(char src){
        // Chars outside the full-width forms are returned unchanged. A full-width char keeps only its
        // low byte, and 0x20 is added. For 0xFF21 this gives 0x21 + 0x20 = 0x41.
        if (src < 0xFF01 || src > 0xFF5E){
            return src;
        }
        else{
            byte[] tmp1=new byte[2];
            tmp1[0]=(byte) (src & 0xFF);
            return (char) ((tmp1[0] & 0xFF) + 0x0020);
        }
    }

    /**
     * Fills the numeral constants and loads the conversion and spelling tables from the resource
     * Chinese.txt beside this class: "s2t" and "t2s" lines hold char pairs, any other line is a
     * pinyin followed by the chars read that way, and lines starting with "#" are comments.
     */
    static {
        SIMPLECHINESEUNIT = new char[]{'万', '亿', '兆'};
        COMPLEXCHINESEUNIT = new char[]{'萬', '億', '兆'};
        SMALLCHINESEUNIT = new char[]{'十', '百', '千'};
        BIGCHINESEUNIT = new char[]{'拾', '佰', '仟'};
        SMALLNUMBER = new char[]{'一', '二', '三', '四', '五', '六', '七', '八', '九'};
        BIGCHINESENUMBER = new char[]{'壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖'};
        ZEROS = "零";

        // Each table has one slot per char value, so any char can index it.
        simpleToComplex = new char[0x10000];
        complexToSimple = new char[0x10000];
        spells = new String[0x10000];
        // The resource is read as UTF-8. A failed read is rethrown wrapped, which makes class
        // initialization fail.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Chinese.class.getResourceAsStream("Chinese.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf(' ');
                // Lines without a space, lines that start with a space, and comment lines are
                // skipped.
                if (index <= 0 || line.startsWith("#")) continue;
                String key = line.substring(0, index);
                if (key.equals("s2t") || key.equals("t2s")) {
                    char[] table = key.equals("s2t") ? simpleToComplex : complexToSimple;
                    // After the key and its space, chars are read in pairs: the first char of each
                    // pair indexes the table and the second is stored, so the line s2t XY maps X
                    // to Y. An unpaired last char is ignored.
                    for (int i = index + 2; i < line.length(); i += 2) table[line.charAt(i - 1)] = line.charAt(i);
                } else {
                    // Every char after the space gets the key as its spelling; a char listed on
                    // several lines keeps the spelling from the last line read.
                    for (int i = index + 1; i < line.length(); i++) spells[line.charAt(i)] = key;
                }
            }
        } catch (IOException ex) {
            throw new WrappedException(ex);
        }
    }
}
