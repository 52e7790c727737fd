/*
 * Writes a table model's pending edits back to the database. execute walks the model's cell edits
 * in order. An edit in a row past the original row count inserts the whole row once; an edit in an
 * original row updates that cell through the model's updatable result set. Queued row deletions
 * run last. Every committed edit or deletion is flagged, so after a failure a second call skips
 * work already done.
 */
package com.dm.browsedata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

public class JCommit {

	private JTableModel model;

	private String schema = null;

	private String tableOrViewName = null;

	private Connection con;

	/**
	 * Rows inserted during this object's lifetime. A row's later cell edits use this to avoid
	 * inserting the row twice.
	 */
	private Vector tempRow = new Vector();

	/**
	 * The loop index is a field, so execute and insert must not run at the same time on one
	 * instance.
	 */
	private int i = 0;

	ResourceBundle res = JExecute.res;

	public JCommit(JTableModel model) {
		this.model = model;
	}

	public void execute(String schema, String tableOrViewName, Connection con)
			throws Exception {
		this.schema = schema;
		this.tableOrViewName = tableOrViewName;
		this.con = con;
		ResultSet rs = this.model.rs;
		for (i = 0; i < model.count; i++) {
			JData data = (JData) model.dataVec.get(i);
			if (data.getFlag())
				continue;
			int row = data.getRow();
			// A cell of a new row that is already inserted matches neither branch and stays
			// unflagged; the insert has already written its value.
			if (row > model.originalRowCount && !isInsert(row)) {
				try {
					insert(row);
					tempRow.add(new Integer(row));
					data.setFlag(true);
				} catch (Exception ex) {
					// The failure is reported in the info area and then rethrown, which stops the
					// commit. Edits flagged before it stay committed.
					Object[] args = { String.valueOf(row) };
					MessageFormat form = new MessageFormat(
							res.getString("error.record.append"));
					model.eas.infoarea.append("\n" + form.format(args));
					throw ex;
				}
			} else if (row <= model.originalRowCount || !isInsert(row)) {
				try {
					update(data);
					data.setFlag(true);
				} catch (Exception ex) {
					Object[] args = { String.valueOf(row),
							String.valueOf(data.getColumn()) };
					MessageFormat form = new MessageFormat(
							res.getString("error.record.update"));
					model.eas.infoarea.append("\n" + form.format(args));
					model.eas.infoarea.invalidate();
					throw ex;
				}
			}
		}
		for (i = 0; i < model.delRow.size(); i++) {
			// delRow holds one-based result set positions, and delFlagRow is a parallel list of
			// done flags.
			if (((Boolean) model.delFlagRow.get(i)).booleanValue() == false) {
				try {
					rs.absolute(((Integer) model.delRow.get(i)).intValue());
					rs.deleteRow();
				} catch (SQLException ex) {
					Object[] args = { model.delRow.get(i) };
					MessageFormat form = new MessageFormat(
							res.getString("error.record.delete"));

					model.eas.infoarea.setText(form.format(args));
					throw ex;
				}
				model.delFlagRow.setElementAt(new Boolean(true), i);
			}
		}
	}

	private boolean isInsert(int row) {
		for (int j = 0; j < tempRow.size(); j++) {
			if (row == ((Integer) tempRow.get(j)).intValue())
				return true;
		}
		return false;
	}

