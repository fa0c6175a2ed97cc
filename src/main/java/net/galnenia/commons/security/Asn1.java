/*
 * Models an ASN.1 node tree and converts it to and from DER bytes. parseDer reads one identifier
 * octet and the length octets, then parseContent either parses child nodes until the declared
 * length is used up, or reads the raw content into bs and decodes a Java value by universal type.
 * A shared MutableInteger counts octets consumed across the recursion, so a structured node knows
 * where its children end. Going the other way, getContent serialises the children, the stored raw
 * bytes or the value, and toDer prefixes the identifier and length octets.
 */
package net.galnenia.commons.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.MutableInteger;
import net.galnenia.commons.util.UtilRuntimeException;

/**
 * ASN.1 节点，支持 DER 编码与解码。
 * 识别符最高两位表示标签组，0x20 位表示结构类型（包含其他标签），低位为标签值。
 */
public class Asn1 implements Serializable{
	private static final long serialVersionUID = -4316521926000284762L;
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	/**
	 * Two-digit-year UTCTime pattern; formatUTCTime appends the trailing 'Z' itself.
	 */
	private static final String UTC_DATEFORMAT = "yyMMddHHmmss";
	private static final String GEN_DATEFORMAT = "yyyyMMddHHmmss";
	
	/**
	 * Tag class, held in the top two bits of the identifier octet; the constant order matches
	 * those bit values, so getAsnClass can index values().
	 */
	public static enum AsnClass{
		universal(0b00000000),
		application(0b01000000),
		contextSpecific(0b10000000),
		privateClass(0b11000000),
		;
		private int number;
		private AsnClass(int number){
			this.number = number;
		}
		public int getNumber() {
			return number;
		}
		public static AsnClass getAsnClass(int number){
			// Example: identifier 0xA0 gives (0xA0 & 0xC0) >> 6 = 2, which is contextSpecific.
			return AsnClass.values()[(number & 0b11000000)>>6];
		}
	}
	
	/**
	 * Universal tag numbers; sequence and set include the 0x20 constructed bit in their number, so
	 * isStruct is true for them.
	 */
	public static enum Type{
		bool(0x01),
		integer(0x02),
		bitString(0x03),
		octetString(0x04),
		nil(0x05),
		objectIdentifer(0x06),
		real(0x09),
		enumerated (0x0A),
		utf8String(0x0C),
		relativeObjectIdentifer(0x0D),
		numericString(0x12),
		printableString(0x13),
		t61String(0x14),
		videoTexString(0x15),
		ia5String(0x16),
		utcTime(0x17),
		generalizedTime(0x18),
		graphicString(0x19),
		visibleString(0x1A),
		generalString(0x1B),
		universalString(0x1C),
		bmpString(0x1E),
		sequence(0x30),
		set(0x31),
		;
		private int number;
		private Type(int number){
			this.number = number;
		}
		public int getNumber() {
			return number;
		}
		public static boolean isStruct(int number){
			// 0x20 is the constructed bit: 0x30 (sequence) is structured, 0x04 (octetString) is
			// not.
			return (number & 0b100000) != 0;
		}
		public boolean isStruct(){
			return isStruct(number);
		}
		public static Type getType(int number) throws Asn1Exception{
			int number0 = number;
			// Drops the class bits but keeps the constructed bit before matching; an unmatched
			// number raises Asn1Exception quoting the original value.
			number = (number & 0b00111111);
			for(Type type:values()){
				if(type.getNumber() == number) return type;
			}
			throw new Asn1Exception("error type:"+number0);
		}
	}

	private AsnClass asnClass;
	/**
	 * Low six bits of the identifier, the tag number plus the constructed bit; toDer ORs it with
	 * asnClass.number.
	 */
	private int type;
	/**
	 * Decoded value of a primitive node; structured nodes keep their content in items instead.
	 */
	private Serializable value;
	/**
	 * Raw content octets; parsing sets them, and while non-null getContent emits them unchanged
	 * instead of encoding value.
	 */
	private byte[] bs;
	/**
	 * Created only for structured types and null for primitives, so addItem needs a structured
	 * node.
	 */
	private List<Asn1> items;
	/**
	 * Read-only view of items; transient, so getItems rebuilds it after deserialisation.
	 */
	private transient List<Asn1> unmodifableItems;

