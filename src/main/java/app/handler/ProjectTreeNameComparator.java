/*
 * Orders project tree nodes by name using String.compareTo, so the order is case-sensitive and a
 * null name throws.
 */
package app.handler;

import java.util.Comparator;

import core.model.ProjectNode;

class ProjectTreeNameComparator implements Comparator {

    final ListProjectTree tree;

    ProjectTreeNameComparator(ListProjectTree tree) {
        super();
        this.tree = tree;
    }

    /**
     * For example, "Beta" sorts before "alpha", because uppercase letters have lower code points.
     */
    public int compareNodes(ProjectNode o1, ProjectNode o2) {
        return o1.getName().compareTo(o2.getName());
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return compareNodes((ProjectNode) obj, (ProjectNode) obj1);
    }
}
