/*
 * Example: a window holding RConnectButton and RConnectButton3. A click on RConnectButton in
 * state 1 starts its countdown, whose finish sets state 3; a click in state 3 returns to 1.
 * RConnectButton3 drives its own states and its listener shows each new one with
 * AlertDialog.showMessage; the third button opens an AlertDialog2.
 * Run from the project root after the README's compile step (xvfb-run only where there is no display):
 *   xvfb-run -a java -cp target/classes:$(cat cp.txt) examples/ConnectButtons.java
 */
import com.seltelio.blue.AlertDialog;
import com.seltelio.blue.AlertDialog2;
import com.seltelio.blue.RConnectButton;
import com.seltelio.blue.RConnectButton3;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ConnectButtons {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Connect buttons");
            RConnectButton button = new RConnectButton();
            button.setOnButtonClickListener(state -> {
                if (state == 1) button.startConnectCountdown();
                else if (state == 3) button.setConnectState(1);
            });
            button.setOnCountdownFinishListener(() -> button.setConnectState(3));

            RConnectButton3 button3 = new RConnectButton3();
            button3.setOnConnectStateListener(state ->
                    AlertDialog.showMessage(frame, "RConnectButton3", "New state: " + state));

            JButton dialog = new JButton("AlertDialog2");
            dialog.addActionListener(e -> AlertDialog2.builder(frame)
                    .title("AlertDialog2")
                    .message("A modal dialog with two buttons.")
                    .negativeButton("Cancel", null)
                    .positiveButton("OK", () -> System.out.println("OK pressed"))
                    .show());

            frame.setLayout(new FlowLayout());
            frame.add(button);
            frame.add(button3);
            frame.add(dialog);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
