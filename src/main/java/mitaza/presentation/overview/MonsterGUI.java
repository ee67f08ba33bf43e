/*
 * Builds a Swing window that draws timed elements from a Model as bars on a timeline, with a row
 * of controls underneath. The main method builds it on the event thread with the CallModel
 * instance, shows it, and then starts a one-second timer that calls update whenever the Update
 * toggle is selected. The graph, info and toggle fields are only set in createAndShowGUI. That
 * method must therefore run before update or isFrozen, and the button actions only reach those
 * fields once the user clicks them.
 */
package mitaza.presentation.overview;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import mitaza.instrumentation.CallModel;
import mitaza.presentation.instrumentation.InstrumentGUI;
import mitaza.presentation.overview.impl.DescriptionListener;
import mitaza.presentation.overview.impl.GraphArea;
import mitaza.presentation.overview.impl.GraphElement;
import mitaza.presentation.overview.impl.HoverListener;
import mitaza.presentation.overview.impl.Model;

public class MonsterGUI {
	private JToggleButton zoomMode;
	private JToggleButton updateMode;
	private GraphArea graph;
	private JLabel info;
	/**
	 * Supplies the elements each update reads, and is emptied by the Clear button.
	 */
	private final Model model;


	public static void main(String[] args) {
		// Schedule a job for the event-dispatching thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final MonsterGUI monsterGUI = new MonsterGUI(CallModel.getInstance());
				monsterGUI.createAndShowGUI();
				// Pulls the model into the graph each second while the Update toggle is on.
				new Timer(1000, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The timer starts only after createAndShowGUI has set updateMode, which
						// this check reads.
						if (!monsterGUI.isFrozen()) {
							monsterGUI.update();
						}
					}
				}).start();
			}
		});
	}

	public MonsterGUI(Model model) {
		this.model = model;
	}

	/**
	 * Create the GUI and show it. For thread safety, this method should be
	 * invoked from the event-dispatching thread.
	 */
	public void createAndShowGUI() {
		// A failure to set the look and feel is only printed; the window is still built with the
		// default one.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		JFrame frame = new JFrame("Performance Monster");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		AbstractAction zoomOutAction = new AbstractAction("Zoom out") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Doubles the window's width about its centre: with a window of 100..400 (width
				// 300), each end moves out by 150 to give -50..550.
				long beginning = graph.getBeginning();
				long end = graph.getEnd();
				long width = end - beginning;
				graph.setBeginning(beginning - width / 2);
				graph.setEnd(end + width / 2);
				graph.repaint();
			}

		};
		AbstractAction zoomModeAction = new AbstractAction("Zoom mode") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When this is on, drags on the graph select a time band instead of reporting
				// hovers.
				graph.setZoomMode(zoomMode.isSelected());
			}

		};
		AbstractAction alignAction = new AbstractAction("Align") {
			@Override
			public void actionPerformed(ActionEvent e) {
				graph.align();
			}

		};
		// The action itself is empty; the toggle's selected state is what the timer reads through
		// isFrozen.
		AbstractAction updateAction = new AbstractAction("Update") {
			@Override
			public void actionPerformed(ActionEvent e) {
			}

		};
		AbstractAction clearAction = new AbstractAction("Clear") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Both the model and the graph's list are emptied, so the next paint shows no
				// bars; the time window itself is left as it was.
				model.clear();
				graph.setGraphElements(new ArrayList<GraphElement>());
				graph.repaint();
			}

		};
		AbstractAction instrumentAction = new AbstractAction("Instrument") {
			@Override
			public void actionPerformed(ActionEvent e) {
				InstrumentGUI.getInstance().show();
			}

		};
		JButton zoomOut = new JButton(zoomOutAction);
		zoomMode = new JToggleButton(zoomModeAction);
		JButton alignButton = new JButton(alignAction);
		updateMode = new JToggleButton(updateAction);
		JButton clearButton = new JButton(clearAction);
		JButton instrumentationButton = new JButton(instrumentAction);

		info = new JLabel("");
		graph = new GraphArea();

		// This starting window of 0..300 holds until the first update or Align.
		graph.setBeginning(0);
		graph.setEnd(300);
		graph.addDescriptionListener(new DescriptionListener() {
			@Override
			public void showDescription(GraphElement graphElement) {
				// The clicked element's long text goes to standard output.
				System.out.println(graphElement.getLongDescription());
			}
		});
		graph.addHoverListener(new HoverListener() {
			@Override
			public void mouseHovered(long position, GraphElement element) {
				// The position is shown in milliseconds from the window's start; when no elements
				// are shown the element is null and prints as "null".
				info.setText("Position " + (position - graph.getBeginning()) + "ms: " + element);
			}
		});

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		JPanel controlPanel = new JPanel();

		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.LINE_AXIS));
		controlPanel.add(zoomOut);
		controlPanel.add(zoomMode);
		controlPanel.add(alignButton);
		controlPanel.add(updateMode);
		controlPanel.add(clearButton);
		controlPanel.add(instrumentationButton);
		controlPanel.add(info);

		mainPanel.add(controlPanel, BorderLayout.SOUTH);
		mainPanel.add(graph, BorderLayout.CENTER);
		frame.add(mainPanel);

		// Display the window.
		frame.pack();
		frame.setVisible(true);
	}

	public void update() {
		// Align fits the window to the new elements, and the following setEnd stretches it to the
		// current time. Elements at 1000..1200 and 1100..1500, with the time now 2000, give a
		// window of 1000..2000. The first setEnd only matters when the list is empty, because
		// align then leaves the window as it is.
		graph.setGraphElements(model.getUpdatedList());
		graph.setEnd(System.currentTimeMillis());
		graph.align();
		graph.setEnd(System.currentTimeMillis());
	}

	public boolean isFrozen() {
		// The toggle starts unselected, so nothing is polled until the user turns Update on.
		return !updateMode.isSelected();
	}

}
