package com.adventnet.authentication.client.java;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The default callback handler of PAMImpl: a modal dialog that asks for the login name and the
 * password the first time a login needs them, answers the later requests of the same login with
 * the same answers, and shows the login's messages. It gives no service, so the ServiceCallback
 * stays empty.
 */
public class LoginDialog extends JDialog implements CallbackHandler, ActionListener {
  private JTextField nameField = new JTextField(20);
  private JPasswordField passwordField = new JPasswordField(20);
  private JButton okButton = new JButton("OK");
  private JButton cancelButton = new JButton("Cancel");
  private boolean asked = false;
  private String loginName = null;
  private char[] password = null;

  public LoginDialog() {
    setTitle("Login");
    setModal(true);
    JPanel fields = new JPanel(new GridLayout(2, 2));
    fields.add(new JLabel("Login Name"));
    fields.add(nameField);
    fields.add(new JLabel("Password"));
    fields.add(passwordField);
    JPanel buttons = new JPanel();
    buttons.add(okButton);
    buttons.add(cancelButton);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    getRootPane().setDefaultButton(okButton);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    pack();
    setLocationRelativeTo(null);
  }

  /** OK keeps the answers, Cancel leaves them empty; either closes the dialog. */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      loginName = nameField.getText();
      password = passwordField.getPassword();
    }
    dispose();
  }

  public void handle(Callback[] callbacks) {
    for (int i = 0; i < callbacks.length; i++) {
      Callback c = callbacks[i];
      if (c instanceof NameCallback || c instanceof PasswordCallback) {
        if (!asked) {
          asked = true;
          setVisible(true);
        }
        if (c instanceof NameCallback) {
          ((NameCallback)c).setName(loginName);
        } else if (password != null) {
          ((PasswordCallback)c).setPassword(password);
        }
      } else if (c instanceof TextOutputCallback) {
        TextOutputCallback toc = (TextOutputCallback)c;
        int type = toc.getMessageType() == TextOutputCallback.ERROR ? JOptionPane.ERROR_MESSAGE
            : toc.getMessageType() == TextOutputCallback.WARNING ? JOptionPane.WARNING_MESSAGE
            : JOptionPane.INFORMATION_MESSAGE;
        JOptionPane.showMessageDialog(null, toc.getMessage(), "Login", type);
      }
    }
  }
}
