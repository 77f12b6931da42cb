/*
 * Checks that ResponseToolsObject calls a method reference on the given object with the given
 * arguments and wraps the outcome in a DtoAndMsg response. A normal result becomes the data with a
 * 2xx status. A MsgException gives its key as the message and no data. Any other exception gives a
 * 5xx status with the exception's message.
 */
package at.letto.tools.rest;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

class ResponseToolsObjectTest {

    static class Service {
        String echo(int a, String b) { return b + a; }
        String failMsg(String key) { throw new MsgException(key); }
        List<String> crash() { throw new IllegalStateException("kaputt"); }
    }

    @Test
    void resultOrExceptionEndsAsDtoAndMsg() {
        ResponseToolsObject r = new ResponseToolsObject("Questionservice", "TestController");
        Service s = new Service();

        ResponseEntity<DtoAndMsg<String>> ok = r.getResponse(Service::echo, s, 5, "x");
        assertThat(ok.getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(ok.getBody().getData()).isEqualTo("x5");

        ResponseEntity<DtoAndMsg<String>> msg = r.getResponse(Service::failMsg, s, "questionNotFound");
        assertThat(msg.getBody().getData()).isNull();
        assertThat(msg.getBody().getMsg()).isEqualTo("questionNotFound");

        ResponseEntity<DtoAndMsg<List<String>>> crash = r.getResponse(Service::crash, s);
        assertThat(crash.getStatusCode().is5xxServerError()).isTrue();
        assertThat(crash.getBody().getMsg()).isEqualTo("kaputt");
    }
}
