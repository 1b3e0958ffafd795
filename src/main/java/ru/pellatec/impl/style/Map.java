/*
 * Parses an XML style document with SAX into `StyledLayer` objects and keeps two views of them:
 * the list the handler returns, and a copy sorted with `LayersToolKit.Z_ORDER_COMPARATOR`.
 * `readStyle` has to run before the getters return anything. Before that, or when parsing fails
 * before the lists are set, they return an empty immutable list. Parse errors are logged, never
 * thrown.
 */
package ru.pellatec.impl.style;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import ru.pellatec.system.LayersToolKit;

public class Map {

    private List<StyledLayer> layerStyles;
    private List<StyledLayer> sortedLayerStyles;

    public void readStyle(InputStream stream) {
        try {
            final StyleHandler handler = new StyleHandler();
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                // Turns off resolving of external entities. If the parser rejects these features,
                // parsing still goes ahead with its defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the parser does not support switching these features
            }
            final SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(stream, handler);
            layerStyles = handler.getLayerStyles();
            // Sorting a copy leaves `layerStyles` in the order `getLayerStyles` gave it.
            sortedLayerStyles = new ArrayList<>(layerStyles);
            Collections.sort(sortedLayerStyles, LayersToolKit.Z_ORDER_COMPARATOR);
        } catch (Exception e) {
            Log.e("4geo", "Map styles not read", e);
        }
    }

    public List<StyledLayer> getSortedByZOrderAllLayerStyles() {
        if (sortedLayerStyles != null) {
            return sortedLayerStyles;
        }
        return Collections.emptyList();
    }

    public List<StyledLayer> getAllLayerStyles() {
        if (layerStyles != null) {
            return layerStyles;
        }
        return Collections.emptyList();
    }

    /**
     * Scans every layer on each call and returns a new list, which is empty when no layer has this
     * id. Several styles can share one geometry layer id, and they keep the order of
     * `getAllLayerStyles`.
     */
    public List<StyledLayer> getLayerStyles(int layerId) {
        final List<StyledLayer> styles = new ArrayList<StyledLayer>(10);
        for (final StyledLayer style : getAllLayerStyles()) {
            if (style.getLayerId() == layerId) {
                styles.add(style);
            }
        }
        return styles;
    }
}
