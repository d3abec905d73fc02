/*
 * Takes a selection event of any kind through one callback.
 */
package selection;

public interface SelectionListener
{
	void onSelection(SelectionEvent selection);
}
