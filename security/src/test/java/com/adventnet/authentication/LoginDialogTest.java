/*
 * Drives the login dialog that the test expects PAM.authenticate with only a service name to open.
 * The blocking login runs on a single-thread executor while the test thread finds and fills the
 * dialog. await polls the open windows and find walks their component trees; loginThroughDialog
 * starts the login, types the name and password on the Swing event thread, presses OK and returns
 * the pending result. The test is skipped on a headless machine.
 */
package com.adventnet.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.adventnet.authentication.client.java.LoginDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.login.FailedLoginException;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** Interactive login with the default login dialog, filled and confirmed on a display. */
public class LoginDialogTest {
  /**
   * One worker runs the blocking logins, so the test thread stays free; the test's two logins run
   * on it one after the other.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /** Waits for a visible window holding a component of the type, and returns that component. */
  private static <T> T await(Class<?> windowType, Class<T> type) throws Exception {
    // 200 rounds of 50 ms allow about ten seconds before the wait fails.
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        // Windows that are no longer showing are skipped, so only a dialog that is currently open
        // is searched.
        T found = w.isShowing() && windowType.isInstance(w) ? find(w, type, null) : null;
        if (found != null) {
          return found;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no window with " + type.getSimpleName());
  }

  private static <T> T find(Container c, Class<T> type, String text) {
    for (Component child : c.getComponents()) {
      // A JPasswordField is also a JTextField, so it is excluded when a plain text field is
      // wanted. When text is given, the child is cast to AbstractButton, so matching by text works
      // for buttons only.
      if (type.isInstance(child) && !(type == JTextField.class && child instanceof JPasswordField)
          && (text == null || text.equals(((AbstractButton)child).getText()))) {
        return type.cast(child);
      }
      // The search is depth first, so the first match in component order wins.
      T found = child instanceof Container ? find((Container)child, type, text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private Future<Long> loginThroughDialog(String login, String password) throws Exception {
    // The login is submitted before the dialog is awaited because it does not return until the
    // dialog is answered.
    Future<Long> result = executor.submit(() -> PAM.authenticate("System"));
    JTextField name = await(LoginDialog.class, JTextField.class);
    // Swing components are changed on the event thread, and invokeAndWait ensures the click has
    // happened before the future is returned.
    SwingUtilities.invokeAndWait(() -> {
      name.setText(login);
      find(name.getRootPane(), JPasswordField.class, null).setText(password);
      find(name.getRootPane(), AbstractButton.class, "OK").doClick();
    });
    return result;
  }

  @Test
  public void dialogLoginSucceedsAndShowsTheRefusalOfAWrongPassword() throws Exception {
    Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
    // The account belongs to System, the service that loginThroughDialog logs into.
    DB.account("dialog", "secret", "System");

    long id = loginThroughDialog("dialog", "secret").get();
    assertEquals("dialog", PAM.getInstance(id).getCredential().getLoginName());
    assertEquals(id, PAM.getInstance(id).getCredential().getSessionId());
    PAM.close(id);

    Future<Long> refused = loginThroughDialog("dialog", "wrong");
    // The refusal appears as a JOptionPane in a window of any type, not in the login dialog.
    JOptionPane message = await(Window.class, JOptionPane.class);
    assertEquals("Invalid Login Name or Password. Access denied !", message.getMessage());
    // Dismissing the message lets the blocked login finish with its exception.
    SwingUtilities.invokeAndWait(() -> find(message, AbstractButton.class, "OK").doClick());
    try {
      refused.get();
      fail();
    } catch (ExecutionException e) {
      // The executor wraps the login's exception. Its cause carries a message of its own, which
      // differs from the text that the dialog shows.
      assertEquals(FailedLoginException.class, e.getCause().getClass());
      assertEquals("Invalid Password", e.getCause().getMessage());
    }
  }
}
