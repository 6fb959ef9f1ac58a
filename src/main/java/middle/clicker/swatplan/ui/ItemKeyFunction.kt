/*
 * Turns a per-item key function into one taking a list index.
 */
package middle.clicker.swatplan.ui

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
