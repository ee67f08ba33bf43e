/*
 * Attaches the agent to the running JVM, calls premain, and drives the windows it opens by
 * clicking buttons found by class and text and reading labels. Every test shares one main window,
 * one GraphArea and the CallModel singleton, so tests clear the model or set the graph's window
 * before they check anything. The frame and find helpers locate components, flushEvents waits for
 * queued Swing work, and hoverTopRow reads the element shown for the graph's top row.
 */
package mitaza.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mitaza.presentation.overview.impl.GraphArea;
import mitaza.presentation.overview.impl.GraphElement;

/**
 * Starts the agent as -javaagent does and drives its windows as a user would.
 */
public class InstrumenterTest {
	/**
	 * Looked up once in start and shared by every test, so a window range set in one test carries
	 * over to the next.
	 */
	private static Container main;
	private static GraphArea graph;

	/**
	 * A class to instrument through the window.
	 */
	public static class Sleeper {
		public void work() throws InterruptedException {
			// The sleep gives each instrumented call a duration of at least 20 ms.
			Thread.sleep(20);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// ByteBuddyAgent.install returns this JVM's Instrumentation, so premain registers the
		// transformer and opens the main window.
		Instrumenter.premain(null, ByteBuddyAgent.install());
		main = frame("Performance Monster");
		graph = find(main, GraphArea.class, null);
	}

	@Test
	void updateShowsRecordedCallsLiveUntilFrozen() throws Exception {
		CallModel.getInstance().clear();
		long now = System.currentTimeMillis();
		CallModel.record("Demo.first", now - 50);
		AbstractButton update = find(main, JToggleButton.class, "Update");
		update.doClick();
		// Polls for up to 5 s until the graph's window starts at the recorded call's beginning,
		// which shows that updates are running.
		while (graph.getBeginning() != now - 50) {
			assertTrue(System.currentTimeMillis() < now + 5000, "no update within 5s");
			Thread.sleep(50);
		}
		assertTrue(graph.getEnd() >= now);
		assertEquals("Demo.first", hoverTopRow());

		// The second click turns updating off. flushEvents makes sure that is handled before the
		// next call is recorded, so after 1.5 s the top row must still show the first call.
		update.doClick();
		flushEvents();
		CallModel.record("Demo.second", System.currentTimeMillis());
		Thread.sleep(1500);
		assertEquals("Demo.first", hoverTopRow());
	}

	@Test
	void instrumentTimesEveryCallOfTheNamedClass() throws Exception {
		// The main window's Instrument button opens the Instrument window, which frame then finds
		// by its title.
		find(main, JButton.class, "Instrument").doClick();
		Container window = frame("Instrument");
		find(window, JTextField.class, null).setText(Sleeper.class.getName());
		find(window, JButton.class, "Instrument").doClick();
		assertEquals("Instrumented " + Sleeper.class.getName(), find(window, JLabel.class, null).getText());
		// Cleared after instrumenting so that exactly the two work calls below are counted.
		CallModel.getInstance().clear();
		new Sleeper().work();
		new Sleeper().work();
		int calls = 0;
		for (GraphElement call : CallModel.getInstance().getUpdatedList()) {
			if (call.getDescription().equals(Sleeper.class.getName() + ".work")) {
				assertTrue(call.getEnd() - call.getBeginning() >= 20);
				calls++;
			}
		}
		assertEquals(2, calls);

		// An unknown name takes the ClassNotFoundException path and sets the label.
		find(window, JTextField.class, null).setText("no.such.Class");
		find(window, JButton.class, "Instrument").doClick();
		assertEquals("Class not found: no.such.Class", find(window, JLabel.class, null).getText());
	}

	@Test
	void zoomOutTriplesTheWindow() {
		graph.setBeginning(0);
		graph.setEnd(300);
		// Zooming out from 0..300 triples the 300 ms width around the centre at 150, giving
		// -150..450.
		find(main, JButton.class, "Zoom out").doClick();
		assertEquals(-150, graph.getBeginning());
		assertEquals(450, graph.getEnd());
	}

	@Test
	void clearEmptiesTheModelAndTheGraph() throws Exception {
		CallModel.record("Demo.cleared", 0);
		graph.setGraphElements(CallModel.getInstance().getUpdatedList());
		graph.setBeginning(0);
		graph.setEnd(300);
		find(main, JButton.class, "Clear").doClick();
		assertTrue(CallModel.getInstance().getUpdatedList().isEmpty());
		// After Clear no element is under the top row, so the label's element part reads "null".
		assertEquals("null", hoverTopRow());
	}

	/**
	 * Hovers over the graph's top row and returns the element that the info label names.
	 */
	private static String hoverTopRow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The arguments are x=1, y=0 and clickCount 0, which is the graph's top-left
				// corner. invokeAndWait ensures the label has been updated before it is read.
				graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_MOVED, 0, 0, 1, 0, 0, false));
			}
		});
		String text = find(main, JLabel.class, null).getText();
		assertTrue(text.startsWith("Position "), text);
		// The label has the form "Position ... ms: <element>". Adding 4 skips the "ms: "
		// separator.
		return text.substring(text.indexOf("ms: ") + 4);
	}

	/**
	 * Waits until the event-dispatching thread has handled everything queued so far.
	 */
	private static void flushEvents() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private static Container frame(String title) throws Exception {
		// Flushing first lets windows opened by queued events appear in Frame.getFrames.
		flushEvents();
		for (Frame frame : Frame.getFrames()) {
			if (frame.getTitle().equals(title)) {
				return ((JFrame) frame).getContentPane();
			}
		}
		throw new AssertionError("no window " + title);
	}

	/**
	 * Finds the first component of exactly this class, with this text where one is given.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			// Only an exact class match counts, so subclasses are skipped. The cast to
			// AbstractButton happens only when text is given, so lookups by text suit buttons
			// only.
			if (component.getClass() == type && (text == null || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			// Searches nested containers depth-first and returns the first match in component
			// order.
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Callers use the result without checking, so a missing component fails the test with a
		// NullPointerException.
		return null;
	}
}
