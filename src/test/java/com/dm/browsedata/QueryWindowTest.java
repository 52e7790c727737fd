/*
 * Tests the query window: splitting and running scripts, where a failing statement is shown and
 * what stops a run. It also covers CONNECT, the row limit, the results of a procedure taken one by
 * one, the database box, the auto-commit menu item, and double-clicking LOB cells. Every test
 * opens a JISQL window through WindowTestBase and runs SQL in it.
 */
package com.dm.browsedata;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class QueryWindowTest extends WindowTestBase {

	@Test
	public void scriptIsSplitAndRun() throws Exception {
		JExecuteAndShow w = open(Const.JISQL, null, null);
		// The semicolon inside the string and the comment line do not split statements; the three
		// updates report counts and only the select makes a result tab.
		run(w, "create table t(id int primary key, name varchar(20));\n"
				+ "-- two rows\ninsert into t values(1, 'a;b');\ninsert into t values(2, 'c');\n"
				+ "select * from t");
		assertEquals("\n" + message("message.affect.num", "0") + "\n" + message("message.affect.num", "1")
				+ "\n" + message("message.affect.num", "1"), w.infoarea.getText());
		assertEquals(2, w.jTabbedPane1.getTabCount());
		assertEquals(1, w.jTabbedPane1.getSelectedIndex());
		assertEquals(message("label.QueryResult.result", "2", "2"), w.QueryResultLabel.getText());
		JTableModel m = model(w, 0);
		assertEquals("a;b", m.getValueAt(0, 1));
		assertEquals("2", m.getValueAt(1, 0));
		// High query is not offered after a script of several statements, but it is after a single
		// select.
		assertFalse(w.highQueryButton.isEnabled());
		run(w, "select name from t");
		assertTrue(w.highQueryButton.isEnabled());
	}

	@Test
	public void failingStatementStopsTheScript() throws Exception {
		JExecuteAndShow w = open(Const.JISQL, null, null);
		// The second statement fails, so it is highlighted, the message tab is shown and the third
		// insert never runs.
		run(w, "create table t(id int);\nselect * from nosuch;\ninsert into t values(1)");
		assertTrue(w.errorInfo, w.errorInfo.contains("NOSUCH"));
		assertTrue(w.infoarea.getText().endsWith(w.errorInfo));
		assertEquals("select * from nosuch", w.sqlarea.getSelectedText());
		assertEquals(0, w.jTabbedPane1.getSelectedIndex());
		run(w, "select count(*) from t");
		assertEquals("0", model(w, 0).getValueAt(0, 0));
	}

	@Test
	public void splitErrors() throws Exception {
		JExecuteAndShow w = open(Const.JISQL, null, null);
		run(w, "select 1 from t;\nselect 'open\nfrom t");
		assertEquals(message("error.line.notend", "2"), w.infoarea.getText());
		assertEquals(1, JExecuteAndShow.errLineNo);
		assertEquals("select 'open\n", w.sqlarea.getSelectedText());
		assertNull(JAnalyse.split("/* never closed"));
		assertEquals(message("error.line.notend", "1"), JExecuteAndShow.err);
		// A CONNECT without a slash, and a bare "conn", are syntax errors on their own lines.
		assertNull(JAnalyse.split("select 1;\n\nCONNECT oops"));
		assertEquals(message("error.line.syntax", "3", "oops"), JExecuteAndShow.err);
		assertEquals(2, JExecuteAndShow.errLineNo);
		assertNull(JAnalyse.split("conn"));
		assertEquals(message("error.line.syntax", "1", "conn"), JExecuteAndShow.err);
	}

	@Test
	public void splitKeepsStringsCommentsAndProcedures() throws Exception {
		// A procedure ends at a line holding only "/", "conn" is a short form of CONNECT, and the
		// empty statement between ";;" is dropped.
		String[][] s = JAnalyse.split("/* head */ select ';' from t; -- tail\n"
				+ "create or replace procedure p() begin atomic\n  insert into t values(1);\nend\n  /\n"
				+ "CONNECT U2/secret@PUBLIC;conn a/b;;\n/\nselect \"x;\"\nfrom t");
		assertEquals(5, s.length);
		assertEquals("select ';' from t", s[0][0]);
		assertNull(s[0][1]);
		assertEquals("create or replace procedure p() begin atomic\n  insert into t values(1);\nend", s[1][0]);
		assertEquals("CONNECT U2/secret@PUBLIC", s[2][0]);
		assertEquals(" U2 secret PUBLIC", s[2][1]);
		assertEquals(" a b ", s[3][1]);
		assertEquals("select \"x;\"\nfrom t", s[4][0]);
		// Only a comment and an empty statement: split returns null with an empty message.
		assertNull(JAnalyse.split("  -- nothing\n;"));
		assertEquals("", JExecuteAndShow.err);
	}

	@Test
	public void connectSwitchesUser() throws Exception {
		JExecuteAndShow w = open(Const.JISQL, null, null);
		sql("CREATE USER U2 PASSWORD 'secret' ADMIN");
		run(w, "CONNECT U2/secret@PUBLIC;\nselect current_user, current_catalog from (values(0))");
		assertEquals("U2", model(w, 0).getValueAt(0, 0));
		assertEquals("PUBLIC", w.getCurrentCatalog());
		// A failed CONNECT stops the script and leaves that statement selected.
		run(w, "CONNECT U2/wrong;\nselect 1 from (values(0))");
		assertTrue(w.errorInfo, w.errorInfo.contains("invalid authorization"));
		assertEquals("CONNECT U2/wrong", w.sqlarea.getSelectedText());
	}

	@Test
	public void maxRowsLimitsTheQuery() throws Exception {
		JExecuteAndShow w = open(Const.JISQL, null, null);
		sql("create table t(id int)", "insert into t values(1),(2),(3)");
		run(w, "select * from t");
		assertEquals(3, model(w, 0).getRowCount());
		// With the limit at 2, the descending query keeps only ids 3 and 2.
		w.exec.setMaxRows(2);
		run(w, "select * from t order by id desc");
		assertEquals(2, model(w, 0).getRowCount());
		assertEquals("3", model(w, 0).getValueAt(0, 0));
		assertEquals(message("label.QueryResult.result", "2", "1"), w.QueryResultLabel.getText());
	}

	@Test
	public void procedureResultsAreReachedOneByOne() throws Exception {
		JExecuteAndShow w = open(Const.JISQL, null, null);
		sql("create table t(id int, name varchar(9))", "insert into t values(1, 'a'),(2, 'b'),(3, 'c')");
		// The procedure is ended by a "/" line; its first result fills the tab, each
		// getMoreResultSet call replaces the model with the next one, and after the last result
		// the panel shows the end-of-procedure text.
		run(w, "create procedure p() reads sql data dynamic result sets 2 begin atomic\n"
				+ " declare c1 cursor with return for select id * 1.5 from t where id < 3 for read only;\n"
				+ " declare c2 cursor with return for select name, id * 1.25 from t for read only;\n"
				+ " open c1;\n open c2;\nend\n/\ncall p()");
		JTableModel m = model(w, 0);
		assertEquals(2, m.getRowCount());
		assertEquals("1.5", m.getValueAt(0, 0));
		JResultsetPanel rsp = (JResultsetPanel) w.rsPanel.get(0);
		assertTrue(rsp.getResultSetFlag());
		assertTrue(w.exec.getMoreResultSet());
		assertEquals(3, m.getRowCount());
		assertEquals("NAME", m.getColumnName(0));
		assertEquals("c", m.getValueAt(2, 0));
		assertEquals("3.75", m.getValueAt(2, 1));
		assertFalse(w.exec.getMoreResultSet());
		JScrollPane text = (JScrollPane) rsp.getJPanel().getComponent(1);
		assertTrue(text.isVisible());
		assertEquals("\n" + message("message.ProcedureEnd.text"), ((JTextArea) text.getViewport().getView()).getText());
	}

	@Test
	public void databaseBoxIsRefilledBeforeEachStatement() throws Exception {
		JExecuteAndShow w = open(Const.JISQL, null, null);
		JComboBox box = (JComboBox) w.vtr.get(0);
		assertEquals("PUBLIC", box.getItemAt(0));
		// After the catalog is renamed, the box lists only the new name.
		run(w, "alter catalog public rename to shop;\nselect 1 from (values(0))");
		assertEquals(1, box.getItemCount());
		assertEquals("SHOP", box.getItemAt(0));
	}

	@Test
	public void autoCommitMenuItem() throws Exception {
		JExecuteAndShow w = open(Const.JISQL, null, null);
		sql("create table t(id int)");
		// Menu 1, item 0 is auto-commit; the first click turns it off, so the rollback undoes the
		// insert, and the second click turns it back on.
		JMenuItem autoCommit = frame.getJMenuBar().getMenu(1).getItem(0);
		autoCommit.doClick();
		run(w, "insert into t values(1);\nrollback;\nselect count(*) from t");
		assertEquals("0", model(w, 0).getValueAt(0, 0));
		autoCommit.doClick();
		run(w, "insert into t values(1);\nrollback;\nselect count(*) from t");
		assertEquals("1", model(w, 0).getValueAt(0, 0));
	}

	// double-clicks the cell on the event thread; a modal dialog it opens is visible once the
	// next event has run
	private static ViewCellDetailDialog doubleClick(final JTable table, int row, int column) throws Exception {
		Rectangle cell = table.getCellRect(row, column, true);
		final MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 2, false);
		SwingUtilities.invokeLater(() -> table.dispatchEvent(click));
		// Waiting on an empty task makes sure the queued click has been handled before the windows
		// are searched; the dialog found is disposed later on the event thread.
		SwingUtilities.invokeAndWait(() -> {});
		ViewCellDetailDialog found = null;
		for (Window win : Window.getWindows())
			if (win instanceof ViewCellDetailDialog && win.isShowing())
				found = (ViewCellDetailDialog) win;
		if (found != null)
			SwingUtilities.invokeLater(found::dispose);
		return found;
	}

	@Test
	public void doubleClickShowsTheLobOfTheCell() throws Exception {
		JExecuteAndShow w = open(Const.JISQL, null, null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		StringBuilder text = new StringBuilder("first line\n");
		for (int i = 0; i < 200; i++)
			text.append("second ");
		sql("create table t(id int, pic blob, note clob, name varchar(9))", "insert into t values(2, null, null, 'b')");
		PreparedStatement insert = con.prepareStatement("insert into t values(1, ?, ?, 'a')");
		insert.setBytes(1, png.toByteArray());
		insert.setString(2, text.toString());
		insert.executeUpdate();
		insert.close();
		run(w, "select * from t order by id");
		JTable table = ((JResultsetPanel) w.rsPanel.get(0)).getTable();
		assertEquals("BLOB", doubleClick(table, 0, 1).getTitle());
		ViewCellDetailDialog clob = doubleClick(table, 0, 2);
		assertEquals("CLOB", clob.getTitle());
		assertEquals(text.toString(), HighQueryTest.find(clob.getContentPane(), JTextArea.class).get(0).getText());
		// A null LOB and a VARCHAR cell open no dialog.
		assertNull(doubleClick(table, 1, 1));
		assertNull(doubleClick(table, 0, 3));
	}
}
