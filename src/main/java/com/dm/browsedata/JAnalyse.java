/*
 * Splits a SQL script into statements through the native DM4YACC parser and helps callers work
 * with the result. On a parse failure, split stores a localized error and a zero-based line number
 * in static fields of JExecuteAndShow and returns null. findOffset maps a statement back to its
 * position in the source text. isSqlWithResult guesses from the leading keyword whether a
 * statement yields rows.
 */
package com.dm.browsedata;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class JAnalyse {
	
	private static ResourceBundle res = JExecute.res;

	public static String[][] split(String text) {
		// The line number is reset first so a stale error line from an earlier parse never carries
		// over.
		JExecuteAndShow.errLineNo=-1;
		byte[] bs = text.getBytes();
	    //record the error message and line if parsing fails
	    if(DM4YACC.dm4_parse_it(bs,bs.length)<=0)
		{
	    	String err = DM4YACC.dm4_get_errors();
	        JExecuteAndShow.err=getErrorString(err);
			// The native line number is one-based; subtracting 1 makes it zero-based.
			JExecuteAndShow.errLineNo=DM4YACC.dm4_get_err_lineno()-1;
			DM4YACC.dm4_end_parse();
			return null;
		}
		int stmtCount = DM4YACC.dm4_get_stmt_num();
		// Column 0 of each row holds the statement text. Column 1 is filled only for connect
		// statements and stays null otherwise.
		String[][] result = new String[stmtCount][2];
		for(int i = 0;i < stmtCount;i++)
		{
		  if (DM4YACC.dm4_is_cur_sql_connect(i))
          {
			int len, psdLen, dbLen;
        	// Each credential comes back in a 257-byte buffer, and only the length the native call
        	// returns is decoded. Column 1 becomes " login password database", with a space before
        	// each part.
        	byte[] login = new byte[257];
        	byte[] psd = new byte[257];
        	byte[] db = new byte[257];
        	len=DM4YACC.dm4_get_cur_login(i,login);
        	psdLen=DM4YACC.dm4_get_cur_password(i,psd);
        	dbLen=DM4YACC.dm4_get_cur_database(i,db);
        	result[i][1]="";
            result[i][1]+=" "+new String(login, 0, len);
            result[i][1]+=" "+new String(psd, 0, psdLen);
            result[i][1]+=" "+new String(db, 0, dbLen);
          }
		  result[i][0] = DM4YACC.dm4_get_nth_sql(i);
		}
		// The parser state is released on the success path as well as on the error path above.
		DM4YACC.dm4_end_parse();
		return result;
	}
    
	/**
	 * Reformats the parser's message through a resource-bundle pattern. An empty message is
	 * returned as is, and a message without the two-character marker found at idx1 is passed
	 * through unchanged. Otherwise the line text ends at idx1, and the near-token text runs from
	 * idx1+2 to 8 characters before the end of the message. A file name, cut at idx2, is included
	 * when the message does not start with the one-character prefix.
	 */
	private static String getErrorString(String err)
    {
        StringBuffer error = new StringBuffer();
        if (err.equals(""))
            return err;
        int idx1=err.indexOf("\u884c\uff1a");
        if (idx1==-1)
        {
            error.append(err);
            return error.toString();
        }
        if (err.startsWith("\u7b2c"))
        {
            if (err.trim().endsWith("\u9644\u8fd1\u6709\u8bed\u6cd5\u9519\u8bef"))
            {
                Object[] args = { err.substring( 1,idx1),err.substring(idx1+2,err.length()-8)};
                MessageFormat form = new MessageFormat(
                        res.getString("error.line.syntax"));
                error.append(form.format(args));
            }
            else
            {
                Object[] args = { err.substring( 1,idx1)};
                MessageFormat form = new MessageFormat(
                        res.getString("error.line.notend"));
                error.append(form.format(args));
            }
        }
        else
        {
            int idx2=err.indexOf("\u6587\u4ef6\u7b2c");
            if (err.trim().endsWith("\u9644\u8fd1\u6709\u8bed\u6cd5\u9519\u8bef"))
            {
                Object[] args = { err.substring( 0,idx2),err.substring(idx2+3,idx1),err.substring(idx1+2,err.length()-8)};
                MessageFormat form = new MessageFormat(
                        res.getString("error.file.syntax"));
                error.append(form.format(args));
            }
            else
            {
                Object[] args = { err.substring( 0,idx2),err.substring(idx2+3,idx1)};
                MessageFormat form = new MessageFormat(
                        res.getString("error.file.notend"));
                error.append(form.format(args));
            }
        }
        return error.toString();
    }

	/**
	 * 
	 * @param sql
	 *            a sql string contain no ';'
	 * @return boolean indicate whether it will return a resultset
	 */
	public boolean isSqlWithResult(String sql) {
		// Only the first keyword is checked. For example, "SELECT 1" is longer than 7 characters
		// and its first six characters match "select" ignoring case, so it returns true. A bare
		// "call" is too short and returns false.
		if (sql == null || sql.trim().length() == 0)
			return false;
		String s = sql.trim();

		if (s.length() > "call ".length()) {
			if (s.substring(0, "call ".length() - 1).trim().compareToIgnoreCase(
					"call") == 0)
				return true;
		}
		if (s.length() > "select ".length()) {
			if (s.substring(0, "select ".length() - 1).trim().compareToIgnoreCase(
					"select") == 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Finds where the statement with the given index starts in the text.
	 * 
	 * @return the offset of the statement, or -1 if it is not found
	 */
	public int findOffset(String text,String[][] SQLs,int id) {
		// Each earlier statement that is found moves the search start past its text, so a repeated
		// statement resolves to its own occurrence. For example, with text "a;a;" and statements
		// a, a, id 1 searches from offset 1 and returns 2. Statements that are not found leave the
		// start where it was.
		int offset=0;
		for (int i=0;i<id;i++)
		{
			int where=text.indexOf(SQLs[i][0],offset);
			if(where!=-1)
				offset=where+SQLs[i][0].length();				
		}		
		int off=text.indexOf(SQLs[id][0],offset);
		if (off != -1)
			offset=off;
		else
			offset=-1;
		return offset;
	}
}
