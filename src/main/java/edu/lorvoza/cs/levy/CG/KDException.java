/*
 * Unchecked exception carrying a message, constructible only within its package or by subclasses.
 */
package edu.lorvoza.cs.levy.CG;

public class KDException extends RuntimeException {
	public static final long serialVersionUID = 1L;

	protected KDException(String message) {
		super(message);
	}
}
