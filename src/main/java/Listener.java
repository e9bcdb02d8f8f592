/**
 * Callback interface for cells: a readiness check, a coded action, an entry notice and touch
 * handling by axis and event.
 */
public interface Listener
{
    public boolean isReady(final Cell cell);
    
    public void apply(final Cell cell, final int code);
    
    public void onEnter(final Cell cell);
    
    public boolean handleTouch(final Cell cell, final int axis, final int event);
}
