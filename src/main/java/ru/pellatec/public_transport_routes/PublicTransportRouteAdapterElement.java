/*
 * Builds and refills the list row that summarises one public transport routing answer. The row
 * shows a flowing strip of walk, transport and transfer icons separated by arrows, the total
 * travel time and the name of the first station reached on foot. Tapping a transport group
 * highlights its first line on the map. The constructor maps transport type indices from the
 * database to drawables once per element. setup and clear fill and blank the same three views, so
 * a recycled row must be cleared before setup or the strip keeps the previous answer's icons.
 * Route and station names are queried from the database on every setup.
 */
package ru.pellatec.public_transport_routes;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apmem.tools.layouts.FlowLayout;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
import ru.pellatec.impl.AbstractArrayAdapterElement;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.queries.RouteNameQuery;
import ru.pellatec.impl.queries.StationPlaceNameById;
import ru.pellatec.impl.queries.TransportTypeKeysQuery;
import ru.pellatec.publicroute.TransportNetwork;
import ru.pellatec.publicroute.answer.RouteByType;
import ru.pellatec.publicroute.answer.RoutingAnswer;
import ru.pellatec.publicroute.answer.RoutingAnswerAbstractPath;
import ru.pellatec.publicroute.answer.RoutingAnswerTransferPath;
import ru.pellatec.publicroute.answer.RoutingAnswerTransportPath;
import ru.pellatec.publicroute.answer.RoutingAnswerWalkPath;
import ru.pellatec.route.TransportRoute;
import ru.pellatec.route.TransportRouteSelection;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.HumanizeToolkit;
import ru.pellatec.view.MapView;

public class PublicTransportRouteAdapterElement implements AbstractArrayAdapterElement {
    /**
     * Keys matched against the strings returned by TransportTypeKeysQuery; bus taxis and buses
     * share the bus icon.
     */
    private final String BUS_TAXI_KEY = "bustaxi",
                         BUS_KEY = "bus",
                         TRAM_KEY = "tram",
                         TROLLEY_KEY = "trolley";
    private final String ROUTE_NUMBERS_SEPARATOR = ", ";

    private RoutingAnswer answer;
    private final Map<String, Integer> transportTypeKeyToResourceIdMap;
    /**
     * Database type index to drawable id, filled once in the constructor and read for every
     * transport group.
     */
    private final SparseIntArray transportTypeIndexToResource;
    /**
     * Extra height in pixels for each vertical spacing view, read through the application context
     * rather than the row's context.
     */
    final int foundRouteViewSpacing;

    public PublicTransportRouteAdapterElement(RoutingAnswer answer) {
        super();

        this.answer = answer;

        transportTypeKeyToResourceIdMap = new HashMap<>();
        transportTypeKeyToResourceIdMap.put(BUS_TAXI_KEY, R.drawable.bus);
        transportTypeKeyToResourceIdMap.put(BUS_KEY, R.drawable.bus);
        transportTypeKeyToResourceIdMap.put(TRAM_KEY, R.drawable.tram);
        transportTypeKeyToResourceIdMap.put(TROLLEY_KEY, R.drawable.trolley);

        // Each (index, key) pair is translated through the key map, so icons follow the database
        // indices rather than fixed constants.
        List<Pair<Integer, String>> transportTypeKeys = DatabaseHelper
                .execute(new TransportTypeKeysQuery());

        transportTypeIndexToResource = new SparseIntArray();

        for (Pair<Integer, String> pair : transportTypeKeys) {
            transportTypeIndexToResource.put(pair.first, transportTypeKeyToResourceIdMap.get(pair.second));
        }

        foundRouteViewSpacing = Mobile4geo.getAppContext()
                .getResources().getDimensionPixelSize(R.dimen.found_public_route_view_spacing);
    }

    public RoutingAnswer getAnswer() {
        return answer;
    }

    public void setAnswer(RoutingAnswer answer) {
        this.answer = answer;
    }

    /**
     * A recycled view is accepted only if it carries all four child ids of this row layout.
     */
    @Override
    public boolean isSuitable(View thisView) {
        return thisView.findViewById(R.id.route_pathes) != null &&
                thisView.findViewById(R.id.route_duration) != null &&
                thisView.findViewById(R.id.arrow) != null &&
                thisView.findViewById(R.id.first_station_name) != null;
    }

