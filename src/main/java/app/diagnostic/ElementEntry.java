package app.diagnostic;

/**
 * The element(Element, Kind, Value) attribute of semantic colouring: Kind is style or color,
 * Value the quoted text of the style or the colours (e.g. bold, '#ff0000'-'#ffffff').
 */
public class ElementEntry
{
	private final String kind, value;
	
	public ElementEntry(String kind, String value)
	{
		this.kind = kind;
		this.value = value;
	}
	
	public String getKind()
	{
		return kind;
	}
	
	public String getValue()
	{
		return value;
	}
}
