/*
 * Content-type function that ignores its item and always returns null.
 */
package middle.clicker.swatplan.ui

private class DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
