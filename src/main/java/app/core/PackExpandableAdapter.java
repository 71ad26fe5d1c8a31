/*
 * Adapts a list of LessonPack groups to an ExpandableListView. Groups use the platform's one-line
 * row and show the group name; children use the two-line row and show a PackItem's name and label.
 * Counts, items and ids are read from the list on every call, so changes to it appear once the
 * list view is notified. Row ids are the model's id fields, not positions.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each LessonPack as a group and its packs as children, with the pack name and its label.
 */
public class PackExpandableAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final ExpandableListView listView;
    /**
     * The caller's own list, held by reference and read on each call.
     */
    private final List<LessonPack> groups;

    public PackExpandableAdapter(Context context, ExpandableListView listView, List<LessonPack> groups) {
        this.context = context;
        this.listView = listView;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() { return groups.size(); }

    @Override
    public int getChildrenCount(int groupPosition) { return groups.get(groupPosition).items.size(); }

    @Override
    public LessonPack getGroup(int groupPosition) { return groups.get(groupPosition); }

    @Override
    public LessonPack.PackItem getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) { return groups.get(groupPosition).id; }

    /**
     * Child ids are PackItem ids, so click listeners receive the pack's id rather than its
     * position.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) { return getChild(groupPosition, childPosition).id; }

    /**
     * Tells the list that ids follow their items across data changes. This holds only while group
     * ids are distinct, and child ids within each group are distinct.
     */
    @Override
    public boolean hasStableIds() { return true; }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. A new row is inflated against listView without
        // being attached, so its layout params come from the list while the list adds the row
        // itself.
        View row = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_expandable_list_item_1, listView, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).name);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled child rows are always two-line rows here, so the text1 and text2 lookups below
        // find their views.
        View row = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_expandable_list_item_2, listView, false);
        LessonPack.PackItem item = getChild(groupPosition, childPosition);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.label);
        return row;
    }
}
