/*
 * Checks that the deployed application answers a WSDL request for each of its two SOAP services.
 * Each service name is put into the path /jacra-ws/<name>?wsdl and fetched with the
 * administrator's Basic credentials. The test expects status 200 and a body that carries
 * name="<service>".
 */
package me.ixsarix.jacra.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The EAR deployed by the build answers with the WSDL of both SOAP services.
 */
class DeploymentIT {

    @ParameterizedTest
    @ValueSource(strings = {"users", "reports"})
    void soapServiceAnswersWithItsWsdl(String service) throws Exception {
        HttpResponse<String> response = Jacra.send(
                Jacra.request("/jacra-ws/" + service + "?wsdl", Jacra.ADMIN, Jacra.ADMIN_PASSWORD).build());

        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("name=\"" + service + "\""), response.body());
    }
}
