/*
 * Shows a modal dialog that adds TOP, WHERE, GROUP BY and ORDER BY clauses to the SQL text held by
 * the owning JExecuteAndShow. On setup it fills a five-column condition table with one row per
 * column of the given JTableModel, and fills two combo boxes with the same column names.
 * Checkboxes turn their related inputs on and off. On apply, getSql reads the checkboxes, combos
 * and table rows and appends clauses to the trimmed SQL area text. When the result differs from
 * that text, it is written back to the owner and executed. Escape cancels from most controls, and
 * both buttons close the dialog.
 */
package com.dm.browsedata;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class JHighQuery extends JDialog {
	/**
	 * Table model for the condition grid, holding columns flag, name, operator, value and
	 * connector; its rules keep unchecked rows read-only except for the flag itself.
	 */
	public static class tableModel extends DefaultTableModel {

		public tableModel(JHighQuery owner) {
			this.owner = owner;
		}

		/**
		 * Column 0 reports Boolean so JTable draws the flag as a checkbox; every other column is
		 * treated as text.
		 */
		public Class<?> getColumnClass(int c) {
			if (c == 0)
				return Boolean.class;
			else
				return String.class;
		}

		/**
		 * The column name is fixed, so a condition always targets the column it was built for.
		 */
		public boolean isCellEditable(int row, int col) {
			if (col == 1)
				return false;
			// The last row holds only four values (no connector was added for it in jbInit), so
			// its connector cell must stay closed.
			if (row == getRowCount() - 1 && col == 4)
				return false;
			// Operator, value and connector open only after the row's flag is ticked; column 0
			// itself is always editable so the row can be switched on.
			return col == 0 || !getValueAt(row, 0).equals(new Boolean(false));
		}

		private final JHighQuery owner;
	}

	private JExecuteAndShow eas;
	private JTableModel model;
	private JButton okButton;
	private JButton cancelButton;
	private JPanel cPanel;
	private JPanel nPanel;
	private JPanel sPanel;
	private JPanel wPanel;
	private JPanel ePanel;
	private JPanel conditionPanel;
	private JPanel groupPanel;
	private JPanel orderPanel;
	private JPanel topPanel;
	JCheckBox groupCB;
	JCheckBox orderCB;
	JCheckBox topCB;
	private JComboBox<String> groupColsCB;
	private JPanel groupEastPanel;
	private JComboBox<String> orderColsCB;
	private JComboBox<String> orderDirectionCB;
	private JTextField startTF;
	private JTextField countTF;
	/**
	 * Row data for the condition table: one inner Vector per column of the result model, in the
	 * order of the column model.
	 */
	private Vector<Vector<Object>> colsV;
	private JComboBox<String> andOrorCB;
	private JComboBox<String> typeCB;
	private JScrollPane tableScrollPane1;
	private JTable mainTable;
	private tableModel mainTableModel;
	private JPanel buttonPanel;
	private JPanel startPanel;
	private JPanel countPanel;
	private JLabel startL;
	private JLabel countL;

	/**
	 * Builds every widget before calling jbInit. eas and model must be set first because jbInit
	 * reads model for the column names.
	 */
	public JHighQuery(JExecuteAndShow eas, JTableModel model) {
		super(eas.frame, JExecute.res.getString("message.highquery.title"),
				true);
		this.eas = null;
		this.model = null;
		okButton = new JButton(JExecute.res.getString("button.apply.text"));
		cancelButton = new JButton(JExecute.res.getString("Common.Cancel"));
		cPanel = new JPanel(new BorderLayout());
		nPanel = new JPanel();
		sPanel = new JPanel();
		wPanel = new JPanel();
		ePanel = new JPanel();
		conditionPanel = new JPanel(new BorderLayout());
		groupPanel = new JPanel(new BorderLayout());
		orderPanel = new JPanel(new BorderLayout());
		topPanel = new JPanel(new BorderLayout());
		groupCB = new JCheckBox("GROUP BY");
		orderCB = new JCheckBox("ORDER BY");
		topCB = new JCheckBox("TOP");
		groupColsCB = new JComboBox<String>();
		groupEastPanel = new JPanel();
		orderColsCB = new JComboBox<String>();
		orderDirectionCB = new JComboBox<String>();
		startTF = new JTextField();
		countTF = new JTextField();
		colsV = new Vector<Vector<Object>>();
		andOrorCB = new JComboBox<String>();
		typeCB = new JComboBox<String>();
		tableScrollPane1 = new JScrollPane();
		mainTable = new JTable();
		mainTableModel = new tableModel(this);
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		startPanel = new JPanel(new BorderLayout());
		countPanel = new JPanel(new BorderLayout());
		startL = new JLabel(JExecute.res.getString("label.start.text"));
		countL = new JLabel(JExecute.res.getString("label.count.text"));
		this.eas = eas;
		this.model = model;
		// Any exception from layout or listener setup is discarded, so the dialog is still packed
		// and may appear partly built.
		try {
			jbInit();
		} catch (Exception exception) {
		}
		pack();
	}

	/**
	 * Lays out the panels, disables the optional inputs, fills the combos and the condition table,
	 * then wires the item, action and key listeners.
	 */
	private void jbInit() throws Exception {
		getContentPane().setPreferredSize(new Dimension(460, 350));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(cPanel, "Center");
		getContentPane().add(nPanel, "North");
		getContentPane().add(sPanel, "South");
		getContentPane().add(ePanel, "East");
		getContentPane().add(wPanel, "West");
		cPanel.add(tableScrollPane1, "North");
		cPanel.add(conditionPanel, "Center");
		cPanel.add(buttonPanel, "South");
		tableScrollPane1.setPreferredSize(new Dimension(460, 230));
		buttonPanel.setPreferredSize(new Dimension(460, 35));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		conditionPanel.add(groupPanel, "North");
		conditionPanel.add(orderPanel, "Center");
		conditionPanel.add(topPanel, "South");
		groupPanel.add(groupCB, "West");
		groupPanel.add(groupColsCB, "Center");
		groupPanel.add(groupEastPanel, "East");
		orderPanel.add(orderCB, "West");
		orderPanel.add(orderColsCB, "Center");
		orderPanel.add(orderDirectionCB, "East");
		topPanel.add(topCB, "West");
		topPanel.add(startPanel, "Center");
		topPanel.add(countPanel, "East");
		startL.setPreferredSize(new Dimension(60, 22));
		countL.setPreferredSize(new Dimension(60, 22));
		startPanel.add(startL, "West");
		startPanel.add(startTF, "Center");
		countPanel.add(countL, "West");
		countPanel.add(countTF, "Center");
		groupEastPanel.setPreferredSize(new Dimension(150, 22));
		groupCB.setPreferredSize(new Dimension(150, 22));
		orderCB.setPreferredSize(new Dimension(150, 22));
		topCB.setPreferredSize(new Dimension(150, 22));
		groupColsCB.setPreferredSize(new Dimension(150, 22));
		orderColsCB.setPreferredSize(new Dimension(150, 22));
		orderDirectionCB.setPreferredSize(new Dimension(150, 22));
		startPanel.setPreferredSize(new Dimension(150, 22));
		countPanel.setPreferredSize(new Dimension(150, 22));
		// The GROUP BY, ORDER BY and TOP inputs start disabled to match their unchecked boxes; the
		// item listeners below enable them.
		groupColsCB.setEnabled(false);
		orderColsCB.setEnabled(false);
		orderDirectionCB.setEnabled(false);
		startTF.setEnabled(false);
		countTF.setEnabled(false);
		groupColsCB.removeAllItems();
		orderColsCB.removeAllItems();
		orderDirectionCB.removeAllItems();
		orderDirectionCB.addItem("ASC");
		orderDirectionCB.addItem("DESC");
		typeCB.removeAllItems();
		andOrorCB.removeAllItems();
		andOrorCB.addItem("AND");
		andOrorCB.addItem("OR");
		((DefaultComboBoxModel<String>) typeCB.getModel()).addElement("=");
		((DefaultComboBoxModel<String>) typeCB.getModel()).addElement("!=");
		((DefaultComboBoxModel<String>) typeCB.getModel()).addElement("<");
		((DefaultComboBoxModel<String>) typeCB.getModel()).addElement("<=");
		((DefaultComboBoxModel<String>) typeCB.getModel()).addElement(">");
		((DefaultComboBoxModel<String>) typeCB.getModel()).addElement(">=");
		((DefaultComboBoxModel<String>) typeCB.getModel()).addElement("LIKE");
		((DefaultComboBoxModel<String>) typeCB.getModel()).addElement("NOT LIKE");
		// One row per column: enabled flag, column name, operator, value, connector
		for (int i = 0; i < model.getColumnCount(); i++) {
			// Both column choosers list the columns in model order, so index i in a combo matches
			// row i of the table.
			groupColsCB.addItem(model.getColumnName(i));
			orderColsCB.addItem(model.getColumnName(i));
			Vector<Object> tmpV = new Vector<Object>();
			tmpV.add(new Boolean(false));
			tmpV.add(model.getColumnName(i));
			tmpV.add("=");
			tmpV.add("");
			// Every row except the last gets an "AND" connector, which links it to the next row's
			// condition.
			if (i != model.getColumnCount() - 1)
				tmpV.add("AND");
			colsV.add(tmpV);
		}

		// Five unnamed headers match the five cells per row; the last row has only four, and
		// column 4 of that row is never editable.
		Vector<String> columnNames = new Vector<String>();
		columnNames.add("");
		columnNames.add("");
		columnNames.add("");
		columnNames.add("");
		columnNames.add("");
		mainTableModel.setDataVector(colsV, columnNames);
		mainTable.setModel(mainTableModel);
		tableScrollPane1.getViewport().add(mainTable, null);
		// Column 2 edits through the operator list and column 4 through AND/OR, so those cells
		// accept only the listed choices.
		setUpEditor(mainTable.getColumnModel().getColumn(2), typeCB);
		setUpEditor(mainTable.getColumnModel().getColumn(4), andOrorCB);
		groupCB.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				groupCB_itemStateChanged();
			}
		});
		orderCB.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				orderCB_itemStateChanged();
			}
		});
		topCB.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent e) {
				topCB_itemStateChanged();
			}
		});
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed();
			}
		});
		cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed();
			}
		});
		// On the OK button, Enter applies and Escape cancels; on the other controls Escape
		// cancels.
		okButton.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
				else if (e.getKeyCode() == KeyEvent.VK_ENTER)
					okButton_actionPerformed();
			}
		});
		cancelButton.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER)
					cancelButton_actionPerformed();
			}
		});
		mainTable.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
			}
		});
		// Enter flips the checkbox, and the item listener then enables or disables the GROUP BY
		// column chooser to match.
		groupCB.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
				else if (e.getKeyCode() == KeyEvent.VK_ENTER)
					if (groupCB.isSelected())
						groupCB.setSelected(false);
					else
						groupCB.setSelected(true);
			}
		});
		orderCB.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
				else if (e.getKeyCode() == KeyEvent.VK_ENTER)
					if (orderCB.isSelected())
						orderCB.setSelected(false);
					else
						orderCB.setSelected(true);
			}
		});
		topCB.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
				else if (e.getKeyCode() == KeyEvent.VK_ENTER)
					if (topCB.isSelected())
						topCB.setSelected(false);
					else
						topCB.setSelected(true);
			}
		});
		groupColsCB.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
			}
		});
		orderColsCB.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
			}
		});
		orderDirectionCB.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
			}
		});
		startTF.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
			}
		});
		countTF.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					cancelButton_actionPerformed();
			}
		});
	}

	/**
	 * Keeps the GROUP BY column chooser enabled exactly while its checkbox is ticked.
	 */
	private void groupCB_itemStateChanged() {
		if (groupCB.isSelected())
			groupColsCB.setEnabled(true);
		else
			groupColsCB.setEnabled(false);
	}

	/**
	 * The ORDER BY column and direction combos are enabled and disabled together.
	 */
	private void orderCB_itemStateChanged() {
		if (orderCB.isSelected()) {
			orderColsCB.setEnabled(true);
			orderDirectionCB.setEnabled(true);
		} else {
			orderColsCB.setEnabled(false);
			orderDirectionCB.setEnabled(false);
		}
	}

	/**
	 * The start and count fields accept input only while TOP is ticked; getSql reads them only
	 * then.
	 */
	private void topCB_itemStateChanged() {
		if (topCB.isSelected()) {
			startTF.setEnabled(true);
			countTF.setEnabled(true);
		} else {
			startTF.setEnabled(false);
			countTF.setEnabled(false);
		}
	}

	/**
	 * Wraps the shared combo box in a cell editor, so every cell of the column edits through that
	 * one combo.
	 */
	private void setUpEditor(TableColumn tableColumn, JComboBox cellEditor)
			throws SQLException {
		tableColumn.setCellEditor(new DefaultCellEditor(cellEditor));
	}

	final void okButton_actionPerformed() {
		// Ends any active cell edit first so a value still being typed is committed before getSql
		// reads the table.
		if (mainTable.isEditing())
			mainTable.getCellEditor().stopCellEditing();
		// The text is trimmed here, so with no option chosen getSql returns orgSql plus one space,
		// which trims back to orgSql, and nothing runs.
		String orgSql = eas.sqlarea.getText().trim();
		String sql = getSql(orgSql);
		// The main SQL is replaced and run only when the built query, its trailing space aside,
		// differs from the original text; either way the dialog closes.
		if (!sql.trim().equals(orgSql)) {
			// The new SQL replaces both the visible text and eas.sql, and the advanced query
			// button is disabled before the query runs.
			eas.sqlarea.setText(sql);
			eas.sql = sql;
			eas.isHighQueryEnable = false;
			eas.highQueryButton.setEnabled(false);
			eas.excute();
		}
		dispose();
	}

	// Builds the query from the base SQL plus the TOP, WHERE, GROUP BY and ORDER BY options
	private String getSql(String text) {
		// firstEnter stays true until the first ticked row, so "WHERE" is written once, before
		// that row only.
		StringBuffer sql = new StringBuffer();
		boolean firstEnter = true;
		if (topCB.isSelected()) {
			// TOP goes right after the first "SELECT", found case-insensitively; for example,
			// "select * from t" with start 5 and no count gives "select TOP 5  * from t ".
			int idx = text.toUpperCase().indexOf("SELECT");
			sql.append(text.substring(0, idx + 6) + " ");
			sql.append("TOP ");
			sql.append(startTF.getText().trim() + " ");
			// A count is added after a comma only when its field is not empty; with start 5 and
			// count 10 the clause reads "TOP 5 ,10 ".
			if (!countTF.getText().equals(""))
				sql.append("," + countTF.getText().trim() + " ");
			sql.append(text.substring(idx + 6) + " ");
		} else {
			sql.append(text + " ");
		}
		// Each ticked row adds "name operator value " in table order. The value is inserted
		// exactly as typed, so text literals must carry their own quotes.
		for (int i = 0; i < mainTable.getRowCount(); i++)
			if (mainTable.getValueAt(i, 0).equals(new Boolean(true))) {
				if (firstEnter) {
					firstEnter = false;
					sql.append("WHERE ");
				}
				sql.append(mainTable.getValueAt(i, 1) + " ");
				sql.append(mainTable.getValueAt(i, 2) + " ");
				sql.append(mainTable.getValueAt(i, 3) + " ");
				// The last row has no connector cell, so it adds none; any other ticked row adds
				// its AND or OR even if no ticked row follows.
				if (i != mainTable.getRowCount() - 1)
					sql.append(mainTable.getValueAt(i, 4) + " ");
			}

		// Drop a trailing connector left by the last selected condition
		if (!firstEnter && sql.toString().trim().endsWith(" AND")) {
			// The buffer ends in "AND ", so removing four characters takes off the connector and
			// its space; then one space is added back before later clauses. For example, "a = 1
			// AND " becomes "a = 1  ".
			sql.delete(sql.length() - 4, sql.length());
			sql.append(" ");
		} else if (!firstEnter && sql.toString().trim().endsWith(" OR")) {
			// Same as above for "OR ", which is three characters long.
			sql.delete(sql.length() - 3, sql.length());
			sql.append(" ");
		}
		// GROUP BY takes one column, the one chosen in its combo, and it is added after any WHERE
		// conditions.
		if (groupCB.isSelected()) {
			sql.append("GROUP BY ");
			sql.append(groupColsCB.getSelectedItem() + " ");
		}
		// ORDER BY is added last, with the chosen column followed by ASC or DESC.
		if (orderCB.isSelected()) {
			sql.append("ORDER BY ");
			sql.append(orderColsCB.getSelectedItem() + " ");
			sql.append(orderDirectionCB.getSelectedItem() + " ");
		}
		return sql.toString();
	}

	/**
	 * Cancel only closes the dialog; the owner's SQL text and state are left as they were.
	 */
	final void cancelButton_actionPerformed() {
		dispose();
	}
}
