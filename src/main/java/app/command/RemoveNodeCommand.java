package app.command;

import shared.repository.NodeRepository;
import shared.repository.RepositoryNode;

/**
 * Removes the node directly from the given repository. The recorder is not used.
 */
public class RemoveNodeCommand extends Change
{
    /**
     *
     * @param repository local container of the node 
     * @param aNode  the node to remove
     */
    public RemoveNodeCommand(NodeRepository repository, RepositoryNode aNode)
    {
    	this.repository = repository;
        this.node = aNode;
    }
    
    @Override
    public void execute(NodeIndex recorder)
    {
        repository.removeNode(node);
    }
 
    public RepositoryNode getNode() 
    {
        return node;
    }

    private final RepositoryNode node;
    private final NodeRepository repository;
}