	public Asn1(Asn1.Type type){
		this(AsnClass.universal, type.number);
	}
	
	public Asn1(AsnClass asnClass,int type){
		this.asnClass = asnClass;
		this.type = type;
		if(Type.isStruct(type)){
			items = new ArrayList<Asn1>();
			unmodifableItems = Collections.unmodifiableList(items);
		}
	}
	
	public Asn1(Asn1.Type type,Serializable value){
		this(AsnClass.universal,type.number,value);
	}
	
	/**
	 * For a structured type an Asn1 value becomes the first child and any other value is not kept;
	 * a primitive stores the value.
	 */
	public Asn1(AsnClass asnClass,int type,Serializable value){
		this.asnClass = asnClass;
		this.type = type;
		if(Type.isStruct(type)){
			items = new ArrayList<Asn1>();
			unmodifableItems = Collections.unmodifiableList(items);
			if(value instanceof Asn1){
				items.add((Asn1)value);
			}
		}else{
			this.value = value;
		}
	}

	public AsnClass getAsnClass() {
		return asnClass;
	}

	public static String formatUTCTime(Date date){
		DateFormat dateFormat = new SimpleDateFormat(UTC_DATEFORMAT);
		dateFormat.setTimeZone(GMT);
		return dateFormat.format(date)+"Z";
	}

	public static Date parseUTCTime(String s){
		TimeZone zone ;
		// A trailing 'Z' means GMT; otherwise a +hhmm or -hhmm suffix becomes a zone id, e.g.
		// "+0530" gives "GMT+05:30".
		if(s.endsWith("Z")) {
			zone = GMT ;
			s = s.substring(0,s.length()-1);
		}else{
			int index = s.indexOf('+');
			if(index < 0) index = s.indexOf('-');
			String zoneS = s.substring(index);
			zone = TimeZone.getTimeZone("GMT"+zoneS.substring(0,3)+":"+zoneS.substring(3));
			s = s.substring(0,index);
		}
		
		String format;
		// Seconds are optional in UTCTime: ten digits parse without seconds, any other length uses
		// the twelve-digit pattern.
		if(s.length() ==10) format = "yyMMddHHmm";
		else  format = UTC_DATEFORMAT;
		DateFormat dateFormat = new SimpleDateFormat(format);
		dateFormat.setTimeZone(zone);
		
		try {
			return dateFormat.parse(s);
		} catch (ParseException ex) {
			// Parse failures surface as the unchecked UtilRuntimeException.
			throw new UtilRuntimeException(ex);
		}
	}
	
	public static String formatGeneralizedTime(Date date){
		DateFormat dateFormat = new SimpleDateFormat(GEN_DATEFORMAT);
		dateFormat.setTimeZone(GMT);
		return dateFormat.format(date)+"Z";
	}

