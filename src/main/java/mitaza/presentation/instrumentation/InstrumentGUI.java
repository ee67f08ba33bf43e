package mitaza.presentation.instrumentation;

import java.awt.event.ActionEvent;
import java.lang.instrument.UnmodifiableClassException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import mitaza.instrumentation.Instrumenter;

/**
 * Window that names a class whose method calls are timed from then on.
 */
public class InstrumentGUI {
	private static final InstrumentGUI instance = new InstrumentGUI();
	private JFrame frame;
	private JTextField className;
	private JLabel info;

	public static InstrumentGUI getInstance() {
		return instance;
	}

	/**
	 * Creates the window on the first call and shows it. Call it from the event-dispatching thread.
	 */
	public void show() {
		if (frame == null) {
			AbstractAction instrumentAction = new AbstractAction("Instrument") {
				@Override
				public void actionPerformed(ActionEvent e) {
					String name = className.getText();
					try {
						Instrumenter.instrument(name);
						info.setText("Instrumented " + name);
					} catch (ClassNotFoundException ex) {
						info.setText("Class not found: " + name);
					} catch (UnmodifiableClassException ex) {
						ex.printStackTrace();
					}
					frame.pack();
				}

			};
			className = new JTextField(30);
			info = new JLabel("");
			JPanel panel = new JPanel();
			panel.add(className);
			panel.add(new JButton(instrumentAction));
			panel.add(info);
			frame = new JFrame("Instrument");
			frame.add(panel);
			frame.pack();
		}
		frame.setVisible(true);
	}
}
