/*
 * Builds one `StyledLayer` for each NamedLayer element of an SLD-like style document as the SAX
 * parser reports events. For every element, `startElement` resets the text buffer and records the
 * element's "name" attribute. `endElement` then parses the collected text and stores it on the
 * current layer, choosing the field by local name and the recorded attribute. Fill and Stroke
 * start tags set a mode that decides whether a CssParameter opacity or colour goes to the fill or
 * the stroke. `getLayerStyles` is called after parsing to get the layers ordered by zOrder.
 */
package ru.pellatec.impl.style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.pellatec.impl.style.impl.BridgeDecorator;
import ru.pellatec.impl.style.impl.DirectionDecorator;
import ru.pellatec.impl.style.impl.ForcedLayerDecorator;
import ru.pellatec.impl.style.impl.GlyphDecorator;
import ru.pellatec.impl.style.impl.LabelDecorator;
import ru.pellatec.impl.style.impl.PinnedLayerDecorator;
import ru.pellatec.impl.style.impl.RailwayDecorator;
import ru.pellatec.impl.style.impl.RoutesDecorator;
import ru.pellatec.impl.style.impl.StoppingsDecorator;
import ru.pellatec.impl.style.impl.UnknownDecorator;

public class StyleHandler extends DefaultHandler {

    private final String NAMED_LAYER = "NamedLayer";
    private final String USER_STYLE = "UserStyle";
    private final String NAME = "Name";
    private final String TITLE = "Title";
    private final String ABSTRACT = "Abstract";
    private final String FEATURE_TYPE_STYLE = "FeatureTypeStyle";
    private final String RULE = "Rule";
    private final String MIN_SCALE_DENOMINATOR = "MinScaleDenominator";
    private final String MAX_SCALE_DENOMINATOR = "MaxScaleDenominator";
    private final String POLYGON_SYMBOLIZER = "PolygonSymbolizer";
    private final String FILL = "Fill";
    private final String STROKE = "Stroke";
    private final String CSS_PARAMETER = "CssParameter";
    private final String VENDOR_OPTION = "VendorOption";
    private final String VENDOR_ATTRIBUTE_MIN_LABEL_DENOMINATOR = "minLabelScaleDenominator";
    private final String VENDOR_ATTRIBUTE_PINNED_LAYER = "pinnedLayer";

    /**
     * `modificator` keeps the last Fill or Stroke start tag seen and is never cleared at their end
     * tags. A CssParameter that comes after a Stroke element has closed is therefore still applied
     * to the stroke.
     */
    private final int M_STROKE = 1;
    private final int M_FILL = 2;
    private int modificator;

    /**
     * `incrementAndGet` starting from 0 gives the first layer id 1, the second 2, and so on. Ids
     * are unique only within one handler instance.
     */
    private final AtomicInteger uniqueId = new AtomicInteger(0);
    private final List<StyledLayer> layers = new ArrayList<StyledLayer>();

    private StyledLayer currentLayer;

