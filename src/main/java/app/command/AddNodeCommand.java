/*
 * A change that, when executed, finds a repository node in the session by id, according to the
 * node's kind, and adds it to a repository while recording it in the given index. Diagram nodes
 * and connectors come from the session's diagram index, and model elements come from a depth-first
 * search of the model. External nodes are rebuilt as a new ExternalNode with the same id and
 * content. With a parent command set, the node goes into the node the parent added on its own
 * execute, so the parent must be executed first.
 */
package app.command;

import java.util.Iterator;

import shared.diagram.DiagramConnector;
import shared.diagram.DiagramNode;
import shared.model.LinkEnd;
import shared.model.ModelElement;
import shared.model.ModelLink;
import shared.repository.ExternalNode;
import shared.repository.NodeRepository;
import shared.repository.RepositoryNode;
import shared.session.ProjectSession;

public class AddNodeCommand extends Change
{

    /**
     * When set, the parent's added node becomes the target repository instead of the one given to
     * the constructor.
     */
    private AddNodeCommand parent = null;
    
    public void setParent(AddNodeCommand inParent)
    {
        parent = inParent;
    }
    
    /**
     *
     * @param repository  local container of the node 
     * @param aNode    the node to add
     * @param s        session used to resolve the node
     */
    public AddNodeCommand(NodeRepository repository, RepositoryNode aNode, ProjectSession s)
    {
    	this.repository = repository;
        this.node = aNode;
        session = s;
    }

    @Override
    public void execute(NodeIndex recorder)
    {
    	Object vpNode = null;
    	if(node instanceof DiagramNode)
    	{
    		vpNode = session.getDiagramIndex().findNode(node.getId());
    	}
    	else if(node instanceof ModelElement)
    	{
    		ModelElement parent = findNode(node.getId());
    		vpNode = parent;
    	}
    	else if(node instanceof DiagramConnector)
    	{
    		vpNode = session.getDiagramIndex().findConnector(node.getId());
    	}
        else if (node instanceof ExternalNode) {
            ExternalNode exNode = (ExternalNode)node;
            ExternalNode clone = new ExternalNode(session);
            clone.setId(exNode.getId());
            clone.setContent(exNode.getContent());
            vpNode = clone;
        }
    	
        if(vpNode != null)
    	{
        	current = (RepositoryNode)vpNode;
            recorder.add(current);
            //parent repository
            NodeRepository repo = null;
            if(parent != null){
                // The parent's node must be a NodeRepository and must already be set by the
                // parent's execute; otherwise the cast fails or the add hits a null.
                repo = (NodeRepository)parent.getCurrent();
            }else {
                repo = repository;
            }
            repo.addNode((RepositoryNode)vpNode);
    	}
    }
    
    // node added by the last execute
    private RepositoryNode current = null;
    
    private RepositoryNode getCurrent(){
        return current;
    }
       
	/**
	 * Each top-level element is compared first and then searched through its subtree, stopping at
	 * the first match. Top-level elements are not subject to the add-to-repository test.
	 */
	private ModelElement findNode(String id) 
  {
		ModelElement result = null;
    Iterator i = session.getModel().topLevelIterator();
    if (i != null) 
    {
        while (result == null && i.hasNext()) 
        {
            ModelElement node = (ModelElement)i.next();
            if (id.equals(node.getId())) 
            {
                result = node;
            }
            else 
            {
                result = findNodeIn(id, node);
            }
        }
    }
    return result;
  }
    
  /**
   * Only children whose add-to-repository value is 1 are matched or searched further, so a match
   * under an excluded child is not found.
   */
  private ModelElement findNodeIn(String id, ModelElement aNode) {
  	ModelElement result = null;
    Iterator i = aNode.childIterator();
    if (i != null) {
        while (result == null && i.hasNext()) {
            ModelElement node = (ModelElement)i.next();
            if (node.getAddToRepository() == 1){
                if (id.equals(node.getId())) {
                    result = node;
                }
                else {
                    result = findNodeIn(id, node);
                }
            }
        }
    }
    
    // A link's two ends are checked only when no child matched, the from end before the to end,
    // and without the add-to-repository test.
    if (result == null  && aNode instanceof ModelLink) {
        	ModelLink link = (ModelLink)aNode;
        	LinkEnd from = link.getFrom();
        	if (id.equals(from.getId())) {
                result = from;
            }
        	else {
        		result = findNodeIn(id, from);
        	}
        	if(result == null) {
        		LinkEnd to = link.getTo();
        		if (id.equals(to.getId())) {
                    result = to;
                }
            	else {
            		result = findNodeIn(id, to);
            	}
        	}         
    }
    
    return result;
}
  
    public RepositoryNode getNode() 
    {
        return node;
    }
    
    private final RepositoryNode node;
    private final NodeRepository repository;
    private final ProjectSession session;
}
