package at.letto.tools.rest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Ruft eine Service-Methode (als Methodenreferenz mit dem Service als erstem Parameter) auf
 * und verpackt ihr Ergebnis oder ihre Ausnahme in eine {@link DtoAndMsg}-Antwort.
 * Je Anzahl der Argumente gibt es genau eine Methode getResponse.
 */
public class ResponseToolsObject {

    private static final Logger LOG = LoggerFactory.getLogger(ResponseToolsObject.class);

    private final String serviceName;
    private final String controllerName;

    public ResponseToolsObject(String serviceName, String controllerName) {
        this.serviceName = serviceName;
        this.controllerName = controllerName;
    }

    @FunctionalInterface public interface F0<S, R> { R apply(S s) throws Exception; }
    @FunctionalInterface public interface F1<S, A, R> { R apply(S s, A a) throws Exception; }
    @FunctionalInterface public interface F2<S, A, B, R> { R apply(S s, A a, B b) throws Exception; }
    @FunctionalInterface public interface F3<S, A, B, C, R> { R apply(S s, A a, B b, C c) throws Exception; }
    @FunctionalInterface public interface F4<S, A, B, C, D, R> { R apply(S s, A a, B b, C c, D d) throws Exception; }
    @FunctionalInterface public interface F5<S, A, B, C, D, E, R> { R apply(S s, A a, B b, C c, D d, E e) throws Exception; }

    /** Aufruf ohne Argumente, das Ergebnis kommt in die Antwort */
    private interface Call<R> { R call() throws Exception; }

    public <S, R> ResponseEntity<DtoAndMsg<R>> getResponse(F0<S, R> f, S s) {
        return run(() -> f.apply(s));
    }

    public <S, A, R> ResponseEntity<DtoAndMsg<R>> getResponse(F1<S, A, R> f, S s, A a) {
        return run(() -> f.apply(s, a));
    }

    public <S, A, B, R> ResponseEntity<DtoAndMsg<R>> getResponse(F2<S, A, B, R> f, S s, A a, B b) {
        return run(() -> f.apply(s, a, b));
    }

    public <S, A, B, C, R> ResponseEntity<DtoAndMsg<R>> getResponse(F3<S, A, B, C, R> f, S s, A a, B b, C c) {
        return run(() -> f.apply(s, a, b, c));
    }

    public <S, A, B, C, D, R> ResponseEntity<DtoAndMsg<R>> getResponse(F4<S, A, B, C, D, R> f, S s, A a, B b, C c, D d) {
        return run(() -> f.apply(s, a, b, c, d));
    }

    public <S, A, B, C, D, E, R> ResponseEntity<DtoAndMsg<R>> getResponse(F5<S, A, B, C, D, E, R> f, S s, A a, B b, C c, D d, E e) {
        return run(() -> f.apply(s, a, b, c, d, e));
    }

    /**
     * Erfolg: HTTP 200 mit den Daten (auch null). MsgException: HTTP 200 ohne Daten mit der Meldung.
     * Jede andere Ausnahme: HTTP 500 ohne Daten mit dem Text der Ausnahme. Nie wird eine Ausnahme weitergeworfen.
     */
    private <R> ResponseEntity<DtoAndMsg<R>> run(Call<R> c) {
        try {
            return ResponseEntity.ok(new DtoAndMsg<>(c.call()));
        } catch (MsgException e) {
            LOG.info("{}/{}: {}", serviceName, controllerName, e.getMessage());
            return ResponseEntity.ok(DtoAndMsg.error(e.getMessage()));
        } catch (Throwable e) {
            LOG.error(serviceName + "/" + controllerName + ": " + e, e);
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(DtoAndMsg.error(msg));
        }
    }
}
