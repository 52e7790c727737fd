/*
 * One pending cell edit of a JTableModel, holding the one-based row and column, the new value, and
 * a flag that JCommit sets once the edit is committed. The LOB helpers write the value into the
 * result set row that the caller has already positioned. setValue ignores its type argument.
 */
package com.dm.browsedata;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

public class JData {
	JTableModel model;

	int rowID = 0;

	int colID = 0;

	Object value;

	boolean flag = false;

	public JData(JTableModel model) {
		this.model = model;
	}

	void setRow(int row) {
		this.rowID = row;
	}

	void setColumn(int column) {
		this.colID = column;
	}

	void setValue(int type, Object obj) {
		this.value = obj;
	}

	void setFlag(boolean flag) {
		this.flag = flag;
	}

	int getRow() {
		return this.rowID;
	}

	int getColumn() {
		return this.colID;
	}

	boolean getFlag() {
		return this.flag;
	}

	Object getValue() {
		return this.value;
	}

	/*
	 * writes the hex value into the blob of the current row
	 */
	void updateBlob(int column) throws SQLException {
		// The hex text is decoded into at most 10000 bytes and written from position 1. Truncating
		// to the new length removes leftover bytes from a longer old value.
		Blob blob = this.model.rs.getBlob(column);
		byte[] bs = JTableModel.HexStringTobytes(this.value
				.toString(), 10000);
		blob.setBytes(1, bs);
		blob.truncate(bs.length);

	}

	/*
	 * writes the value into the clob of the current row
	 */
	void updateClob(int column) throws SQLException {
		Clob clob = this.model.rs.getClob(column);
		String s = this.value.toString();
		// Truncation keeps a shorter new text from leaving the tail of the old one behind.
		clob.setString(1, s);
		clob.truncate(s.length());
	}
}
