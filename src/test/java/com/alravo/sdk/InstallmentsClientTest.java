package com.alravo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InstallmentsClientTest {
    @Test
    void normalizeMobile() throws Exception {
        assertEquals("09121234567", InstallmentsClient.normalizeMobile("+۹۸ ۹۱۲-۱۲۳-۴۵۶۷"));
        assertEquals("09121234567", InstallmentsClient.normalizeMobile("00989121234567"));
        assertEquals("09121234567", InstallmentsClient.normalizeMobile("٩١٢١٢٣٤٥٦٧"));
        AlraVoException e = assertThrows(AlraVoException.class, () -> InstallmentsClient.normalizeMobile("0912123456a"));
        assertEquals(-2, e.getCode());
        assertEquals("mobile", e.getDetails().get("field").getAsString());
    }
}
