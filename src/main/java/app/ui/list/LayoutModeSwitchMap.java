/*
 * Builds two lookup tables that turn a DragDropSwipeRecyclerView list orientation into a small
 * case number, so a switch can branch on a fixed int rather than on the enum's ordinal. The static
 * initializer fills both tables identically, and each is indexed by ordinal.
 */
package app.ui.list;

import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeRecyclerView;

/** Maps list orientations to switch case indices.
 */
public final class LayoutModeSwitchMap {
	/**
	 * Sized to the enum's constant count so every ordinal is a valid index; any orientation not
	 * assigned below reads 0.
	 */
	public static final int[] ORIENTATION_MAPPING = new int[DragDropSwipeRecyclerView.ListOrientation.values().length];
	public static final int[] SECOND_ORIENTATION_MAPPING;

	static {
		DragDropSwipeRecyclerView.ListOrientation verticalDragging = DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_VERTICAL_DRAGGING;
		// Numbers run from 1 to 6 in assignment order, so VERTICAL_LIST_WITH_VERTICAL_DRAGGING
		// gives ORIENTATION_MAPPING[its ordinal] == 1 whatever that ordinal is.
		ORIENTATION_MAPPING[verticalDragging.ordinal()] = 1;
		DragDropSwipeRecyclerView.ListOrientation verticalUnconstrained = DragDropSwipeRecyclerView.ListOrientation.VERTICAL_LIST_WITH_UNCONSTRAINED_DRAGGING;
		ORIENTATION_MAPPING[verticalUnconstrained.ordinal()] = 2;
		DragDropSwipeRecyclerView.ListOrientation horizontalUnconstrained = DragDropSwipeRecyclerView.ListOrientation.HORIZONTAL_LIST_WITH_UNCONSTRAINED_DRAGGING;
		ORIENTATION_MAPPING[horizontalUnconstrained.ordinal()] = 3;
		DragDropSwipeRecyclerView.ListOrientation horizontalDragging = DragDropSwipeRecyclerView.ListOrientation.HORIZONTAL_LIST_WITH_HORIZONTAL_DRAGGING;
		ORIENTATION_MAPPING[horizontalDragging.ordinal()] = 4;
		DragDropSwipeRecyclerView.ListOrientation gridHorizontalSwiping = DragDropSwipeRecyclerView.ListOrientation.GRID_LIST_WITH_HORIZONTAL_SWIPING;
		ORIENTATION_MAPPING[gridHorizontalSwiping.ordinal()] = 5;
		DragDropSwipeRecyclerView.ListOrientation gridVerticalSwiping = DragDropSwipeRecyclerView.ListOrientation.GRID_LIST_WITH_VERTICAL_SWIPING;
		ORIENTATION_MAPPING[gridVerticalSwiping.ordinal()] = 6;
		// Reuses the same local enum references, so the second table maps each orientation to the
		// same case number as the first.
		SECOND_ORIENTATION_MAPPING = new int[DragDropSwipeRecyclerView.ListOrientation.values().length];
		SECOND_ORIENTATION_MAPPING[verticalDragging.ordinal()] = 1;
		SECOND_ORIENTATION_MAPPING[verticalUnconstrained.ordinal()] = 2;
		SECOND_ORIENTATION_MAPPING[horizontalUnconstrained.ordinal()] = 3;
		SECOND_ORIENTATION_MAPPING[horizontalDragging.ordinal()] = 4;
		SECOND_ORIENTATION_MAPPING[gridHorizontalSwiping.ordinal()] = 5;
		SECOND_ORIENTATION_MAPPING[gridVerticalSwiping.ordinal()] = 6;
	}
}
