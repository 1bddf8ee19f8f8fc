/*
 * Tabs that can save themselves into a session and that make their tear-offs and splits of the
 * savable kinds. TearOffElement keeps parallel lists of titles and tab elements, built only from
 * tabs whose panel is an Element.Provider. allocate rebuilds the tabs in that order, and layout
 * then walks them side by side with the live components.
 */
package com.torriza.serviceframework;

import com.torriza.serviceframework.sessions.Element;

import itec.swing.TearOff;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's tabs: torn-off and split-off tabs get the same kind, and the tabs are saved in
 * sessions.
 */
public class BlueTearOff extends TearOff implements Element.Provider<BlueTearOff> {
	public BlueTearOff() {
	}

	/**
	 * Returning a BlueTearOff here, and a BlueSplit below, keeps everything made through these
	 * factories savable.
	 */
	@Override
	public TearOff create() {
		return new BlueTearOff();
	}

	@Override
	public TearOff.TOSplit createSplit(int orientation, Component first, Component second) {
		return new BlueSplit(orientation, first, second);
	}

	public Element<BlueTearOff> getElement() {
		return new TearOffElement(this);
	}

	/**
	 * Saved tabs: the class of the tear-off, the title and element of each tab whose panel can be
	 * saved, and which of them was selected.
	 */
	public static class TearOffElement implements Element<BlueTearOff> {
		private Class<? extends BlueTearOff> tearOffClass = BlueTearOff.class;

		private List<String> titles = new ArrayList<String>();

		private List<Element<?>> tabs = new ArrayList<Element<?>>();

		/**
		 * An index into the saved tabs, not the live ones. It is -1 when nothing was selected or
		 * the selected tab could not be saved.
		 */
		private int selected = -1;

		public TearOffElement() {
		}

		public TearOffElement(BlueTearOff tearOff) {
			tearOffClass = tearOff.getClass();
			for (int i = 0; i < tearOff.getTabCount(); i++) {
				Component c = tearOff.getComponentAt(i);
				if (c instanceof Element.Provider) {
					// Read before the tab is added, so it is the saved index. With tabs A, B and
					// C, where only B cannot be saved and C is selected, selected becomes 1.
					if (i == tearOff.getSelectedIndex())
						selected = tabs.size();
					titles.add(tearOff.getTitleAt(i));
					tabs.add(((Element.Provider<?>) c).getElement());
				}
			}
		}

		/**
		 * Each panel is named after its tab, as new panels are.
		 */
		public BlueTearOff allocate() {
			BlueTearOff tearOff = Element.create(tearOffClass);
			for (int i = 0; i < tabs.size(); i++) {
				Component panel = (Component) tabs.get(i).allocate();
				panel.setName(titles.get(i));
				tearOff.addTab(titles.get(i), panel);
			}
			if (selected >= 0 && selected < tearOff.getTabCount())
				tearOff.setSelectedIndex(selected);
			return tearOff;
		}

		@SuppressWarnings("unchecked")
		public void layout(BlueTearOff tearOff) {
			// Stops at the shorter of the saved and live tab lists and pairs tabs by position.
			for (int i = 0; i < tabs.size() && i < tearOff.getTabCount(); i++)
				((Element<Component>) tabs.get(i)).layout(tearOff.getComponentAt(i));
		}

		public Class<? extends BlueTearOff> getTearOffClass() {
			return tearOffClass;
		}

		public void setTearOffClass(Class<? extends BlueTearOff> tearOffClass) {
			this.tearOffClass = tearOffClass;
		}

		public List<String> getTitles() {
			return titles;
		}

		public void setTitles(List<String> titles) {
			this.titles = titles;
		}

		public List<Element<?>> getTabs() {
			return tabs;
		}

		public void setTabs(List<Element<?>> tabs) {
			this.tabs = tabs;
		}

		public int getSelected() {
			return selected;
		}

		public void setSelected(int selected) {
			this.selected = selected;
		}
	}
}
