/*
 * Switches the activity's info card to its selection part, then adds one black, padded text row
 * per organization id to the card's tail, in list order. Each organization is read from the
 * database by its id; a null result is skipped, so it gets no row. A tap on a row opens that
 * organization through MapActivity.
 */
package ru.pellatec.impl.mapobjectinfocard.displayers;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import ru.pellatec.R;
import ru.pellatec.impl.database.DatabaseHelper;
import ru.pellatec.impl.database.Organization;
import ru.pellatec.impl.mapobjectinfocard.MapObjectInfoCard;
import ru.pellatec.impl.queries.OrganizationByIdQuery;
import ru.pellatec.mapactivity.MapActivity;

/**
 * Lists organizations in the tail of the info card; a tap opens the organization.
 */
public class CommonTailSelectionDisplayer implements SelectionTailDisplayer {

	private static final int PADDING = 16;

	private final List<Long> organizationIds;
	private final Activity activity;

	public CommonTailSelectionDisplayer(List<Long> organizationIds, Activity activity) {
		this.organizationIds = organizationIds;
		this.activity = activity;
	}

	@Override
	public void display() {
		// The card is shown on its selection part first; this method then only adds rows and does
		// not clear the tail beforehand.
		InfoCardSelector.selectView(InfoCardSelector.Selection, activity);
		MapObjectInfoCard card = (MapObjectInfoCard) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.info_card_fragment);
		for (final Long id : organizationIds) {
			// OrganizationByIdQuery takes its id as a string, hence the conversion.
			Organization organization = DatabaseHelper.executeOne(new OrganizationByIdQuery(String.valueOf(id)));
			if (organization == null) continue;
			TextView row = new TextView(activity);
			row.setText(organization.getName());
			row.setTextColor(Color.BLACK);
			row.setPadding(PADDING, PADDING, PADDING, PADDING);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The loop variable is final, so each row's listener keeps its own id.
					MapActivity.openOrganization(id, activity);
				}
			});
			card.getTail().addView(row);
		}
	}
}
