package de.lanritro.x4.adapter.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Calls the adapter's operations as the server does.
 */
class SamlAdapterTest {

    private final SamlAdapter adapter = new SamlAdapter();

    @Test
    void everyOperationRejectsAnEmptyInput() {
        List<Function<X4Document, X4Document>> operations = List.of(adapter::signAssertionOperation,
                adapter::validateAssertionOperation, adapter::encryptAssertionOperation,
                adapter::decryptAssertionOperation, adapter::signRequestOperation, adapter::validateRequestOperation);
        for (Function<X4Document, X4Document> operation : operations) {
            X4Document empty = X4DocumentFactory.createX4Document("", null, "text/xml");
            assertEquals("The adapter needs an input document.",
                    assertThrows(AdapterExecutionException.class, () -> operation.apply(empty)).getMessage());
            assertEquals("The adapter needs an input document.",
                    assertThrows(AdapterExecutionException.class, () -> operation.apply(null)).getMessage());
        }
    }
}
