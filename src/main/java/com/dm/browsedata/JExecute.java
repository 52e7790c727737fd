/*
 * Runs one SQL text at a time over a DM JDBC connection and reports the outcome into the
 * JExecuteAndShow window. process prepares a scrollable, updatable statement and reads the
 * driver's sql type. It then sends the statement to query, callprocedure or update: queries and
 * procedures add a JResultsetPanel to the window's rsPanel list and tab pane, and updates append
 * an affected-row count to the info area. addResultSetPanel refills the shared colinfo table
 * through getColumnInfo and hands it, with the result set, to the panel's table model.
 * getMoreResultSet later advances the statement kept in the selected tab's panel. Errors become
 * text in execAndShow.errorInfo instead of being thrown.
 */
package com.dm.browsedata;

import dm.jdbc.driver.DmdbConnection;
import dm.jdbc.driver.DmdbPreparedStatement;

import java.awt.event.ActionListener;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.event.TableModelEvent;

public class JExecute {
	private JExecuteAndShow execAndShow = null;
	private JAnalyse analyse = new JAnalyse();
	private String StatementWarning = null;
	private String ProcedrueMsg = null;
	private Connection connection;
	/**
	 * Cached so that setAutoCommit can skip the driver call when the value does not change.
	 */
	private boolean autocommit = true;
	/**
	 * 0 means no limit; a positive value makes process wrap type 1 statements in SELECT TOP n.
	 */
	private int maxrows = 0;
	/**
	 * One table is reused for every result set: addResultSetPanel clears it and getColumnInfo
	 * refills it. The same Hashtable object is then passed to each panel's table model.
	 */
	private Hashtable colinfo = new Hashtable();

	/**
	 * Type the driver reported for the last statement that process prepared; it stays 0 until the
	 * first call.
	 */
	private int sqlType = 0;
	
	
	DmdbPreparedStatement curStmt = null;	//当前执行sql的语句
    public static ResourceBundle res = ResourceBundle.getBundle("resource/ResDm4BrowseData");
	
	public JExecute(Connection con, JExecuteAndShow execAndShow) {
		this.connection = con;
		this.execAndShow = execAndShow;
	}

