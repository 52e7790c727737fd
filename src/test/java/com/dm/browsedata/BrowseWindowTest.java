/*
 * Tests the editable browse window against a live database through the WindowTestBase helpers.
 * Edits go through JTableModel.setValueAt, where the last grid row is an empty append row, so the
 * row count is the number of data rows plus one. Each test marks rows, saves, and then reruns a
 * query to check what was stored.
 */
package com.dm.browsedata;

import static org.junit.Assert.*;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.Test;

public class BrowseWindowTest extends WindowTestBase {

	/**
	 * Runs the same quoted SELECT that main builds for a table.
	 */
	private JExecuteAndShow browse(String table) throws Exception {
		JExecuteAndShow w = open(Const.JMANAGER_EDIT, "PUBLIC", table);
		run(w, "SELECT * FROM \"PUBLIC\".\"" + table + "\"");
		return w;
	}

	@Test
	public void editAppendDeleteAndSave() throws Exception {
		sql("create table t(id int primary key, name varchar(20))", "insert into t values(1, 'a'),(2, 'b'),(3, 'c')");
		JExecuteAndShow w = browse("T");
		JTableModel m = model(w, 0);
		// Three data rows plus the empty append row.
		assertEquals(4, m.getRowCount());
		assertFalse(w.okButton.isEnabled());
		m.setValueAt("bb", 1, 1);
		// Writing into the append row adds a new empty row below it, which is why the count rises
		// to 5.
		m.setValueAt("4", 3, 0);
		m.setValueAt("'d'", 3, 1);
		assertEquals(5, m.getRowCount());
		select(w, 0);
		// Deleting row 0 (id 1) hides it, so the edited row moves up to view row 0.
		w.deleteRow();
		assertEquals(4, m.getRowCount());
		assertEquals("bb", m.getValueAt(0, 1));
		assertTrue(w.saveFlag);
		w.save();
		assertFalse(w.okButton.isEnabled());
		assertFalse(w.saveFlag);
		run(w, "select id, name from t order by id");
		m = model(w, 0);
		assertEquals(4, m.getRowCount());
		// Row id 1 is gone, id 2 is renamed, and the appended row holds d with its quotes removed.
		assertEquals("2 bb 3 c 4 d", m.getValueAt(0, 0) + " " + m.getValueAt(0, 1) + " " + m.getValueAt(1, 0) + " "
				+ m.getValueAt(1, 1) + " " + m.getValueAt(2, 0) + " " + m.getValueAt(2, 1));
	}

	@Test
	public void lobsAreSavedFromTheirText() throws Exception {
		sql("create table t(id int primary key, pic blob, note clob, bin varbinary(4))",
				"insert into t values(1, X'00', 'x', X'00')");
		JExecuteAndShow w = browse("T");
		JTableModel m = model(w, 0);
		// Blob text is read as hex with or without 0x, the odd-length "ABC" is read back as
		// 0x0ABC, and "null" stores NULL; the long clob shows as <Long Text> but keeps all 1105
		// characters.
		m.setValueAt("0x0102FF", 0, 1);
		m.setValueAt("hello" + "x".repeat(1100), 0, 2);
		m.setValueAt("ABC", 0, 3);
		m.setValueAt("2", 1, 0);
		m.setValueAt("ff", 1, 1);
		m.setValueAt("null", 1, 3);
		w.save();
		assertEquals("", w.infoarea.getText());
		run(w, "select pic, note, bin from t order by id");
		m = model(w, 0);
		assertEquals("0x0102FF <Long Text> 0x0ABC", m.getValueAt(0, 0) + " " + m.getValueAt(0, 1) + " " + m.getValueAt(0, 2));
		assertEquals("0xFF <NULL> <NULL>", m.getValueAt(1, 0) + " " + m.getValueAt(1, 1) + " " + m.getValueAt(1, 2));
		run(w, "select length(note), substring(note, 1, 6) from t where id = 1");
		assertEquals("1105 hellox", model(w, 0).getValueAt(0, 0) + " " + model(w, 0).getValueAt(0, 1));
	}

	@Test
	public void badHexStopsTheAppend() throws Exception {
		sql("create table t(id int primary key, pic blob)");
		JExecuteAndShow w = browse("T");
		JTableModel m = model(w, 0);
		m.setValueAt("1", 0, 0);
		m.setValueAt("0xZZ", 0, 1);
		w.save();
		assertTrue(w.okButton.isEnabled());
		assertTrue(w.infoarea.getText(), w.infoarea.getText().startsWith("\n" + message("error.record.append", "1")));
		assertTrue(w.infoarea.getText().contains("Invalid hexadecimal value: 0xZZ"));
		run(w, "select count(*) from t");
		assertEquals("0", model(w, 0).getValueAt(0, 0));
	}

