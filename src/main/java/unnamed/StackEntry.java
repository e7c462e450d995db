package unnamed;

/**
 * Base of the entries the screen stack keeps for its screens to share, such as the dialog
 * MenuItem.
 */
public abstract class StackEntry {
}
