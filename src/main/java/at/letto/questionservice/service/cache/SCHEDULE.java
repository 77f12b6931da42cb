/*
 * How soon a queued question id becomes due: now or after ten minutes.
 */
package at.letto.questionservice.service.cache;

public enum SCHEDULE { IMMEDIATE, TEN_MINUTES }
