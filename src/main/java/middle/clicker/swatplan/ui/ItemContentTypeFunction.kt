/*
 * Adapts a per-item content-type function to one that takes an index into items.
 */
package middle.clicker.swatplan.ui

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
