// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a stored condition on an entity into filters; a field the entity lacks is refused. */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> filters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        filters.clear();
        for (Map<String, Object> row : condition.getConditions()) {
            String field = String.valueOf(row.get("field"));
            if (entityType.getProperty(field.split("\\.")[0]) == null) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + field);
            }
            filters.add(new QFilter(field, String.valueOf(row.get("cp")), row.get("value")));
        }
    }

    /** All conditions joined by and, in a new filter each call; null without conditions. */
    public QFilter getQFilter() {
        QFilter all = null;
        for (QFilter f : filters) {
            QFilter copy = new QFilter(f.getProperty(), f.getCP(), f.getValue());
            all = all == null ? copy : all.and(copy);
        }
        return all;
    }

    /** The single conditions. */
    public List<QFilter> getQFilters() {
        return new ArrayList<>(filters);
    }
}
