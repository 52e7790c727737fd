/*
 * Holds one plan step (its type, hint text, depth layer, parent index and right-branch flag) plus
 * the pixel position a layout assigns. It paints itself as a 50 by 50 icon chosen by type, with a
 * label 10 pixels below the icon.
 */
package com.dm.plan;

import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class PlanTreeNode {
	public static final int NODEWIDTH = 50;
	public static final int NODEHEIGHT =50;
	private String type;
	private String hint ;
	private int layer;
	/**
	 * Index of the parent in the node Vector; -1 means no parent.
	 */
	private int father=-1;
	/**
	 * True when the node starts a new branch instead of continuing its predecessor's chain.
	 */
	private boolean isRightSon=false;
	/**
	 * Top-left corner of the icon in panel pixels, set through setXY.
	 */
	private int x=0;
	private int y=0;
	public PlanTreeNode(String type, String hint, int layer) {
		this.type = type;
		this.hint = hint;
		this.layer = layer;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setHint(String hint) {
		this.hint = hint;
	}
	public void setRightSon(){this.isRightSon=true;}
	public void setFather(int i){				
					this.father=i;
					}
	public void setXY(int x,int y)
	{
		this.x=x;
		this.y=y;
	}
	public int getLayer(){return layer;}
	public String getHint(){return hint;}
	public int getFather(){return this.father;}
	public boolean getRightSon(){return this.isRightSon;}
	public int getX(){return this.x;}
	public int getY(){return this.y;}
	private ImageIcon getImageIcon(String path){
		// The path is resolved relative to this class's package on the classpath.
		return new ImageIcon(getClass().getResource(path));
	}
	public void draw(Graphics2D g2,JPanel parentPanel)
	{
		ImageIcon nodeIcon;
		// Each branch picks an icon and a label x offset; unmatched types fall through to the
		// compute icon and print their own type.
		if(this.type.equals("JOINS")){
			nodeIcon=getImageIcon("images/join.gif");
			g2.drawString("JOINS", x+2,y+NODEHEIGHT+10);
		}
		else
    		if(type.startsWith("INDEX")){
    			if(type.startsWith("INDEX_SCAN"))
    			{
    				nodeIcon=getImageIcon("images/indexscan.gif");
    				g2.drawString(type, x-NODEWIDTH,y+NODEHEIGHT+10);
    			}
    			else{
    				nodeIcon=getImageIcon("images/indexscan.gif");
    				g2.drawString(type, x-NODEWIDTH,y+NODEHEIGHT+10);
    			}
    		}
    		else
    			if(type.equals("BASE_TABLE"))
				{
					nodeIcon=getImageIcon("images/basetable.gif");
					g2.drawString("BASETABLE", x-8,y+NODEHEIGHT+10);
				}
    			else
					if(type.equals("SELECT"))
					{
						nodeIcon=getImageIcon("images/select.gif");
						g2.drawString("SELECT", x,y+NODEHEIGHT+10);
					}
    				else
						if(type.equals("ORDER_BY"))
						{
							nodeIcon=getImageIcon("images/sort.gif");
							g2.drawString("ORDER_BY", x,y+NODEHEIGHT+10);
						}
						else
						{
							nodeIcon=getImageIcon("images/compute.gif");
							g2.drawString(type, x+8,y+NODEHEIGHT+10);
						}
		        Image image = nodeIcon.getImage();
		        // The image is scaled to NODEWIDTH by NODEHEIGHT at the node's corner, with the
		        // panel as image observer.
		        g2.drawImage(image, x, y, NODEWIDTH, NODEHEIGHT,parentPanel);
				
	}
}
