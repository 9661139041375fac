/*
 * Function object that maps every item, including null, to null.
 */
package it.cytelin.pos.ui

/**
 * Lambda function returning null for any item.
 */
object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