	public static Date parseGeneralizedTime(String s){
		TimeZone zone = null;
		if(s.endsWith("Z")) {
			zone = GMT ;
			s = s.substring(0,s.length()-1);
		}else{
			int index = s.indexOf('+');
			if(index < 0) index = s.indexOf('-');
			// Unlike parseUTCTime, a missing offset is accepted and zone stays null.
			if(index >=0 ){
				String zoneS = s.substring(index);
				zone = TimeZone.getTimeZone("GMT"+zoneS.substring(0,3)+":"+zoneS.substring(3));
				s = s.substring(0,index);
			}
		}
		
		String format;
		// Fractions are padded to three digits: a 16-character "yyyyMMddHHmmss.5" gets "00"
		// appended and is cut to 18, giving ".500"; a 17-character one gains one zero.
		if(s.length() == 16 || s.length() == 17) s = (s+"00").substring(0,18);
		if(s.length() ==18) format="yyyyMMddHHmmss.SSS";
		else if(s.length() == 14) format = GEN_DATEFORMAT;
		else if(s.length() == 12) format = "yyyyMMddHHmm";
		else format = "yyyyMMddHH";
		DateFormat dateFormat = new SimpleDateFormat(format);
		// without a zone suffix the time is local
		if(zone != null) dateFormat.setTimeZone(zone);
		
		try {
			return dateFormat.parse(s);
		} catch (ParseException ex) {
			throw new UtilRuntimeException(ex);
		}
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Unchecked form of getAsnType0: an unknown tag number becomes IllegalArgumentException.
	 */
	public Type getAsnType(){
		try {
			return getAsnType0();
		} catch (Asn1Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}
		
	public Type getAsnType0() throws Asn1Exception {
		return Type.getType(type);
	}

	public boolean isType(Type type){
		// Compares only the stored tag number, not the class, so a contextSpecific node with tag 2
		// also matches integer.
		return this.type==type.number;
	}
	
	public Object getValue() {
		return value;
	}

	/**
	 * bs is left as it is; on a parsed node getContent keeps emitting bs and ignores a new value
	 * until setBs(null) is called.
	 */
	public Asn1 setValue(Serializable value) {
		this.value = value;
		return this;
	}
	
	public byte[] getBs() {
		return bs;
	}

	public Asn1 setBs(byte[] bs) {
		this.bs = bs;
		return this;
	}
	
	public List<Asn1> getItems(){
		// Rebuilds the view after deserialisation; items must be non-null, i.e. the node must be
		// structured.
		if(unmodifableItems==null) unmodifableItems = Collections.unmodifiableList(items);
		return unmodifableItems;
	}
	
	public Asn1 addItem(Asn1 item){
		items.add(item);
		return this;
	}

	/**
	 * These getters hand value to DataConvert; parsed integers and enumerateds are BigInteger,
	 * parsed times are Date.
	 */
	public int getInt(){
		return DataConvert.toInt(value);
	}
	
	public long getLong(){
		return DataConvert.toLong(value);
	}

	public double getDouble(){
		return DataConvert.toDouble(value);
	}
	
	public float getFloat(){
		return DataConvert.toFloat(value);
	}

	public byte getByte(){
		return DataConvert.toByte(value);
	}
	
	public Date getDate(){
		return DataConvert.convertType(Date.class,value);
	}
	
	/**
	 * An IOException is passed to ExceptionUtils.wrapException; null comes back only if that call
	 * returns normally.
	 */
	public static Asn1 parseDer(byte[] bs)throws SecurityUtilException{
		try {
			return parseDer(new ByteArrayInputStream(bs));
		} catch (IOException ex) {
			ExceptionUtils.wrapException(ex);
			return null;
		}
	}
	
	public static Asn1 parseDer(InputStream in) throws SecurityUtilException, IOException {
		// A top-level node starts its octet counter at zero.
		return parseDer(in,new MutableInteger());
	}
	
	/**
	 * offest counts the octets consumed across the whole recursion; each call adds its identifier,
	 * length and content octets so the enclosing structure can compare the counter with its end
	 * position.
	 */
	private static Asn1 parseDer(InputStream in,MutableInteger offest) throws SecurityUtilException, IOException {
		int bInt = in.read();
		if(bInt == -1) throw new SecurityUtilException("error data");
		byte identifier = (byte)bInt;
		
		// The tag is taken from this single octet: class from the top two bits, tag plus
		// constructed bit from the low six.
		Asn1 asn1 = new Asn1(AsnClass.getAsnClass(identifier), identifier & 0b00111111);
		offest.getAndIncrement();
		
		try{
			bInt = in.read();
			if(bInt == -1) throw new SecurityUtilException("error data");
			offest.getAndIncrement();
			byte lengthOctets = (byte)bInt;
			
			int length;
			// Short form: with the top bit clear the octet itself is the length, 0 to 127.
			if((lengthOctets & 0b10000000) ==0){
				length = lengthOctets;
			}else{
				// Long form: the low seven bits count the big-endian length octets that follow, at
				// most four; a total above Integer.MAX_VALUE wraps negative and is rejected.
				// Example: 0x82 0x01 0x00 gives length 256.
				int lengthL = lengthOctets & 0b01111111;
				if(lengthL > 4) throw new SecurityUtilException("error data");
				length = 0;
				for(int i=0;i<lengthL;i++){
					int b = in.read();
					if(b < 0) throw new SecurityUtilException("error data");
					length = (length << 8) +b;
				}
				if(length < 0) throw new SecurityUtilException("error data");
				offest.getAndAdd(lengthL);
			}
			
			asn1.parseContent(in, length,offest);
			return asn1;
		}catch(Asn1Exception ex){
			Asn1 asn = ex.getAsn1();
			if(asn!=null && asn != asn1) asn1.items.add(asn);
			ex.setAsn1(asn1);
			throw ex;
		}
	}

	/**
	 * Fills an already constructed node from content octets of known length, using a fresh
	 * counter.
	 */
	public void parseContent(InputStream in, int length) throws SecurityUtilException, IOException {
		parseContent(in, length, new MutableInteger());
	}

	public void parseContent(byte[] bs) throws SecurityUtilException {
		try {
			parseContent(new ByteArrayInputStream(bs), bs.length);
		} catch (IOException ex) {
			ExceptionUtils.wrapException(ex);
		}
	}
	
	private void parseContent(InputStream in, int length,MutableInteger offest) throws SecurityUtilException, IOException {
		if(Type.isStruct(type)){
			// End position of this node's content in the shared counter; children are parsed until
			// the counter reaches it, and passing it means a child's length ran beyond the
			// parent's.
			int offest0 = offest.get()+length;
			while(offest.get() < offest0){
				this.addItem(parseDer(in,offest));
			}
			if(offest.get()>offest0) throw new SecurityUtilException("error data");
		}else if(length > 0){
			// Zero-length primitive content leaves bs and value null; otherwise the raw octets are
			// kept in bs for re-encoding.
			byte[] bs = readContentBytes(in, length);
			this.bs = bs;
			
			// Tags outside the universal class are not interpreted and decode as octet strings; an
			// unknown universal tag throws Asn1Exception.
			Type type = asnClass == AsnClass.universal ? getAsnType0() : Type.octetString;
			if(type ==Type.bool){
				// Any non-zero first octet reads as true.
				this.value = ((bs[0] !=0));
			}else if(type ==Type.integer){
				// DER integers are two's complement
				this.value = new BigInteger(bs);
			}else if(type ==Type.enumerated){
				// DER integers are two's complement
				this.value = new BigInteger(bs);
			}else if(type ==Type.bitString){
				// the first octet holds the number of unused bits
				byte[] bs1= new byte[length-1];
				// The unused-bit count is not kept; value holds only the data octets.
				System.arraycopy(bs, 1, bs1,0, bs1.length);
				this.value = bs1;
			}else if(type ==Type.octetString){
				this.value = bs;
			}else if(type ==Type.objectIdentifer){
				// The first octet packs the first two arcs as 40*a+b with a capped at 2; later
				// arcs are base-128 groups with the high bit set on every octet but the last.
				// Example: 0x2A 0x86 0x48 gives 42 = 1.2, then (6<<7)+0x48 = 840, so 1.2.840.
				int l = 2;
				// Worst case is one arc per remaining octet plus the two arcs of the first octet;
				// the result is trimmed to l.
				int[] data = new int[length+1];
				byte b = bs[0];
				// Turns the signed byte into 0..255.
				int d = (b<0)?256+b:b;
				data[0] = d/40;
				if(data[0] >2) data[0] = 2;
				data[1] = d-40*data[0];
				d=0;
				for(int i=1;i<bs.length;i++){
					b = bs[i];
					if((b&0b10000000)==0){
						// b is non-negative here, so it is added without masking.
						d = (d << 7)+b ;
						data[l++] = d;
						d = 0;
					}else{
						d= (d << 7)+ (b&0b01111111);
					}
				}
				if(data.length == l) this.value = data;
				else {
					this.value= new int[l];
					System.arraycopy(data, 0, this.value, 0, l);
				}
			}else if(type ==Type.relativeObjectIdentifer){
				// Relative OIDs have no packed first octet: every arc is a base-128 group, so
				// there is at most one arc per octet.
				int l= 0;
				int[] data = new int[length];
				int d = 0;
				for(byte b:bs){
					if((b&0b10000000)==0){
						d = (d << 7)+b ;
						data[l++] = d;
						d = 0;
					}else{
						d= (d << 7)+ (b&0b01111111);
					}
				}
				if(data.length == l) this.value = data;
				else {
					this.value= new int[l];
					System.arraycopy(data, 0, this.value, 0, l);
				}
			}else if(type ==Type.t61String){
				// T61String is decoded byte for byte as ISO-8859-1.
				this.value = new String(bs,"ISO-8859-1");
			}else if(type ==Type.bmpString){
				// Java's UTF16 decoder assumes big-endian when no byte-order mark is present, as
				// BMPString content is.
				this.value = new String(bs,"UTF16");
			}else if(type ==Type.utcTime){
				// Time strings are decoded with the platform default charset and converted to
				// Date.
				this.value =parseUTCTime(new String(bs));
			}else if(type ==Type.generalizedTime){
				this.value =parseGeneralizedTime(new String(bs));
			}else if(type.toString().endsWith("String")){
				// Every remaining type whose constant name ends in "String", e.g. printableString
				// or ia5String, decodes as UTF-8.
				this.value = new String(bs,"UTF8");
			}else if(type ==Type.nil){
			}else{
				// Types without a case here, such as real, keep the raw octets.
				this.value = bs;
			}
			// A primitive advances the counter by its content length here; structured nodes
			// advance it through their children.
			offest.getAndAdd(length);
		}
	}
	
	private static byte[] readContentBytes(InputStream in, int length) throws SecurityUtilException, IOException {
		// The working buffer never exceeds 8192 bytes, so the output grows only as data actually
		// arrives; the stream ending before length bytes throws SecurityUtilException.
		int chunk = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = length;
		while(remaining > 0){
			// read may return fewer bytes than asked, so the loop runs until remaining reaches
			// zero.
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if(n < 0) throw new SecurityUtilException("error data");
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * Produces the content octets without identifier or length: structured nodes concatenate each
	 * child's DER, a node with bs returns it, and any other node encodes value by universal type.
	 */
	public byte[] getContent(){
		byte[] content = null;
		if(Type.isStruct(type)){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for(Asn1 asn1:items){
				try {
					out.write(asn1.toDer());
				} catch (IOException ex) {
					ExceptionUtils.wrapException(ex);
				}
			}
			content = out.toByteArray();
		}else if(this.bs != null){
			// Raw bytes take precedence over value, so a parsed node re-emits the content it was
			// read from.
			content = this.bs;
		}else{
			// The tag number must be a known universal one or getAsnType throws
			// IllegalArgumentException; the class is not consulted.
			Type type = getAsnType();
			if(type ==Type.bool){
				// true is written as 0xFF, as DER requires.
				content = new byte[] {(byte)(DataConvert.toBoolean(value)?0xFF:0)};
			}else if(type ==Type.integer){
				
				// toByteArray is already the minimal two's complement form, a leading zero included
				// when the top bit of a positive value is set
				content = DataConvert.convertType(BigInteger.class,value).toByteArray();
			}else if(type ==Type.enumerated){
				// toByteArray is already the minimal two's complement form, a leading zero included
				// when the top bit of a positive value is set
				content = DataConvert.convertType(BigInteger.class,value).toByteArray();
			}else if(type ==Type.bitString){
				byte[] bs= (byte[])value;
				// Prepends an unused-bit count of zero, so value must be whole octets.
				content = new byte[bs.length+1];
				content[0] = 0;
				System.arraycopy(bs, 0, content,1, bs.length);
			}else if(type ==Type.octetString){
				content = (byte[])value;
			}else if(type ==Type.objectIdentifer){
				int[] data = (int[])value;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The first two arcs share one octet as 40*a+b; 1.2 gives 42.
				out.write(data[0]*40+data[1]);
				for(int i=2;i<data.length;i++){
					int d = data[i];
					int l = 0;
					int d1= d;
					// Counts base-128 groups, with 0 still taking one; 840 needs two, since
					// 840>>>7 is 6 and then 0.
					do{l++;}while((d1 >>>= 7) >0);
					byte[] bs = new byte[l];
					int j = 1;
					// Fills from the last octet backwards and sets the high bit on all but the
					// last; 840 becomes 0x86 0x48. For an arc of 0 the loop is skipped and the
					// single zero octet stays.
					while(d >0){
						byte b = (byte)(d & 0b01111111);
						d >>>= 7;
						if(j>1) b |= 0b10000000;
						bs[l-j] = b;
						j++;
					}
					try {
						out.write(bs);
					} catch (IOException ex) {
						ExceptionUtils.wrapException(ex);
					}
				}
				content = out.toByteArray();
			}else if(type ==Type.relativeObjectIdentifer){
				// Same base-128 encoding, applied to every arc with no packed first octet.
				int[] data = (int[])value;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for(int d:data){
					int l = 0;
					int d1= d;
					do{l++;}while((d1 >>>= 7) >0);
					byte[] bs = new byte[l];
					int j = 1;
					while(d >0){
						byte b = (byte) (d & 0b01111111);
						d >>>= 7;
						if(j>1) b |= 0b10000000;
						bs[l-j] = b;
						j++;
					}
					try {
						out.write(bs);
					} catch (IOException ex) {
						ExceptionUtils.wrapException(ex);
					}
				}
				content = out.toByteArray();
			}else if(type ==Type.t61String){
				try {
					content = ((String)value).getBytes("ISO-8859-1");
				} catch (UnsupportedEncodingException ex) {
					ExceptionUtils.wrapException(ex);
				}
			}else if(type ==Type.bmpString){
				try {
					byte[] bs = ((String)value).getBytes("UTF16");
					// getBytes("UTF16") starts with a two-byte byte-order mark, which is dropped
					// so the content is plain big-endian.
					content = new byte[bs.length-2];
					System.arraycopy(bs,2,content,0,content.length);
				} catch (UnsupportedEncodingException ex) {
					ExceptionUtils.wrapException(ex);
				}
			}else if(type ==Type.utcTime){
				String s;
				// A Date is formatted in GMT with a trailing Z; a String is used as given, then
				// encoded with the platform default charset.
				if(this.value instanceof Date) s= formatUTCTime((Date)this.value);
				else s =(String) this.value;
				content = s.getBytes();
			}else if(type ==Type.generalizedTime){
				String s;
				if(this.value instanceof Date) s= formatGeneralizedTime((Date)this.value);
				else s =(String) this.value;
				content = s.getBytes();
			}else if(type.toString().endsWith("String")){
				try {
					// The remaining string types encode as UTF-8, matching parseContent.
					content = ((String)value).getBytes("UTF8");
				} catch (UnsupportedEncodingException ex) {
					ExceptionUtils.wrapException(ex);
				}
			}else if(type ==Type.nil){
				// NULL has empty content, so toDer yields 05 00.
				content = new byte[0];
			}else{
				content = (byte[])value;
			}
		}
		return content;
	}
	
	/**
	 * Builds one identifier octet (class bits OR type), then DER length octets, then the content.
	 */
	public byte[] toDer(){
		byte[] content = getContent();
		int totalLength;
		int lengthL = 0;
		int length = content.length;
		
		// Above 127 the long form adds one octet per significant byte of the length; 300 (0x012C)
		// gives lengthL 2, header 0x82 0x01 0x2C, total 4 + 300.
		if(length >127){
			totalLength = 2+length;
			for(int dl = length;dl>0;dl>>>=8){
				totalLength++;
				lengthL++;
			}
		}else{
			totalLength = 2+length;
		}
		
		byte[] result = new byte[totalLength];
		// type already carries the constructed bit, so only the class bits are added.
		result[0] = (byte) (asnClass.number | type);
		if(length >127){
			// length octets go big-endian into result[2..lengthL+1]
			for(int l=-1,dl = length;dl>0;dl>>>=8){
				result[lengthL - (l++)] = (byte)(dl & 0b11111111);
			}
			result[1] = (byte)(0b10000000 | lengthL);
		}else{
			result[1] = (byte)length;
		}
		
		// The content fills the tail of result, right after the header.
		System.arraycopy(content,0,result,result.length-content.length,content.length);
		return result;
	}

	/**
	 * Joins arcs with dots, e.g. {1,2,840} gives "1.2.840"; stringToOid reverses it.
	 */
	public static String oidToString(int[] oid){
		StringBuilder buffer = new StringBuilder();
		for(int i=0;i<oid.length;i++){
			if(i>0) buffer.append(".");
			buffer.append(oid[i]);
		}
		return buffer.toString();
	}

	/**
	 * Any non-numeric or empty arc raises NumberFormatException.
	 */
	public static int[] stringToOid(String s) throws NumberFormatException{
		String[] ss = s.split("\\.");
		int[] oid = new int[ss.length];
		for(int i=0;i<ss.length;i++){
			oid[i] =Integer.parseInt(ss[i]);
		}
		return oid;
	}
}
