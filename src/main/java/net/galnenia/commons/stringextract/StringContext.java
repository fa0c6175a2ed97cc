/*
 * Cursor over a string where the current char is the one last returned by nextChar, so getOffest
 * is its index and nextChar must be called once before reading. Rows count line breaks, with a
 * CRLF pair counted once.
 */
package net.galnenia.commons.stringextract;

public class StringContext  {
	
	private String s;
	private int index;
	private int row = 1;
	private int column = 1;
	
	// true when the previous char was '\r', so a following '\n' is not counted as a new row
	private boolean returnBefore;
	
	private char ch;
	
	public StringContext(String s){
		this.s = s;
	}
	
	public String getS(){
		return this.s;
	}
	
	public int getRow(){
		return this.row;
	}
	
	public int getColumn(){
		return this.column;
	}
	
	public boolean hasNext(){
		return this.index < this.s.length();
	}
	
	public char nextChar() throws IndexOutOfBoundsException{
		if(this.index >= this.s.length()){
			throw new IndexOutOfBoundsException("end of the string");
		}
		this.ch = this.s.charAt(this.index++);
		if(this.ch == '\r' || (this.ch == '\n' && !this.returnBefore)){
			this.row += 1;
			// Column restarts at zero on a line break, so the next char on the new line is column
			// 1.
			this.column = 0;
		}else if(this.ch != '\n'){
			this.column += 1;
		}
		this.returnBefore = this.ch == '\r';
		return this.ch;
	}

	public char getChar(){
		return this.ch;
	}

	public int getOffest(){
		return this.index-1;
	}
}
