public interface Frame
{
    public int[] getBounds();

    public Cell createItem(final int id, final int column, final int row);

    public void add(final Cell cell);

    public boolean checkCell(final int id, final Cell cell, final int column, final int row);

    public void onAction(final int id);
}
