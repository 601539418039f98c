/*
 * Holds the four item lists built while replaying the log. Each list stays null until its first
 * add, so readers must check for null before iterating. Adds never check for duplicates. Each
 * remove method drops every item that matches both the task id and the stage id, treating two null
 * stage ids as equal, and returns whether anything was removed; the log replay uses that result to
 * decide whether to add the item to processed.
 */
package app.report;

import java.util.ArrayList;

class ReportCategories {
    ArrayList<ReportItem> newAssigned;

    ArrayList<ReportItem> processed;

    ArrayList<ReportItem> completed;

    ArrayList<ReportItem> closed;

    /**
     * Creates the list on first use, so a category with no items stays null.
     */
    public void addNewAssigned(ReportItem item) {
        if (newAssigned == null) {
            newAssigned = new ArrayList<>();
        }
        newAssigned.add(item);
    }

    public void addProcessed(ReportItem item) {
        if (processed == null) {
            processed = new ArrayList<>();
        }
        processed.add(item);
    }

    public void addCompleted(ReportItem item) {
        if (completed == null) {
            completed = new ArrayList<>();
        }
        completed.add(item);
    }

    public void addClosed(ReportItem item) {
        if (closed == null) {
            closed = new ArrayList<>();
        }
        closed.add(item);
    }

    /**
     * Removes every match rather than only the first, and returns false when the list is null or
     * nothing matched.
     */
    public boolean removeNewAssigned(int taskId, Integer objectId) {
        boolean b = false;
        if (newAssigned != null) {
            // Iterating over an array copy lets the loop remove from the list without a
            // ConcurrentModificationException.
            for (ReportItem item : newAssigned.toArray(new ReportItem[newAssigned.size()])) {
                if (item.taskId == taskId && ReportBuilder.valuesEqual(item.stageId, objectId)) {
                    newAssigned.remove(item);
                    b = true;
                }
            }
        }
        return b;
    }

    public boolean removeProcessed(int taskId, Integer objectId) {
        boolean b = false;
        if (processed != null) {
            // Same copy-then-remove pattern, used when a task is marked completed or closed.
            for (ReportItem item : processed.toArray(new ReportItem[processed.size()])) {
                if (item.taskId == taskId && ReportBuilder.valuesEqual(item.stageId, objectId)) {
                    processed.remove(item);
                    b = true;
                }
            }
        }
        return b;
    }

    public boolean removeCompleted(int taskId, Integer objectId) {
        boolean b = false;
        if (completed != null) {
            for (ReportItem item : completed.toArray(new ReportItem[completed.size()])) {
                if (item.taskId == taskId && ReportBuilder.valuesEqual(item.stageId, objectId)) {
                    completed.remove(item);
                    b = true;
                }
            }
        }
        return b;
    }

    public boolean removeClosed(int taskId, Integer objectId) {
        boolean b = false;
        if (closed != null) {
            // A null stage id matches only items whose stage id is also null.
            for (ReportItem item : closed.toArray(new ReportItem[closed.size()])) {
                if (item.taskId == taskId && ReportBuilder.valuesEqual(item.stageId, objectId)) {
                    closed.remove(item);
                    b = true;
                }
            }
        }
        return b;
    }
}
