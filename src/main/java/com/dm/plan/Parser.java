/*
 * Turns plan text into a flat Vector of PlanTreeNode objects that encodes a tree. The Vector
 * starts with a SELECT root at layer 0, then holds one node per later line that contains ##; any
 * other line is appended to the last node's hint.
 */
package com.dm.plan;

import java.util.Vector;

public class Parser {
	private String plan;
	private Vector planTree;
	public Parser(String plan){this.plan=plan;}
	public void setPlan(String plan){this.plan=plan;}
	public String getPlan()
	{
		return plan;
	}
	public Vector getPlanTree(){return planTree;}
	public void parse(){
		if(plan==null)return;
		Vector tree=new Vector();
		PlanTreeNode node = new PlanTreeNode("SELECT", null,0);
		tree.add(node);
		String type="";
		String hint="";
		String[] tmp;
		String[] plans = plan.split("\n");
		for(int i=1;i<plans.length;i++)
		{
			int layer = -1;
			tmp = plans[i].split("##");
			if(tmp.length>1)
			{
				// Layer is the number of characters before the first # plus one, so "
				// ##JOINS:hash" gives layer 3, type JOINS and hint hash.
				layer = plans[i].indexOf('#')+1;
				int tmpx = tmp[1].indexOf(":");
				type = tmp[1].substring(0,tmpx);
				hint = tmp[1].substring(tmpx+1,tmp[1].length());
				node = new PlanTreeNode(type, hint, layer);
				tree.add(node);
			}
			else
			{
				// continuation line: append to the previous node's hint
				node = (PlanTreeNode)tree.lastElement();
				node.setHint(node.getHint()+"\n"+plans[i]);
			}
		}
		for(int i=0;i<tree.size()-1;i++)
		{
			node = (PlanTreeNode)tree.get(i);
			PlanTreeNode node1 = (PlanTreeNode)tree.get(i+1);
			// A node no deeper than its predecessor starts a new branch, so it is flagged as a
			// right son.
			if(node1.getLayer()<=node.getLayer())
				node1.setRightSon();
		}
		for(int i=0;i<tree.size();i++)
		{
			node = (PlanTreeNode)tree.get(i);
			int tmpLayer = node.getLayer();
			// The parent is the nearest earlier node with a smaller layer, and the root keeps -1.
			for(int j=i;j>=0;j--){
				if(tmpLayer>((PlanTreeNode)tree.get(j)).getLayer())
				{
					node.setFather(j);
					break;
				}
			}
		}
		planTree = tree;
	}
}
