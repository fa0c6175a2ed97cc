/*
 * Checks the Chinese conversions: simplified to traditional on page bytes in two charsets,
 * traditional back to simplified, integers, decimals and money amounts written in plain and formal
 * numerals and parsed back, full-width letters to half-width, and refusal of malformed numerals.
 * The toComplex helper calls Chinese.init and then converts through byte streams, so conversion is
 * tested on encoded bytes rather than on strings.
 */
package net.galnenia.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

class ChineseTest {

    /**
     * Runs the text through toComplex the way Gb5Filter does: bytes in a charset in, bytes in the
     * same charset out.
     */
    private static String toComplex(String s, String charset) throws Exception {
        // init is called before every stream conversion, so it runs more than once within a test.
        Chinese.init();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Chinese.toComplex(new ByteArrayInputStream(s.getBytes(charset)), out, charset);
        // The output is decoded with the charset used for the input, since the conversion writes
        // bytes in that same charset.
        return new String(out.toByteArray(), Charset.forName(charset));
    }

    @Test
    void pageTextBecomesTraditionalAndMarkupStays() throws Exception {
        String page = "<html><title>简体中文网页</title><p class=\"a\">欢迎访问，请登录以下载！abc 123</p></html>";
        String expected = "<html><title>簡體中文網頁</title><p class=\"a\">歡迎訪問，請登錄以下載！abc 123</p></html>";
        assertEquals(expected, toComplex(page, "UTF-8"));
        // The same expected text for GBK shows that conversion works on that charset's bytes too,
        // and that tags, attributes and ASCII pass through unchanged.
        assertEquals(expected, toComplex(page, "GBK"));
    }

    @Test
    void traditionalTextGoesBackToSimplified() {
        assertEquals("简体中文网页", Chinese.toSimple("簡體中文網頁"));
    }

    @Test
    void numbersToChineseAndBack() {
        // Each row is a number, its plain form (mode 0) and its formal form (mode 2), and both
        // forms must parse back. For example, 10001 writes a single 零 for its three empty places,
        // and 101 one 零 for its empty tens.
        Object[][] cases = {
                {0L, "零", "零"},
                {10L, "十", "拾"},
                {15L, "十五", "拾伍"},
                {101L, "一百零一", "壹佰零壹"},
                {1010L, "一千零一十", "壹仟零壹拾"},
                {10001L, "一万零一", "壹萬零壹"},
                {100000L, "十万", "拾萬"},
                {20005000L, "二千万五千", "贰仟萬伍仟"},
                {100010000L, "一亿零一万", "壹億零壹萬"},
                {123456789L, "一亿二千三百四十五万六千七百八十九", "壹億贰仟叁佰肆拾伍萬陆仟柒佰捌拾玖"},
                {1000000100000001L, "一千万零一亿零一", "壹仟萬零壹億零壹"},
        };
        for (Object[] c : cases) {
            long n = (Long) c[0];
            assertEquals(c[1], Chinese.numberToChinese(n, 0));
            assertEquals(c[2], Chinese.numberToChinese(n, 2));
            // The third argument is the failure message, naming the text that did not parse back.
            assertEquals(n, Chinese.parseChineseToLong((String) c[1]), (String) c[1]);
            assertEquals(n, Chinese.parseChineseToLong((String) c[2]), (String) c[2]);
        }
        // A negative value is written with 负 before the digits of its absolute value.
        assertEquals("负四十五", Chinese.numberToChinese(-45, 0));
    }

    @Test
    void decimalsAndCurrency() {
        assertEquals("三点二五", Chinese.numberToChinese(3.25, null, 0));
        assertEquals(3.25, Chinese.parseChineseNumber("三点二五"), 1e-9);
        // values that Double.toString writes with an exponent
        assertEquals("一千二百五十万点五", Chinese.numberToChinese(12500000.5, null, 0));
        assertEquals("零点零零零一", Chinese.numberToChinese(0.0001, null, 0));
        // 一点五万 parses as 1.5 times 10000, giving 15000.
        assertEquals(15000.0, Chinese.parseChineseNumber("一点五万"), 1e-9);

        // Amounts are in cents: 12345 is 123 yuan, 4 jiao and 5 fen. 10000 has no jiao or fen, so
        // it ends with 整.
        assertEquals("壹佰贰拾叁元肆角伍分", Chinese.currencyToChinese(12345, false));
        assertEquals("壹佰元整", Chinese.currencyToChinese(10000, false));
        assertEquals(12345, Chinese.parseChineseToCurrency("壹佰贰拾叁元肆角伍分"));
        assertEquals(10000, Chinese.parseChineseToCurrency("壹佰元整"));
        assertEquals(5, Chinese.parseChineseToCurrency("伍分"));
    }

    @Test
    void fullWidthLettersBecomeHalfWidthAndChineseStays() {
        assertEquals("ABC1 请选择", Chinese.toDBCCase("ＡＢＣ１ 请选择"));
    }

    @Test
    void malformedNumeralsAreRejected() {
        // The first text has two digits in a row, the second a character that is no numeral, and
        // the third a unit with no digits; each must throw NumberFormatException.
        assertThrows(NumberFormatException.class, () -> Chinese.parseChineseToLong("一二百"));
        assertThrows(NumberFormatException.class, () -> Chinese.parseChineseToLong("十x"));
        assertThrows(NumberFormatException.class, () -> Chinese.parseChineseToCurrency("元"));
    }
}
