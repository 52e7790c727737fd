package com.dm.browsedata;

import static org.junit.Assert.*;

import org.junit.Test;

public class BrowseWindowTest extends WindowTestBase {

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
		assertEquals(4, m.getRowCount());
		assertFalse(w.okButton.isEnabled());
		m.setValueAt("bb", 1, 1);
		m.setValueAt("4", 3, 0);
		m.setValueAt("'d'", 3, 1);
		assertEquals(5, m.getRowCount());
		((JResultsetPanel) w.rsPanel.get(0)).getTable().setRowSelectionInterval(0, 0);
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
		assertEquals("2 bb 3 c 4 d", m.getValueAt(0, 0) + " " + m.getValueAt(0, 1) + " " + m.getValueAt(1, 0) + " "
				+ m.getValueAt(1, 1) + " " + m.getValueAt(2, 0) + " " + m.getValueAt(2, 1));
	}

	@Test
	public void lobsAreSavedFromTheirText() throws Exception {
		sql("create table t(id int primary key, pic blob, note clob, bin varbinary(4))",
				"insert into t values(1, X'00', 'x', X'00')");
		JExecuteAndShow w = browse("T");
		JTableModel m = model(w, 0);
		m.setValueAt("0x0102FF", 0, 1);
		m.setValueAt("hello", 0, 2);
		m.setValueAt("ABC", 0, 3);
		m.setValueAt("2", 1, 0);
		m.setValueAt("ff", 1, 1);
		m.setValueAt("null", 1, 3);
		w.save();
		assertEquals("", w.infoarea.getText());
		run(w, "select pic, note, bin from t order by id");
		m = model(w, 0);
		assertEquals("0x0102FF hello 0x0ABC", m.getValueAt(0, 0) + " " + m.getValueAt(0, 1) + " " + m.getValueAt(0, 2));
		assertEquals("0xFF <NULL> <NULL>", m.getValueAt(1, 0) + " " + m.getValueAt(1, 1) + " " + m.getValueAt(1, 2));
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
}