    /**
     * Holds only the text seen since the latest start tag. For leaf elements this is their full
     * value, but for an element with children it is just the text after its last child began.
     */
    private StringBuilder xmlValue;
    private String nameAttribute;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text may arrive over several calls, hence the appending.
        for (int i = start; i < length + start; i++) {
            xmlValue.append(ch[i]);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        // Elements that close before the first NamedLayer has opened are ignored.
        if (currentLayer == null) {
            return;
        }
        if (NAMED_LAYER.equals(localName)) {
        } else if (NAME.equals(localName)) {
        } else if (TITLE.equals(localName)) {
        } else if (ABSTRACT.equals(localName)) {
        } else if (MIN_SCALE_DENOMINATOR.equals(localName)) {
            // `Integer.valueOf` throws on text such as "1.5" or on surrounding whitespace. The
            // exception leaves the parser, and the whole parse stops.
            currentLayer.setMinScaleDenominator(Integer.valueOf(xmlValue.toString()));
        } else if (MAX_SCALE_DENOMINATOR.equals(localName)) {
            currentLayer.setMaxScaleDenominator(Integer.valueOf(xmlValue.toString()));
        } else if (CSS_PARAMETER.equals(localName)) {

            // The name is matched by substring, so "fill-opacity" and "stroke-opacity" both land
            // here, and the current Fill/Stroke mode picks the target.
            if (nameAttribute.contains("opacity")) {
                if (modificator == M_FILL) {
                    currentLayer.setFillOpacity(Float.parseFloat(xmlValue.toString()));
                } else if (modificator == M_STROKE) {
                    currentLayer.setStrokeOpacity(Float.parseFloat(xmlValue.toString()));
                }

            } else if (nameAttribute.contains("fill-width")) {
                currentLayer.setFillWidth(Integer.valueOf(xmlValue.toString()));
            } else if (nameAttribute.contains("stroke-width")) {
                currentLayer.setStrokeWidth(Integer.valueOf(xmlValue.toString()));
            } else {
                // color
                if (modificator == M_FILL) {
                    // The first character is dropped and the rest is read as hex, so "#FF8800"
                    // gives 0xFF8800 = 16746496. An 8-digit value above 7FFFFFFF throws. Setting
                    // the colour also sets the opacity to 1, so an opacity parameter placed before
                    // the colour is overwritten.
                    currentLayer.setFillColor(Integer.parseInt(xmlValue.delete(0, 1).toString(), 16));
                } else if (modificator == M_STROKE) {
                    currentLayer.setStrokeColor(Integer.parseInt(xmlValue.delete(0, 1).toString(), 16));
                }
            }
        } else if (FILL.equals(localName)) {

        } else if (STROKE.equals(localName)) {

        } else if (VENDOR_OPTION.equals(localName)) {

            // VendorOption entries are told apart by their "name" attribute, and names not listed
            // here are ignored.
            final String name = nameAttribute;
            if ("geometryLayerId".equals(name)) {
                currentLayer.setLayerId(Integer.parseInt(xmlValue.toString()));
            } else if ("zOrder".equals(name)) {
                final int zOrder = Integer.parseInt(xmlValue.toString());
                currentLayer.setZOrder(zOrder);
            } else if ("selectable".equals(name)) {
                // Only the exact text "true" makes the layer selectable. Any other text, including
                // "True", stores false.
                currentLayer.setSelectable(xmlValue.toString().equals("true"));
            } else if ("direction".equals(name)) {
                // A value of "false" leaves whatever decorator is already set.
                if (xmlValue.toString().equals("true")) {
                    currentLayer.setDecorator(DirectionDecorator.class);
                }
            } else if ("decorator".equals(name)) {
                final String decoratorName = xmlValue.toString();
                // Each decorator option replaces the previous one, so the last matching
                // VendorOption wins. A name not listed here selects `UnknownDecorator`.
                if ("glyph".equals(decoratorName)) {
                    currentLayer.setDecorator(GlyphDecorator.class);
                } else if ("label".equals(decoratorName)) {
                    currentLayer.setDecorator(LabelDecorator.class);
                } else if ("pinner".equals(decoratorName)) {
                    currentLayer.setDecorator(PinnedLayerDecorator.class);
                } else if ("forced".equals(decoratorName)) {
                    currentLayer.setDecorator(ForcedLayerDecorator.class);
                } else if ("railway".equals(decoratorName)) {
                    currentLayer.setDecorator(RailwayDecorator.class);
                } else if ("bridge".equals(decoratorName)) {
                    currentLayer.setDecorator(BridgeDecorator.class);
                } else if ("route_stations".equals(decoratorName)) {
                    currentLayer.setDecorator(StoppingsDecorator.class);
                } else if ("routes".equals(decoratorName)) {
                    currentLayer.setDecorator(RoutesDecorator.class);
                } else {
                    currentLayer.setDecorator(UnknownDecorator.class);
                }
            } else if (VENDOR_ATTRIBUTE_MIN_LABEL_DENOMINATOR.equals(name)) {
                final int scaleDenominator = Integer.parseInt(xmlValue.toString());
                currentLayer.setMinScaleLabelDenominator(scaleDenominator);
            } else if (VENDOR_ATTRIBUTE_PINNED_LAYER.equals(name)) {
                // The text of this option is not read. Its presence alone selects the pinned
                // decorator.
                currentLayer.setDecorator(PinnedLayerDecorator.class);
            }

        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        xmlValue = new StringBuilder();
        nameAttribute = atts.getValue("name");

        if (NAMED_LAYER.equals(localName)) {
            // The layer joins the list at its start tag, so a NamedLayer without options still
            // appears, with default values.
            currentLayer = new StyledLayer(uniqueId.incrementAndGet());
            layers.add(currentLayer);
        } else if (USER_STYLE.equals(localName)) {
        } else if (FEATURE_TYPE_STYLE.equals(localName)) {

        } else if (RULE.equals(localName)) {
        } else if (POLYGON_SYMBOLIZER.equals(localName)) {


        } else if (FILL.equals(localName)) {
            modificator = M_FILL;
        } else if (STROKE.equals(localName)) {
            modificator = M_STROKE;
        }
    }

    public List<StyledLayer> getLayerStyles() {
        // Sorts the internal list in place and returns that same list object. `Collections.sort`
        // is stable, so layers with equal zOrder keep their document order.
        Collections.sort(layers, new Comparator<StyledLayer>() {
            @Override
            public int compare(StyledLayer o1, StyledLayer o2) {
                return o1.getZOrder() - o2.getZOrder();
            }
        });
        return layers;
    }
}
