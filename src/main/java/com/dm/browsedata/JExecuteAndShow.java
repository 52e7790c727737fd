/*
 * Builds a Swing window with a SQL text area above a tabbed pane, where tab 0 is a message area
 * and each later tab is a JResultsetPanel, plus a toolbar and menus that act on the selected tab.
 * The execute action copies the SQL text into sql and wakes a daemon ExecuteThread with resume().
 * excute() splits that text with JAnalyse and runs each statement through the current JExecute, or
 * reconnects for a CONNECT statement, stopping at the first failure. rsPanel must stay parallel to
 * tabs 1 and up, and errorInfo is cleared before each call whose failure it reports. In edit mode,
 * delete and save act on the selected panel's JTableModel, and main opens a view read-only and
 * anything else editable.
 */
package com.dm.browsedata;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.dm.browsedata.version.Version;

/**
 * The query window, or the browse window of one table: the SQL area above the messages tab and
 * one tab for each result.
 */
public class JExecuteAndShow {
	public static String err = null;
	public static int errLineNo = -1;

	JFrame frame;
	/**
	 * Replaced by connect() after a successful CONNECT statement, together with exec.
	 */
	private Connection connection;
	/**
	 * Kept so that CONNECT can open a new connection to the same URL with other credentials.
	 */
	private String url;
	/**
	 * Compared with Const.JMANAGER_EDIT to decide whether the delete and save buttons exist, and
	 * passed on to each result panel's model.
	 */
	private int whichTool;
	private String schema;
	private String table;
	JExecute exec;
	/**
	 * Started only at the end of the constructor, once the window and exec exist.
	 */
	private ExecuteThread thread = new ExecuteThread(this);
	private ResourceBundle res = JExecute.res;

	/**
	 * The controls at fixed indices: the tab listener reads 3 (next button) and 7 (next menu
	 * item), so the order of the vtr.add calls in jbInit must not change.
	 */
	Vector vtr = new Vector();
	/**
	 * Element i belongs to tab i + 1, because tab 0 is always the message area.
	 */
	Vector rsPanel = new Vector();
	String sql;
	String errorInfo;
	String newDatabase;
	/**
	 * Gates the high-query button after each run; the tests expect it to be false after the
	 * high-query dialog has run its SQL.
	 */
	boolean isHighQueryEnable = true;
	/**
	 * True while deleted rows wait for Save; cleared only by a save that throws nothing.
	 */
	boolean saveFlag = false;

	JTextArea sqlarea = new JTextArea(8, 60);
	JTextArea infoarea = new JTextArea();
	JTabbedPane jTabbedPane1 = new JTabbedPane();
	JLabel QueryResultLabel = new JLabel(" ");
	JButton okButton = new JButton(res.getString("button.save.text"));
	JButton highQueryButton = new JButton(res.getString("button.highquery.text"));
	private JCheckBoxMenuItem autoCommitItem = new JCheckBoxMenuItem(res.getString("menu.autocommit.text"), true);

	public JExecuteAndShow(JFrame frame, Connection con, String url, int tool, String schema, String table) {
		this.frame = frame;
		this.connection = con;
		this.url = url;
		this.whichTool = tool;
		this.schema = schema;
		this.table = table;
		exec = new JExecute(con, this);
		// The thread is made a daemon, so it does not keep the JVM alive after the window closes.
		jbInit();
		thread.setDaemon(true);
		thread.start();
	}

