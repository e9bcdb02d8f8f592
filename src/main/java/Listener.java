public interface Listener
{
    public boolean isReady(final Cell p0);
    
    public void apply(final Cell p0, final int p1);
    
    public void onEnter(final Cell p0);
    
    public boolean handleTouch(final Cell p0, final int p1, final int p2);
}
