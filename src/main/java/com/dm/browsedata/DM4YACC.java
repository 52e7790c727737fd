/*
 * Binds a native SQL script parser through JNI static methods. A caller loads the library with
 * load, parses a text with dm4_parse_it, then reads the statement count, each statement's text,
 * any error message and line, and the login details of connect statements by zero-based index, and
 * finally calls dm4_end_parse.
 */
package com.dm.browsedata;

public class DM4YACC
{
    public DM4YACC()
    {
    }

    public static native int dm4_parse_it(byte text[], int len);
    public static native int dm4_get_errmsg(byte buf[]);
    public static native int dm4_get_errmsg_len();
    public static native int dm4_end_parse();
    public static native int dm4_get_stmt_num();
    public static native int dm4_get_cur_sql(int nth, byte buf[]);
    public static native int dm4_get_cur_sql_len(int nth);
    public static native boolean dm4_is_cur_sql_connect(int nth);
    public static native int dm4_get_cur_login(int nth, byte buf[]);
    public static native int dm4_get_cur_password(int nth, byte buf[]);
    public static native int dm4_get_cur_database(int nth, byte buf[]);
    public static native int dm4_get_err_lineno();
    public static String dm4_get_errors()
    {
        byte buf[] = null;
        // The buffer is sized from the length the native side reports before it is filled, and the
        // bytes are decoded with the platform default charset.
        int len = dm4_get_errmsg_len();
        buf = new byte[len];
        dm4_get_errmsg(buf);
        return new String(buf);
    }

    public static String dm4_get_nth_sql(int nth)
    {
        byte buf[] = null;
        int len = dm4_get_cur_sql_len(nth);
        buf = new byte[len];
        dm4_get_cur_sql(nth, buf);
        return new String(buf);
    }

    /**
     * System.load needs an absolute library path; the path is echoed to standard output first.
     */
    public static void load(String lib)
    {
        System.out.println("lib " + lib);
        System.load(lib);
    }
}