	/**
	 * Joins a column's values over all rows except the trailing append row.
	 */
	private static String column(JTableModel m, int column) {
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < m.getRowCount() - 1; r++)
			s.append(r == 0 ? "" : " ").append(m.getValueAt(r, column));
		return s.toString();
	}

	private static void select(JExecuteAndShow w, int row) {
		((JResultsetPanel) w.rsPanel.get(0)).getTable().setRowSelectionInterval(row, row);
	}

	@Test
	public void rowsDeletedBottomUpAndACellEditedTwiceBelowThem() throws Exception {
		sql("create table t(id int primary key, name varchar(20))",
				"insert into t values(1, 'a'),(2, 'b'),(3, 'c'),(5, 'e'),(10, 'j')");
		JExecuteAndShow w = browse("T");
		JTableModel m = model(w, 0);
		select(w, 2);
		w.deleteRow();
		select(w, 0);
		w.deleteRow();
		assertEquals("2 5 10", column(m, 0));
		m.setValueAt("Berg", 1, 1);
		m.setValueAt("Bergen2", 1, 1);
		assertEquals("b Bergen2 j", column(m, 1));
		w.save();
		assertEquals("", w.infoarea.getText());
		assertEquals("2 5 10", column(m, 0));
		run(w, "select id, name from t order by id");
		assertEquals("2 5 10", column(model(w, 0), 0));
		assertEquals("b Bergen2 j", column(model(w, 0), 1));
	}

	@Test
	public void aFailedAppendIsSavedAgain() throws Exception {
		sql("create table t(id int primary key, name varchar(20), pop bigint)", "insert into t values(1, 'a', 5)");
		JExecuteAndShow w = browse("T");
		JTableModel m = model(w, 0);
		m.setValueAt("Porto2", 1, 1);
		m.setValueAt("100", 1, 2);
		w.save();
		assertTrue(w.infoarea.getText(), w.infoarea.getText().startsWith("\n" + message("error.record.append", "2")));
		m.setValueAt("12", 1, 0);
		w.infoarea.setText("");
		w.save();
		assertEquals("", w.infoarea.getText());
		assertFalse(w.okButton.isEnabled());
		run(w, "select id, name, pop from t order by id");
		assertEquals("1 12", column(model(w, 0), 0));
		assertEquals("a Porto2", column(model(w, 0), 1));
		assertEquals("5 100", column(model(w, 0), 2));
	}

	@Test
	public void aRowIsAppendedToATableWithAnIdentityColumn() throws Exception {
		sql("create table note(id int generated by default as identity (start with 100, increment by 5) primary key,"
				+ " title varchar(20), body clob)", "insert into note(title, body) values('a', 'alpha'), ('b', 'beta')");
		JExecuteAndShow w = browse("NOTE");
		JTableModel m = model(w, 0);
		m.setValueAt("c", 2, 1);
		m.setValueAt("gamma", 2, 2);
		w.save();
		assertEquals("", w.infoarea.getText());
		run(w, "select id, title, body from note order by id");
		assertEquals("100 105 110", column(model(w, 0), 0));
		assertEquals("a b c", column(model(w, 0), 1));
		assertEquals("alpha beta gamma", column(model(w, 0), 2));
	}

	// the start's own window on SCHEMA TABLE: whether its grid can be edited, and its buttons
	private static String startedOn(String table) {
		JExecuteAndShow.main(new String[] { URL, "SYSDBA", "SYSDBA", "PUBLIC", table });
		JFrame frame = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				frame = (JFrame) f;
		StringBuilder s = new StringBuilder();
		s.append(HighQueryTest.find(frame.getContentPane(), JTable.class).get(0).isCellEditable(0, 1));
		for (JButton b : HighQueryTest.find(frame.getContentPane(), JButton.class))
			if (b.getText().length() > 0)
				s.append(", ").append(b.getText());
		frame.dispose();
		return s.toString();
	}

	@Test
	public void theStartOpensAViewReadOnly() throws Exception {
		sql("create table t(id int primary key, name varchar(9))", "insert into t values(1, 'a')",
				"create view v as select * from t");
		String buttons = ", " + message("button.execute.text") + ", " + message("button.maxrows.text") + ", "
				+ message("button.nextresult.text") + ", " + message("button.highquery.text");
		assertEquals("false" + buttons, startedOn("V"));
		assertEquals("true" + buttons + ", " + message("button.deleterow.text") + ", " + message("button.save.text"),
				startedOn("T"));
	}
}
