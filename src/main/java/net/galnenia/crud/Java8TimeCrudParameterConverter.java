/*
 * For the "<" and "<=" operators, shifts a LocalDate forward one day and a YearMonth forward one
 * month; any other operator or value type yields null.
 */
package net.galnenia.crud;

import java.time.LocalDate;
import java.time.YearMonth;

public class Java8TimeCrudParameterConverter implements CrudParameterConverter {
	
    public static final Java8TimeCrudParameterConverter INSTANCE=new Java8TimeCrudParameterConverter();
	
	
	
	@Override
	public Object convert(Object value, String operator) {
		// Other operators, such as ">=", fall through to null regardless of the value type.
		if("<=".equals(operator)||"<".equals(operator)){
			if(value instanceof LocalDate){
				return ((LocalDate)value).plusDays(1);			
			}else if(value instanceof YearMonth){
				return ((YearMonth)value).plusMonths(1);
			}
		}
		return null;
	}

}