    @Override
    public View inflate(LayoutInflater layoutInflater) {
        // Inflated without a parent and not attached; the list places it.
        return layoutInflater.inflate(R.layout.public_transport_adapter_element, null, false);
    }

    /**
     * Only adds to the route strip, so views from an earlier answer stay unless clear ran first.
     */
    @Override
    public void setup(View fromThisView) {
        FlowLayout routePaths = (FlowLayout)fromThisView.findViewById(R.id.route_pathes);
        fillRoutePaths(routePaths);

        TextView routeDuration = (TextView)fromThisView.findViewById(R.id.route_duration);
        routeDuration.setText(HumanizeToolkit.time(answer.getTimeInSec()));

        // With no paths, the station label is not set and keeps whatever text it already had.
        if (!answer.getPaths().isEmpty()) {
            // Requires the first path to be a walk ending at a station place; any other first path
            // makes this cast throw ClassCastException.
            RoutingAnswerWalkPath firstPart = (RoutingAnswerWalkPath)answer.getPaths().get(0);
            long stationPlaceId = firstPart.getToStationPlace();

            String stationName = DatabaseHelper.executeOne(new StationPlaceNameById(stationPlaceId));

            Context context = Mobile4geo.getAppContext();
            TextView firstStationName = (TextView)fromThisView.findViewById(R.id.first_station_name);
            // The text is the localised from label, a colon, a space and the station name.
            firstStationName.setText(String.format("%s: %s", context.getString(R.string.from),stationName));
        }
    }

    /**
     * Each recognised path adds its own views, then an arrow unless it is the last path, then a
     * spacing view; a path of any other class adds nothing. For walk, transport with two route
     * groups, walk, the strip gets human, arrow, spacing, two route views, arrow, spacing, human,
     * spacing.
     */
    private void fillRoutePaths(FlowLayout routePaths) {
        List<RoutingAnswerAbstractPath> paths = answer.getPaths();
        // The strip's context must be an Activity, because its layout inflater builds the
        // transport views.
        Activity activity = (Activity)routePaths.getContext();

        for (RoutingAnswerAbstractPath path : paths) {
            List<View> viewsPart = new ArrayList<>();

            if (path instanceof RoutingAnswerWalkPath) {
                createWalkPartRepresentation(activity, viewsPart);
            } else if (path instanceof RoutingAnswerTransportPath) {
                RoutingAnswerTransportPath pathAsTransport = (RoutingAnswerTransportPath)path;
                createTransportPartRepresentation(activity, pathAsTransport, viewsPart);
            } else if (path instanceof RoutingAnswerTransferPath) {
                createTransferPartRepresentation(activity, viewsPart);
            } else {
                continue;
            }

            for (View view : viewsPart) {
                routePaths.addView(view);
            }

            //Separator for not last part
            if (paths.indexOf(path) < paths.size() - 1) {
                View separator = createSeparator(activity);
                routePaths.addView(separator);
            }

            //Vertical spacing
            View verticalSpacing = createVerticalSpacing(activity);
            routePaths.addView(verticalSpacing);
        }
    }

    /**
     * Zero width, so it takes no horizontal room. Its height is the separator size plus
     * foundRouteViewSpacing, so 16 px and 8 px give 24 px; getDimension is truncated to int.
     */
    private View createVerticalSpacing(Context context) {
        View spacing = new View(context);

        int size = (int)context.getResources().getDimension(R.dimen.path_separator_size);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, size + foundRouteViewSpacing);
        spacing.setLayoutParams(layoutParams);

