/*
 * Checks that AlertDialog's show returns POSITIVE, NEGATIVE or CLOSED depending on how the dialog
 * is answered, and which actions run. Each case first calls answer, whose background thread waits
 * for the modal dialog and then acts on it on the event thread while the test thread blocks in
 * show. click finds a button by its text; the Escape case fires the root pane's key binding
 * directly.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Needs a display; the build runs under Xvfb. */
class AlertDialogTest {

    /** Answers the next AlertDialog that shows, on the event thread, while the caller waits in show. */
    static void answer(Consumer<AlertDialog> answer) {
        Thread thread = new Thread(() -> {
            // Polls every 50 ms; this has to happen off the test thread because that thread sits
            // in show until the dialog is answered.
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof AlertDialog && window.isShowing()) {
                        // The poller hands over one dialog and stops, so each case needs its own
                        // call to answer before show.
                        SwingUtilities.invokeLater(() -> answer.accept((AlertDialog) window));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive if no dialog ever shows.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Searches the whole component tree depth first and clicks every button whose text matches,
     * not only the first.
     */
    static void click(Container root, String text) {
        for (Component child : root.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                ((AbstractButton) child).doClick();
            } else if (child instanceof Container) {
                click((Container) child, text);
            }
        }
    }

    @Test
    void buttonsAndEscapeGiveTheirResults() {
        StringBuilder actions = new StringBuilder();
        answer(dialog -> click(dialog.getContentPane(), "确定"));
        assertEquals(AlertDialog.Result.POSITIVE, AlertDialog.showMessage(null, "Title", "Message"));

        answer(dialog -> click(dialog.getContentPane(), "No"));
        assertEquals(AlertDialog.Result.NEGATIVE, AlertDialog.builder(null).message("Go on?")
                .negativeButton("No", () -> actions.append("no ")).positiveButton("Yes", () -> actions.append("yes ")).show());

        answer(dialog -> {
            JComponent root = dialog.getRootPane();
            // Calling the bound action avoids needing real keyboard focus in the window.
            Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            root.getActionMap().get(key).actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, "esc"));
        });
        assertEquals(AlertDialog.Result.CLOSED, AlertDialog.builder(null).message("Close me")
                .onClose(() -> actions.append("closed")).show());
        // The positive action never ran, and showMessage added nothing.
        assertEquals("no closed", actions.toString());
    }
}
