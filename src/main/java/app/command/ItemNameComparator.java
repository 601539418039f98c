/*
 * Orders diagram element changes by plain string comparison of their diagram ids, so that
 * CommitNotifier can group the elements of each diagram together before writing its table.
 */
package app.command;

import java.util.Comparator;

import common.diff.DiagramElementChange;

class ItemNameComparator implements Comparator {
    final CommitNotifier owner;

    ItemNameComparator(CommitNotifier owner) {
        this.owner = owner;
    }

    public int compareByName(DiagramElementChange first, DiagramElementChange second) {
        return first.getDiagramId().compareTo(second.getDiagramId());
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareByName((DiagramElementChange) first, (DiagramElementChange) second);
    }
}
