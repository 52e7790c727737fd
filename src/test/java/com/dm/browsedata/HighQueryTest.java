/*
 * Tests the JHighQuery dialog, which is built over the model of a single-statement result. The
 * dialog rewrites the SQL in the window with TOP, WHERE, ORDER BY and GROUP BY clauses and runs it
 * there. find walks the Swing component tree, so the tests can reach the dialog's table, combo
 * boxes and text fields by position.
 */
package com.dm.browsedata;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

public class HighQueryTest extends WindowTestBase {

	/**
	 * Depth-first: each component is added before the matches inside it.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	private JHighQuery dialog(JExecuteAndShow w, String sql) {
		run(w, sql);
		// The button is enabled only after a single statement that returns a result.
		assertTrue(w.highQueryButton.isEnabled());
		return new JHighQuery(w, model(w, 0));
	}

	@Test
	public void conditionsOrderAndTopAreAddedAndRun() throws Exception {
		sql("create table t(id int, name varchar(9))", "insert into t values(1, 'a'),(2, 'b'),(3, 'c'),(4, 'd')");
		JExecuteAndShow w = open(Const.JISQL, null, null);
		JHighQuery q = dialog(w, "select id, name, name as n2 from t");
		JTable table = find(q.getContentPane(), JTable.class).get(0);
		// In the condition grid, column 0 turns a row on, column 2 holds the operator, column 3
		// the value and column 4 the connector.
		table.setValueAt(Boolean.TRUE, 0, 0);
		table.setValueAt(">", 0, 2);
		table.setValueAt("1", 0, 3);
		table.setValueAt(Boolean.TRUE, 1, 0);
		table.setValueAt("!=", 1, 2);
		table.setValueAt("OR", 1, 4);
		q.orderCB.setSelected(true);
		find(q.getContentPane(), JComboBox.class).get(2).setSelectedItem("DESC");
		q.topCB.setSelected(true);
		find(q.getContentPane(), JTextField.class).get(0).setText("2");
		// Row 1's value is typed into a live cell editor, so pressing OK must pick up an edit that
		// has not been committed.
		table.editCellAt(1, 3);
		((JTextField) table.getEditorComponent()).setText("'c'");
		q.okButton_actionPerformed();
		assertEquals("select TOP 2  id, name, name as n2 from t WHERE ID > 1 AND NAME != 'c'  ORDER BY ID DESC ", w.sqlarea.getText());
		assertNull(w.errorInfo);
		JTableModel m = model(w, 0);
		assertEquals(2, m.getRowCount());
		assertEquals("4 2", m.getValueAt(0, 0) + " " + m.getValueAt(1, 0));
		// After the rewritten SQL has run, high query is not offered again.
		assertFalse(w.isHighQueryEnable);
		assertFalse(w.highQueryButton.isEnabled());
	}

	@Test
	public void groupByIsAdded() throws Exception {
		sql("create table t(id int, name varchar(9))", "insert into t values(1, 'a'),(2, 'b'),(3, 'b')");
		JExecuteAndShow w = open(Const.JISQL, null, null);
		JHighQuery q = dialog(w, "select name from t");
		q.groupCB.setSelected(true);
		q.okButton_actionPerformed();
		assertEquals("select name from t GROUP BY NAME ", w.sqlarea.getText());
		assertEquals(2, model(w, 0).getRowCount());
	}

	@Test
	public void topSkipsStartRowsThenGivesCountRows() throws Exception {
		sql("create table city(id int, name varchar(9))", "insert into city values(1, 'a'),(2, 'b'),(3, 'c'),(4, 'd')");
		JExecuteAndShow w = open(Const.JISQL, null, null);
		JHighQuery q = dialog(w, "select * from city order by id");
		q.topCB.setSelected(true);
		find(q.getContentPane(), JTextField.class).get(0).setText("1");
		find(q.getContentPane(), JTextField.class).get(1).setText("2");
		q.okButton_actionPerformed();
		// "TOP 1 ,2" skips one row and returns the next two, ids 2 and 3.
		assertEquals("select TOP 1 ,2  * from city order by id ", w.sqlarea.getText());
		assertNull(w.errorInfo);
		JTableModel m = model(w, 0);
		assertEquals(2, m.getRowCount());
		assertEquals("2 3", m.getValueAt(0, 0) + " " + m.getValueAt(1, 0));
	}
}
