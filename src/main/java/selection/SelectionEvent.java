package selection;

/**
 * Something selected in a view (text in an editor, a value in the debugger).
 */
public interface SelectionEvent
{
}