        return spacing;
    }

    private View createSeparator(Context context) {
        ImageView separator = new ImageView(context);
        separator.setImageResource(R.drawable.organization_title_arrow);

        // For example, a margin of 4 px and a size of 16 px give a 24 x 16 px view, wide enough
        // for the arrow plus a margin on each side.
        int margin = (int) context.getResources().getDimension(R.dimen.path_separator_margin);
        int size = (int) context.getResources().getDimension(R.dimen.path_separator_size);

        LinearLayout.LayoutParams separatorLayoutParams =
                new LinearLayout.LayoutParams(margin * 2 + size, size);
        separator.setLayoutParams(separatorLayoutParams);

        return separator;
    }

    /**
     * A walk part is one human icon, sized by separate width and height dimensions.
     */
    private void createWalkPartRepresentation(Context context, List<View> viewsPart) {
        ImageView walkLabel = new ImageView(context);
        walkLabel.setImageResource(R.drawable.human);
        int w = (int) context.getResources().getDimension(R.dimen.walk_image_width);
        int h = (int) context.getResources().getDimension(R.dimen.walk_image_height);
        LinearLayout.LayoutParams walkLabelLayoutParams =
                new LinearLayout.LayoutParams(w, h);
        walkLabel.setLayoutParams(walkLabelLayoutParams);

        viewsPart.add(walkLabel);
    }

    /**
     * A transfer part is one square transfer icon.
     */
    private void createTransferPartRepresentation(Context context, List<View> viewsPart) {
        ImageView transferLabel = new ImageView(context);
        transferLabel.setImageResource(R.drawable.transfer);
        int size = (int) context.getResources().getDimension(R.dimen.transfer_image_size);
        LinearLayout.LayoutParams transferLabelLayoutParams =
                new LinearLayout.LayoutParams(size, size);
        transferLabel.setLayoutParams(transferLabelLayoutParams);

        viewsPart.add(transferLabel);
    }

    /**
     * Adds one view per route group of the path. Both layouts used here must contain
     * transport_image and route_number_list.
     */
    private void createTransportPartRepresentation(Activity activity, RoutingAnswerTransportPath pathAsTransport, List<View> viewsPart) {
        List<RouteByType> routesByType = pathAsTransport.getRoutes();
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        for (RouteByType routeByType : routesByType) {
            String routeNames = getRouteNamesAsString(routeByType);
            int transportResourceId = transportTypeIndexToResource.get(routeByType.getType());

            View transportRouteView;

            // Only the group at position 0 gets the first-group layout; later groups use the plain
            // one.
            if (routesByType.indexOf(routeByType) == 0) {
                transportRouteView =
                        layoutInflater.inflate(R.layout.first_transport_route_path, null, false);
            } else {
                transportRouteView =
                        layoutInflater.inflate(R.layout.transport_route_path, null, false);
            }

            LinearLayout.LayoutParams transportRouteLayoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            transportRouteView.setLayoutParams(transportRouteLayoutParams);

            ImageView transportTypeIcon = (ImageView)transportRouteView.findViewById(R.id.transport_image);
            TextView routeList = (TextView)transportRouteView.findViewById(R.id.route_number_list);

            transportTypeIcon.setImageResource(transportResourceId);
            routeList.setText(routeNames);
            // Copied into a final local for the click listener. Only the group's first route id is
            // shown on the map, so the group needs at least one id.
            final long line = routeByType.getRoutes().get(0);
            transportRouteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOnMap(line);
                }
            });

            viewsPart.add(transportRouteView);
        }
    }

    /**
     * Shows the transport line on the map.
     */
    private static void showOnMap(long line) {
        // The network is read from the chosen town's folder on every tap. A line that is not found
        // leaves the map selection unchanged, and a read failure is only logged.
        try {
            TransportRoute route = TransportNetwork.read(Configuration.getChosenTownPublicTransportRouteFilesFolder())
                    .transportRoute(line);
            if (route != null) MapView.setSelection(new TransportRouteSelection(route));
        } catch (IOException e) {
            Log.e("4geo", "no public transport network: " + e);
        }
    }

    /**
     * Runs one RouteNameQuery per route id and joins the names with ", ", so names 12 and 45
     * become "12, 45".
     */
    private String getRouteNamesAsString(RouteByType routeByType) {
        List<String> routeNamesList = new ArrayList<>();

        for(long routeId : routeByType.getRoutes()) {
            String routeName = DatabaseHelper.executeOne(new RouteNameQuery(routeId));
            routeNamesList.add(routeName);
        }

        return StringUtils.join(routeNamesList, ROUTE_NUMBERS_SEPARATOR);
    }

    /**
     * Empties the three views that setup fills, so the row can take a different answer; the
     * duration and station texts become empty strings.
     */
    @Override
    public void clear(View thisView) {
        FlowLayout routePaths = (FlowLayout)thisView.findViewById(R.id.route_pathes);
        TextView routeDuration = (TextView)thisView.findViewById(R.id.route_duration);
        TextView firstStationName = (TextView)thisView.findViewById(R.id.first_station_name);

        routePaths.removeAllViews();
        routeDuration.setText("");
        firstStationName.setText("");
    }
}
