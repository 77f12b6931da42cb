/*
 * Stand-in: small replacement of the JacoMax class of the same name, which no package registry
 * serves. It holds only what the project uses: a checked exception thrown by CalcMaxima when a
 * Maxima session does not answer in time.
 */
package uk.ac.ed.ph.jacomax;

public final class MaximaTimeoutException extends Exception {

    public MaximaTimeoutException(int timeoutSeconds) {
        super("Maxima timeout after " + timeoutSeconds + " s");
    }
}
