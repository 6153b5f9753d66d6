/*
 * Reports two UI-thread timings in milliseconds as boxed Long values, so a null result is possible
 * by type.
 */
package app.core;

public interface UiThreadStats {
  Long getMaxTimePerTaskInUiThreadMillis();

  Long getTotalTimeInUiThreadMillis();
}