	/**
	 * The column is one-based for the result set but zero-based for the model's arrays, hence
	 * column - 1. A value of "null" in any case stores SQL NULL, and one pair of surrounding
	 * single quotes is stripped. Binary values are decoded as hex, limited to the column
	 * precision. LOB columns are rewritten in place, and other types are passed through as
	 * strings. updateRow then writes the row.
	 */
	private void update(JData data) throws SQLException {
		int row = data.getRow();
		int column = data.getColumn();
		model.rs.absolute(row);
		String value = (String) data.getValue();
		if (value.trim().equalsIgnoreCase("null")) {
			model.rs.updateObject(column, null);
		} else {
			if (value.trim().startsWith("'") && value.trim().endsWith("'")) {
				value = value.trim();
				value = value.substring(1, value.length() - 1);
			}
			if (model.getColType(column - 1) == Types.BINARY
					|| model.getColType(column - 1) == Types.VARBINARY) {
				byte[] bs = JTableModel.HexStringTobytes(value,
						model.columnPrecisions[column - 1]);
				model.rs.updateBytes(column, bs);
			} else if (model.getColType(column - 1) == Types.BLOB
					|| model.getColType(column - 1) == Types.LONGVARBINARY) {
				data.updateBlob(column);
			} else if (model.getColType(column - 1) == Types.CLOB
					|| model.getColType(column - 1) == Types.LONGVARCHAR) {
				data.updateClob(column);
			} else {
				model.rs.updateObject(column, value);
			}
		}
		model.rs.updateRow();
	}

	/**
	 * Builds one INSERT that covers every non-identity column. For example, with columns id
	 * (identity), name and data (VARBINARY) and edits 'Bob' and ff, the statement is INSERT INTO
	 * "s"."t" VALUES(?, 0xff) with Bob bound to the parameter. A column with no edit gets default
	 * when it has a definition, else null.
	 */
	private void insert(int row) throws SQLException {
		StringBuffer sql = new StringBuffer();
		Vector params = new Vector();
		sql.append("INSERT INTO \"" + quoteIdentifier(schema) + "\".\""
				+ quoteIdentifier(tableOrViewName) + "\" VALUES(");
		boolean addCommFlag = false;
		for (int i = 0; i < model.colcount; i++) {
			if (model.columnIdentity[i])
				continue;
			if (!addCommFlag)
				addCommFlag = true;
			else
				sql.append(", ");
			boolean insertFlag = false;
			for (int j = 0; j < model.count; j++) {
				JData data = (JData) model.dataVec.get(j);
				if (row == data.getRow() && i + 1 == data.getColumn()) {
					String val = data.getValue().toString();
					if (val.trim().equalsIgnoreCase("null")) {
						val = "null";
					} else {
						if (val.trim().startsWith("'")
								&& val.trim().endsWith("'")) {
							val = val.trim();
							val = val.substring(1, val.length() - 1);
						}
						if (model.getColType(i) == Types.BINARY
								|| model.getColType(i) == Types.VARBINARY
								|| model.getColType(i) == Types.BLOB
								|| model.getColType(i) == Types.LONGVARBINARY) {
							if (!val.trim().toUpperCase().startsWith("0X"))
								val = "0x" + val.trim();
							// Binary values are put into the SQL text itself, so they must consist
							// of 0x followed by hex digits only, or the insert fails before
							// anything is executed.
							if (!val.trim().matches("0[xX][0-9a-fA-F]*"))
								throw new SQLException(
										"Invalid hexadecimal value: " + val);
						} else if (model.getColType(i) == Types.JAVA_OBJECT) {
							// inserted as written, without quotes
						} else {
							params.add(val);
							val = "?";
						}
					}
					sql.append(val);
					insertFlag = true;
					break;
				}
			}
			if (!insertFlag) {
				if (model.columnDefs[i] != null)
					sql.append("default");
				else
					sql.append("null");
			}
		}
		sql.append(")");
		PreparedStatement stmt = null;
		try {
			stmt = this.con.prepareStatement(sql.toString());
			for (int k = 0; k < params.size(); k++)
				stmt.setString(k + 1, (String) params.get(k));
			stmt.executeUpdate();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			// A failure to close the statement is ignored, so an exception from the insert still
			// reaches the caller.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException ex) {
			}
			stmt = null;
		}
	}

	/**
	 * Embedded double quotes are doubled so the name stays inside its quoted identifier; for
	 * example, a"b becomes a""b. A null name stays null.
	 */
	private static String quoteIdentifier(String name) {
		return name == null ? null : name.replace("\"", "\"\"");
	}
}
