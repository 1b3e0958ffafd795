package ru.pellatec.impl.queries;

import android.database.Cursor;

import ru.pellatec.impl.database.Pair;
import ru.pellatec.impl.queries.i18n.I18nHelper;
import ru.pellatec.impl.search.FoundItem;

/**
 * Every tag of the town in the database locale, by name, with the id of its parent (null for a
 * root tag).
 */
public class TagsQuery extends TypedQuery<Pair<FoundItem, Long>> {

    public TagsQuery() {
        super("SELECT t.id, i.name, t.parent_id FROM tag t JOIN tag_i18n i ON i.tag_id = t.id AND i.locale = ?"
                + " ORDER BY i.name", I18nHelper.getLocale());
    }

    @Override
    public Pair<FoundItem, Long> read(Cursor row) {
        return new Pair<>(new FoundItem(row.getLong(0), row.getString(1)), row.isNull(2) ? null : row.getLong(2));
    }
}
