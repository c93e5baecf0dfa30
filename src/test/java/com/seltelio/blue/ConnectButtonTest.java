package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ConnectButtonTest {

    static int stateOnEdt(java.util.function.IntSupplier state) throws Exception {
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
        RConnectButton button = holder[0];
        assertEquals(2, stateOnEdt(button::getConnectState));
        Thread.sleep(1800);
        assertEquals(3, stateOnEdt(button::getConnectState));
        SwingUtilities.invokeAndWait(button::doClick);
        assertEquals(1, stateOnEdt(button::getConnectState));
        SwingUtilities.invokeAndWait(button::stopAnimation);
    }

    @Test
    void button3DrivesItsOwnStatesAndReportsThem() throws Exception {
        List<Integer> reported = new ArrayList<>();
        RConnectButton3[] holder = new RConnectButton3[1];
        SwingUtilities.invokeAndWait(() -> {
            holder[0] = new RConnectButton3();
            holder[0].setCountdownSeconds(1);
            holder[0].setOnConnectStateListener(reported::add);
            holder[0].doClick();
        });
        RConnectButton3 button = holder[0];
        assertEquals(2, stateOnEdt(button::getConnectState));
        Thread.sleep(1500);
        assertEquals(3, stateOnEdt(button::getConnectState));
        SwingUtilities.invokeAndWait(button::doClick);
        assertEquals(1, stateOnEdt(button::getConnectState));
        SwingUtilities.invokeAndWait(button::stopAnimation);
        assertEquals(List.of(3, 1), reported);
    }
}
