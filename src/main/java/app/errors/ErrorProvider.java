package app.errors;

/** Allows access to a Throwable held by the subclass. */
public abstract class ErrorProvider {

  /**
   * Only subclasses construct it, and the class holds no state of its own.
   */
  protected ErrorProvider() {}

  /** Returns the nested {@link Throwable} error. */
  protected abstract Throwable getError();
}
