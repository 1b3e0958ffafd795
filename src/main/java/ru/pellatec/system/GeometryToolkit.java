/*
 * Answers two questions about map geometries. One is whether they can be highlighted, judged from
 * their layer's style in the Configuration map. The other is which primitive database table holds
 * a geometry id. Both read global state and keep none of their own.
 */
package ru.pellatec.system;

import android.util.Log;

import java.util.Collection;
import java.util.Iterator;

import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.queries.DBInfo;
import ru.pellatec.impl.queries.DoesGeometryBelongToPrimitiveTableQuery;
import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.impl.style.impl.DefaultDecorator;
import ru.pellatec.impl.style.impl.DirectionDecorator;
import ru.pellatec.impl.style.impl.RoutesDecorator;
import ru.pellatec.impl.style.impl.StoppingsDecorator;
import ru.pellatec.spatial.geometry.Geometry;

/**
 * Класс содержит хелперы по работе с геометрией
 */
public final class GeometryToolkit {

    private GeometryToolkit() {}

    /**
     Возвращает true, только если геометрии могут быть ВСЕ подсвечены
     */
    public static boolean canBeHighlighted(Collection<Geometry> geometries) {
        // An empty collection yields true.
        for (Geometry geometry : geometries)
            if (!isHighlighted(geometry))
                return false;

        return true;
    }

    /**
     Возвращает true, только если данная геометрия может быть подсвечена
     */
    public static boolean isHighlighted(Geometry geometry) {
        // The layer id is cast to int for the style lookup; a layer with no styles cannot be
        // highlighted.
        final Iterator<StyledLayer> iterator = Configuration.getMap().getLayerStyles((int) geometry.getLayerId()).iterator();
        if (!iterator.hasNext())
            return false;

        /* Учитывается только первый стиль слоя */
        final StyledLayer layer = iterator.next();
        final Class decorClass = layer.getDecorator();

        // && binds tighter than ||, so a RoutesDecorator layer counts even when it is not
        // selectable, while the other three decorators need selectable. Classes are compared by
        // identity, so subclasses do not match.
        return  layer.isSelectable() && (
                decorClass == DefaultDecorator.class ||
                decorClass == DirectionDecorator.class ||
                decorClass == StoppingsDecorator.class
                ) || decorClass == RoutesDecorator.class;
    }

    public static String getPrimitiveTableFor(long geometryId) {
        final Collection<String> primitiveTables = DBInfo.getPrimitiveTables();

        for (String primitiveTable : primitiveTables) {
            // Tables are tried in the order DBInfo returns them, and the first one that reports
            // the id wins.
            if (DatabaseHelper.executeOne(new DoesGeometryBelongToPrimitiveTableQuery(geometryId, primitiveTable))) {
                return primitiveTable;
            }
        }

        Log.e("4geo", GeometryToolkit.class.toString() + ": correct primitive table was not found, random table will be returned");
        // If no table matched, the first table in iteration order is returned; an empty collection
        // makes next() throw NoSuchElementException.
        return primitiveTables.iterator().next();
    }

}
