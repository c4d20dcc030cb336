/*
 * Runs JavaApplication1.main on the Swing event thread, then finds a showing login frame among all
 * frames. It checks the frame's title and close operation and that a user name field, a password
 * field and a Login button are present and showing. The test is skipped when headless.
 */
package javaapplication1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** Starts JavaApplication1 on the event thread and checks that the login frame it shows is on screen (needs a display, e.g. Xvfb). */
public class LoginFrameTest {

	/**
	 * Depth-first search that returns the first component of the type, or null if there is none.
	 */
	private static <T extends Component> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void mainShowsTheLoginFrame() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> JavaApplication1.main(new String[0]));
		final login[] shown = new login[1];
		// Frames are read on the event thread after the work main queued there has run.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) if (f instanceof login && f.isShowing()) shown[0] = (login) f;
		});
		login frame = shown[0];
		assertNotNull("a login frame is showing", frame);
		try {
			assertEquals("Login", frame.getTitle());
			assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
			JPasswordField password = find(frame.getContentPane(), JPasswordField.class);
			assertNotNull("password field", password);
			JTextField user = find(frame.getContentPane(), JTextField.class);
			// JPasswordField extends JTextField, so the first JTextField found must not be the
			// password field.
			assertTrue("user name field", user != null && !(user instanceof JPasswordField));
			JButton button = find(frame.getContentPane(), JButton.class);
			assertNotNull("login button", button);
			assertEquals("Login", button.getText());
			assertTrue(user.isShowing() && password.isShowing() && button.isShowing());
		} finally {
			// The frame is disposed on the event thread even when an assertion fails.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
