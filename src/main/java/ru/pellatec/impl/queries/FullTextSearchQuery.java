package ru.pellatec.impl.queries;

import android.database.Cursor;

import ru.pellatec.impl.search.FoundItem;
import ru.pellatec.impl.search.i18n.FtsStrategy;

/**
 * The rows of one full-text table whose field matches an FTS expression, as found items of their
 * docid and text. Table and field come from the FTS settings (res/raw/fts.json).
 */
public class FullTextSearchQuery extends TypedQuery<FoundItem> {

    public FullTextSearchQuery(FtsStrategy strategy, String match) {
        super("SELECT docid, " + strategy.getFieldName() + " FROM " + strategy.getTableName() + " WHERE "
                + strategy.getFieldName() + " MATCH ?", match);
    }

    @Override
    public FoundItem read(Cursor row) {
        return new FoundItem(row.getLong(0), row.getString(1));
    }
}
