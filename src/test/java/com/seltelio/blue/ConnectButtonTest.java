/*
 * Moves RConnectButton and RConnectButton3 through click, countdown and reset with one-second
 * countdowns. The buttons are read and changed only on the event thread through invokeAndWait,
 * while the test thread sleeps through each countdown. RConnectButton changes state only through
 * the listeners the test sets; RConnectButton3 changes state itself and reports to its listener.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ConnectButtonTest {

    /** The button was clicked in state 1: it counts down in state 2, reaches 3, and a click returns it to 1. */
    static void countsDownThenClicksBack(JButton button, IntSupplier state, long countdownMs) throws Exception {
        // A click in state 1 must put the button in state 2 at once.
        assertEquals(2, stateOnEdt(state));
        // countdownMs is set above the one-second countdown to leave slack for the timer.
        Thread.sleep(countdownMs);
        assertEquals(3, stateOnEdt(state));
        SwingUtilities.invokeAndWait(button::doClick);
        assertEquals(1, stateOnEdt(state));
    }

    /**
     * The one-element array carries the value out of the event-thread lambda.
     */
    static int stateOnEdt(IntSupplier state) throws Exception {
        int[] value = new int[1];
        SwingUtilities.invokeAndWait(() -> value[0] = state.getAsInt());
        return value[0];
    }

    @Test
    void connectButtonCountsDownToConnectedAndBack() throws Exception {
        RConnectButton[] holder = new RConnectButton[1];
        SwingUtilities.invokeAndWait(() -> {
            RConnectButton button = new RConnectButton();
            button.setCountdownSeconds(1);
            button.setOnButtonClickListener(state -> {
                if (state == 1) button.startConnectCountdown();
                else if (state == 3) button.setConnectState(1);
            });
            button.setOnCountdownFinishListener(() -> button.setConnectState(3));
            button.doClick();
            holder[0] = button;
        });
        countsDownThenClicksBack(holder[0], holder[0]::getConnectState, 2500);
        SwingUtilities.invokeAndWait(holder[0]::stopAnimation);
    }

    /** A 1 s RConnectButton3 that reports to the list, clicked once on the event thread. */
    static RConnectButton3 clickedButton3(List<Integer> reported) throws Exception {
        RConnectButton3[] holder = new RConnectButton3[1];
        SwingUtilities.invokeAndWait(() -> {
            holder[0] = new RConnectButton3();
            holder[0].setCountdownSeconds(1);
            holder[0].setOnConnectStateListener(reported::add);
            holder[0].doClick();
        });
        return holder[0];
    }

    @Test
    void button3DrivesItsOwnStatesAndReportsThem() throws Exception {
        List<Integer> reported = new ArrayList<>();
        RConnectButton3 button = clickedButton3(reported);
        countsDownThenClicksBack(button, button::getConnectState, 2000);
        SwingUtilities.invokeAndWait(button::stopAnimation);
        // The move to 2 on the click is not reported; only the countdown's 3 and the click's 1
        // are.
        assertEquals(List.of(3, 1), reported);
    }

    @Test
    void button3ResetDuringTheCountdownCancelsIt() throws Exception {
        List<Integer> reported = new ArrayList<>();
        RConnectButton3 button = clickedButton3(reported);
        // After 1.5 s, past the 1 s countdown, the state is still 1 and nothing was reported, so
        // the reset cancelled the countdown.
        SwingUtilities.invokeAndWait(() -> button.setConnectState(1));
        Thread.sleep(1500);
        assertEquals(1, stateOnEdt(button::getConnectState));
        SwingUtilities.invokeAndWait(button::stopAnimation);
        assertEquals(List.of(), reported);
    }
}
