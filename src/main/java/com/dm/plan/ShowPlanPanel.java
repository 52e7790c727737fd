/*
 * Draws a plan tree in a Swing panel. Every paint reparses the plan string with Parser, lays out
 * the nodes, updates the preferred size for scrolling, and draws the icons and the arrows between
 * them. It also registers itself once as a mouse-motion listener, so hovering over a node shows
 * its hint as a tooltip. main shows a plan file in a scrolling frame.
 */
package com.dm.plan;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.util.Vector;

import javax.swing.JPanel;

public class ShowPlanPanel extends JPanel implements MouseMotionListener{
	private Vector tree;
	private String plan;
	FontMetrics fontMetrics;

  public ShowPlanPanel() {
  	this.setBackground(java.awt.Color.white);
  }

  public ShowPlanPanel(String plan){
  	this.plan = plan;
  	this.setBackground(java.awt.Color.white);
  }
  public void setPlan(String plan){
  	this.plan = plan;
  }
  public String getPlan(){
  	return plan;
  }

  public void paint(Graphics g) {
  	// Parsing on every paint means setPlan takes effect on the next repaint; a null plan leaves
  	// tree null and only clears the panel.
  	Parser par = new Parser(plan);
  	par.parse();
  	tree = par.getPlanTree();
  	if(tree==null||tree.isEmpty()){
  		Graphics2D g2 = (Graphics2D) g;
  		g2.setPaint(Color.WHITE);
	    g2.fillRect(0, 0, getWidth(), getHeight());
	    return;
  	}
  	// calculate node positions and the current size of the canvas
  	setXY();
  	calcSize();
  	// The contains check keeps repeated paints from adding the listener more than once.
  	if(!java.util.Arrays.asList(getMouseMotionListeners()).contains(this))
  		this.addMouseMotionListener(this);
    Graphics2D g2 = (Graphics2D) g;
    g2.setPaint(Color.WHITE);
    g2.fillRect(0, 0, getWidth(), getHeight());

    g2.setPaint(Color.BLACK);
    // make sure we are using no layout manager for the panel
    // because we will be using absolute positions
    this.setLayout(null);
    for(int i=0;i<tree.size();i++){
    	PlanTreeNode node = (PlanTreeNode)tree.get(i);
      	node.draw(g2,this);
    }
    g2.setPaint(Color.darkGray);
    g2.setStroke(new BasicStroke(2));
    // Starts at 1 because the root has no parent; every later node has layer at least 1, so its
    // parent index is never -1.
    for(int i=1;i<tree.size();i++)
    {
    	PlanTreeNode node = (PlanTreeNode)tree.get(i);
    	PlanTreeNode father = (PlanTreeNode)tree.get(node.getFather());
    	
    	if(!node.getRightSon())
    	{
    				
    	// Straight edge from the child's left middle to the parent's right middle; the next two
    	// short strokes form an arrowhead at the parent.
    	g2.draw(new Line2D.Double(node.getX(), node.getY()+PlanTreeNode.NODEHEIGHT/2, father.getX()+PlanTreeNode.NODEWIDTH, father.getY()+PlanTreeNode.NODEHEIGHT/2 ));
    	g2.draw(new Line2D.Double(father.getX()+PlanTreeNode.NODEWIDTH, father.getY()+PlanTreeNode.NODEHEIGHT/2, father.getX()+PlanTreeNode.NODEWIDTH+2, father.getY()+PlanTreeNode.NODEHEIGHT/2-3 ));
    	g2.draw(new Line2D.Double(father.getX()+PlanTreeNode.NODEWIDTH, father.getY()+PlanTreeNode.NODEHEIGHT/2, father.getX()+PlanTreeNode.NODEWIDTH+2, father.getY()+PlanTreeNode.NODEHEIGHT/2+3 ));
    	}
    	else{    	
    		
    		// Right sons route around: 70 pixels left, diagonally to 30 pixels right of the parent
    		// and 10 below its middle, then back to the parent with an arrowhead.
    		g2.draw(new Line2D.Double(node.getX(), node.getY()+PlanTreeNode.NODEHEIGHT/2, node.getX()-70, node.getY()+PlanTreeNode.NODEHEIGHT/2 ));
    		g2.draw(new Line2D.Double(node.getX()-70, node.getY()+PlanTreeNode.NODEHEIGHT/2, father.getX()+PlanTreeNode.NODEWIDTH+30, father.getY()+PlanTreeNode.NODEHEIGHT/2+10 ));
    		g2.draw(new Line2D.Double(father.getX()+PlanTreeNode.NODEWIDTH+30, father.getY()+PlanTreeNode.NODEHEIGHT/2+10, father.getX()+PlanTreeNode.NODEWIDTH, father.getY()+PlanTreeNode.NODEHEIGHT/2+10 ));
    		g2.draw(new Line2D.Double(father.getX()+PlanTreeNode.NODEWIDTH, father.getY()+PlanTreeNode.NODEHEIGHT/2+10, father.getX()+PlanTreeNode.NODEWIDTH+2, father.getY()+PlanTreeNode.NODEHEIGHT/2+13 ));
    		g2.draw(new Line2D.Double(father.getX()+PlanTreeNode.NODEWIDTH, father.getY()+PlanTreeNode.NODEHEIGHT/2+10, father.getX()+PlanTreeNode.NODEWIDTH+2, father.getY()+PlanTreeNode.NODEHEIGHT/2+7 ));
    }
    }
  }
	private void calcSize(){
		int max_x = 0,max_y=0;
		for(int i=0;i<tree.size();i++){
		      PlanTreeNode node = (PlanTreeNode)tree.get(i);
		      max_x = Math.max(max_x, node.getX()); 
		      max_y = Math.max(max_y, node.getY());
	       	  
		}
		// Adds 150 pixels beyond the farthest node corner, so a max x of 200 gives width 350 and
		// the scroll pane reaches the last icon and label.
		max_x = max_x+ PlanTreeNode.NODEWIDTH*2+50;
		max_y = max_y+ PlanTreeNode.NODEHEIGHT*2+50;
		this.setPreferredSize(new Dimension(max_x,max_y));
		
	}
	private void setXY()
	{
		// Nodes are placed in Vector order, and a parent always has a smaller index, so its
		// position is set before its children's.
		for(int i=0;i<tree.size();i++){
			PlanTreeNode node = (PlanTreeNode)tree.get(i);
			int fa = node.getFather();
			if(!node.getRightSon()){
				if(fa==-1){
					node.setXY(50,10);
				}
				else{
					PlanTreeNode parentNode = (PlanTreeNode)tree.get(fa);
					// Continuing nodes sit 150 pixels right of their parent on the same row, and
					// the root sits at (50,10).
					node.setXY(parentNode.getX()+PlanTreeNode.NODEWIDTH*3,parentNode.getY());
				}
			}
			else{
				PlanTreeNode parentNode = (PlanTreeNode)tree.get(fa);
				
				// Right sons drop below the parent by 560, 280 or 140 pixels for layers 2, 3 and
				// 4, else by 70; a layer-2 right son of a parent at (200,10) lands at (350,570).
				if(node.getLayer()==2)
					node.setXY(parentNode.getX()+PlanTreeNode.NODEWIDTH*3, parentNode.getY()+560);
				else if(node.getLayer()==3)
					node.setXY(parentNode.getX()+PlanTreeNode.NODEWIDTH*3, parentNode.getY()+280);
					else if(node.getLayer()==4)
						node.setXY(parentNode.getX()+PlanTreeNode.NODEWIDTH*3, parentNode.getY()+140);
					else
						node.setXY(parentNode.getX()+PlanTreeNode.NODEWIDTH*3, parentNode.getY()+PlanTreeNode.NODEHEIGHT*1+20);
			
			}
		}
	}
	/**
	 * Uses the first node whose icon box contains the pointer and turns its hint lines into red
	 * HTML paragraphs; missing every node, or hitting one with no hint, clears the tooltip.
	 */
	public void mouseMoved(MouseEvent e){
		int tmp_x = e.getX();
		int tmp_y =e.getY();
		boolean should_use_tooltip = false;
		// tree stays null until the first paint, so this check covers mouse movement before then.
		for(int i=0;tree!=null&&i<tree.size();i++)
		{
			int node_x = ((PlanTreeNode)tree.get(i)).getX();
			int node_y = ((PlanTreeNode)tree.get(i)).getY();
			if((node_x<=tmp_x&&tmp_x<=node_x+PlanTreeNode.NODEWIDTH)&&
			(node_y<=tmp_y&&tmp_y<=node_y+PlanTreeNode.NODEHEIGHT))
			{
				String hint = ((PlanTreeNode)tree.get(i)).getHint();
				if(hint!=null){
					String[] hint_tab = hint.split("\n");
					hint = "<html><font color="+"red"+">";
					for(int j=0;j<hint_tab.length;j++){
						hint = hint+"<p>"+hint_tab[j]+"</p>";
					}
					hint = hint+"</font></html>";
					this.setToolTipText(hint);
					should_use_tooltip = true;
				}
				break;
			}
		}
		if(!should_use_tooltip){
			this.setToolTipText(null);
		}
	}
	public void mouseDragged(MouseEvent e)
	{
		
	}
  public static void main(String args[])
  {
  	if(args.length!=1){
  		System.err.println("usage: ShowPlanPanel PLANFILE");
  		System.exit(1);
  	}
  	String plan = null;
  	try {
  		plan = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[0])));
  	} catch (java.io.IOException e) {
  		System.err.println(e.toString());
  		System.exit(1);
  	}
  	javax.swing.JFrame frame = new javax.swing.JFrame(args[0]);
  	frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
  	// The scroll pane follows the preferred size that calcSize sets while painting.
  	frame.getContentPane().add(new javax.swing.JScrollPane(new ShowPlanPanel(plan)));
  	frame.setSize(800, 600);
  	frame.setVisible(true);
  }
}