	/**
	 * Returns the handler's result. An SQLException from the catalog refresh or from preparing the
	 * statement is printed and stored in errorInfo, and the method returns false.
	 */
	public boolean process(String sql) {
		DmdbPreparedStatement stmt = null;
		boolean ret = false;
		try {
			//如果是manager，则在执行每句sql前，都重新获取数据库列表
			if(execAndShow.getWhichTool() == Const.JISQL)
			{
				// The query window's first vtr element is the database combo box. Its list is
				// refilled from the catalogs before every statement.
				JComboBox dbComboBox = (JComboBox)execAndShow.vtr.elementAt(0);
				String name = (String)dbComboBox.getSelectedItem();
				ResultSet rs = this.connection.getMetaData().getCatalogs();
				// The listeners are taken off so that removeAllItems, addItem and setSelectedItem
				// do not fire the combo box's action handlers. The finally block puts them back
				// even when reading the catalogs fails.
				ActionListener[] actionListeners = dbComboBox.getActionListeners();
				if(actionListeners != null && actionListeners.length > 0)
				{
					for(int i=0; i<actionListeners.length; i++)
					{
						dbComboBox.removeActionListener(actionListeners[i]);
					}
				}
				try {
					dbComboBox.removeAllItems();
					while(rs.next()) {
						dbComboBox.addItem(rs.getString(1));
					}
					rs.close();
					dbComboBox.setSelectedItem(name);
				} finally {
					if(actionListeners != null && actionListeners.length > 0)
					{
						for(int i=0; i<actionListeners.length; i++)
						{
							dbComboBox.addActionListener(actionListeners[i]);
						}
					}
				}
			}
			// The statement is prepared before its kind is known, because the driver parses the
			// text and getSqlType is read before anything is executed.
			stmt = new  DmdbPreparedStatement((DmdbConnection)this.connection, sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE, 0);
			sqlType = stmt.getSqlType();
			
			switch (sqlType) 
			{
				case 1: {
					// Example: with maxrows 100, "select * from t" becomes "SELECT TOP 100 *
					// FROM(select * from t)". The first statement is closed and a new one is
					// prepared for the wrapped text.
					if(getMaxRows()!=0)
					{
						sql = "SELECT TOP " + getMaxRows() + " * FROM(" + sql + ")";
						stmt.close();
						stmt = new  DmdbPreparedStatement((DmdbConnection)this.connection, sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE, 0);
					}
					// The statement is not closed here, because the panel keeps it as the source
					// of its result set.
					ret = query(stmt, sql);
					break;
				} case 3:
				{
					// The statement stays open and is held by the panel, so getMoreResultSet can
					// call getMoreResults on it later.
					ret = callprocedure(stmt, sql);
					break;
				} case 4:
					if(execAndShow.getWhichTool() == Const.JISQL)
					{
						String currentDB = execAndShow.getCurrentCatalog();
						MessageFormat form = new MessageFormat(res.getString("message.current.database"));				
						execAndShow.infoarea.append("\n" +form.format(new Object[]{currentDB}) +"\n");
					}
					stmt.close();
					ret = true;
					break;
				default:
					// Every other type goes through update, which reports the affected row count.
					ret = update(stmt, sql);
					stmt.close();
					break;
			}
		} catch(SQLException ex) {
			ex.printStackTrace();
			execAndShow.errorInfo = ex.toString();
		}
		return ret;
	}
	/**
	 * 执行更新语句
	 */
	private boolean update(DmdbPreparedStatement stmt, String sql) {
		try {
			setStatementWarning(null);
			setProcedrueMsg(null);
			stmt.execute();
			// The count comes straight from the driver. Example: a delete of 3 rows appends the
			// affected-number message formatted with "3".
			int i = stmt.getUpdateCount();
			MessageFormat form = new MessageFormat(res.getString("message.affect.num"));
			String[] args = new String[]{String.valueOf(i)};
			execAndShow.infoarea.append("\n" +form.format(args));
			if(stmt.getWarnings() != null)
			{
				// On warning code 200, the query window parses the sql again and takes word 3 of
				// the first word list as the new database name. Other warnings are stored for
				// getStatementWarning.
				if(stmt.getWarnings().getErrorCode() == 200)
				{
					if(execAndShow.getWhichTool() == Const.JISQL)
					{
						StringReader r = new StringReader(sql);	
						((DmdbConnection)connection).parse_it(r);
						execAndShow.newDatabase = ((DmdbConnection) connection).getSqlWordList(0)[3];
					}
				}
				else
				{
					setStatementWarning(stmt.getWarnings().getMessage());
				}		
			}
			// Returns true even when a warning was stored; that warning is only read later through
			// getStatementWarning.
			return true;
		} catch (Exception ee) {
			// Any exception, including one from parse_it or from indexing the word list, makes the
			// method return false with its text in errorInfo.
			execAndShow.errorInfo = ee.toString();	
		} finally {
			try {
				if(stmt != null) stmt.close();
			} catch (SQLException ex) {
			}
		}
		return false;
	}
	/**
	 * Works on the selected tab. Index 0 is never a result panel, so tab idx maps to rsPanel
	 * element idx-1; for example, tab 2 maps to rsPanel.get(1). Returns true only when the next
	 * result is a result set.
	 */
	public boolean getMoreResultSet() {

		ResultSet rs = null;
		boolean hasResuleSet = false;
		int idx = execAndShow.jTabbedPane1.getSelectedIndex();
		if(idx<1)
			return false;
		JResultsetPanel rsp = (JResultsetPanel) execAndShow.rsPanel.get(idx - 1);
		// callprocedure sets this flag; query does not set it.
		if(!rsp.getResultSetFlag() )
			return false;
		Statement sqlStatement = rsp.getStmt();
		try
		{
			hasResuleSet = sqlStatement.getMoreResults();
			int counts = 0;
			if (!hasResuleSet) {
				counts = sqlStatement.getUpdateCount();

				// Under JDBC, no result set together with an update count of -1 means there are no
				// more results, so the panel shows the procedure-end message.
				if (counts == -1)
				{
					rsp.setText("\n" + res.getString("message.ProcedureEnd.text"));
					return false;
				}
				else
				{
					MessageFormat form = new MessageFormat(res.getString("message.affect.num"));
					String[] args = new String[]{String.valueOf(counts)};
					rsp.setText("\n" + form.format(args));
					return false;
				}
			}
			else 
			{
				// The same panel is reused: addResultSetPanel rebuilds colinfo and the table model
				// for the new result set.
				rsp.showResultSet();
				rs = sqlStatement.getResultSet();
				rsp.setResultSet(rs);
				addResultSetPanel(true, rsp);
				return true;
			}
		} 
		catch (SQLException ee) 
		{
			execAndShow.errorInfo = ee.toString();
			return false;
		}

	}
	/**
	 * 执行存储过程，执行结果可能有多个结果集
	 */
	private boolean callprocedure(DmdbPreparedStatement stmt, String sql) {
		try
		{
			boolean hasResultSet = false;
			ResultSet rs = null;
			setStatementWarning(null);
			setProcedrueMsg(null);
			hasResultSet = stmt.execute();
			// The procedure's print output goes to the info area before any result is shown.
			execAndShow.infoarea.append(stmt.getPrintMsg());
			JResultsetPanel rsp = new JResultsetPanel(execAndShow);
			rsp.setStmt(stmt);
			rsp.setResultSetFlag(true);
			// The panel is appended to rsPanel just before its tab is added below, so the list and
			// the tabs grow in the same order.
			execAndShow.rsPanel.addElement(rsp);
			int counts = 0;
			if (!hasResultSet)
			{
				
				counts = stmt.getUpdateCount();

				if (counts == -1)
				{
					rsp.setText("\n" + res.getString("message.ProcedureEnd.text"));
					execAndShow.jTabbedPane1.add(rsp.getJPanel(), res.getString("panel.ResultSet.text"));
					return true;
				}
				else
				{
					MessageFormat form = new MessageFormat(res.getString("message.affect.num"));
					String[] args = new String[]{String.valueOf(counts)};
					rsp.setText("\n" + form.format(args));
					execAndShow.jTabbedPane1.add(rsp.getJPanel(), res.getString("panel.ResultSet.text"));
					return true;
				}
			}
			else
			{
				// Only the first result set is shown here; any later ones come from
				// getMoreResultSet.
				rs = stmt.getResultSet();
				rsp.setResultSet(rs);
				addResultSetPanel(false, rsp);
			
				execAndShow.jTabbedPane1.add(rsp.getJPanel(), res.getString("panel.ResultSet.text"));
				return true;
			}
		
		}
		catch(Exception ee)
		{
			execAndShow.errorInfo = ee.toString();
			return false;
		}
	}
	/**
	 * 执行返回结果集的语句
	 */
	private boolean query(DmdbPreparedStatement stmt, String sql) {

		ResultSet rs = null;
		JResultsetPanel rsp = new JResultsetPanel(execAndShow);
		// The panel joins rsPanel before execution, so it stays in the list even when execution
		// fails.
		execAndShow.rsPanel.addElement(rsp);
		rsp.setStmt(stmt);
		try { 	
			setStatementWarning(null);
			if(sql.toUpperCase().startsWith("SELECT") && getMaxRows()!=0)
				sql = "SELECT TOP " + getMaxRows() + " * FROM(" + sql + ")";
			// curStmt holds the statement being run; it is reset to null on failure.
			curStmt = stmt;
			stmt.execute();
			rs = stmt.getResultSet();
			
			// When the statement gives no result set, no tab is added but the call still counts as
			// a success.
			if(rs!=null) {
				rsp.setResultSet(rs);
				addResultSetPanel(false, rsp);
				execAndShow.jTabbedPane1.add(rsp.getJPanel(), res.getString("panel.ResultSet.text"));
			}
			return true;
		} catch (Exception ee) {
			ee.printStackTrace();

			// rs is still null here unless getResultSet returned before the exception. The model
			// is reset and refreshed with whatever rs and colinfo hold.
			rsp.getTableModel().setResultSet(rs, colinfo);
			rs = null;
			rsp.getTableModel().fireTableChanged(new  TableModelEvent(rsp.getTableModel(), 0, rsp.getTableModel().getRowCount()));
			rsp.getTableModel().originalRowCount = rsp.getTableModel().getRowCount();
			rsp.getTableModel().fireTableStructureChanged();
			execAndShow.errorInfo = ee.toString();
			curStmt = null;
			return false;
		}
	}
	/**
	为查询结果集的显示做准备。
	*/
	private void addResultSetPanel(boolean getMoreResultSetFlag, JResultsetPanel rsp) {
		// Clears colinfo and fills it from the result set's metadata. It then moves to the last
		// row to count rows and rewinds with beforeFirst so the model reads from the start. An
		// SQLException in that block is ignored, and the model still receives rs and colinfo as
		// far as they were filled.
		ResultSet rs = rsp.getResultSet();

		if (!colinfo.isEmpty())colinfo.clear();
		try {
			if(rsp.getStmt().getWarnings()!=null)
				setStatementWarning(rsp.getStmt().getWarnings().getMessage());
			ResultSetMetaData metadata = rs.getMetaData();
			getColumnInfo(connection, metadata, colinfo);
			if (metadata != null){
				metadata = null;
			}
			// With the cursor on the last row, getRow gives the row count. For 10 rows the query
			// window gets 10 and other tools get 11.
			rs.last();
			if(execAndShow.getWhichTool()== Const.JISQL)
				rsp.getTableModel().setRow(rs.getRow()); 
			else rsp.getTableModel().setRow(rs.getRow() + 1); 
			rsp.getTableModel().originalRowCount = rs.getRow();
			rs.beforeFirst();

		} catch (SQLException ex1) {
		}

		rsp.getTableModel().setResultSet(rs, colinfo);
		rs = null;
		rsp.getTableModel().fireTableChanged(new  TableModelEvent(rsp.getTableModel(), 0, rsp.getTableModel().getRowCount()));
		rsp.getTableModel().fireTableStructureChanged();
		
		// Example: 10 rows and 3 columns format the query-result label with {"10", "3"}.
		String[] args = new String[]{
				String.valueOf(rsp.getTableModel().originalRowCount),
				String.valueOf(rsp.getTableModel().getColumnCount())
		};
		
		MessageFormat form = new MessageFormat(res.getString("label.QueryResult.result"));
		execAndShow.QueryResultLabel.setText(form.format(args));
		rsp.setRow(rsp.getTableModel().getRowCount());
		rsp.setColumn(rsp.getTableModel().getColumnCount());

	}
	
