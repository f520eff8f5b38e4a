package com.caltarix.cascade.linking.patternengines;

/**
 * Unchecked, so findCandidates can throw it without declaring it. LegislationPatternEngine throws
 * it when a record yields no title or article cites. TestCasesPatternEngine declares it but
 * returns an empty buffer instead.
 */
public class NoCandidatesFoundException extends RuntimeException {

  /**
   * Constructs a new runtime exception with the specified detail message.
   * The cause is not initialized, and may subsequently be initialized by a
   * call to initCause.
   *
   * @param message   the detail message. The detail message is saved for
   *                  later retrieval by the Throwable.getMessage() method.
   */
  public NoCandidatesFoundException(String message) {
    super(message);
  }

  /**
   * Constructs a new runtime exception with the specified detail message and
   * cause. <p>Note that the detail message associated with
   * <code>cause</code> is <i>not</i> automatically incorporated into
   * this runtime exception's detail message.
   *
   * @param message the detail message (which is saved for later retrieval
   *                by the Throwable.getMessage() method).
   * @param cause   the cause (which is saved for later retrieval by the
   *                Throwable.getCause() method). (A null value is
   *                permitted, and indicates that the cause is nonexistent or
   *                unknown.)
   */
  public NoCandidatesFoundException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructs a new runtime exception with the specified cause and a
   * detail message of <tt>(cause==null ? null : cause.toString())</tt>
   * (which typically contains the class and detail message of
   * <tt>cause</tt>).  This constructor is useful for runtime exceptions
   * that are little more than wrappers for other throwables.
   *
   * @param cause the cause (which is saved for later retrieval by the
   *              Throwable.getCause() method). (A null value is permitted,
   *              and indicates that the cause is nonexistent or unknown.)
   */
  public NoCandidatesFoundException(Throwable cause) {
    super(cause);
  }
}