	private void jbInit() {
		final JComboBox dbComboBox = new JComboBox();
		dbComboBox.setMaximumSize(new Dimension(200, 30));
		JButton executeButton = new JButton(res.getString("button.execute.text"));
		JButton maxRowsButton = new JButton(res.getString("button.maxrows.text"));
		JButton nextButton = new JButton(res.getString("button.nextresult.text"));
		JMenuItem executeItem = new JMenuItem(res.getString("button.execute.text"));
		JMenu queryMenu = new JMenu(res.getString("menu.query.text"));
		JMenu optionsMenu = new JMenu(res.getString("menu.options.text"));
		JMenuItem nextItem = new JMenuItem(res.getString("button.nextresult.text"));
		vtr.add(dbComboBox);
		vtr.add(executeButton);
		vtr.add(maxRowsButton);
		vtr.add(nextButton);
		vtr.add(executeItem);
		vtr.add(queryMenu);
		vtr.add(optionsMenu);
		vtr.add(nextItem);

		// If the catalogs cannot be listed, the error goes to the message area and the window is
		// still built.
		try {
			ResultSet rs = connection.getMetaData().getCatalogs();
			while (rs.next())
				dbComboBox.addItem(rs.getString(1));
			rs.close();
			dbComboBox.setSelectedItem(connection.getCatalog());
		} catch (SQLException ex) {
			infoarea.append(ex.toString());
		}
		// Added after the box is filled and preselected, so filling it never calls setCatalog.
		dbComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					connection.setCatalog((String) dbComboBox.getSelectedItem());
				} catch (SQLException ex) {
					infoarea.append("\n" + ex.toString());
				}
			}
		});
		// Only copies the text and wakes the thread, so the statements do not run on the event
		// thread.
		ActionListener execute = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sql = sqlarea.getText();
				thread.resume();
			}
		};
		executeButton.addActionListener(execute);
		executeItem.addActionListener(execute);
		ActionListener next = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cleared first so that only an error from this call is reported, and only when
				// getMoreResultSet also returns false.
				errorInfo = null;
				if (!exec.getMoreResultSet() && errorInfo != null)
					infoarea.append("\n" + errorInfo);
			}
		};
		nextButton.addActionListener(next);
		nextItem.addActionListener(next);
		nextButton.setEnabled(false);
		nextItem.setEnabled(false);
		maxRowsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				askMaxRows();
			}
		});
		autoCommitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exec.setAutoCommit(autoCommitItem.isSelected());
			}
		});
		highQueryButton.setEnabled(false);
		highQueryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JResultsetPanel rsp = selectedPanel();
				if (rsp != null) {
					JHighQuery highQuery = new JHighQuery(JExecuteAndShow.this, rsp.getTableModel());
					highQuery.setLocationRelativeTo(frame);
					highQuery.setVisible(true);
				}
			}
		});
		// The message tab maps to no panel, so Next is disabled there, and on a result tab it
		// follows that panel's result-set flag.
		jTabbedPane1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JResultsetPanel rsp = selectedPanel();
				((JButton) vtr.elementAt(3)).setEnabled(rsp != null && rsp.getResultSetFlag());
				((JMenuItem) vtr.elementAt(7)).setEnabled(rsp != null && rsp.getResultSetFlag());
			}
		});

		queryMenu.add(executeItem);
		queryMenu.add(nextItem);
		optionsMenu.add(autoCommitItem);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(queryMenu);
		menuBar.add(optionsMenu);
		frame.setJMenuBar(menuBar);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(dbComboBox);
		toolBar.add(executeButton);
		toolBar.add(maxRowsButton);
		toolBar.add(nextButton);
		toolBar.add(highQueryButton);
		// Only the editable browse window gets Delete and Save; Save stays disabled until
		// deleteRow marks a row.
		if (whichTool == Const.JMANAGER_EDIT) {
			JButton deleteButton = new JButton(res.getString("button.deleterow.text"));
			deleteButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					deleteRow();
				}
			});
			okButton.setEnabled(false);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					save();
				}
			});
			toolBar.add(deleteButton);
			toolBar.add(okButton);
		}

		infoarea.setEditable(false);
		// Added first, so it is tab 0; selectedPanel and the rsPanel indices depend on this.
		jTabbedPane1.add(new JScrollPane(infoarea), res.getString("panel.message.text"));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(sqlarea), jTabbedPane1);
		split.setDividerLocation(150);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(toolBar, BorderLayout.NORTH);
		frame.getContentPane().add(split, BorderLayout.CENTER);
		frame.getContentPane().add(QueryResultLabel, BorderLayout.SOUTH);
	}

	/**
	 * Maps the selected tab to its panel: for example, tab 2 gives rsPanel.get(1), while tab 0, -1
	 * (no selection) or an index past the panels give null.
	 */
	private JResultsetPanel selectedPanel() {
		int idx = jTabbedPane1.getSelectedIndex();
		if (idx < 1 || idx > rsPanel.size())
			return null;
		return (JResultsetPanel) rsPanel.get(idx - 1);
	}

	/**
	 * Cancel leaves the limit unchanged; " 50 " sets 50, and "-1" or "abc" falls through to the
	 * error dialog.
	 */
	private void askMaxRows() {
		String s = JOptionPane.showInputDialog(frame, res.getString("message.maxrows.input"),
				String.valueOf(exec.getMaxRows()));
		if (s == null)
			return;
		try {
			int max = Integer.parseInt(s.trim());
			if (max >= 0) {
				exec.setMaxRows(max);
				return;
			}
		} catch (NumberFormatException ex) {
		}
		JOptionPane.showMessageDialog(frame, res.getString("error.maxrows"));
	}

	// marks the selected row deleted; Save deletes it from the table
	void deleteRow() {
		// Nothing happens on the message tab.
		JResultsetPanel rsp = selectedPanel();
		if (rsp == null)
			return;
		JTableModel model = rsp.getTableModel();
		// The row is made one-based, so an unselected grid (-1) gives 0 and is rejected; adding
		// model.order(row) gives the result-set row behind it, and rows past originalRowCount,
		// such as the append row, are ignored.
		int row = rsp.getTable().getSelectedRow() + 1;
		int resultSetRow = row + model.order(row);
		if (row < 1 || resultSetRow > model.originalRowCount)
			return;
		// kept in ascending order, which order() needs
		int at = 0;
		while (at < model.delRow.size() && ((Integer) model.delRow.get(at)).intValue() < resultSetRow)
			at++;
		model.delRow.add(at, new Integer(resultSetRow));
		model.delFlagRow.add(at, new Boolean(false));
		model.setRow(model.getRowCount() - 1);
		model.fireTableDataChanged();
		okButton.setEnabled(true);
		saveFlag = true;
	}

	void save() {
		JResultsetPanel rsp = selectedPanel();
		if (rsp == null)
			return;
		try {
			// Writes the selected panel's pending changes to schema.table; on any exception Save
			// stays enabled, so the user can correct the row and save again.
			rsp.getTableModel().commit.execute(schema, table, connection);
			okButton.setEnabled(false);
			saveFlag = false;
		} catch (Exception ex) {
			infoarea.append("\n" + ex.toString());
		}
	}

	public int getWhichTool() {
		return whichTool;
	}

	public String getCurrentCatalog() {
		if (newDatabase != null)
			return newDatabase;
		try {
			return connection.getCatalog();
		} catch (SQLException ex) {
			// A catalog that cannot be read is reported as null.
			return null;
		}
	}

	public void setIsBusy(boolean busy) {
		frame.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/** Runs the statements of sql in order and stops at the first that fails. */
	public void excute() {
		while (jTabbedPane1.getTabCount() > 1)
			jTabbedPane1.removeTabAt(1);
		rsPanel.removeAllElements();
		infoarea.setText("");
		newDatabase = null;
		JAnalyse analyse = new JAnalyse();
		String[][] sqls = JAnalyse.split(sql);
		// A null result means a split error, or no statement at all, in which case err is an empty
		// message; nothing is run.
		if (sqls == null) {
			infoarea.append(err);
			jTabbedPane1.setSelectedIndex(0);
			if (errLineNo >= 0) {
				try {
					// Selects the whole failing line, including its line end.
					selectSql(sqlarea.getLineStartOffset(errLineNo), sqlarea.getLineEndOffset(errLineNo));
				} catch (Exception ex) {
				}
			}
			return;
		}
		for (int i = 0; i < sqls.length; i++) {
			errorInfo = null;
			// Entry [1] is non-null only for CONNECT; split with limit -1 keeps the trailing empty
			// part, so " a b " gives "", "a", "b", "" and parts[3] exists even without a database.
			boolean ok = sqls[i][1] != null ? connect(sqls[i][1].split(" ", -1)) : exec.process(sqls[i][0]);
			if (!ok) {
				infoarea.append("\n" + errorInfo);
				// findOffset locates statement i in the original text so that it can be
				// highlighted; -1 leaves the selection unchanged.
				int offset = analyse.findOffset(sql, sqls, i);
				if (offset != -1)
					selectSql(offset, offset + sqls[i][0].length());
				// On failure the message tab is shown and the remaining statements are not run.
				jTabbedPane1.setSelectedIndex(0);
				return;
			}
			if (exec.getStatementWarning() != null)
				infoarea.append("\n" + exec.getStatementWarning());
		}
		// On success the last tab is shown: the last result, or the messages if no statement gave
		// a result.
		jTabbedPane1.setSelectedIndex(jTabbedPane1.getTabCount() - 1);
		// High query is offered only for a script of exactly one statement that returns a result.
		highQueryButton.setEnabled(isHighQueryEnable && sqls.length == 1 && analyse.isSqlWithResult(sqls[0][0]));
	}

	private void selectSql(int start, int end) {
		sqlarea.requestFocusInWindow();
		sqlarea.select(start, end);
		// Keeps the highlight visible after focus moves.
		sqlarea.getCaret().setSelectionVisible(true);
	}

	// CONNECT login/password[@database]: parts are "", login, password, database
	private boolean connect(String[] parts) {
		// The new JExecute takes over the old limit and auto-commit setting, and the fields are
		// replaced only after the connection succeeds, so a failed CONNECT leaves the old
		// connection and exec in use.
		try {
			Connection con = DriverManager.getConnection(url, parts[1], parts[2]);
			if (parts[3].length() > 0)
				con.setCatalog(parts[3]);
			JExecute newExec = new JExecute(con, this);
			newExec.setMaxRows(exec.getMaxRows());
			newExec.setAutoCommit(autoCommitItem.isSelected());
			connection = con;
			exec = newExec;
			return true;
		} catch (SQLException ex) {
			errorInfo = ex.toString();
			return false;
		}
	}

	/**
	 * URL USER PASSWORD [SCHEMA TABLE]: the query window, or the browse window of that table or
	 * view. The parser library's absolute path comes from the system property dm4yacc.lib.
	 */
	public static void main(String[] args) {
		// Any argument count other than 3 or 5 exits with status 1.
		if (args.length != 3 && args.length != 5) {
			System.err.println("usage: JExecuteAndShow URL USER PASSWORD [SCHEMA TABLE]");
			System.exit(1);
		}
		DM4YACC.load(System.getProperty("dm4yacc.lib"));
		try {
			Class.forName("dm.jdbc.driver.DmDriver");
			Connection con = DriverManager.getConnection(args[0], args[1], args[2]);
			int tool = Const.JISQL;
			String schema = null, table = null;
			if (args.length == 5) {
				schema = args[3];
				table = args[4];
				// A table that is not found also opens in edit mode, because only a row whose
				// TABLE_TYPE is VIEW makes it read-only.
				ResultSet rs = con.getMetaData().getTables(null, schema, table, null);
				tool = rs.next() && "VIEW".equals(rs.getString("TABLE_TYPE")) ? Const.JMANAGER_NOT_EDIT
						: Const.JMANAGER_EDIT;
				rs.close();
			}
			JFrame frame = new JFrame(Version.getVersion());
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			JExecuteAndShow eas = new JExecuteAndShow(frame, con, args[0], tool, schema, table);
			frame.setSize(900, 650);
			frame.setLocationRelativeTo(null);
			if (table != null) {
				// The quoted identifiers keep the case given on the command line, so "T" names the
				// upper-case table.
				eas.sql = "SELECT * FROM \"" + schema + "\".\"" + table + "\"";
				eas.sqlarea.setText(eas.sql);
				// run here: a resume() before the thread has suspended itself would be lost
				eas.excute();
			}
			frame.setVisible(true);
		} catch (Exception ex) {
			System.err.println(ex.toString());
			System.exit(1);
		}
	}
}
