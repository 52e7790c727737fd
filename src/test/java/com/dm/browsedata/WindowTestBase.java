/*
 * Gives each window test a real JExecuteAndShow window over its own database: before each test
 * dm.data points at a fresh temporary folder and a connection is opened, helpers run SQL through a
 * window and read its results, and after each test the frame is disposed and the database shut
 * down.
 */
package com.dm.browsedata;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Opens a real window over the stand-in driver, on a database of its own for each test. */
abstract class WindowTestBase {
	static final String URL = "jdbc:dm://localhost:5236";

	static {
		DM4YACC.load(System.getProperty("dm4yacc.lib"));
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Connection con;
	JFrame frame = new JFrame();

	@Before
	public void connect() throws Exception {
		// This must be set before getConnection, since the driver reads dm.data when it connects.
		System.setProperty("dm.data", folder.getRoot().getPath());
		Class.forName("dm.jdbc.driver.DmDriver");
		con = DriverManager.getConnection(URL, "SYSDBA", "SYSDBA");
	}

	JExecuteAndShow open(int tool, String schema, String table) {
		return new JExecuteAndShow(frame, con, URL, tool, schema, table);
	}

	static void run(JExecuteAndShow window, String sql) {
		window.sqlarea.setText(sql);
		window.sql = sql;
		window.excute();
	}

	static JTableModel model(JExecuteAndShow window, int n) {
		return ((JResultsetPanel) window.rsPanel.get(n)).getTableModel();
	}

	static String message(String key, Object... args) {
		// The bundle text under key has its {0}-style placeholders filled with args in order.
		return java.text.MessageFormat.format(JExecute.res.getString(key), args);
	}

	void sql(String... statements) throws SQLException {
		Statement st = con.createStatement();
		for (String s : statements)
			st.execute(s);
		st.close();
	}

	@After
	public void close() throws SQLException {
		frame.dispose();
		// This closes the file database before the rule deletes its folder.
		sql("SHUTDOWN");
	}
}
