/*
 * Joda-Time version of the parameter converter: for "<" and "<=", moves a LocalDate or MonthDay
 * forward one day and a YearMonth forward one month; any other operator or type yields null.
 */
package net.galnenia.crud;

import net.galnenia.commons.util.imp.JodaTimeDataConverter;

import org.joda.time.LocalDate;
import org.joda.time.MonthDay;
import org.joda.time.YearMonth;

public class JodaTimeCrudParameterConverter implements CrudParameterConverter {
	static{
		JodaTimeDataConverter.getInstance();
	}
	
    public static final JodaTimeCrudParameterConverter INSTANCE=new JodaTimeCrudParameterConverter();
	
	
	
	@Override
	public Object convert(Object value, String operator) {
		// Each supported type moves by its own smallest unit; an unlisted Joda type returns null.
		if("<=".equals(operator)||"<".equals(operator)){
			if(value instanceof LocalDate){
				return ((LocalDate)value).plusDays(1);			
			}else if(value instanceof YearMonth){
				return ((YearMonth)value).plusMonths(1);
			}else if(value instanceof MonthDay){
				return ((MonthDay)value).plusDays(1);
			}
		}
		return null;
	}

}
