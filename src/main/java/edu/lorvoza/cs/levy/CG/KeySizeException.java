package edu.lorvoza.cs.levy.CG;

/**
 * KeySizeException is thrown when two keys do not have the same size.
 *
 */
public class KeySizeException extends RuntimeException
{

	/**
	 * Always carries the same fixed message, so the text does not say which sizes differed.
	 */
	protected KeySizeException() {
    super("Key size mismatch");
  }

}
