/*
 * Stand-in for the database server driver's connection, over an HSQLDB connection (see
 * DmDriver). It adds the server functions IDENT_SEED and IDENT_INCR and the driver's statement
 * word lists.
 */
package dm.jdbc.driver;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp2.DelegatingConnection;

public class DmdbConnection extends DelegatingConnection<Connection> {
	private static final Pattern LITERALS = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\""
			+ "|\\b0[xX]([0-9a-fA-F]*)\\b|(?i:\\bTOP\\s+(\\d+)\\s*,\\s*(\\d+))");
	private static final Pattern INSERT = Pattern
			.compile("(INSERT INTO \"((?:[^\"]|\"\")*)\"\\.\"((?:[^\"]|\"\")*)\") VALUES\\(");
	private Vector<String[]> wordLists = new Vector<String[]>();

	public DmdbConnection(Connection con) throws SQLException {
		super(con);
		// 'catalog.schema.table' names the table; the answer is its identity column's start or
		// increment
		String[][] functions = { { "IDENT_SEED", "IDENTITY_START" },
				{ "IDENT_INCR", "IDENTITY_INCREMENT" } };
		Statement st = con.createStatement();
		for (int i = 0; i < functions.length; i++) {
			try {
				st.execute("CREATE FUNCTION " + functions[i][0]
						+ "(NAME VARCHAR(1024)) RETURNS VARCHAR(40) READS SQL DATA RETURN (SELECT MAX("
						+ functions[i][1] + ") FROM INFORMATION_SCHEMA.COLUMNS WHERE IS_IDENTITY = 'YES'"
						+ " AND TABLE_CATALOG || '.' || TABLE_SCHEMA || '.' || TABLE_NAME = NAME)");
			} catch (SQLException alreadyThere) {
			}
		}
		st.close();
	}

	/**
	 * Turns the server's forms into HSQLDB's: binary literals 0x... into X'...', and TOP m, n
	 * (m rows skipped, then at most n rows) into LIMIT m n. Quoted text is kept as it is.
	 */
	static String hsqldbForms(String sql) {
		Matcher m = LITERALS.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find())
			m.appendReplacement(out, m.group(1) != null ? "X'$1'" : m.group(2) != null ? "LIMIT $2 $3" : "$0");
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * The server fills identity columns left out of INSERT INTO "SCHEMA"."TABLE" VALUES(...);
	 * HSQLDB does so when the other columns are named.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		Matcher m = INSERT.matcher(sql);
		if (m.lookingAt()) {
			PreparedStatement st = getDelegate().prepareStatement("SELECT COLUMN_NAME, IS_IDENTITY FROM"
					+ " INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION");
			st.setString(1, m.group(2).replace("\"\"", "\""));
			st.setString(2, m.group(3).replace("\"\"", "\""));
			ResultSet rs = st.executeQuery();
			StringBuffer columns = new StringBuffer();
			boolean identity = false;
			while (rs.next()) {
				if ("YES".equals(rs.getString(2)))
					identity = true;
				else
					columns.append(columns.length() == 0 ? " (\"" : ", \"")
							.append(rs.getString(1).replace("\"", "\"\"")).append('"');
			}
			st.close();
			if (identity)
				sql = m.group(1) + columns + ")" + sql.substring(m.end(1));
		}
		return super.prepareStatement(hsqldbForms(sql));
	}

	/** Splits the SQL text into statements at ';' and each statement into words. */
	public void parse_it(StringReader reader) throws IOException {
		StringBuffer text = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1)
			text.append((char) c);
		wordLists.clear();
		String[] statements = text.toString().split(";");
		for (int i = 0; i < statements.length; i++)
			if (statements[i].trim().length() > 0)
				wordLists.add(statements[i].trim().split("\\s+"));
	}

	public String[] getSqlWordList(int n) {
		return wordLists.get(n);
	}
}
