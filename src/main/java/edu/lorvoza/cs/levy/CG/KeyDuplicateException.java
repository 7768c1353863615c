package edu.lorvoza.cs.levy.CG;

/**
 * Thrown by KDTree.insert when the tree already holds an equal key.
 */
public class KeyDuplicateException extends KDException {
    public static final long serialVersionUID = 1L;

    protected KeyDuplicateException() {
        super("Key already in tree");
    }
}
