/**
 * Callback that passes a UI event's source, event ID and state.
 */
public interface UIListener{
	public void UIEvent(Object source,int eventID,int state);
}
