package selection;

/**
 * A selection whose toString() is its Prolog text.
 */
public interface DescribedSelection extends SelectionEvent
{
}
