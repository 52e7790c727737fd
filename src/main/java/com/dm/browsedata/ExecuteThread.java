/*
 * Runs the shared JExecuteAndShow's execute step on a background thread, one run for each time the
 * thread is resumed. Around each run it marks the executor busy and disables the controls held in
 * the executor's vtr vector. Afterwards it selects the current catalog in the combo box and
 * enables the controls again. vtr slots are read by position: 0 is a combo box, 1 to 3 are
 * buttons, 4 and 7 are menu items, and 5 and 6 are menus.
 */
package com.dm.browsedata;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ExecuteThread extends Thread
{
    JExecuteAndShow execAndShow;
    
    public ExecuteThread(JExecuteAndShow exec)
    {
        super();
        execAndShow = exec;
    }
    public void run()
    {
        String curDb;
        JComboBox dbComboBox;
        for(;;)
        {
            // The thread parks itself here and does nothing until another thread resumes it; each
            // resume triggers exactly one execution.
            suspend();
            execAndShow.setIsBusy(true);
            if (execAndShow.vtr != null)
            { 
                ((JComboBox)execAndShow.vtr.elementAt(0)).setEnabled(false);
                ((JButton)execAndShow.vtr.elementAt(1)).setEnabled(false);
                ((JButton)execAndShow.vtr.elementAt(2)).setEnabled(false);
                ((JButton)execAndShow.vtr.elementAt(3)).setEnabled(false);
                ((JMenuItem)execAndShow.vtr.elementAt(4)).setEnabled(false);
                ((JMenu)execAndShow.vtr.elementAt(5)).setEnabled(false);
                ((JMenu)execAndShow.vtr.elementAt(6)).setEnabled(false);
            }
            execAndShow.excute();
            // The combo box is resynced after execution because the executed script may have
            // changed the catalog.
            curDb=execAndShow.getCurrentCatalog();
            dbComboBox=execAndShow.vtr==null?null:((JComboBox)execAndShow.vtr.elementAt(0));
            if (curDb!=null&&dbComboBox!=null)
                dbComboBox.setSelectedItem(curDb);
            if (execAndShow.vtr!=null)
            {
                ((JComboBox)execAndShow.vtr.elementAt(0)).setEnabled(true);
                ((JButton)execAndShow.vtr.elementAt(1)).setEnabled(true);
                ((JButton)execAndShow.vtr.elementAt(2)).setEnabled(true);
				// Tab 0 has no entry in rsPanel, so tab n maps to rsPanel entry n-1. Button 3 and
				// menu item 7 are enabled again only when a result tab is selected and its panel
				// reports a result set. With tab 0 selected they stay disabled.
				int idx=execAndShow.jTabbedPane1.getSelectedIndex();
				if (idx>0)
				{
					JResultsetPanel rsp = (JResultsetPanel) (execAndShow.rsPanel.get(idx-1));
					((JButton) (execAndShow.vtr.elementAt(3))).setEnabled(rsp.getResultSetFlag());
					((JMenuItem) (execAndShow.vtr.elementAt(7))).setEnabled(rsp.getResultSetFlag());
				}
                ((JMenuItem)execAndShow.vtr.elementAt(4)).setEnabled(true);
                ((JMenu)execAndShow.vtr.elementAt(5)).setEnabled(true);
                ((JMenu)execAndShow.vtr.elementAt(6)).setEnabled(true);
            }
            // Busy is cleared only after every control is restored, so the flag covers the whole
            // run.
            execAndShow.setIsBusy(false);
        }
    }
    
}
