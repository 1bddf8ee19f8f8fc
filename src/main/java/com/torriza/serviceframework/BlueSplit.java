/*
 * A tab split that can save itself. getElement captures a SplitElement holding the orientation,
 * the divider as a fraction and the elements of whichever sides can be saved, which nests splits
 * and tear-offs into one tree. Restoring takes two steps: allocate rebuilds the split and its
 * sides, then layout, once the split is in the window, places the divider and recurses into the
 * sides.
 */
package com.torriza.serviceframework;

import com.torriza.serviceframework.sessions.Element;

import itec.swing.TearOff;

import java.awt.Component;

/**
 * The split of the main window that holds the tabs, saved in sessions with its two sides.
 */
public class BlueSplit extends TearOff.TOSplit implements Element.Provider<BlueSplit> {
	/** A side-by-side split with nothing in it yet. */
	public BlueSplit() {
		this(HORIZONTAL_SPLIT, null, null);
	}

	public BlueSplit(int orientation, Component first, Component second) {
		super(orientation, first, second);
	}

	public Element<BlueSplit> getElement() {
		return new SplitElement(this);
	}

	/**
	 * A saved split: its class, orientation, divider place as a fraction and the elements of both
	 * sides. A side that cannot be saved comes back empty.
	 */
	public static class SplitElement implements Element<BlueSplit> {
		private Class<? extends BlueSplit> splitClass = BlueSplit.class;

		private int orientation = HORIZONTAL_SPLIT;

		/**
		 * A fraction of the split's size, kept within 0 to 1. It stays 0.5 when the split had no
		 * size yet.
		 */
		private double divider = 0.5;

		private Element<?> left;

		private Element<?> right;

		public SplitElement() {
		}

		public SplitElement(BlueSplit split) {
			splitClass = split.getClass();
			orientation = split.getOrientation();
			// The divider moves along the width for a side-by-side split and along the height
			// otherwise. A split 800 wide with its divider at 200 saves 0.25.
			int size = orientation == HORIZONTAL_SPLIT ? split.getWidth() : split.getHeight();
			if (size > 0)
				divider = Math.min(1.0, Math.max(0.0, (double) split.getDividerLocation() / size));
			left = elementOf(split.getLeftComponent());
			right = elementOf(split.getRightComponent());
		}

		private static Element<?> elementOf(Component c) {
			return c instanceof Element.Provider ? ((Element.Provider<?>) c).getElement() : null;
		}

		public BlueSplit allocate() {
			BlueSplit split = Element.create(splitClass);
			split.setOrientation(orientation);
			split.setLeftComponent(left == null ? null : (Component) left.allocate());
			split.setRightComponent(right == null ? null : (Component) right.allocate());
			return split;
		}

		/**
		 * Places the divider when both sides are there, then lays out the sides.
		 */
		@SuppressWarnings("unchecked")
		public void layout(BlueSplit split) {
			if (split.getLeftComponent() != null && split.getRightComponent() != null)
				split.setDividerLocation(divider);
			if (left != null)
				((Element<Component>) left).layout(split.getLeftComponent());
			if (right != null)
				((Element<Component>) right).layout(split.getRightComponent());
		}

		/**
		 * These getters and setters let XMLEncoder write each field and XMLDecoder restore it. A
		 * field equal to its default is left out of the XML and comes back as that default.
		 */
		public Class<? extends BlueSplit> getSplitClass() {
			return splitClass;
		}

		public void setSplitClass(Class<? extends BlueSplit> splitClass) {
			this.splitClass = splitClass;
		}

		public int getOrientation() {
			return orientation;
		}

		public void setOrientation(int orientation) {
			this.orientation = orientation;
		}

		public double getDivider() {
			return divider;
		}

		public void setDivider(double divider) {
			this.divider = divider;
		}

		public Element<?> getLeft() {
			return left;
		}

		public void setLeft(Element<?> left) {
			this.left = left;
		}

		public Element<?> getRight() {
			return right;
		}

		public void setRight(Element<?> right) {
			this.right = right;
		}
	}
}
