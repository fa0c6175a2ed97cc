/*
 * Parses the text of an FTP directory listing into FtpFile entries, one line at a time. parseFile
 * picks a parser by the line's first character: d, l or - for Unix-style lines, a digit for
 * Windows-style lines; blank lines, total lines and anything else give null, which parseList
 * skips. Each parser reads tokens in order and gives up with null at the first missing or
 * malformed field, except a Windows date that fails to parse, so a partly readable line yields no
 * entry rather than a partial one.
 */
package net.galnenia.commons.ftpclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;

public final class FtpUtils{
	private FtpUtils(){};

	public static List<FtpFile> parseList(Reader reader) throws IOException{
		try{
			List<FtpFile> files = new ArrayList<FtpFile>();
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line;
			while((line = bufferedReader.readLine()) != null){
				FtpFile file = parseFile(line);
				if(file != null){
					files.add(file);
				}
			}
			return files;
		}finally{
			// The reader is closed in finally, also when a line fails to read.
			IOUtils.close(reader);
		}
	}

	public static List<FtpFile> parseList(InputStream in, String charset) throws IOException{
		try{
			return parseList(new InputStreamReader(in, charset));
		}finally{
			IOUtils.close(in);
		}
	}

	public static List<FtpFile> parseList(String s){
		try{
			return parseList(new StringReader(s));
		}catch(IOException ex){
			ExceptionUtils.wrapException(ex);
			return null;
		}
	}

	public static FtpFile parseFile(String line){
		line = line.trim();
		if(line.length() == 0){
			return null;
		}
		if(line.startsWith("total ")){// 总计
			return null;
		}
		char first = line.charAt(0);
		if(first == 'd' || first == 'l' || first == '-'){// unix file list
			return parseUnixFile(line);
		}else if(first >= '0' && first <= '9'){// windows file list
			return parseWindowFile(line);
		}else{
			return null;
		}
	}

	/**
	unix file list:
	drwx------   4 dir       other         512 Dec  2 20:22 dir
	总数   用户   用户组     数据大小     时间         文件
	**/
	private static FtpFile parseUnixFile(String line){
		StringUtils.SplitTokens tokens = new StringUtils.SplitTokens(line);
		// 权限
		String properties = tokens.nextToken();
		if(properties == null){
			return null;
		}
		FtpFile file = new FtpFile();
		// Only a leading d marks a directory; l entries are treated as non-directories.
		file.setDirectory(properties.charAt(0) == 'd');
		// 总数
		if(tokens.nextToken() == null){
			return null;
		}
		// 用户
		if(tokens.nextToken() == null){
			return null;
		}
		// 用户组
		if(tokens.nextToken() == null){
			return null;
		}
		// 数据大小
		String length = tokens.nextToken();
		try{
			file.setLength(Long.parseLong(length));
		}catch(NumberFormatException ex){
			return null;
		}
		// 时间，月
		String month = tokens.nextToken();
		if(month == null){
			return null;
		}
		// 时间，日
		String date = tokens.nextToken();
		if(date == null){
			return null;
		}
		// 时间，时间或年份
		String yearOrTime = tokens.nextToken();
		if(yearOrTime == null){
			return null;
		}
		// Recent entries show a time instead of a year, as in Dec 2 20:22, so the year from
		// DateUtils.getYear() is appended before parsing with MMM dd HH:mm yyyy.
		String timeString = month + " " + date + " " + yearOrTime;
		DateFormat dateFormat = new SimpleDateFormat("MMM dd HH:mm yyyy", Locale.ENGLISH);
		dateFormat.setLenient(false);
		try{
			Date lastModified = dateFormat.parse(timeString + " " + DateUtils.getYear());
			// A day of slack allows for the server's clock or time zone being ahead.
			if(lastModified.getTime() > System.currentTimeMillis() + 24L * 60 * 60 * 1000){
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(lastModified);
				calendar.add(Calendar.YEAR, -1);
				lastModified = calendar.getTime();
			}
			file.setLastModified(lastModified.getTime());
		}catch(ParseException ex){
			dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);
			dateFormat.setLenient(false);
			try{
				file.setLastModified(dateFormat.parse(timeString).getTime());
			}catch(ParseException ex1){
				return null;
			}
		}
		// The name is what remains after the eight fields, taken by getRest.
		String fileName = tokens.getRest();
		if(fileName == null){
			return null;
		}
		file.setName(fileName);
		return file;
	}

	/**
	windows file list:
	12-04-14  04:19PM                    8 file.tag
	12-04-14  04:23      <DIR>            dir
	**/
	private static FtpFile parseWindowFile(String line){
		StringUtils.SplitTokens tokens = new StringUtils.SplitTokens(line);
		String date = tokens.nextToken();
		if(date == null){
			return null;
		}
		String time = tokens.nextToken();
		if(time == null){
			return null;
		}
		FtpFile file = new FtpFile();
		// The pattern expects MM-dd-yy with a 12-hour time such as "04:19PM"; if parsing fails the
		// failure is ignored, the entry is kept and its last-modified time stays unset.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.ENGLISH);
		dateFormat.setLenient(false);
		try{
			file.setLastModified(dateFormat.parse(date + " " + time).getTime());
		}catch(ParseException ex){
		}
		// Third token: either the <DIR> marker, for which length is left unset, or the size.
		String dirOrLength = tokens.nextToken();
		if(dirOrLength == null){
			return null;
		}
		if("<DIR>".equals(dirOrLength)){
			file.setDirectory(true);
		}else{
			try{
				file.setLength(Long.parseLong(dirOrLength));
			}catch(NumberFormatException ex){
				return null;
			}
		}
		// Everything after the size or <DIR> marker is the name.
		String fileName = tokens.getRest();
		if(fileName == null){
			return null;
		}
		file.setName(fileName);
		return file;
	}
}
