/*
 * Builds a login window with a user-name label and field, a password label and field, and a login
 * button. The constructor calls initComponents, which creates the components, places them with a
 * GroupLayout, and then sizes and centers the frame.
 */
package javaapplication1;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The login frame that JavaApplication1 shows: a user name field, a password field and a login button.
 */
public class login extends JFrame {

    private JLabel userLabel;
    private JTextField userField;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JButton loginButton;

    public login() {
        initComponents();
    }

    private void initComponents() {
        userLabel = new JLabel("User name:");
        userField = new JTextField(15);
        passwordLabel = new JLabel("Password:");
        passwordField = new JPasswordField(15);
        loginButton = new JButton("Login");

        setTitle("Login");
        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Labels form one right-aligned column, and the fields and button form a left-aligned
        // column, so the button lines up under the fields.
        layout.setHorizontalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(userLabel)
                .addComponent(passwordLabel))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(userField)
                .addComponent(passwordField)
                .addComponent(loginButton)));
        // Each label shares a row with its field, aligned on the text baseline, and the button
        // sits on a third row.
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(userLabel)
                .addComponent(userField))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(passwordLabel)
                .addComponent(passwordField))
            .addComponent(loginButton));

        // pack must come first, because centering uses the frame's final size; passing null
        // centers it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

}
