package com.alravo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alravo.stub.StandInServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InstallmentsClientTest {
    private StandInServer stand;
    private InstallmentsClient client;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back through baseUrl.
        stand = StandInServer.start(0);
        InstallmentsClient.Options o = new InstallmentsClient.Options();
        o.baseUrl = stand.baseUrl() + "/api/v1/plugin/installments/";
        // The key is deliberately given with surrounding spaces. The openInstallments test expects
        // the Authorization header to carry it trimmed, as "Bearer plugin-key".
        client = new InstallmentsClient(" plugin-key ", o);
    }

    @AfterEach
    void stop() {
        stand.stop();
    }

    /**
     * Returns just the installment ids of the open rows for a mobile, in the order the server
     * lists them.
     */
    private List<Long> openIds(String mobile) throws AlraVoException {
        return client.getOpenInstallments(mobile).stream().map(i -> i.installmentId).collect(Collectors.toList());
    }

    @Test
    void normalizeMobile() throws Exception {
        // A +98 prefix, Persian digits, spaces and dashes are all expected to reduce to the
        // 11-digit form starting with 09. The same holds for a 0098 prefix, and for ten
        // Arabic-Indic digits without any prefix.
        assertEquals("09121234567", InstallmentsClient.normalizeMobile("+۹۸ ۹۱۲-۱۲۳-۴۵۶۷"));
        assertEquals("09121234567", InstallmentsClient.normalizeMobile("00989121234567"));
        assertEquals("09121234567", InstallmentsClient.normalizeMobile("٩١٢١٢٣٤٥٦٧"));
        // A letter in the number is expected to fail with code -2 and with the field name "mobile"
        // in details.
        AlraVoException e = assertThrows(AlraVoException.class, () -> InstallmentsClient.normalizeMobile("0912123456a"));
        assertEquals(-2, e.getCode());
        assertEquals("mobile", e.getDetails().get("field").getAsString());
    }

    @Test
    void openInstallments() throws Exception {
        List<InstallmentsClient.OpenInstallment> rows = client.getOpenInstallments("+۹۸ ۹۱۲ ۱۲۳ ۴۵۶۷");
        // The raw query shows that the mobile was normalized before it was sent.
        assertEquals("mobile=09121234567", stand.last.getRequestURI().getRawQuery());
        assertEquals("Bearer plugin-key", stand.last.getRequestHeaders().getFirst("Authorization"));
        // These three rows are expected open, in this order, at the start of the test.
        assertEquals(List.of(502L, 503L, 601L), openIds("09121234567"));
        InstallmentsClient.OpenInstallment overdue = rows.get(0);
        assertEquals("PLN-1001", overdue.planNumber);
        assertEquals(2, overdue.sequence);
        assertEquals("overdue", overdue.status);
        assertEquals("1620000", overdue.payableAmount);
        assertEquals("120000", overdue.penaltyOutstanding);
        assertTrue(overdue.collectPenalty);
        assertEquals("2500000", rows.get(1).payableAmount);
        assertEquals("900000", rows.get(2).payableAmount);
        // A number with no plans gives an empty list, not an error.
        assertEquals(List.of(), openIds("09990000000"));
    }

    @Test
    void attachInstallment() throws Exception {
        // Attaching by authority is expected to report status paid and to echo the authority
        // inside the raw installment object.
        InstallmentsClient.AttachResult byAuthority = client.attachInstallment(503, InstallmentsClient.AttachRef.byAuthority("A123"));
        assertEquals(503, byAuthority.installmentId);
        assertEquals("paid", byAuthority.status);
        assertEquals("A123", byAuthority.installment.get("authority").getAsString());
        // The installment id may also be given as a string. The request body must then hold only
        // transactionId, written as a number.
        client.attachInstallment("601", InstallmentsClient.AttachRef.byTransactionId(77));
        assertEquals("{\"transactionId\":77}", stand.lastBody);
        // The two rows attached above now count as paid on the server, so only 502 is still open.
        assertEquals(List.of(502L), openIds("09121234567"));

        // Installment 501 is not among the open rows, so the server answers 409 ALREADY_PAID, and
        // that is expected to surface in the exception.
        AlraVoException paid = assertThrows(AlraVoException.class,
                () -> client.attachInstallment(501, InstallmentsClient.AttachRef.byAuthority("A124")));
        assertEquals("ALREADY_PAID", paid.getCodeString());
        assertEquals(409, paid.getHttpStatus());
        assertEquals(404, assertThrows(AlraVoException.class,
                () -> client.attachInstallment(999, InstallmentsClient.AttachRef.byTransactionId(1))).getHttpStatus());
        // An AttachRef holding both an authority and a transactionId is expected to be refused
        // with code -2. That is the same code as the mobile check, not the server's 422.
        InstallmentsClient.AttachRef both = InstallmentsClient.AttachRef.byAuthority("A1");
        both.transactionId = "5";
        assertEquals(-2, assertThrows(AlraVoException.class, () -> client.attachInstallment(502, both)).getCode());
    }

    /** The rules of request(): a 403 is FEATURE_DISABLED, and a 2xx success:false throws. */
    @Test
    void requestRules() throws Exception {
        try (CannedServer canned = new CannedServer()) {
            InstallmentsClient.Options o = new InstallmentsClient.Options();
            o.baseUrl = canned.url();
            InstallmentsClient c = new InstallmentsClient("k", o);
            canned.reply(403, "{\"success\":false,\"statusCode\":403,\"message\":\"off\",\"code\":\"FORBIDDEN\"}");
            AlraVoException off = assertThrows(AlraVoException.class, () -> c.getOpenInstallments("09121234567"));
            assertEquals("FEATURE_DISABLED", off.getCodeString());
            assertEquals("off", off.getMessage());
            canned.reply(200, "{\"success\":false,\"statusCode\":422,\"message\":\"bad\",\"code\":\"INVALID\"}");
            AlraVoException soft = assertThrows(AlraVoException.class,
                    () -> c.attachInstallment(1, InstallmentsClient.AttachRef.byAuthority("A")));
            assertEquals("INVALID", soft.getCodeString());
            // For the failure inside a 2xx reply, the code comes from the body. The HTTP status
            // stays the real 200, not the body's statusCode 422.
            assertEquals(200, soft.getHttpStatus());
        }
    }
}
