/*
 * Puts two tabs in a TearOff inside a frame and splits the second tab off through its popup menu.
 * The frame must then hold a split pane with the original tabs on the left and a new TearOff
 * holding the moved tab on the right. Removing the last tab from the left side must leave only
 * that right TearOff in the frame.
 */
package itec.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.junit.After;
import org.junit.Test;

public class TearOffTest {
	private final JFrame frame = new JFrame();

	@After
	public void close() {
		frame.dispose();
	}

	@Test
	public void splitOffTabTakesOverWhenTheOtherSideEmpties() throws Throwable {
		TearOff tabs = new TearOff();
		JPanel b = new JPanel();
		SortedTableTest.onEdt(() -> {
			tabs.addTab("a", new JPanel());
			tabs.addTab("b", b);
			frame.add(tabs);
			frame.setSize(400, 300);
			frame.setVisible(true);
			frame.validate();
			Rectangle r = tabs.getBoundsAt(1);
			// A press flagged as popup trigger on tab 1; item 1 of the menu built for it performs
			// the split.
			MouseEvent e = new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, 1, true);
			((JMenuItem) tabs.getMenu(e).getComponent(1)).doClick();
			JSplitPane split = (JSplitPane) frame.getContentPane().getComponent(0);
			assertSame(tabs, split.getLeftComponent());
			assertSame(b, ((TearOff) split.getRightComponent()).getTabComponent("b"));
			tabs.remove(0);
		});
		// A second event does the checks, so they see the frame only after the removing event has
		// finished.
		SortedTableTest.onEdt(() -> {
			assertEquals(1, frame.getContentPane().getComponentCount());
			assertTrue(frame.getContentPane().getComponent(0) instanceof TearOff);
			assertSame(b, ((TearOff) frame.getContentPane().getComponent(0)).getTabComponent("b"));
		});
	}
}
