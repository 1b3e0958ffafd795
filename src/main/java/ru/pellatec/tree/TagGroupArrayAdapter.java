/*
 * Binds tree elements to list rows built from one shared layout, styling each row as a composite
 * or a leaf depending on whether getChildren returns null. Composite rows get a bold title, a line
 * listing their children's names, and a left-aligned icon indented by nesting level. Leaf rows
 * hide that line, put the icon on the right and shift the text instead. The icon width used for
 * both indents is measured once from the first row shown, then cached, and the measurement needs
 * an Activity context.
 */
package ru.pellatec.tree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.pellatec.R;
import ru.pellatec.system.Scaler;

public class TagGroupArrayAdapter extends ArrayAdapter<TreeElement> {

	private final static String TREE_ELEMENT_CHILDREN_SEPARATOR = ", ";

	private Integer imageWidth;

	private Bitmap treeElementCollapsed;
	private Bitmap treeElementExpanded;

	/**
	 * Field initializers run after super(...), so getContext() already returns the constructor's
	 * context here.
	 */
	private final float scale = Scaler.getScale(getContext());

	private LayoutInflater inflater;

	private final static int VIEW_PADDING_LEAF = 13;
	private final static int VIEW_PADDING_COMPOSITE = 8;
	private final static int VIEW_PADDING_VERTICAL = 2;

	public TagGroupArrayAdapter(Context context, int textViewResourceId, List<TreeElement> objects) {
		super(context, textViewResourceId, objects);
		treeElementCollapsed = BitmapFactory.decodeResource(context.getResources(), R.drawable.tree_element_collapsed);
		treeElementExpanded = BitmapFactory.decodeResource(context.getResources(), R.drawable.tree_element_expanded);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TreeElement item = getItem(position);
		View view;
		// A recycled row may have been styled as the other kind, so both branches below reset
		// every rule, margin, padding, typeface and visibility they rely on.
		if (convertView == null) {
			view = inflater.inflate(R.layout.group_title, null);
		} else {
			view = convertView;
		}
		ImageView icon_holder = (ImageView) view.findViewById(R.id.extension_icon);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.tags_layout);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
		RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) icon_holder.getLayoutParams();

		TextView tag = (TextView) view.findViewById(R.id.tag);
		tag.setText(item.toString());
		TextView subtags = (TextView) view.findViewById(R.id.subtags);

		List<TreeElement> children = item.getChildren();

		if (children != null) {
			// Composite tree element;
			if (item.isOpen())
				icon_holder.setImageBitmap(treeElementCollapsed);
			else
				icon_holder.setImageBitmap(treeElementExpanded);

			// Measured once, from the first row shown (composite or leaf), and then cached.
			if (imageWidth == null)
				initializeImageWidth(icon_holder);

			// Generate subtags line
			subtags.setText(generateSubtagsString(children));
			// Indent the icon according to the nesting level
			if (item.getLevelOfNesting() > 1) {
				// Example: with a 40 px icon, level 3 gives 40 * 3 / 2. = 60. Levels 1 and below
				// get no indent.
				iconParams.leftMargin = (int) (imageWidth * item.getLevelOfNesting() / 2.);
			} else
				iconParams.leftMargin = 0;
			// A verb value of 0 clears a rule, so this undoes a leaf row's LEFT_OF before
			// anchoring the text to the right of the icon.
			layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.extension_icon);
			layoutParams.leftMargin = 0;
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tag.setTypeface(null, Typeface.BOLD);
			tag.setPadding(VIEW_PADDING_COMPOSITE, VIEW_PADDING_VERTICAL, VIEW_PADDING_COMPOSITE, VIEW_PADDING_VERTICAL);
			subtags.setPadding(VIEW_PADDING_COMPOSITE, 0, VIEW_PADDING_COMPOSITE, VIEW_PADDING_COMPOSITE);
			subtags.setVisibility(View.VISIBLE);
		} else {
			// Leaf tree element - last child of composite element, which is
			// tag-subtag pair
			icon_holder.setImageBitmap(treeElementExpanded);
			if (imageWidth == null)
				initializeImageWidth(icon_holder);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
			layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.extension_icon);
			// Example: a 40 px icon at level 2 gives 40 + 40 * 2 / 2. = 80 px of left margin.
			layoutParams.leftMargin = (int) (imageWidth + imageWidth * item.getLevelOfNesting() / 2.);

			iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			// Only the leaf's vertical padding is multiplied by scale. The composite paddings
			// above are used as raw pixel values.
			tag.setPadding(tag.getPaddingLeft(), (int) (VIEW_PADDING_LEAF * scale), tag.getPaddingRight(),
					(int) (VIEW_PADDING_LEAF * scale));
			tag.setTypeface(null, Typeface.NORMAL);
			subtags.setVisibility(View.GONE);
		}
		return view;
	}

	private void initializeImageWidth(ImageView icon_holder) {
		// Throws ClassCastException if the adapter was built with a context that is not an
		// Activity.
		Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		// The display width and height are passed as the measure specs, and the resulting measured
		// width becomes the cached imageWidth.
		icon_holder.measure(display.getWidth(), display.getHeight());
		imageWidth = icon_holder.getMeasuredWidth();
	}

	private String generateSubtagsString(List<TreeElement> children) {
		if (!children.isEmpty()) {
			StringBuilder subtags = new StringBuilder();
			for (TreeElement child : children) {
				subtags.append(child.toString()).append(TREE_ELEMENT_CHILDREN_SEPARATOR);
			}
			// Every name is followed by the separator, so the last one is trimmed: children x and
			// y build "x, y, " and end as "x, y".
			subtags.setLength(subtags.length() - TREE_ELEMENT_CHILDREN_SEPARATOR.length());
			return subtags.toString();
		}
		return "";
	}
}
