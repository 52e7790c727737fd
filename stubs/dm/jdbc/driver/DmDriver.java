/*
 * Stand-in for the database server's JDBC driver, which can't be had here. It accepts
 * jdbc:dm://HOST:PORT URLs and hands the SQL work on to an embedded HSQLDB file database in the
 * folder named by the system property dm.data (default target/dmdata); no server is started.
 */
package dm.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DmDriver implements Driver {
	static {
		try {
			DriverManager.registerDriver(new DmDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String folder = System.getProperty("dm.data", "target/dmdata");
		Connection con = DriverManager.getConnection("jdbc:hsqldb:file:" + folder
				+ "/dm;sql.syntax_mss=true;hsqldb.write_delay=false", info);
		return new DmdbConnection(con);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:dm://");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
