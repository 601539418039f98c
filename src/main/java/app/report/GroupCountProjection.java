/*
 * Adds a property-plus-count projection to Hibernate criteria, grouped by that property.
 * toSqlString selects each column of the property under an alias and then count(*) under the next
 * alias. toGroupSqlString lists the same columns for the GROUP BY clause. getTypes reports the
 * property's type followed by an integer type, so each result row holds the property value and its
 * count.
 */
package app.report;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.SimpleProjection;
import org.hibernate.type.IntegerType;
import org.hibernate.type.Type;

public class GroupCountProjection extends SimpleProjection {

    private String propertyName;

    public GroupCountProjection(String propertyName) {
        this.propertyName = propertyName;
    }

    public Type[] getTypes(Criteria criteria, CriteriaQuery criteriaQuery)
            throws HibernateException {
        // The first entry types the grouped property and the second types the count(*) column.
        return new Type[]{
                criteriaQuery.getType(criteria, propertyName),
                org.hibernate.type.IntegerType.INSTANCE};
    }

    public String toSqlString(Criteria criteria, int position,
                              CriteriaQuery criteriaQuery) throws HibernateException {
        StringBuilder buffer = new StringBuilder();
        String[] columns = criteriaQuery.getColumns(propertyName, criteria);
        int i;
        // The loop leaves i equal to columns.length, so the count alias follows the column
        // aliases; for position 0 and columns a and b the output is "a as y0_, b as y1_, count(*)
        // as y2_".
        for (i = 0; i < columns.length; i++) {
            buffer.append(columns[i]).append(" as y").append(position + i)
                    .append('_');
            if (i < columns.length - 1) {
                buffer.append(", ");
            }
        }
        buffer.append(", count(*) as y").append(position + i).append('_');
        return buffer.toString();
    }

    /**
     * Returning true makes Hibernate call toGroupSqlString and put its output in the GROUP BY
     * clause.
     */
    public boolean isGrouped() {
        return true;
    }

    public String toGroupSqlString(Criteria criteria,
                                   CriteriaQuery criteriaQuery) {
        // The columns come from the same lookup as toSqlString, so grouping matches the selected
        // columns one for one.
        String[] columns = criteriaQuery.getColumns(propertyName, criteria);
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(columns[i]);
        }
        return buffer.toString();
    }
}
