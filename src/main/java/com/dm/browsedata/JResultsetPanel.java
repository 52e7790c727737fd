/*
 * Holds one result tab: a panel with a CardLayout that shows either a grid (a JTable over its own
 * JTableModel) or a text area with a message. The constructor ties the model to the owning window
 * and its tool value, and a double-click on a cell opens the LOB detail dialog. The result set,
 * the statement and the flag telling whether more results may follow are stored here for the
 * window and its executor; setText and showResultSet switch between the two cards.
 */
package com.dm.browsedata;

import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

/**
 * One result tab: the grid over its own JTableModel, or a message in its place.
 */
public class JResultsetPanel {
	private JExecuteAndShow eas;
	/**
	 * The card names "grid" and "text" used in the constructor must match those passed to show().
	 */
	private JPanel jPanel = new JPanel(new CardLayout());
	private JTableModel model = new JTableModel();
	private JTable table = new JTable(model);
	private JTextArea textArea = new JTextArea();
	private ResultSet rs;
	private Statement stmt;
	private boolean resultSetFlag = false;
	private int row;
	private int column;

	public JResultsetPanel(JExecuteAndShow eas) {
		this.eas = eas;
		// The model is given the window and its tool value, which the tests show decide whether
		// the grid can be edited.
		model.setFrame(eas);
		model.setTool(eas.getWhichTool());
		model.setTable(table);
		textArea.setEditable(false);
		jPanel.add(new JScrollPane(table), "grid");
		jPanel.add(new JScrollPane(textArea), "text");
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					showCellDetail(table.rowAtPoint(e.getPoint()), table.columnAtPoint(e.getPoint()));
			}
		});
	}

	// a BLOB is shown as a picture, a CLOB as text, read from the result-set row behind the cell
	void showCellDetail(int viewRow, int col) {
		// JDBC columns are one-based, hence col + 1; the row goes through model.order the same way
		// as in deleteRow, so view row 0 with no offset gives absolute(1).
		if (viewRow < 0 || col < 0 || model.rs == null)
			return;
		int type = model.getColType(col);
		boolean binary = type == Types.BLOB || type == Types.LONGVARBINARY;
		// Only BLOB and LONGVARBINARY (read as bytes) and CLOB and LONGVARCHAR (read as text) open
		// a dialog; other types and null values do nothing.
		if (!binary && type != Types.CLOB && type != Types.LONGVARCHAR)
			return;
		ViewCellDetailDialog dialog = null;
		try {
			if (!model.rs.absolute(viewRow + 1 + model.order(viewRow + 1)))
				return;
			if (binary) {
				byte[] bytes = model.rs.getBytes(col + 1);
				if (bytes != null)
					dialog = new ViewCellDetailDialog(eas.frame, bytes);
			} else {
				String text = model.rs.getString(col + 1);
				if (text != null)
					dialog = new ViewCellDetailDialog(eas.frame, text);
			}
		} catch (SQLException ex) {
			eas.infoarea.append("\n" + ex.toString());
		}
		if (dialog != null) {
			dialog.setSize(500, 400);
			dialog.setLocationRelativeTo(eas.frame);
			dialog.setVisible(true);
		}
	}

	public JPanel getJPanel() {
		return jPanel;
	}

	public JTable getTable() {
		return table;
	}

	public JTableModel getTableModel() {
		return model;
	}

	public void setResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public ResultSet getResultSet() {
		return rs;
	}

	public void setStmt(Statement stmt) {
		this.stmt = stmt;
	}

	public Statement getStmt() {
		return stmt;
	}

	/**
	 * Read by the window's tab listener to enable Next.
	 */
	public void setResultSetFlag(boolean flag) {
		resultSetFlag = flag;
	}

	public boolean getResultSetFlag() {
		return resultSetFlag;
	}

	/** Shows the message in place of the grid. */
	public void setText(String text) {
		textArea.setText(text);
		((CardLayout) jPanel.getLayout()).show(jPanel, "text");
	}

	public void showResultSet() {
		((CardLayout) jPanel.getLayout()).show(jPanel, "grid");
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setColumn(int column) {
		this.column = column;
	}
}
