/*
 * Creates the login frame and shows it when the program starts.
 */
package javaapplication1;

public class JavaApplication1 {

    public static void main(String[] args) {
        login frame = new login();

        frame.setVisible(true);
        
        
    }

}
