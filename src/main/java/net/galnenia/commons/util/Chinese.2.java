package net.galnenia.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Date;

public final class Chinese {
private static final char[] SIMPLECHINESEUNIT;
private static final char[] COMPLEXCHINESEUNIT;
private static final char[] SMALLCHINESEUNIT;
private static final char[] BIGCHINESEUNIT;

// level 0 parses a number below ten thousand; a higher level splits the text at the
// unit for 10000^level and parses both sides one level lower
private static long parseChineseToLong(String s,final int level) throws NumberFormatException{
if (level==0){
int thousands=0,hundreds=0,tens=0,units=0;
String vl1=s;
// SMALLCHINESEUNIT and BIGCHINESEUNIT index 2 is looked for as the thousands unit, index 1 as the
// hundreds unit and index 0 as the tens unit. Either the small or the big form of each unit is
// accepted.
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
// A unit with no digit before it counts as one.
thousands = 1;
}
// After the thousands unit, a single trailing digit is read as hundreds, so shortened forms stop
// here.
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
if (s.length()==0){
return thousands*1000+hundreds*100;
}
else if (s.length()==1){
tens = chineseToNumber(s.charAt(0));
return thousands*1000+hundreds*100+tens*10;
}
}
// The '零' after a thousands digit is skipped only when hundreds is zero, so a thousand followed by
// '零' and then tens or units still parses.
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
if (s.length()==1){
units = chineseToNumber(s.charAt(0));
}
else if ( s.length()>0){
// At most one digit may follow the tens unit.
throw new NumberFormatException("illegal chinese number,more than one number before unit,"+vl1);
}
return thousands*1000+hundreds*100+tens*10+units;
}
if ((thousands!=0 || hundreds!=0) && s.charAt(0)=='零'){
s = s.substring(1);
}
if (s.length()==1){
units = chineseToNumber(s.charAt(0));
return thousands*1000+hundreds*100+tens*10+units;
}
else{
// After all units are consumed, exactly one digit must remain. An empty remainder fails earlier,
// at charAt.
throw new NumberFormatException("illegal chinese number,more than one number before unit,"+vl1);
}

}
else{
String vl;
int i = s.indexOf(SIMPLECHINESEUNIT[level-1]);
if (i<0){
i = s.indexOf(COMPLEXCHINESEUNIT[level-1]);
}
if (i>=0){
vl = s.substring(0,i);
// vl is the part before the unit for 10000^level, and s is the part after it. With nothing before
// the unit, high stays 1, so the unit on its own counts as one of it.
s = s.substring(i+1);
long high=1;
if (vl.length()>0){
high = parseChineseToLong(vl,level-1);
}
long low = 0;
// Leading '零' placeholders between the high and low parts are dropped before the lower level
// parses the rest.
while (s.length()>0 && s.charAt(0) =='零'){
s = s.substring(1);
}
if (s.length()>0){
low = parseChineseToLong(s,level-1);
}
// The value is high times 10000^level plus low. At level 2, high 3 and low 5 give 3*10^8+5.
// Math.pow returns a double, and 10000^level is exactly representable for the levels used here.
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
String s2=null;
// Text before '元' is yuan, and text after it holds jiao and fen. Without '元', the whole string is
// taken as jiao/fen only if it mentions '角' or '分'. Otherwise the whole string is read as yuan.
int index = s.indexOf('元');
if (index>=0){
s2 = s.substring(index+1);
s = s.substring(0,index);
// An empty tail or "整" after '元' means there are no fractional units.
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
// Yuan are scaled to fen, so the result is always in hundredths of a yuan.
r = parseChineseToLong(s)*100;
}
if (s2!=null){
s = s2;
index = s.indexOf('角');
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
// Whatever follows '角' (or the whole tail when there is no '角') must be a single digit followed by
// '分', with nothing after it.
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

static char[] simpleToComplex;
static char[] complexToSimple;

public static char toSimple(char c) {
// Chars beyond the table length, and table entries of 0, are returned unchanged.
if(complexToSimple.length<=c){
return c;
}
return complexToSimple[c]==0?c:complexToSimple[c];
}

public static char toComplex(char c) {
if(simpleToComplex.length<=c){
return c;
}
return simpleToComplex[c]==0?c:simpleToComplex[c];
}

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
 * Converts the first l chars in place and returns the same array. l is clamped to the array
 * length.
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

public static void toSimple(Reader in,Writer out) throws IOException{
try{
int l;
char[] temp = new char[IOUtils.cacheSize];
// A read returning 0 also ends the loop, just like end of stream. The input reader is always
// closed, but the writer is only flushed and is left open for the caller.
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

public static void toSimple(InputStream in,OutputStream out,String charset) throws IOException{
if (charset==null){
// A null charset uses the platform default encoding for both reading and writing.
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
 * Cuts the GBK encoding to at most 2*l-3 bytes and appends "..." only when it is longer than 2*l
 * bytes. A negative byte starts a two-byte character, so the loop skips its second byte. If such a
 * character would start on the last kept byte, the cut moves back one byte so no half character is
 * decoded. For l=5, a text over 10 bytes keeps 7 or 6 bytes plus "...".
 */
public static String truncate(String s,int l){
try {
byte[] b=s.getBytes("GBK");
if (b.length>2*l){
int t=l*2-3;
for(int i=0;i<t;i++){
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
// A blank pattern gives the number format a null inner format.
content=content.trim();
if(content.length()>0){
format = new DecimalFormat(content);
}
return new ChineseNumberFormat(format);
}
return null;
}

public final static DateFormat CHINESEDATEFORMAT = new DateFormat(){

private static final long serialVersionUID = 6742546774622312571L;

public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
return toAppendTo.append(dateToChinese(date));
}

public Date parse(String source, ParsePosition pos) {
throw new UnsupportedOperationException("Method parse() not yet implemented.");
}
};

public final class ChineseNumberFormat extends NumberFormat {

private static final long serialVersionUID = -1617561082358126036L;
private NumberFormat format=null;
public ChineseNumberFormat(NumberFormat format){
this.format=format;
}
public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
// Whole values that fit the int cast are formatted as integers. Others use the inner format, which
// may be null.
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

public static class TruncateFormatFactory implements FormatFactory {
public Format getFormat(Class c, String content) {
try{
if(c==String.class || c==char[].class){
// A non-numeric length makes the factory return null instead of throwing.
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
return toAppendTo.append(truncate(StringUtils.toStringWithNullToEmpty(obj),len));
}
}
}

public static String toDBCCase(String src){
StringBuilder txtDst = new StringBuilder();
int len = src.length();
for (int i = 0; i < len; i++) {
txtDst.append(toDBCCase(src.charAt(i)));
}
return txtDst.toString();
}

// characters from 0x8000 up are mapped from their low byte to the half-width form
public static char toDBCCase(char src){
// Chars below 0x8000 are returned unchanged. Any other char keeps only its low byte, and 0x20 is
// added. For 0xFF21 this gives 0x21 + 0x20 = 0x41.
if (src < 0x8000){
return src;
}
else{
byte[] tmp1=new byte[2];
tmp1[0]=(byte) (src & 0xFF);
return (char) ((tmp1[0] & 0xFF) + 0x0020);
}
}

public static void main(String[] args) {
System.out.println(Chinese.numberToChinese(1000000100000001l, 0));
}
}
