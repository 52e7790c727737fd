/*
 * Stand-in for the database server driver's prepared statement, over an HSQLDB statement (see
 * DmDriver). The statement type comes from the first word: 1 query, 2 other, 3 procedure call.
 */
package dm.jdbc.driver;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.commons.dbcp2.DelegatingPreparedStatement;

public class DmdbPreparedStatement extends DelegatingPreparedStatement {
	private int sqlType;

	public DmdbPreparedStatement(DmdbConnection con, String sql, int resultSetType,
			int resultSetConcurrency, int x) throws SQLException {
		// HSQLDB can't update a procedure's results, so a CALL is prepared read-only
		super(con, con.getDelegate().prepareStatement(DmdbConnection.hsqldbForms(sql), resultSetType,
				typeOf(sql) == 3 ? ResultSet.CONCUR_READ_ONLY : resultSetConcurrency));
		sqlType = typeOf(sql);
	}

	private static int typeOf(String sql) {
		String word = sql.trim().split("[\\s(]", 2)[0].toUpperCase();
		if (word.equals("SELECT") || word.equals("WITH"))
			return 1;
		if (word.equals("CALL"))
			return 3;
		return 2;
	}

	public int getSqlType() {
		return sqlType;
	}

	/** HSQLDB has no PRINT, so there is never a message. */
	public String getPrintMsg() {
		return "";
	}

	/** A CALL first reports its own update count: that is stepped past to the procedure's results. */
	public boolean execute() throws SQLException {
		boolean hasResultSet = super.execute();
		if (sqlType == 3 && !hasResultSet)
			hasResultSet = getMoreResults();
		return hasResultSet;
	}

	/** A procedure's results are forward-only, so they are handed back as a scrollable copy. */
	public ResultSet getResultSet() throws SQLException {
		ResultSet rs = super.getResultSet();
		if (sqlType != 3 || rs == null)
			return rs;
		CachedRowSet copy = RowSetProvider.newFactory().createCachedRowSet();
		copy.populate(rs);
		return copy;
	}
}
