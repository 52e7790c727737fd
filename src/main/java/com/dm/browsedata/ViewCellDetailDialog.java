/*
 * Shows one table cell's large value in a modal dialog owned by the given frame, either as an
 * image decoded from BLOB bytes or as read-only text for a CLOB. Both constructors build the same
 * layout in jbInit, then the BLOB constructor removes the text components and sets type so that
 * paint draws the image over the content area. The OK button, Escape or Enter on that button, or
 * Escape in the text area closes the dialog. Errors during setup are printed and the dialog is
 * still created.
 */
package com.dm.browsedata;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 查看单元格详细数据的对话框
 */
public class ViewCellDetailDialog extends JDialog {
    private JPanel jPanel2 = new JPanel();
    private BorderLayout borderLayout1 = new BorderLayout();
    private JButton OKButton = new JButton();
    /**
     * Decoded from the BLOB bytes by the toolkit and painted only when type is BLOB.
     */
    private Image image = null;
    private String text;
    /**
     * Starts empty so paint draws nothing extra until a constructor sets BLOB or CLOB.
     */
    private String type = "";
    private JTextArea tarea = new JTextArea();
    private JScrollPane jScrollPane1 = new JScrollPane();

    /**
     * 显示BLOB类型数据的对话框
     */
    public ViewCellDetailDialog(JFrame f, byte[] blobbuf) {
        super(f, "BLOB", true);

        try {
            jbInit();
            // createImage may finish loading later; paint passes the dialog as image observer, so
            // it repaints as the image data arrives.
            image = this.getToolkit().createImage(blobbuf);
            this.getContentPane().remove(tarea);
            this.getContentPane().remove(jScrollPane1);
            type = "BLOB";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示CLOB类型数据的对话框
     */
    public ViewCellDetailDialog(JFrame f, String text) {
        super(f, "CLOB", true);

        try {
            jbInit();
            this.setTitle("CLOB");
            this.text = text;
            tarea.setText(text);
            tarea.setVisible(true);
            type = "CLOB";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化界面组件
     * @throws java.lang.Exception
     */
    private void jbInit() throws Exception {
        this.getContentPane().setLayout(borderLayout1);
        OKButton.setActionCommand("OKButton");
        OKButton.setText(JExecute.res.getString("Common.OK"));
        OKButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ViewCellDetailDialog.this.OKButton_actionPerformed(e);
            }
        });
        tarea.setBorder(null);
        tarea.setFont(new Font("Monospaced", Font.PLAIN, 16));
        tarea.setEditable(false);
        jScrollPane1.setBorder(BorderFactory.createLoweredBevelBorder());
        this.getContentPane().add(jScrollPane1, BorderLayout.CENTER);
        this.getContentPane().add(jPanel2, BorderLayout.SOUTH);
        jPanel2.add(OKButton, null);
        jScrollPane1.getViewport().add(tarea, null);

        OKButton.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if ((e.getKeyCode() == KeyEvent.VK_ESCAPE)
                        || (e.getKeyCode() == KeyEvent.VK_ENTER)) {
                    ViewCellDetailDialog.this.dispose();
                }
            }
        });

        tarea.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    ViewCellDetailDialog.this.dispose();
                }
            }
        });
    }

    /**
     * OKButton响应动作
     */
    void OKButton_actionPerformed(ActionEvent e) {
        this.dispose();
    }

    /**
     * BLOB类型数据的显示
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (type.equals("BLOB")) {
            Dimension size = this.getContentPane().getSize();
            Dimension size1 = jPanel2.getSize();
            int w = size.width;
            // The image fills the content pane minus the height of the button panel, drawn 10
            // pixels below the pane's top and stretched to that width and height.
            int h = size.height - size1.height;
            Point p = this.getContentPane().getLocation();
            g.drawImage(image, (int) p.getX(), (int) p.getY() + 10, w, h, this);
        }
    }
}
