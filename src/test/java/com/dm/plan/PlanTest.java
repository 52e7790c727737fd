/*
 * Checks that Parser turns indented EXPLAIN text into a flat node list with layers, fathers and
 * right-son flags, and that ShowPlanPanel paints that tree and shows a node's hint as its tooltip.
 */
package com.dm.plan;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;

public class PlanTest {
	/**
	 * Each ## line is a node, one layer deeper per leading space than EXPLAIN at layer 0; the
	 * untagged "rows: 3" line joins the BASE_TABLE node's hint.
	 */
	static final String PLAN = "EXPLAIN\n##ORDER_BY:sort on ID\n ##JOINS:join\n  ##BASE_TABLE:full scan\n  rows: 3\n"
			+ "  ##INDEX_SCAN:index I2\n";

	@Test
	public void layersFathersAndRightSons() {
		Parser parser = new Parser(PLAN);
		parser.parse();
		Vector tree = parser.getPlanTree();
		assertEquals(5, tree.size());
		int[] layers = { 0, 1, 2, 3, 3 };
		int[] fathers = { -1, 0, 1, 2, 2 };
		for (int i = 0; i < 5; i++) {
			PlanTreeNode node = (PlanTreeNode) tree.get(i);
			assertEquals(layers[i], node.getLayer());
			assertEquals(fathers[i], node.getFather());
			// Only INDEX_SCAN is a right son, as the second child of JOINS (father 2).
			assertEquals(i == 4, node.getRightSon());
		}
		assertEquals("full scan\n  rows: 3", ((PlanTreeNode) tree.get(3)).getHint());
	}

	@Test
	public void panelPlacesNodesAndShowsHints() {
		ShowPlanPanel panel = new ShowPlanPanel(PLAN);
		panel.setSize(800, 600);
		panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics());
		assertEquals(650, panel.getPreferredSize().width);
		assertEquals(440, panel.getPreferredSize().height);
		panel.paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).createGraphics());
		// A second paint still leaves one listener, so painting does not add another each time.
		assertEquals(1, panel.getMouseMotionListeners().length);
		panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 510, 300, 0, false));
		assertEquals("<html><font color=red><p>index I2</p></font></html>", panel.getToolTipText());
		panel.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 300, 300, 0, false));
		assertNull(panel.getToolTipText());
	}
}