	/**
	 * Fills colinfo with per-column arrays indexed from 0, while JDBC columns are numbered from 1.
	 * Returns false when metadata is null or when any exception occurs; most entries are only put
	 * at the end, so a failure leaves just ColumnCount and perhaps Seed and Inc.
	 */
	public boolean getColumnInfo(Connection connection, ResultSetMetaData metadata, Hashtable colinfo) {
		if (metadata == null) {
			return  false;
		}
		try {
			int colcount = metadata.getColumnCount();
			colinfo.put("ColumnCount", new  Integer(colcount));
			String CatalogNames[] = new  String[colcount];
			String SchemaNames[] = new  String[colcount];
			String TableNames[] = new  String[colcount];
			String TempColumnNames[] = new  String[colcount];
			String ColumnNames[] = new  String[colcount];
			int ColumnTypes[] = new  int[colcount];
			String ColumnDefs[] = new  String[colcount];
			boolean ColumnIdentity[] = new  boolean[colcount];
			int ColumnPrecisions[] = new  int[colcount];
			int ColumnScales[] = new  int[colcount];
			for (int i = 0; i < colcount; i++) {
				CatalogNames[i] = metadata.getCatalogName(i + 1);
				SchemaNames[i] = metadata.getSchemaName(i + 1);
				TableNames[i] = metadata.getTableName(i + 1);

				TempColumnNames[i] = metadata.getColumnLabel(i + 1);
				ColumnNames[i] = metadata.getColumnLabel(i + 1);
				ColumnTypes[i] = metadata.getColumnType(i + 1);
				ColumnPrecisions[i] = metadata.getPrecision(i + 1);
				ColumnScales[i] = metadata.getScale(i + 1);
				try {
					ColumnIdentity[i] = metadata.isAutoIncrement(i + 1);
				} catch (Exception ee) {
					ColumnIdentity[i] = false;
				}
				// For an identity column, the catalog.schema.table name is passed as a string
				// literal with single quotes doubled. Only one Seed and one Inc are kept, so a
				// later identity column overwrites an earlier one's values.
				if (ColumnIdentity[i]) {
					Statement st = connection.createStatement();
					ResultSet temp = st.executeQuery("select IDENT_SEED(" + "'" + (CatalogNames[i] + "." + SchemaNames[i] + "." + TableNames[i]).replace("'", "''") + "'" + ")");
					temp.next();
					colinfo.put("Seed", temp.getString(1));
					temp = st.executeQuery("select IDENT_INCR(" + "'" + (CatalogNames[i] + "." + SchemaNames[i] + "." + TableNames[i]).replace("'", "''") + "'" + ")");
					temp.next();
					colinfo.put("Inc", temp.getString(1));
					st.close();
				}
				try {
					// Only the first matching metadata row is read. A failure leaves the default
					// null.
					ResultSet rs2 = connection.getMetaData().getColumns(CatalogNames[i], SchemaNames[i], TableNames[i], ColumnNames[i]);
					if (rs2.next())ColumnDefs[i] = rs2.getString("COLUMN_DEF"); 
					rs2.close();
				} catch (SQLException ex) 
				{
					ColumnDefs[i] = null;
				}

			}
			boolean tmpFlag = false;
			int exprVal = 1;

			//为空列名及重复列名生成<exprN>形式的列名
			for (int i = 0; i < colcount; ++i) {
				tmpFlag = false;
				if (ColumnNames[i].equals("")) {
					ColumnNames[i] = "<expr" + exprVal++ + ">";
					while (true) {							
						for (int j = 0; j < colcount; ++j) {
							if (i == j) continue; 
							if (ColumnNames[i].equals(ColumnNames[j])) {
								tmpFlag = true;
								break;
							}
						}
						if (tmpFlag) {
							ColumnNames[i] = "<expr" + exprVal++ + ">";
							tmpFlag = false;
						} else
							break;
					}
				}
			}	

			// Second pass: a name equal to another column's name gets the next <exprN>, continuing
			// the counter. i advances only when there is no clash, so a renamed column is checked
			// again. Example: labels "A","A" with no empty labels give <expr1>,"A".
			for (int i = 0; i < colcount; ) {
				tmpFlag = false;
				for (int j = 0; j < colcount; ++j) {
					if (i == j) continue; 
					if (ColumnNames[i].equals(ColumnNames[j])) {
						tmpFlag = true;
						break;
					}
				}
				if (tmpFlag) {
					ColumnNames[i] = "<expr" + exprVal++ + ">";
					tmpFlag = false;
				} else {
					++i;
				}
			}	

			colinfo.put("CatalogName", CatalogNames);
			colinfo.put("SchemaName", SchemaNames);
			colinfo.put("TableNames", TableNames);
			colinfo.put("ColumnNames", ColumnNames);
			colinfo.put("ColumnTypes", ColumnTypes);
			colinfo.put("ColumnIdentity", ColumnIdentity);
			colinfo.put("ColumnDefs", ColumnDefs);
			// The connection is stored next to the column data so the table model can reach it
			// through colinfo.
			colinfo.put("Connection", connection);
			colinfo.put("ColumnPrecisions", ColumnPrecisions);
			colinfo.put("ColumnScales", ColumnScales);
		} catch (Exception ee) {
			return  false;
		}
		return  true;
	}
	
	public int getMaxRows() {
		return maxrows;
	}

	public void setMaxRows(int max) {
		maxrows = max;
	}
	
	public String getStatementWarning() {
		return StatementWarning;
	}


	private void setStatementWarning(String StatementWarning) {
		this.StatementWarning = StatementWarning;
	}


	public String getProcedrueMsg() {
		return ProcedrueMsg;
	}


	private void setProcedrueMsg(String ProcedrueMsg) {
		this.ProcedrueMsg = ProcedrueMsg;
	}
       
	private boolean getAutoCommit() {
		return autocommit;
	}

	/**
	 * The field is updated before the driver call, and an SQLException from the driver is only
	 * printed.
	 */
	public void setAutoCommit(boolean auto) {
		if(autocommit==auto)return;
		autocommit = auto;

		try {
			connection.setAutoCommit(autocommit);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the type from the most recent process call, so it reflects the last statement parsed
	 * and not necessarily the last one executed.
	 */
	public int getSqlType() {
		return sqlType;
	}
}
