package app.errors;

/** Utility methods for retrieving nested {@linkplain ErrorProvider errors}. */
public abstract class ErrorUtil {

  /**
   * Returns an error Throwable from the given ErrorProvider.
   *
   * @param errorProvider The {@link ErrorProvider} to unwrap.
   * @return The error embedded inside the {@link ErrorProvider}.
   */
  public static Throwable unwrapError(ErrorProvider errorProvider) {
    // Makes the protected getError callable from outside the package. A null provider throws
    // NullPointerException.
    return errorProvider.getError();
  }
}
