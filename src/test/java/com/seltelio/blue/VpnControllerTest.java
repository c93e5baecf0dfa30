/*
 * Checks that loading VpnController creates its shared vpn instance.
 */
package com.seltelio.blue;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class VpnControllerTest {

    @Test
    void sharedManagerIsCreated() {
        assertNotNull(VpnController.vpn);
    }
}
