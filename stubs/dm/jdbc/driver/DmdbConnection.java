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
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp2.DelegatingConnection;

public class DmdbConnection extends DelegatingConnection<Connection> {
	private static final Pattern LITERALS = Pattern
			.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"|\\b0[xX]([0-9a-fA-F]*)\\b");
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

	/** The server writes binary literals as 0x...; HSQLDB as X'...'. Quoted text is kept as it is. */
	static String binaryLiterals(String sql) {
		Matcher m = LITERALS.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (m.find())
			m.appendReplacement(out, m.group(1) == null ? "$0" : "X'$1'");
		m.appendTail(out);
		return out.toString();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return super.prepareStatement(binaryLiterals(sql));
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
