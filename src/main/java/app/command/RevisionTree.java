package app.command;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import core.project.Revision;
import core.tree.RootContainer;
import core.tree.TreeContainer;
import core.tree.TreeNode;

/**
 * Utilities for handling revision trees.
 */
public class RevisionTree {

	/**
	 * Compares the tree of base with the tree of file and merges the nodes
	 * of base into the tree of file.
	 */
	public void diff(Revision base, Revision file) {
		// The base tree supplies the nodes to keep and the file tree supplies the node objects
		// that replace them.
		RootContainer root0 = base.getModel().getRoot();
		RootContainer root1 = file.getModel().getRoot();
		
		ChangeList changeList = new ChangeList();
		
		//Compare the two trees and build a change list
		compareChildren(root0, root1, changeList, new Hashtable(20), new Hashtable(20), file);

		//Replay the modifications and build the NodeIndex
		NodeIndex idx = new NodeIndex();
		// The index must be filled before mergeNodes, which drops every base node whose id is not
		// in it.
		changeList.apply(idx);
		
		//Merge the nodes from base with the ones in file, such that all the resulting 
		//nodes will point to the new node objects
		mergeNodes(root0, root1, idx);
	}
	
	
	/**
	 * Compares two containers and adds the modifications to the change list.
	 * The two tables are cleared and reused on every level.
	 */
	private void compareChildren (
		TreeContainer parent0, 
		TreeContainer parent1,
		ChangeList changeList,
		Hashtable t0, 
		Hashtable t1, 
		Revision revision) {

		TreeNode[] l0 = parent0.getChildren(); 
		TreeNode[] l1 = parent1.getChildren();
		
		// The tables are shared by all recursion levels, so recursing clears the parent's tables;
		// matched pairs are therefore copied into oldNodes/aux before recursing.
		t0.clear(); t1.clear(); 
		
		//Map the keys with the nodes
		if (l0 != null) {
			// Iterating backwards means that with duplicate ids the child with the lowest index
			// wins the table slot.
			for (int i = l0.length -1 ; i >= 0; i--) {
				TreeNode n = l0[i]; 
				t0.put(n.getId(), n);
			}
		}

		if (l1 != null) {		
			for (int i = l1.length -1 ; i >= 0; i--) {
				TreeNode n = l1[i]; 
				t1.put(n.getId(), n);
			}
		}
		
		//Compare
		Enumeration keys = t0.keys();
		while (keys.hasMoreElements()) {
			String id = (String) keys.nextElement();
			// An id only in base gets an AddNodeCommand for its whole subtree, placed under
			// parent1.
			TreeNode nc = (TreeNode) t1.get(id);
			if (nc == null) {
				//Node was removed
				addNodeChanges (changeList, parent1, (TreeNode) t0.get(id), revision, null);
			}
		}

		//Collect the nodes that must be compared after this level
		ArrayList oldNodes = new ArrayList(10),
			aux = new ArrayList(10);
		
		keys = t1.keys();
		while (keys.hasMoreElements()) {
			String id = (String) keys.nextElement();
			TreeNode nc = (TreeNode) t0.get(id);
			if (nc == null) {
				//Node was added
				changeList.add(new RemoveNodeCommand(parent1, (TreeNode) t1.get(id)));
			}
			else {
				TreeNode ca = (TreeNode) t1.get(id);

				//Node was updated
				changeList.add(new NodeUpdate(nc, ca));

				// Both lists grow together, so iter and iter0 below stay paired by index.
				oldNodes.add(nc);	aux.add(ca);
			}
		}

		//Continue the compare
		Iterator iter = oldNodes.iterator();
		Iterator iter0 = aux.iterator();
		
		while (iter.hasNext()) {
			TreeNode nc = (TreeNode) iter.next();
			TreeNode nca = (TreeNode) iter0.next();			
			
			// A node that is a container on only one side is not descended into.
			if ((nc instanceof TreeContainer) && (nca instanceof TreeContainer)) {
				//Is container
				TreeContainer cont0 = (TreeContainer) nc, cont1 = (TreeContainer) nca;
				compareChildren(cont0, cont1, changeList,t0,t1, revision);
			}
		}
	}
	
	/**
	 * Builds the set of AddNodeCommands for a given node and its descendants.
	 */
	private void addNodeChanges (
		ChangeList changeList, 
		TreeContainer parent, 
		TreeNode node, 
		Revision revision,
		AddNodeCommand parentContext) {
		
		AddNodeCommand anc = new AddNodeCommand(parent, node, revision);
		// Only descendants get a parent context; the top node's command has none.
		if (parentContext != null)
			anc.setParent(parentContext);
		
		changeList.add (anc);
		
		if (node instanceof TreeContainer) {
			Iterator iter = ((TreeContainer)node).childIterator();
			if (iter != null) {
				TreeContainer p = (TreeContainer)node;
				while (iter.hasNext())
					addNodeChanges (changeList, p, (TreeNode) iter.next(), revision, anc);
			}
		}
	}

	/** Navigates all the nodes and replaces them with the new ones, as returned
	 * by applying the changes.
	 */
	public void mergeNodes (TreeContainer n0, TreeContainer n1, NodeIndex index) {
		
		//First remove the children from n1.
		TreeNode[] chl1 = n1.getChildren();
		// n1 is emptied first so that its children end up in n0's order.
		if (chl1 != null)
			for (int i = chl1.length - 1; i >= 0; i--) {
				n1.removeNode(chl1[i]);
			}
		
		//Insert the children from n0, replaced by the nodes found in the index
		Iterator iter = n0.childIterator();
		if (iter != null)
			while (iter.hasNext()) {
				TreeNode g = (TreeNode) iter.next();
				TreeNode found = index.find(g.getId());
				// Base children with no indexed node are left out of n1.
				if (found != null) {
					n1.addNode(found);
					if (found instanceof TreeContainer && g instanceof TreeContainer) {
						TreeContainer sub = (TreeContainer) found, lsub = (TreeContainer) g;
						// The arguments are swapped on purpose: the base child leads and the
						// indexed node receives the children.
						mergeNodes(lsub, sub, index);
					}
				}
			}
	}
}
